/*
 * Sizes a camera preview surface so the preview covers the whole display without distortion,
 * scaling it by the larger of the two display-to-preview ratios; when CommonUtil.isOptimusG() is
 * true it uses the preview size unchanged. setPreviewSize stores the size swapped and requests a
 * new layout, which runs onMeasure again.
 */
package com.melnozo.tooncam.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.melnozo.tooncam.CommonUtil;

public class VideoSurfaceView extends SurfaceView {
    
    private final String TAG = "VideoSurfaceView";
	private float mPreviewWidth = 720.0f;
	private float mPreviewHeight = 1280.0f;

	/**
	 * Field initialisers run after the superclass constructor, so getContext() already returns the
	 * context here; the display size is read once per view.
	 */
	private float mDisplayWidth = CommonUtil.getDisplaySizeWidth(getContext());
	private float mDisplayHeight = CommonUtil.getDisplaySizeHeight(getContext());
	
	public VideoSurfaceView(Context context) {
		super(context);
	}
	
	public VideoSurfaceView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	// The preview is in landscape orientation, so width and height are swapped
	protected void setPreviewSize(float width, float height) {
		mPreviewWidth	= height;
		mPreviewHeight	= width;
		this.requestLayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		if (CommonUtil.isOptimusG()) {
			setMeasuredDimension((int)mPreviewWidth, (int)mPreviewHeight);
		} else {
			float widthRatio = mDisplayWidth / mPreviewWidth;
			float heightRatio = mDisplayHeight / mPreviewHeight;

			// Fill the display while keeping the preview's aspect ratio
			float ratio = Math.max(widthRatio, heightRatio);

			// Example: a 1080x2160 display and a 720x1280 preview give ratios 1.5 and 1.6875, so
			// the view measures 1215x2160 and overflows the display width by 135.
			int measuredWidth = (int)(ratio * mPreviewWidth);
			int measuredHeight = (int)(ratio * mPreviewHeight);

			float marginX = 0.0f;
			if (measuredWidth > mDisplayWidth) {
				marginX = (measuredWidth - mDisplayWidth) * -0.5f;
			}

			float marginY = 0.0f;
			if (measuredHeight > mDisplayHeight) {
				marginY = (measuredHeight - mDisplayHeight) * -0.5f;
			}

			setMeasuredDimension(measuredWidth, measuredHeight);
		}
	}
}
