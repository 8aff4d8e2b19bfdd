/*
 * A button that paints itself as a rounded frame around a rounded colour swatch. setColorIndex
 * takes the swatch colour from Global.ITEM_COLORS, and setSelected switches the frame colour. The
 * constructor flag picks one of two layouts. In the filter colour bar it draws a fixed square, a
 * tenth of the display width, centred in the button; otherwise the frame fills the whole button. A
 * non-zero mRevisionWidth is how the other methods tell which layout is in use.
 */
package com.melnozo.tooncam.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.Button;

import com.melnozo.tooncam.CommonUtil;
import com.melnozo.tooncam.Global;

public class ColorButton extends Button {
	private Paint mPaint;
	private Paint mBackgroundPaint;
	private Paint mSelectPaint;
	
	private boolean mIsSelected;
	private int mColorIndex;
	private int mButtonWidth;
	private int mRevisionWidth = 0;

	private int BORDER_WIDTH = 6;
	private final int RECT_RADIUS = 15;
	
	public ColorButton(Context context, boolean isFilterColorBar) {
		super(context);
		if (isFilterColorBar == true) {
			int width = CommonUtil.getDisplaySizeWidth(context);
			mButtonWidth = width / 10;
			// Only the fact that this is non-zero matters: it marks the filter-bar layout for
			// init, setSelected and onDraw.
			mRevisionWidth = 80;
		}
		
		init();
	}
	
	private void init() {
		mPaint = new Paint();
		mPaint.setColor(Color.BLACK);
		mPaint.setAntiAlias(true);

		mBackgroundPaint = new Paint();
		mBackgroundPaint.setAntiAlias(true);
		// init runs after the constructor's branch, so mRevisionWidth is already set when this is
		// checked.
		if (mRevisionWidth != 0) {
			mBackgroundPaint.setColor(0xff8f9aa0);
		} else {
			mBackgroundPaint.setColor(0xffeeeeee);
		}
	}
	
	public boolean getSelected() {
		return mIsSelected;
	}
	
	@Override
	public void setSelected(boolean selected) {
		mIsSelected = selected;
		
		if (mRevisionWidth != 0) {
			if (selected == false) {
				mBackgroundPaint.setColor(0xff8f9aa0);
			} else {
				mBackgroundPaint.setColor(0xff814dd9);
			}
			invalidate();
		} else {
			if (selected == true) {
				mBackgroundPaint.setColor(0xff814dd9);
			} else {
				// Outside the filter bar, an unselected button shows a frame only at colour index
				// 0; other indices get a transparent frame.
				if (mColorIndex == 0) {
					mBackgroundPaint.setColor(0xffeeeeee); //default color
				} else {
					mBackgroundPaint.setColor(Color.TRANSPARENT);
				}
			}
			
			invalidate();
		}
	}
	
	public void setColorIndex(int index) {
		mColorIndex = index;
		// The index must lie within Global.ITEM_COLORS, or the array access throws.
		mPaint.setColor(Global.ITEM_COLORS[index]);
		invalidate();
	}
	
	public int getColorIndex() {
		return mColorIndex;	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RectF rect;
		
		if (mRevisionWidth != 0) {
			// For example, a 108-pixel square (display width 1080) in a 150x150 button gives top =
			// left = 75 - 54 = 21.
			int top = canvas.getHeight() / 2 - mButtonWidth / 2;
			int left = canvas.getWidth() / 2 - mButtonWidth / 2;

			RectF rectFrame = new RectF(left, top, left + mButtonWidth, top + mButtonWidth);
			canvas.drawRoundRect(rectFrame, RECT_RADIUS, RECT_RADIUS, mBackgroundPaint);
			// The swatch is inset by BORDER_WIDTH on every side, leaving a 6-pixel ring of frame
			// colour visible.
			rect = new RectF(rectFrame.left + BORDER_WIDTH, rectFrame.top + BORDER_WIDTH, 
					rectFrame.right - BORDER_WIDTH, rectFrame.bottom - BORDER_WIDTH);
		} else {
			rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
			canvas.drawRoundRect(rect, RECT_RADIUS, RECT_RADIUS, mBackgroundPaint);
			
			rect = new RectF(BORDER_WIDTH, BORDER_WIDTH, canvas.getWidth() - BORDER_WIDTH, 
					canvas.getHeight() - BORDER_WIDTH);
		}
		
		// The swatch is drawn last so that it covers the middle of the frame.
		canvas.drawRoundRect(rect, RECT_RADIUS, RECT_RADIUS, mPaint);
	}
	
}
