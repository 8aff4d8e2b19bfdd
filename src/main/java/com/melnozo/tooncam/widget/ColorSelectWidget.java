/*
 * Builds a fixed palette of twelve colour buttons in two rows of six, placed by absolute margins
 * in a FrameLayout that sits inside this horizontal scroll view. Every size comes from the screen
 * width, so the grid is exactly one screen wide. Each button's tag holds its palette index; a tap
 * parses the tag and passes the index to the registered listener. Nothing records which colour is
 * selected.
 */
package com.melnozo.tooncam.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.melnozo.tooncam.CommonUtil;
import com.melnozo.tooncam.Global;

import java.util.ArrayList;

public class ColorSelectWidget extends HorizontalScrollView {

    public interface ColorChangeListener {
        void onColorChanged(int index);
    }

    FrameLayout mLayout;
    ArrayList<Button> mButtonList;
    int mNeededHeight;
    ColorChangeListener mListener;

    public ColorSelectWidget(Context context) {
        super(context);
        createColorButtons(context);
    }

    public ColorSelectWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        createColorButtons(context);
    }

    public ColorSelectWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        createColorButtons(context);
    }

    public int getNeededHeight() {
        return mNeededHeight;
    }

    private void createColorButtons(Context context) {
        int screenWidth = CommonUtil.getDisplaySizeWidth(context);
        setHorizontalScrollBarEnabled(false);
        setOnTouchListener(null);
        setBackgroundColor(0xffffffff);
        mLayout = new FrameLayout(context);
        // The inner layout is exactly one screen wide, the same width used in the button
        // arithmetic below.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.FILL_PARENT);
        mLayout.setLayoutParams(params);
        mLayout.setBackgroundColor(0xffffffff);
        mButtonList = new ArrayList<>();
        Button button;
        int colCount = 6;
        int rowCount = 2;
        // The gap w is one forty-second of the width and the outer padding p is two gaps. The six
        // buttons share what is left after two paddings and five gaps. On a 1080 px screen w=25,
        // p=50 and bw=(1080-225)/6=142, so the last column ends at 50+5*167+142=1027.
        int w = screenWidth / 42;
        int p = w * 2;
        int bw = (screenWidth - (p * 2 + w * 5)) / colCount;
        int bh = bw;
        int x, y;
        int k = 0;
        y = p;
        // Two paddings, two button rows and the one gap between the rows: with the 1080 px numbers
        // this is 100+284+25=409.
        mNeededHeight = p * 2 + (bh * rowCount) + w;
        for (int i = 0; i < rowCount; i++) {
            x = p;
            for (int j = 0; j < colCount; j++) {
                // Index 0 is a bordered button filled by its background colour, and every other
                // index is painted by ColorButton. Global.ITEM_COLORS needs at least twelve
                // entries or this loop throws.
                if (k == 0) {
                    button = new BorderButton(context);
                    button.setBackgroundColor(Global.ITEM_COLORS[k]);
                } else {
                    button = new ColorButton(context);
                    ((ColorButton) button).setColor(Global.ITEM_COLORS[k]);
                }
                FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(bw, bh);
                p1.setMargins(x, y, 0, 0);
                button.setLayoutParams(p1);
                button.setTag(String.valueOf(k));
                mLayout.addView(button);
                mButtonList.add(button);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = Integer.parseInt(v.getTag().toString());
                        colorChanged(id);
                    }
                });

                // x resets to p at the start of each row while k keeps counting, so the second row
                // holds indices 6 to 11.
                x += bw + w;
                k++;
            }
            y += bh + w;
        }

        this.addView(mLayout);
    }

    public void setColorChangeListener(ColorChangeListener l) {
        mListener = l;
    }

    private void colorChanged(int id) {
        if (mListener != null) mListener.onColorChanged(id);
    }

    /**
     * Draws only a light grey 12 px rounded outline. Because onDraw skips super, no button text
     * appears, while the background colour set on the button is still painted beneath it by the
     * view's normal draw pass.
     */
    class BorderButton extends Button {
        Paint mBorderPaint = new Paint();
        
        public BorderButton(Context context) {
            super(context);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setStrokeWidth(12);
            mBorderPaint.setColor(0xffdddddd);
        }

        @Override
        public void onDraw(Canvas canvas) {
            RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight()); // 사각형 영역
            canvas.drawRoundRect(rect, 15, 15, mBorderPaint); // 둥근 사각형 그리기

        }

    }

    /**
     * Fills its whole area with a rounded rectangle in the colour given to setColor, in place of
     * the usual button content.
     */
    class ColorButton extends Button {
        Paint mPaint = new Paint();

        public ColorButton(Context context) {
            super(context);
        }

        public void setColor(int color) {
            mPaint.setColor(color);
        }

        @Override
        public void onDraw(Canvas canvas) {
            RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight()); // 사각형 영역
            canvas.drawRoundRect(rect, 15, 15, mPaint);
        }

    }

}
