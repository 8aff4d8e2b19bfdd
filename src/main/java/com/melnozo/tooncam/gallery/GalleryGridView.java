package com.melnozo.tooncam.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that, when expanded, measures tall enough to show every row, so it can sit inside a
 * ScrollView.
 */
public class GalleryGridView extends GridView {
	private boolean mExpanded = false;
	
	public GalleryGridView(Context context) {
		super(context);
	}
	
	public GalleryGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setExpanded(boolean expanded) {
		mExpanded = expanded;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mExpanded) {
			// The largest size a MeasureSpec can carry, so all rows are measured.
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
}
