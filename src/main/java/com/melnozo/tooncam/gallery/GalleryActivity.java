/*
 * Shows the device's image thumbnails in a grid and returns one chosen picture to the caller as
 * JPEG bytes. onCreate queries the MediaStore thumbnail table and hands the cursor to ImageAdapter
 * for the grid. It also keeps the cursor in mCursor so that onDestroy can close it. When the
 * adapter reports a pick through selectImage, the picture is loaded into ImageEffectView and made
 * visible. Tapping that preview finishes with RESULT_OK, while the close button hides a visible
 * preview first and finishes only when none is shown.
 */
package com.melnozo.tooncam.gallery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;

import com.melnozo.tooncam.CommonUtil;
import com.melnozo.tooncam.R;

import java.io.ByteArrayOutputStream;

public class GalleryActivity extends Activity implements ImageAdapter.OnImageSelected {

	ImageAdapter mAdapter;
    ImageEffectView mImageView;
    Cursor mCursor;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_gallery);
        
        GalleryGridView gallery = (GalleryGridView) findViewById(R.id.gallery_grid_view);
        gallery.setExpanded(true);
        // id will be used for getting thumbnail
        String[] proj = {
            MediaStore.Images.Thumbnails._ID,
            MediaStore.Images.Thumbnails.IMAGE_ID
        };
        // The DESC sort on IMAGE_ID puts the highest image ids first. The cursor stays open for as
        // long as the adapter uses it.
        Cursor imagecursor = getContentResolver().query(
        		MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, proj, null, null,
                MediaStore.Images.Thumbnails.IMAGE_ID + " DESC");
        // This is the column index of the thumbnail _ID, which the adapter receives together with
        // the cursor.
        int image_column_index = 
        		imagecursor.getColumnIndexOrThrow(proj[0]);
        CommonUtil.log("--:" + imagecursor.getCount());
        
        mCursor = imagecursor;
        mAdapter = new ImageAdapter(this, imagecursor, image_column_index);       
        gallery.setAdapter(mAdapter); 
        mAdapter.notifyDataSetChanged();
        
        mImageView = (ImageEffectView) findViewById(R.id.image_effect_view);
        // The preview starts hidden, and its visibility is the state that both click listeners
        // below test.
        mImageView.setVisibility(View.INVISIBLE);
        
        mImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Taps on the preview while it is hidden do nothing.
				if (mImageView.getVisibility() == View.VISIBLE) {
					// finish gallery view and return the image data
					Bitmap bitmap = mImageView.getBitmap();
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// Quality 100 is the highest JPEG setting, and these bytes are what the caller
					// receives under "img_data".
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
					byte[] byte_array = stream.toByteArray();
					
					Intent data = new Intent();
					data.putExtra("img_data", byte_array);
					setResult(RESULT_OK, data);
					GalleryActivity.this.finish();
				}
			}
        	
        });
        
        ImageButton cancelButton = (ImageButton) findViewById(R.id.close_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mImageView.getVisibility() != View.VISIBLE) {
					GalleryActivity.this.finish();
				} else {
					mImageView.setVisibility(View.INVISIBLE);
				}
			}
	
        });
        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the cursor opened in onCreate, which the grid adapter read from until now.
        mCursor.close();
    }

	@Override
	public void selectImage(String path) {
		CommonUtil.log("~~~~~~~~~~~~~~~~~~~~:" + 480);
		// The bitmap is built from the picked path with 480 and false as CommonUtil.createBitmap's
		// other arguments, then shown by making the preview visible.
		mImageView.setImage(CommonUtil.createBitmap(path, 480, false));
		
		mImageView.setVisibility(View.VISIBLE);
	}

}
