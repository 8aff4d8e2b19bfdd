/*
 * A MASK_EFFECT item that records its mask index and the index of the layout that owns it; the
 * manager finds and removes masks by that owner index.
 */
package com.melnozo.tooncam.cartoon;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class CI_MaskEffect extends CartoonItem {
	private int mMaskIndex;
	private int mOwnerLayoutIndex;
	
	public CI_MaskEffect(Context context, int index, int layoutIdx, Rect positionRect, FrameLayout parent) {
		super(context, Type.MASK_EFFECT, positionRect, parent);
		
		mMaskIndex = index;
		mOwnerLayoutIndex = layoutIdx;
		
		// With both flags off, canFocus is false, so the item is never selected, moved or scaled.
		mCanScale = false;
		mCanMove = false;
		
		mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
	}
	
	public int getMaskIndex() {
		return mMaskIndex;
	}
	
	public int getOwnerLayoutIndex() {
		return mOwnerLayoutIndex;
	}
}
