/*
 * Shows a row of five equal drawing-tool buttons: colour, pen, eraser, clear and close, each one
 * fifth of the screen wide. Every tap is forwarded with the button's index to the inherited
 * sendButtonEventToListener. Pen and eraser taps also switch between drawing and erasing and swap
 * their on/off images, so exactly one of the two shows as on. The pen starts on, matching mIsDraw.
 */
package com.melnozo.tooncam.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melnozo.tooncam.CommonUtil;
import com.melnozo.tooncam.R;

public class DrawingBarWidget extends BarWidget {

    /**
     * Button indices; they must match the order of the drawable array in initWidget and the tags
     * set there.
     */
    public static final int COLOR_BUTTON = 0;
    public static final int PENCEL_BUTTON = 1;
    public static final int ERASER_BUTTON = 2;
    public static final int CLEAR_BUTTON = 3;
    public static final int CLOSE_BUTTON = 4;
    private static final int TOTAL_BUTTON = 5;
    
    private boolean mIsDraw;
    Button[] mButtons = new Button[TOTAL_BUTTON];

    public DrawingBarWidget(Context context) {
        super(context);
        initWidget(context);
    }

    public DrawingBarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWidget(context);
    }

    public DrawingBarWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWidget(context);
    }

    private void initWidget(Context context) {
        
        mID = 2;
        mIsDraw = true;
        int sw = CommonUtil.getDisplaySizeWidth(context);
        int bw = sw / TOTAL_BUTTON;
        // Height is 1.1 times the width, truncated: a 1080 px screen gives bw=216 and bh=237,
        // which also becomes the bar's needed height.
        int bh = (int) (bw * 1.1f);
        mNeededHeight = bh;
        // This single LayoutParams instance is shared by all five buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(bw,bh);
        
        int[] res = {R.drawable.tooncam_draw_colorbtn,
                R.drawable.tooncam_draw_penbtn_on,
                R.drawable.tooncam_draw_eraserbtn,
                R.drawable.btn_draw_clear,
                R.drawable.btn_draw_close};

        for (int i = 0; i < TOTAL_BUTTON; i++) {
            
            // Index 0 must be a ColorButton because setColorButtonState and setColor cast it
            // without checking.
            if(i == COLOR_BUTTON) mButtons[i] = new ColorButton(context, true);
            else {
                mButtons[i] = new Button(context);
                mButtons[i].setSelected(true);
            }
            mButtons[i].setLayoutParams(params);
            mButtons[i].setBackgroundResource(res[i]);
            mButtons[i].setTag(String.valueOf(i));
            mButtons[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int sel = Integer.parseInt(v.getTag().toString());
                    // The event goes out before mIsDraw changes, so a listener that calls isDraw()
                    // while handling it still sees the previous mode.
                    sendButtonEventToListener(sel);
                    if(sel == PENCEL_BUTTON) {
                        mIsDraw = true;
                        mButtons[PENCEL_BUTTON].setBackgroundResource(R.drawable.tooncam_draw_penbtn_on);
                        mButtons[ERASER_BUTTON].setBackgroundResource(R.drawable.tooncam_draw_eraserbtn);
                        
                    } else if(sel == ERASER_BUTTON) {
                        mIsDraw = false;
                        mButtons[PENCEL_BUTTON].setBackgroundResource(R.drawable.tooncam_draw_penbtn);
                        mButtons[ERASER_BUTTON].setBackgroundResource(R.drawable.tooncam_draw_eraserbtn_on);
                    }
                }
            });
            this.addView(mButtons[i]);
        }
        
    }
    
    public boolean isDraw() {
        return mIsDraw;
    }
    
    public void setColorButtonState(boolean v) {
        ((ColorButton)mButtons[COLOR_BUTTON]).setSelected(v);
    }
    
    public void setColor(int color) {
        ((ColorButton)mButtons[COLOR_BUTTON]).setColorIndex(color);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws a line across the full width, 2 px from the top, over the buttons, using the paint
        // inherited from BarWidget.
        canvas.drawLine(0, 2, canvas.getWidth(), 2, mPaint);
    }

}
