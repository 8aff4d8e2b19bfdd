/*
 * Shows a grid of numbered drawable images and returns the chosen one's index to its caller. The
 * "image_type" extra picks the set, frame images or speedline_popup ones, and the mask set also
 * takes its starting index from "image_index". SelectAssetImageAdapter calls selectImage on a tap;
 * frame choices pass through a confirm dialog, and the result carries the zero-based index in
 * "image_index" with RESULT_OK.
 */
package com.melnozo.tooncam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.melnozo.tooncam.gallery.GalleryGridView;

public class SelectAssetImageActivity extends Activity
implements SelectAssetImageAdapter.OnImageSelectedListener
{
	public static final int IMAGE_TYPE_FRAME = 0;
	public static final int IMAGE_TYPE_MASK_EFFECT = 1;
	
	public static final String EXTRA_IMAGE_TYPE = "image_type";
	public static final String EXTRA_IMAGE_INDEX = "image_index";
	
	private ScrollView mScrollView;
	private ImageButton mCloseButton;
	
	private SelectAssetImageAdapter mAdapter = null;
	private int mImageType;
	SelectAssetImageAdapter.Options mOptions;	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_asset_image);
		
		GalleryGridView gridView = (GalleryGridView)findViewById(R.id.grid_view);
		gridView.setExpanded(true);
		
		Bundle extras = getIntent().getExtras();
		
		mImageType = extras.getInt(EXTRA_IMAGE_TYPE);
		
		mOptions = new SelectAssetImageAdapter.Options();
		mOptions.mExtension = "png";
		
		if(mImageType == IMAGE_TYPE_FRAME)
		{
			mOptions.mPrefix = "frame";
			// The adapter names items prefix01 up to this count, so each needs a matching plain
			// and "_on" drawable.
			mOptions.mTotalCount = 17;
			mOptions.mButtonStyle = SelectAssetImageAdapter.BS_CLICK;
		}
		else if(mImageType == IMAGE_TYPE_MASK_EFFECT)
		{
			mOptions.mPrefix = "speedline_popup";
			mOptions.mTotalCount = 27;
			mOptions.mButtonStyle = SelectAssetImageAdapter.BS_CLICK;
			mOptions.mCurrentIndex = extras.getInt(EXTRA_IMAGE_INDEX);
		}
		
		mAdapter = new SelectAssetImageAdapter(this, mOptions);
		
		gridView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();

		mCloseButton = (ImageButton)findViewById(R.id.close_button);
		mCloseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// In click style a tap on an item already returns a result, so this button just
				// closes without one; in select style it returns the selected item's index, which
				// is -1 when none is selected.
				if(mOptions.mButtonStyle == SelectAssetImageAdapter.BS_CLICK)
				{
					finish();
				}
				else
				{
					int index = mAdapter.getSelectedIndex();
					selectImage(index);
				}
			}
		});
	}
	
	void goBackWithResult(final int index)
	{
		Intent retIntent = new Intent();
		retIntent.putExtra(EXTRA_IMAGE_INDEX, index);
		setResult(Activity.RESULT_OK, retIntent);
		finish();
	}

	@Override
	public void selectImage(final int index)
	{
		if(mOptions.mPrefix.equals("frame"))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.confirm));
			builder.setMessage(getResources().getString(R.string.confirm_change_frame));
		    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		        		goBackWithResult(index);
		    		}
		    	});
		    	
		    // Cancel only dismisses the dialog, leaving the grid open for another choice.
		    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		        
		    		}
		    	});
		    	
		    builder.create().show();
		}
		else
		{
			goBackWithResult(index);
		}
	}
}
