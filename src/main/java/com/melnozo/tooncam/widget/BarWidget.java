/*
 * Base class for the app's button bars: it sets a white background and prepares a light-grey
 * outline paint. It forwards button events to a ButtonClickListener together with the bar's mID.
 * Subclasses such as BottomBarWidget assign mID and mNeededHeight and call
 * sendButtonEventToListener from their own button handlers.
 */
package com.melnozo.tooncam.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.melnozo.tooncam.CommonUtil;

public class BarWidget extends LinearLayout {
	public interface ButtonClickListener {
		public void barButtonClicked(int event, int barID);
	}
	
	protected final int LINE_WIDTH = 4;
	
	/**
	 * Stays 0 until a subclass assigns it.
	 */
	protected int mNeededHeight;
	
	protected Paint mPaint;
	protected ButtonClickListener mListener;
	protected int mID;
	protected Context mContext;
	
	public BarWidget(Context context) {
		super(context);
		init(context);
	}
	
	public BarWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public BarWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		mContext = context;
		CommonUtil.getDisplaySizeWidth(context);
		
		setHorizontalScrollBarEnabled(false);
		// A background colour makes this LinearLayout draw itself, so subclass onDraw overrides
		// actually run.
		setBackgroundColor(Color.WHITE);
		
		
		mPaint = new Paint();
		// STROKE style draws outlines only.
		mPaint.setStrokeWidth(LINE_WIDTH);
		mPaint.setColor(Color.LTGRAY);
		mPaint.setStyle(Paint.Style.STROKE);
	}
	
	public void sendButtonEventToListener(int event) {
		// Events are dropped until setButtonClickListener has been called.
		if (mListener != null) {
			mListener.barButtonClicked(event, mID);
		}
	}
	
	public void setButtonClickListener(ButtonClickListener listener) {
		mListener = listener;
	}
	
	public int getNeededHeight() {
		return mNeededHeight;
	}
}
