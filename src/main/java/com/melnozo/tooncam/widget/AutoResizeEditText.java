package com.melnozo.tooncam.widget;

import android.content.Context;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * EditText whose text size shrinks so the text fits inside the padding. The size it starts with is
 * the maximum, and 8 sp is the minimum.
 */
public class AutoResizeEditText extends EditText {
	private final float MIN_TEXT_SIZE_SP = 8;
	
	/**
	 * TextView's constructor calls onTextChanged before the fields here are set, so resizing waits
	 * for init.
	 */
	private boolean mInitialized = false;
	private float mMaxTextSize;
	private float mMinTextSize;
	private boolean mEnableSizeCache = true;
	private SparseIntArray mTextCachedSizes;
	
	public AutoResizeEditText(Context context) {
		super(context);
		init();
	}
	
	public AutoResizeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		mMaxTextSize = getTextSize();
		mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
				getResources().getDisplayMetrics());
		mTextCachedSizes = new SparseIntArray();
		mInitialized = true;
	}
	
	/**
	 * When enabled, the fitted size is remembered per text length and reused.
	 */
	public void setEnableSizeCache(boolean enable) {
		mEnableSizeCache = enable;
		mTextCachedSizes.clear();
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		adjustTextSize();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Cached sizes were fitted to the old box.
		mTextCachedSizes.clear();
		adjustTextSize();
	}
	
	private void adjustTextSize() {
		if (!mInitialized) {
			return;
		}
		
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Not laid out yet; onSizeChanged comes back here.
		if (width <= 0 || height <= 0) {
			return;
		}
		
		String text = getText().toString();
		int size;
		if (mEnableSizeCache && mTextCachedSizes.get(text.length()) != 0) {
			size = mTextCachedSizes.get(text.length());
		} else {
			size = fitTextSize(text, width, height);
			if (mEnableSizeCache) {
				mTextCachedSizes.put(text.length(), size);
			}
		}
		
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
	
	/**
	 * Binary search for the largest whole px size whose layout is no taller than height.
	 */
	private int fitTextSize(String text, int width, int height) {
		TextPaint paint = new TextPaint(getPaint());
		int low = (int) mMinTextSize;
		int high = (int) mMaxTextSize;
		int best = low;
		
		while (low <= high) {
			int mid = (low + high) / 2;
			paint.setTextSize(mid);
			StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
					.setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
					.setIncludePad(getIncludeFontPadding())
					.build();
			
			if (layout.getHeight() <= height) {
				best = mid;
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}
		
		return best;
	}
	
}
