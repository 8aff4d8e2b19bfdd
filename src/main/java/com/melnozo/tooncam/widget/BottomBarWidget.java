/*
 * Bottom bar of five equal-width buttons spanning the display, built once in initWidget in the
 * index order gallery, effect, shutter, draw and import. The effect and draw buttons are
 * ToggleButtons whose background follows their checked state. Every tap, toggle or not, is
 * forwarded with its button index through BarWidget. The bar height is also published in the
 * static HEIGHT, and the public methods let callers reset the toggles or change the import
 * button's look from outside.
 */
package com.melnozo.tooncam.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.melnozo.tooncam.CommonUtil;
import com.melnozo.tooncam.R;

public class BottomBarWidget extends BarWidget {
	
	public final static int TOTAL_BUTTON = 5;
	public final static int GALLERY_BUTTON = 0;
	public final static int EFFECT_BUTTON = 1;	
	public final static int SHUTTER_BUTTON = 2;
	public final static int DRAW_BUTTON = 3;
	public final static int IMPORT_BUTTON = 4;
	public static int HEIGHT = 0;
	
	private Button[] mButtons = new Button[TOTAL_BUTTON];
	
	public BottomBarWidget(Context context) {
		super(context);
		initWidget(context);
	}
	
	public BottomBarWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWidget(context);
	}
	
	public BottomBarWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWidget(context);
	}
	
	private void initWidget(Context context) {
		// Identifies this bar as 1 in every barButtonClicked call.
		mID = 1;
		
		int width = CommonUtil.getDisplaySizeWidth(context);
		// For example, display width 1080 gives 216-pixel buttons and a height of (int) (216 *
		// 1.1f) = 237.
		int btnWidth = width / TOTAL_BUTTON;
		int btnHeight = (int) (btnWidth * 1.1f);
		mNeededHeight = btnHeight;
		// Because the field is static, it holds the height of the most recently built bar.
		BottomBarWidget.HEIGHT = mNeededHeight;
		
		LayoutParams paramT = new LayoutParams(btnWidth, btnHeight);
		Button btn;
		int[] resID = {
				R.drawable.btn_gallery,
				R.drawable.btn_filter,
				R.drawable.btn_camera,
				R.drawable.btn_draw,
				R.drawable.btn_more
		};
		
		for (int i = 0; i < TOTAL_BUTTON; i++) {
			// Only these two indices become ToggleButtons, and the casts in the click handler and
			// in the disable methods depend on that.
			if (i == EFFECT_BUTTON || i == DRAW_BUTTON) {
				mButtons[i] = new ToggleButton(context);
				((ToggleButton)mButtons[i]).setTextOn("");
				((ToggleButton)mButtons[i]).setTextOff("");
				((ToggleButton)mButtons[i]).setText("");
			} else {
				mButtons[i] = new Button(context);
			}
			
			btn = mButtons[i];
			btn.setBackgroundResource(resID[i]);
			btn.setLayoutParams(paramT);
			btn.setTag(String.valueOf(i));
			btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A ToggleButton flips its checked state before the click listener runs, so
					// isChecked already reports the new state here.
					int event = Integer.parseInt(v.getTag().toString());
					if (event == EFFECT_BUTTON) {
						ToggleButton filterButton = (ToggleButton) mButtons[EFFECT_BUTTON];
						boolean isChecked = filterButton.isChecked();
						if (isChecked) {
							filterButton.setBackgroundResource(R.drawable.tooncam_filterbtn_on);
						} else {
							filterButton.setBackgroundResource(R.drawable.tooncam_filterbtn);
						}
					} else if (event == DRAW_BUTTON) {
						ToggleButton drawButton = (ToggleButton) mButtons[DRAW_BUTTON];
						boolean isChecked = drawButton.isChecked();
						if (isChecked) {
							drawButton.setBackgroundResource(R.drawable.tooncam_drawbtn_on);
						} else {
							drawButton.setBackgroundResource(R.drawable.tooncam_drawbtn);
						}
					}
					sendButtonEventToListener(event);
				}
				
			});
			addView(btn);
		}
	}
	
	public void setAddMenuButtonState(boolean state) {
		if (state) {
			mButtons[IMPORT_BUTTON].setBackgroundResource(R.drawable.tooncam_morebtn_on);
		} else {
			mButtons[IMPORT_BUTTON].setBackgroundResource(R.drawable.tooncam_morebtn);
		}
	}
	
	public void disableFilterButton() {
		ToggleButton filterButton = (ToggleButton) mButtons[EFFECT_BUTTON];
		// setChecked does not invoke the click listener, so no event reaches the bar's listener
		// here.
		filterButton.setChecked(false);
		filterButton.setBackgroundResource(R.drawable.tooncam_filterbtn);
	}
	
	public void disableDrawingButton() {
		ToggleButton drawButton = (ToggleButton) mButtons[DRAW_BUTTON];
		drawButton.setChecked(false);
		drawButton.setBackgroundResource(R.drawable.tooncam_drawbtn);
	}
	
	public void toggleFilterButton() {
		
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With the 4-pixel stroke centred on y = 2, the line covers rows 0 to 4 along the top
		// edge.
		canvas.drawLine(0, 2, canvas.getWidth(), 2, mPaint);
	}
}
