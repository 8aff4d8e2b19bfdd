/*
 * Shows one scrolling row of twelve colour buttons with exactly one marked selected. The selection
 * lives in mCurrentIndex and is mirrored by setSelected on the buttons. Taps and setCurrentIndex
 * both go through colorChanged, which updates every button and then notifies the listener.
 */
package com.melnozo.tooncam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.melnozo.tooncam.CommonUtil;

import java.util.ArrayList;

public class DrawingColorSelectWidget extends HorizontalScrollView {

    public interface ColorChangeListener {
        void onDrawingColorChanged(int id);
    }

    LinearLayout mLayout;
    ArrayList<ColorButton> mButtonList;
    private int mNeededHeight;
    private int mCurrentIndex;
    private int mButtonWidth;
    ColorChangeListener mListener;
    
    public DrawingColorSelectWidget(Context context) {
        super(context);
        createChildViews(context);
    }

    public DrawingColorSelectWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        createChildViews(context);
    }

    public DrawingColorSelectWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        createChildViews(context);
    }

    public int getNeededHeight() {
        return mNeededHeight;
    }

    /**
     * Unlike a plain setter, this also notifies the listener, exactly as a tap would.
     */
    public void setCurrentIndex(int index) {
        colorChanged(index);
    }

    private void createChildViews(Context context) {
        // Starts with the last of the twelve colours selected. It is set before the loop because
        // each button reads it for its initial selected state.
        mCurrentIndex = 11;
        setHorizontalScrollBarEnabled(false);
        int colCount = 12;
        int sw = CommonUtil.getDisplaySizeWidth(context);
        // On a 1080 px screen bw=108 and p=18, so each button is 108 px square with 18 px side
        // margins and 36 px above and below. Twelve buttons need 1728 px, which is why the row
        // scrolls.
        int bw = sw / 10;
        int p = bw / 6;
        setBackgroundColor(0xddffffff);
        setPadding(40, 0, 40, 0);
        // Matches the vertical margins below: 36+108+36=180 on a 1080 px screen.
        mNeededHeight = p * 2 * 2 + bw;
        mLayout = new LinearLayout(context);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mLayout.setLayoutParams(params1);
        mLayout.setOrientation(LinearLayout.HORIZONTAL);
        mButtonList = new ArrayList<>();
        for (int i = 0; i < colCount; i++) {
            ColorButton button = new ColorButton(context, false);
            LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(bw, bw);
            p1.setMargins(p, p * 2, p, p * 2);
            button.setLayoutParams(p1);
            button.setTag(String.valueOf(i));
            button.setBackgroundColor(0);
            button.setColorIndex(i);
            button.setSelected(mCurrentIndex == i);
            mButtonList.add(button);
            mLayout.addView(button);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = Integer.parseInt(v.getTag().toString());
                    colorChanged(id);
                }
            });
        }
        this.addView(mLayout);
    }

    public void setDrawingColorChangeListener(ColorChangeListener l) {
        mListener = l;
    }

    /**
     * Selection is by list position: the button at position id is selected and all others are
     * cleared. An id outside 0..11 clears every button, but it is still stored and reported.
     */
    private void colorChanged(int id) {
        mCurrentIndex = id;
        int t = 0;
        for (ColorButton b : mButtonList) {
            b.setSelected(t == id);
            t++;
        }
        if (mListener != null) mListener.onDrawingColorChanged(id);
    }

}
