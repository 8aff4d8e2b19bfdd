/*
 * Lets the user mark a square region of the photo named by the "image_uri" extra. onCreate
 * resolves that content URI to a file path and starts BitmapLoadTask, which decodes and rotates
 * the photo on a worker thread and then, on the UI thread, centres the photo and a square crop
 * frame on screen. Dragging moves the photo under the fixed frame and pinching resizes the frame,
 * each keeping the frame inside the photo and passing its photo-relative position and size to
 * ImageCropView. Save stores the view's cut bitmap in Global.CropBitmap and returns RESULT_OK;
 * Close finishes without setting a result.
 */
package com.melnozo.tooncam;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import com.melnozo.tooncam.widget.ImageCropView;

public class ImageCropActivity extends Activity 
implements OnDoubleTapListener, OnGestureListener, OnScaleGestureListener
{
	/**
	 * A pinch that would shrink the frame below this side instead resets it to this size, centred
	 * on screen.
	 */
	public static final int MIN_CROP_SIZE = 30; 
	private final int SO_PORTRAIT = 0;
	private final int SO_LANDSCAPE = 1;
	private final int DEFAULT_SIZE = 400;
	private final int RESULT_PICK_IMAGE = 100;
	
	ImageView mBackgroundView;
	ImageCropView mCropView;
	GestureDetector mGestureDetector;
	
	/**
	 * Owned here: recycled by clear(), unless the save handler has handed it out as the crop
	 * result.
	 */
	Bitmap mBitmap;
	BitmapLoadTask mTask;
	
	int mScreenWidth;
	int mScreenHeight;
	
	ScaleGestureDetector mScaleDetector;
	ProgressBar mProgressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mScreenWidth = CommonUtil.getDisplaySizeWidth(this);
		mScreenHeight = CommonUtil.getDisplaySizeHeight(this);
		
		setContentView(R.layout.activity_crop);
		mBackgroundView = (ImageView)findViewById(R.id.crop_background_view);
		mBackgroundView.setScaleType(ScaleType.FIT_XY);
		// Partly transparent (180 of 255), so the photo shows dimmed behind the crop frame.
		mBackgroundView.setAlpha(180);
		
		mCropView = (ImageCropView)findViewById(R.id.crop_view);
		mGestureDetector = new GestureDetector(this, this);
		mGestureDetector.setOnDoubleTapListener(this);
		mScaleDetector = new ScaleGestureDetector(this, this);
		
		mProgressBar = (ProgressBar)findViewById(R.id.progress_circle_crop);
		mProgressBar.setVisibility(View.INVISIBLE);
		
		int w = CommonUtil.getDisplaySizeWidth(this);
		int h = CommonUtil.getDisplaySizeHeight(this);
		
		ImageButton closeButton = (ImageButton)findViewById(R.id.crop_close_button);
		LayoutParams closeLayout = (LayoutParams)closeButton.getLayoutParams();
		// The two buttons share the bottom ninth of the screen, each half the width less 4 px: at
		// 1080 px wide, close spans 0 to 536 and save 544 to 1080.
		closeLayout.width = w / 2 - 4;
		closeLayout.height = h / 9;
		closeLayout.setMargins(0, h - closeLayout.height, 0, 0);
		closeButton.setLayoutParams(closeLayout);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		ImageButton saveButton = (ImageButton)findViewById(R.id.crop_save_button);
		LayoutParams saveLayout = (LayoutParams)saveButton.getLayoutParams();
		saveLayout.width = w / 2 - 4;
		saveLayout.height = h / 9;
		saveLayout.setMargins(w / 2 + 4, h - saveLayout.height, 0, 0);
		saveButton.setLayoutParams(saveLayout);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Nothing can be cut before the photo has loaded.
				if(mBitmap == null)
					return;
				
				Global.CropBitmap = mCropView.getCropBitmap();
				// A cut of the whole photo is the loaded bitmap itself, which clear() must then keep.
				if(Global.CropBitmap == mBitmap)
					mBitmap = null;
				
				Intent returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);
				clear();
				finish();
			}
		});
		
		// The task decodes from the file path in the DATA column of the first row, and reads the
		// rotation from the URI itself.
		String imageUri = getIntent().getStringExtra("image_uri");
		Uri uri = Uri.parse(imageUri);
		
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
        String picturePath;
        try {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            picturePath = cursor.getString(columnIndex);
        } finally {
            cursor.close();
        }
		
		mTask = new BitmapLoadTask(uri, picturePath);
		mTask.execute();
	}
	
	/**
	 * Called only by the save handler before finish(); the background view is emptied so it holds
	 * no recycled bitmap.
	 */
	private void clear()
	{
		if(mBitmap != null)
		{
			mBitmap.recycle();
			mBitmap = null;
		}
		
		if(mTask != null)
		{
			mTask.cancel(true);
			mTask = null;
		}
		
		mBackgroundView.setImageBitmap(null);
		
		System.gc();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	/**
	 * Drags the photo under the fixed frame: the photo's margins move against the scroll distance,
	 * then are clamped so its edges never come inside the frame's.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		LayoutParams param = (LayoutParams)mCropView.getLayoutParams();
		LayoutParams backgroundParam = (LayoutParams)mBackgroundView.getLayoutParams();
	
		float x = (float)backgroundParam.leftMargin - distanceX;
		float y = (float)backgroundParam.topMargin - distanceY;
		
		// The photo's right and bottom must reach the frame's right and bottom, and its left and
		// top must not pass the frame's. With the 1080×810 photo at top 555 and a 400 px frame at
		// top 760, y stays within 350 to 760, so dragging up 300 stops at 350.
		int minX = param.leftMargin + param.width;
		int minY = param.topMargin + param.height;
		int maxX = param.leftMargin;
		int maxY = param.topMargin;
		
		if(((float)backgroundParam.width + x) < (float)minX)
			x = minX - backgroundParam.width;
		else if(x > maxX)
			x = maxX;
		
		if((y + backgroundParam.height) < minY)
			y = minY - backgroundParam.height;
		else if(y > maxY)
			y = maxY;
				
		backgroundParam.leftMargin = (int)x;
		backgroundParam.topMargin = (int)y;
		
		mBackgroundView.setLayoutParams(backgroundParam);
		
		// The frame's offset inside the photo: at top 350 it is 410, and 410 plus 400 meets the
		// photo's 810 px bottom.
		int px = param.leftMargin - backgroundParam.leftMargin;
		int py = param.topMargin - backgroundParam.topMargin;
		mCropView.setPosition(px, py);
		
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		return false;
	}

	/**
	 * Resizes the square frame about its centre. wd is the side's shrinkage, negative when
	 * growing: side 400 at factor 1.1 gives 440 and wd -40, so the margins move by -20. Width and
	 * height both change by wd, keeping the frame square.
	 */
	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		float factor = detector.getScaleFactor();
		LayoutParams param = (LayoutParams)mCropView.getLayoutParams();
		
		float width = (float)param.width * factor;
		float height = (float)param.height * factor;
		
		int wd = param.width - (int)width;
		// When the factor leaves the integer side unchanged nothing moves, yet returning true
		// still consumes that factor.
		if(wd != 0)
		{
			int mx = param.leftMargin + (wd / 2);
			int my = param.topMargin + (wd / 2);
			
			param.width -= wd;
			param.height -= wd;
			
			if(param.width < MIN_CROP_SIZE)
			{
				mx = (mScreenWidth / 2) - (MIN_CROP_SIZE / 2);
				param.width = MIN_CROP_SIZE;
				my = (mScreenHeight / 2) - (MIN_CROP_SIZE / 2);
				param.height = MIN_CROP_SIZE;
			}
			
			LayoutParams backgroundParam = (LayoutParams)mBackgroundView.getLayoutParams();
			// The frame is capped at the photo's shorter side, its height when landscape and
			// otherwise its width; hitting the cap re-centres it on screen before the clamp below.
			if(backgroundParam.width > backgroundParam.height)
			{
				if(param.height > backgroundParam.height)
				{
					param.height = backgroundParam.height;
					param.width = backgroundParam.height;
					
					mx = (mScreenWidth / 2) - (param.width / 2);
					my = (mScreenHeight / 2) - (param.height / 2);
				}
			}
			else
			{
				if(param.width > backgroundParam.width)
				{
					param.height = backgroundParam.width;
					param.width = backgroundParam.width;
					
					mx = (mScreenWidth / 2) - (param.width / 2);
					my = (mScreenHeight / 2) - (param.height / 2);
				}
			}
			
			// The frame is then kept inside the image, as a drag keeps it.
			mx = Math.max(backgroundParam.leftMargin, Math.min(mx, backgroundParam.leftMargin + backgroundParam.width - param.width));
			my = Math.max(backgroundParam.topMargin, Math.min(my, backgroundParam.topMargin + backgroundParam.height - param.height));
			param.setMargins(mx, my, 0, 0);
			// The view takes the position inside the photo while the layout params keep screen
			// margins; both change together.
			mCropView.setPosition(mx - backgroundParam.leftMargin, my - backgroundParam.topMargin);
			mCropView.setSize(param.width, param.height);
			mCropView.setLayoutParams(param);
		}
		
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		// Returning true lets onScale calls follow for this pinch.
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{
		
	}
	
	/**
	 * Kept in mTask so clear() can cancel it; the screen width read in onPreExecute is the decode
	 * size.
	 */
	class BitmapLoadTask extends AsyncTask<String, Void, Bitmap>
	{
		int mOptimalSize = 0;
		Uri mUri = null;
		String mFilePath = null;
		
		public BitmapLoadTask(Uri uri, String filePath)
		{
			mUri = uri;
			mFilePath = filePath;
		}
		
	    @Override
	    protected void onPreExecute() 
	    {
			super.onPreExecute();
			
			mProgressBar.setVisibility(View.VISIBLE);
			mOptimalSize = CommonUtil.getDisplaySizeWidth(ImageCropActivity.this);
	    }
	    
		@Override
		protected Bitmap doInBackground(String ... params)
		{
			// The decoded bitmap is redrawn through a matrix rotated by the angle CommonUtil
			// reports for the URI, and that filtered copy is the result.
			Bitmap bitmap = CommonUtil.createBitmap(mFilePath, mOptimalSize, false);
			Matrix matrix = new Matrix();
			int orientation = CommonUtil.getBitmapOrientation(ImageCropActivity.this, mUri);
			matrix.postRotate(orientation);
			
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		
		@Override
		protected void onPostExecute(Bitmap result)
		{
			if(isCancelled() == true)
			{
				if(result != null)
					result.recycle();
				
			}
			else
			{
				if(result != null)
				{
					mBitmap = result;
					mBackgroundView.setImageBitmap(result);
					mCropView.setCropBitmap(result);
					
					// The view is set to the bitmap's own pixel size, so one screen pixel over it
					// is one bitmap pixel.
					LayoutParams backgroundParam = (LayoutParams)mBackgroundView.getLayoutParams();
					backgroundParam.width = result.getWidth();
					backgroundParam.height = result.getHeight();
					
					// The image and the 400 px frame, at most the image's shorter side, are both
					// centred on screen. A 1080×810 image on 1080×1920 gives bx 0 and by 555, and the
					// frame at 340,760 sits at 340,205 inside the image.
					int bx = (mScreenWidth / 2) - (backgroundParam.width / 2);
					int by = (mScreenHeight / 2) - (backgroundParam.height / 2);
					backgroundParam.setMargins(bx, by, 0, 0);
					mBackgroundView.setLayoutParams(backgroundParam);
					
					LayoutParams param = (LayoutParams)mCropView.getLayoutParams();
					int size = Math.min(DEFAULT_SIZE, Math.min(result.getWidth(), result.getHeight()));
					int x = (mScreenWidth / 2) - (size / 2);
					int y = (mScreenHeight / 2) - (size / 2);
					param.setMargins(x, y, 0, 0);
					param.width = size;
					param.height = size;
					
					int px = x - bx;
					int py = y - by;
					
					mCropView.setPosition(px, py);
					mCropView.setSize(param.width, param.height);
					mCropView.setLayoutParams(param);
				}
			}
			
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}
}
