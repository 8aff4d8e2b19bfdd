/*
 * A view that holds one picked bitmap and draws it scaled to fit and centred, and keeps an effect
 * index that nextEffect and prevEffect step through Global.Effect. Nothing is drawn until setImage
 * has run; setImage records the size and allocates the per-pixel buffer and the JPEG copy, then
 * invalidates. The bitmap field is static, so every instance of this view shares it, and getBitmap
 * returns that same object.
 */
package com.melnozo.tooncam.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.melnozo.tooncam.CommonUtil;
import com.melnozo.tooncam.Global;

import java.io.ByteArrayOutputStream;

public class ImageEffectView extends View {
	private static final String TAG = "ImageEffectView";
	
	private static Bitmap mBitmap;
	private byte[] mJpegData = null;
	private int mBitmapWidth;
	private int mBitmapHeight;
	private int[] mTransData;
	
	private int mCurrentEffectIndex = 0;
	
	public ImageEffectView(Context context) {
		super(context);
		init();
	}
	
	public ImageEffectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
	}

	/**
	 * bitmap must be non-null. mTransData gets one int per pixel, e.g. 480x360 gives 172800, and
	 * mJpegData holds the bitmap encoded as JPEG.
	 */
	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		mBitmapWidth = mBitmap.getWidth();
		mBitmapHeight = mBitmap.getHeight();
		mTransData = new int[mBitmapWidth * mBitmapHeight];
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		mJpegData = stream.toByteArray();
		
		CommonUtil.log("IW:" + mBitmapWidth + ", IH:" + mBitmapHeight);
		invalidate();
	}
	
	public Bitmap getBitmap() {
		return mBitmap;
	}
	
	public int getCurrentEffectIndex() {
		return mCurrentEffectIndex;
	}
	
	public void nextEffect() {
		// The new index comes from Global.Effect; invalidate schedules a redraw.
		mCurrentEffectIndex = Global.Effect.getNextIndex(mCurrentEffectIndex);
		invalidate();
	}
	
	public void prevEffect() {
		mCurrentEffectIndex = Global.Effect.getPrevIndex(mCurrentEffectIndex);
		invalidate();
	}
	
	/**
	 * Draws the picked bitmap fitted into the view, centred.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		// Returns early before setImage has been called, which also avoids dividing by a zero
		// bitmap size below.
		if (mBitmap == null) {
			return;
		}
		// The smaller ratio makes the whole bitmap fit. For example, a 480x360 bitmap in a
		// 1080x1920 view gives min(2.25, 5.33) = 2.25 and is drawn at 1080x810.
		float scale = Math.min((float) getWidth() / mBitmapWidth, (float) getHeight() / mBitmapHeight);
		int width = (int) (mBitmapWidth * scale);
		int height = (int) (mBitmapHeight * scale);
		// The leftover space is split evenly; in that example left = 0 and top = (1920 - 810) / 2
		// = 555.
		int left = (getWidth() - width) / 2;
		int top = (getHeight() - height) / 2;
		canvas.drawBitmap(mBitmap, null, new Rect(left, top, left + width, top + height), null);
	}
	
}
