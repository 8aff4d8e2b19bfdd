/*
 * Contract for a detector that consumes touch events, reports whether it is scaling or dragging,
 * and accepts an OnGestureListener.
 */
package com.melnozo.tooncam.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {
    boolean onTouchEvent(MotionEvent ev);

    boolean isScaling();

    boolean isDragging();

    void setOnGestureListener(OnGestureListener listener);
}
