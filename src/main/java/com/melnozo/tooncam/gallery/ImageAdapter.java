package com.melnozo.tooncam.gallery;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.melnozo.tooncam.CommonUtil;

/**
 * One MediaStore thumbnail per cursor row. A tap passes the full image's file path to the
 * activity, which must implement OnImageSelected.
 */
public class ImageAdapter extends BaseAdapter {
	public interface OnImageSelected {
		void selectImage(String path);
	}
	
	private Activity mActivity;
	private Cursor mCursor;
	private int mImageWidth;
	
	/**
	 * columnIndex is the cursor's thumbnail _ID column; thumbnails load by their image's id instead.
	 */
	public ImageAdapter(Activity activity, Cursor cursor, int columnIndex) {
		mActivity = activity;
		mCursor = cursor;
		mImageWidth = CommonUtil.getDisplaySizeWidth(activity) / 3;
	}
	
	@Override
	public int getCount() {
		return mCursor.getCount();
	}
	
	@Override
	public Object getItem(int position) {
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(mActivity);
			imageView.setLayoutParams(new GridView.LayoutParams(mImageWidth, mImageWidth));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			imageView = (ImageView) convertView;
		}
		
		mCursor.moveToPosition(position);
		// getThumbnail takes the image's id, which is not the thumbnail row's own id.
		long id = mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID));
		// Null when the thumbnail can't be loaded, which leaves the view empty.
		Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(mActivity.getContentResolver(),
				id, MediaStore.Images.Thumbnails.MINI_KIND, null);
		imageView.setImageBitmap(thumbnail);
		
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((OnImageSelected) mActivity).selectImage(getImagePath(position));
			}
			
		});
		
		return imageView;
	}
	
	/**
	 * Looks up the DATA path of the image whose thumbnail is at position.
	 */
	private String getImagePath(int position) {
		mCursor.moveToPosition(position);
		String imageId = mCursor.getString(
				mCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID));
		
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = mActivity.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
				MediaStore.Images.Media._ID + "=?", new String[] { imageId }, null);
		try {
			cursor.moveToFirst();
			return cursor.getString(cursor.getColumnIndexOrThrow(proj[0]));
		} finally {
			cursor.close();
		}
	}
	
}
