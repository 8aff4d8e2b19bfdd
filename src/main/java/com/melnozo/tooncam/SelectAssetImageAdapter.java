/*
 * Supplies grid cells for numbered drawables named from Options.mPrefix, each a StateListDrawable
 * that swaps to the "_on" image while pressed or selected. Options.mButtonStyle sets how a tap
 * acts: click style passes the index straight to the context as OnImageSelectedListener, select
 * style toggles a single selection inside the grid. The adapter remembers the last parent passed
 * to getView, which both the tap handler and getSelectedIndex scan.
 */
package com.melnozo.tooncam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

public class SelectAssetImageAdapter extends BaseAdapter
{
	public static final int BS_CLICK = 0;
	public static final int BS_SELECT = 1;
	
	private static final int DEFAULT_PADDING_VALUE = 18;
	
	private Context mContext;
	private Options mOptions;
	private int mImageWidth = 0;
	private ViewGroup mViewGroup;
	private int mPaddingSize;
	
	public static class Options
	{
		public int mButtonStyle;
		public String mPrefix;
		public String mExtension;
		public int mTotalCount;
		public int mWidth;
		public int mHeight;
		public int mCurrentIndex;
	}	
	
	public SelectAssetImageAdapter(Context context, Options options)
	{
		mContext = context;
		mOptions = options;
		
		int totalWidth = CommonUtil.getDisplaySizeWidth(context);
		// On a 1080 px wide screen, cells are 360 px wide with 60 px padding.
		mPaddingSize = totalWidth / DEFAULT_PADDING_VALUE;
		mImageWidth = totalWidth / 3;
	}
	
	@Override
	public int getCount()
	{
		return mOptions.mTotalCount;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}
	
	/**
	 * Scans only the parent's current children, returning the child index of the first selected
	 * one or -1; getView must have run first so mViewGroup is set.
	 */
	public int getSelectedIndex()
	{
		for(int i = 0; i < mViewGroup.getChildCount(); i ++)
		{
			View child = mViewGroup.getChildAt(i);
			ImageView imgview = (ImageView)child.findViewById(R.id.galleryItemView);
			if(imgview.isSelected() == true)
				return i;
		}
		
		return -1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		mViewGroup = parent;
		
		if(convertView == null)
		{
			convertView = LayoutInflater.from(mContext)
					.inflate(R.layout.gallery_item, null);			
		}
		
		ImageView imgview = (ImageView)convertView.findViewById(R.id.galleryItemView);
		
		// Position 0 with prefix "frame" gives "frame01" and "frame01_on".
		String resName = String.format("%s%02d", mOptions.mPrefix, position + 1);
		String pressName = String.format("%s%02d_on", mOptions.mPrefix, position + 1);
		int resId = CommonUtil.getResourceId(mContext, "drawable", resName);
		int pressId = CommonUtil.getResourceId(mContext, "drawable", pressName);
		
		StateListDrawable sld = new StateListDrawable();
		if(mOptions.mButtonStyle == BS_CLICK)
		{
			sld.addState(new int[]{-android.R.attr.state_pressed}, mContext.getResources().getDrawable(resId));
			sld.addState(new int[]{android.R.attr.state_pressed}, mContext.getResources().getDrawable(pressId));
		}
		else
		{
			sld.addState(new int[]{-android.R.attr.state_selected}, mContext.getResources().getDrawable(resId));
			sld.addState(new int[]{android.R.attr.state_selected}, mContext.getResources().getDrawable(pressId));
			
			imgview.setSelected(position == mOptions.mCurrentIndex);
		}

		// Decoded only to read the plain image's size: the cell is a third of the screen wide and
		// its height scales by the same factor, so a 200×300 image in a 360 px cell gets 540 px.
		Bitmap image = BitmapFactory.decodeResource(mContext.getResources(), resId);
		
		imgview.setImageDrawable(sld);
		
		imgview.setScaleType(ScaleType.CENTER_INSIDE);
		// The position travels in the tag because the view may be reused; the click handler parses
		// it back.
		imgview.setTag(String.valueOf(position));

		float scaleFactor = (float)mImageWidth / (float)image.getWidth();
		int columeHeight = (int)((float)image.getHeight() * scaleFactor);

		LinearLayout.LayoutParams layoutParameters = 
			new LinearLayout.LayoutParams(mImageWidth, columeHeight);
		layoutParameters.gravity = Gravity.CENTER;
		imgview.setLayoutParams(layoutParameters);
		imgview.setPadding(mPaddingSize, mPaddingSize, mPaddingSize, mPaddingSize);
				
		imgview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				int index = Integer.parseInt(v.getTag().toString());
				// Position 8 of the frame set does nothing on a tap.
				if(mOptions.mPrefix.equals("frame") && index == 8)
					return;
				
				mOptions.mCurrentIndex = index;
				
				if(mOptions.mButtonStyle == BS_CLICK)
				{
					OnImageSelectedListener listener = (OnImageSelectedListener)mContext;
					listener.selectImage(index);
				}
				else
				{
					// The tap toggles this item, clears mCurrentIndex to -1 when it ends
					// unselected, and unselects every other child, so at most one visible item
					// stays selected.
					v.setSelected(!v.isSelected());
					if(!v.isSelected())
						mOptions.mCurrentIndex = -1;
					for(int i = 0; i < mViewGroup.getChildCount(); i ++)
					{
						View cv = mViewGroup.getChildAt(i);
						ImageView imgview = (ImageView)cv.findViewById(R.id.galleryItemView);
						if(imgview == v)
							continue;
						
						imgview.setSelected(false);
					}					
				}
			}
		});
		
		return convertView;
	}
	
	/**
	 * Implemented by the hosting activity; click-style taps cast the adapter's context to it and
	 * pass the zero-based position.
	 */
	interface OnImageSelectedListener
	{
		public void selectImage(int index);
	}
}
