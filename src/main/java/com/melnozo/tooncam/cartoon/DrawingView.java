/*
 * Displays a bitmap that other code draws into: setDrawingBitmap swaps it and schedules a redraw,
 * and onDraw copies it unscaled to the view's top-left corner.
 */
package com.melnozo.tooncam.cartoon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the page bitmap that DrawingManager draws the strokes into.
 */
public class DrawingView extends View {
    private Bitmap mBitmap;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawingBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A recycled bitmap can't be drawn, so it is skipped and the view stays blank.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }
}
