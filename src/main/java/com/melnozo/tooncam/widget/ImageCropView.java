package com.melnozo.tooncam.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * The crop frame. It draws the square of the photo at mX, mY (photo pixels) at full strength over
 * the dimmed background copy, with a white border.
 */
public class ImageCropView extends View {
	private final int BORDER_WIDTH = 4;
	
	private Bitmap mBitmap;
	private Paint mBitmapPaint;
	private Paint mBorderPaint;
	
	private int mX;
	private int mY;
	private int mWidth;
	private int mHeight;
	
	public ImageCropView(Context context) {
		super(context);
		init();
	}
	
	public ImageCropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		mBitmapPaint = new Paint();
		mBitmapPaint.setFilterBitmap(true);
		
		mBorderPaint = new Paint();
		mBorderPaint.setColor(Color.WHITE);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(BORDER_WIDTH);
	}
	
	public void setCropBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		invalidate();
	}
	
	public void setPosition(int x, int y) {
		mX = x;
		mY = y;
		invalidate();
	}
	
	public void setSize(int w, int h) {
		mWidth = w;
		mHeight = h;
		invalidate();
	}
	
	/**
	 * A new bitmap of the framed square; the frame must lie inside the photo.
	 */
	public Bitmap getCropBitmap() {
		return Bitmap.createBitmap(mBitmap, mX, mY, mWidth, mHeight);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mBitmap != null) {
			Rect src = new Rect(mX, mY, mX + mWidth, mY + mHeight);
			Rect dst = new Rect(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(mBitmap, src, dst, mBitmapPaint);
		}
		
		// The stroke is centred on the rect, so an inset of half its width keeps it all visible.
		float half = BORDER_WIDTH / 2f;
		canvas.drawRect(half, half, getWidth() - half, getHeight() - half, mBorderPaint);
	}
	
}
