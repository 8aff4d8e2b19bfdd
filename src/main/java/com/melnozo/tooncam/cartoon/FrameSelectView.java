/*
 * Draws a 20-pixel outline around its own bounds. setPositionRect sizes the view to the given rect
 * and places it in a FrameLayout parent through left and top margins.
 */
package com.melnozo.tooncam.cartoon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.melnozo.tooncam.CommonUtil;

public class FrameSelectView extends View {
    Paint mPaint;
    Rect mRect;
    public FrameSelectView(Context context) {
        super(context);
        mPaint = new Paint();
        mPaint.setColor(0xff814dd9);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(20);
    }
    public void setPositionRect(Rect rect){
        // The caller's Rect is kept as is, and a null rect throws on the width call below.
        mRect = rect;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mRect.width(), mRect.height());
        params.setMargins(mRect.left, mRect.top, 0, 0);
        setLayoutParams(params);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CommonUtil.log("PP:" + mPaint);
        // The box uses the canvas size, so the border follows whatever size the layout gives. Half
        // of the stroke falls outside the view.
        canvas.drawRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), mPaint);
    }
}
