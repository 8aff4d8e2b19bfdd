/*
 * Shows five pen-thickness buttons, with the current one drawn using its "_on" image. The
 * constructors build nothing: initWidget must run first, given the parent's height, to create and
 * store the buttons that setIndex later restyles. A tap only reports its index through the
 * inherited listener; the highlight moves only when setIndex is called.
 */
package com.melnozo.tooncam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melnozo.tooncam.CommonUtil;

public class DrawingPencelWidget extends BarWidget {
    
    public static final int TOTAL_BUTTON = 5;
    public static final int DEFAULT_PEN = 2;
    private int mCurrentIndex;
    private Button[] mButtons = new Button[TOTAL_BUTTON];

    public DrawingPencelWidget(Context context) {
        super(context);
    }

    public DrawingPencelWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawingPencelWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    public void initWidget(Context context, int parentHeight) {
        mID = 3;
        mCurrentIndex = DEFAULT_PEN;
        setBackgroundColor(0xddffffff);
        Button button;
        
        // Buttons are square, half the parent height, and a third of that size is split into equal
        // side margins. A parent height of 300 gives 150 px buttons with 25 px on each side. One
        // LayoutParams object is shared by all of them.
        int bh = parentHeight / 2;
        int p = bh / 3;
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(bh, bh);
        p1.setMargins(p / 2, 0, p / 2, 0);
        
        for(int i=0; i<TOTAL_BUTTON; i++) {
            button = new Button(context);
            mButtons[i] = button;
            // Resource names run from tooncam_draw_thick01 to tooncam_draw_thick05. The selected
            // one, index 2 by default, uses tooncam_draw_thick03_on instead.
            int res = CommonUtil.getResourceId(context, "drawable", "tooncam_draw_thick0" + (i + 1));
            if(i == mCurrentIndex) res = CommonUtil.getResourceId(context, "drawable", "tooncam_draw_thick0" + (i + 1) + "_on");
            button.setBackgroundResource(res);
            button.setLayoutParams(p1);
            button.setTag(String.valueOf(i));
            button.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    int id = Integer.parseInt(v.getTag().toString());
                    sendButtonEventToListener(id);
                }
            });
            this.addView(button);
        }
    }
    
    public void setIndex(Context context, int index) {
        CommonUtil.log("SI:--:" + index);
        // An index outside 0..4 leaves every button showing its plain image.
        mCurrentIndex = index;
        
        Button button;
        for(int i=0; i<TOTAL_BUTTON; i++) {
            button = mButtons[i];
            int res = CommonUtil.getResourceId(context, "drawable", "tooncam_draw_thick0" + (i + 1));
            if(i == mCurrentIndex) res = CommonUtil.getResourceId(context, "drawable", "tooncam_draw_thick0" + (i + 1) + "_on");
            button.setBackgroundResource(res);
        }
    }

    public void toggleFilterButton() {
    }

}
