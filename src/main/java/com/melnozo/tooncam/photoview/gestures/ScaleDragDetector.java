/*
 * Turns raw MotionEvents into scale and drag callbacks on one OnGestureListener. Each event goes
 * to the platform ScaleGestureDetector first. A switch then tracks one active pointer and turns
 * its movement into deltas, and drags are held back while a pinch is in progress.
 */
package com.melnozo.tooncam.photoview.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

/**
 * Reports pinches through ScaleGestureDetector and one-pointer drags that start past the touch
 * slop. Flings are not reported.
 */
public class ScaleDragDetector implements GestureDetector {
    private final ScaleGestureDetector mScaleDetector;
    private final float mTouchSlop;
    private OnGestureListener mListener;

    /**
     * -1 means no pointer is tracked; a MOVE then finds no index and is ignored.
     */
    private int mActivePointerId = -1;
    private float mLastX, mLastY;
    private boolean mIsDragging;

    public ScaleDragDetector(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mScaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float factor = detector.getScaleFactor();
                        // Returning false tells ScaleGestureDetector the event was not handled, so
                        // it keeps its previous span and the movement carries into the next
                        // factor.
                        if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                            return false;
                        }
                        if (mListener != null) {
                            mListener.onScale(factor, detector.getFocusX(), detector.getFocusY());
                        }
                        return true;
                    }
                });
    }

    @Override
    public void setOnGestureListener(OnGestureListener listener) {
        mListener = listener;
    }

    @Override
    public boolean isScaling() {
        return mScaleDetector.isInProgress();
    }

    @Override
    public boolean isDragging() {
        return mIsDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mScaleDetector.onTouchEvent(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = ev.getPointerId(0);
                mLastX = ev.getX();
                mLastY = ev.getY();
                mIsDragging = false;
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // When the tracked pointer lifts, follow one of the remaining pointers.
                int index = ev.getActionIndex();
                if (ev.getPointerId(index) == mActivePointerId) {
                    // The tracked pointer is replaced by index 1 if it was at index 0, otherwise
                    // by index 0; its position becomes the new base so the drag does not jump.
                    int newIndex = index == 0 ? 1 : 0;
                    mActivePointerId = ev.getPointerId(newIndex);
                    mLastX = ev.getX(newIndex);
                    mLastY = ev.getY(newIndex);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(mActivePointerId);
                if (index < 0) {
                    break;
                }
                float x = ev.getX(index);
                float y = ev.getY(index);
                float dx = x - mLastX;
                float dy = y - mLastY;
                if (!mIsDragging) {
                    // Once past the slop, dragging stays on until UP or CANCEL. Example: with a
                    // slop of 8, a move of 6, 6 measures about 8.49, so the first drag delta is
                    // that whole 6, 6 from the down point.
                    mIsDragging = Math.sqrt(dx * dx + dy * dy) >= mTouchSlop;
                }
                if (mIsDragging) {
                    if (!mScaleDetector.isInProgress() && mListener != null) {
                        mListener.onDrag(dx, dy);
                    }
                    // The position advances during a pinch too, so the first drag after it carries
                    // no pinch movement.
                    mLastX = x;
                    mLastY = y;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mActivePointerId = -1;
                mIsDragging = false;
                break;
            default:
                break;
        }
        return true;
    }
}
