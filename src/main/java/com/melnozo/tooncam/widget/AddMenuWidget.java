/*
 * Builds a strip of three image buttons sized from the display width and reports each tap to an
 * AddClickedListener as CROP_BTN, MASK_BTN or BUBBLE_BTN. init runs once from every constructor.
 * It creates the buttons and computes the width and height a caller needs to lay the strip out.
 * Each button carries its index as a string tag, which the shared click handler parses back into
 * the event code.
 */
package com.melnozo.tooncam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melnozo.tooncam.CommonUtil;
import com.melnozo.tooncam.R;

public class AddMenuWidget extends LinearLayout {
	
	private final int TOTAL_BUTTON = 3;
	public static final int CROP_BTN = 0;
	public static final int MASK_BTN = 1;
	public static final int BUBBLE_BTN = 2;
	
	public interface AddClickedListener {
		public void onAddButtonClicked(int event);
	}
	
	private int mNeededWidth;
	private int mNeededHeight;
	
	AddClickedListener mListener;
	Button[] mButtons = new Button[TOTAL_BUTTON];
	
	public AddMenuWidget(Context context) {
		super(context);
		init(context);
		
	}
	
	public AddMenuWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public AddMenuWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void setAddClickedListener(AddClickedListener listener) {
		mListener = listener;
	}
	
	public int getNeededHeight() {
		return mNeededHeight;
	}
	
	public int getNeededWidth() {
		return mNeededWidth;
	}
	
	private void init(Context context) {
		int width = CommonUtil.getDisplaySizeWidth(context);
		// Buttons are squares a sixth of the display width, with a third of that as margin. For
		// example, width 1080 gives btnWidth 180 and margin 60, so needed height is (180 + 30) * 3
		// = 630 and needed width is 240.
		int btnWidth = width / 6;
		int margin = btnWidth / 3;
		mNeededHeight = (btnWidth + (margin / 2)) * 3;
		mNeededWidth = btnWidth + margin;
		
		// All three buttons share this one LayoutParams; the top and bottom margins of 15 each add
		// up to the margin / 2 counted in mNeededHeight.
		LayoutParams param = new LayoutParams(btnWidth, btnWidth);
		param.setMargins(margin / 2, margin / 4, margin / 2, margin / 4);
		int[] resID = {
				R.drawable.btn_more_crop,
				R.drawable.btn_more_mask,
				R.drawable.btn_more_speech
		};
		
		for (int i = 0; i < TOTAL_BUTTON; i++) {
			mButtons[i] = new Button(context);
			mButtons[i].setBackgroundResource(resID[i]);
			mButtons[i].setLayoutParams(param);
			mButtons[i].setTag(String.valueOf(i));
			mButtons[i].setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tag equals the button's array index, so it matches the constants above.
					// When no listener is set, the tap is dropped.
					int event = Integer.parseInt(v.getTag().toString()); 
					if (mListener != null) {
						mListener.onAddButtonClicked(event);
					}
				}
				
			});
			addView(mButtons[i]);
		}
	}
}
