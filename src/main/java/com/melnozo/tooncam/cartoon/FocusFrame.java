/*
 * Outlines a target rectangle with a thick green stroke. fitToTarget copies the rect, or zeroes it
 * when null, then sizes and places the view through FrameLayout margins and rotates it by the
 * given angle about its own center. onDraw strokes a box of the rect's size at the view's own
 * origin.
 */
package com.melnozo.tooncam.cartoon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

public class FocusFrame extends View {
    private static final int BORDER_WIDTH = 30;
    private static final int ADDING_SIZE = 0;
    private Rect mRect;
    private Paint mBorderPaint = new Paint();

    public FocusFrame(Context context) {
        super(context);
        mRect = new Rect();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(BORDER_WIDTH);
        mBorderPaint.setColor(Color.GREEN);
    }
    public void fitToTarget(Rect rect, float angle){
        if(rect != null){
            // ADDING_SIZE is added to every edge, so at 0 the rect is copied unchanged.
            mRect.set(rect.left + ADDING_SIZE, rect.top + ADDING_SIZE, rect.right + ADDING_SIZE, rect.bottom + ADDING_SIZE);
        } else {
            mRect.set(0, 0, 0, 0);
        }
        // The view must already sit in a FrameLayout with layout params, or this cast and the
        // fields after it fail.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
        params.width = mRect.width();
        params.height = mRect.height();
        params.setMargins(mRect.left, mRect.top, 0, 0);
        setLayoutParams(params);
        setRotation(angle);
    }
    public Rect getPositionRect(){
        return mRect;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centered on the view edges, so only about 15 of its 30 pixels fall inside
        // the view.
        canvas.drawRect(0, 0, 0 + mRect.width(), 0 + mRect.height(), mBorderPaint);
    }
}
