/*
 * Shows camera preview frames through a native effect filter on a SurfaceView. setPreviewFrame
 * pushes raw frames onto the front of a two-slot deque. One worker thread, run(), waits on that
 * deque and takes frames from the back. It converts each frame with JniHVCLib into RGB pixels
 * using the current effect, contrast and a rotation code from the camera id, crops to the layout's
 * aspect ratio and draws the result. The worker starts on surface creation, or on onResume once
 * the surface exists. stopThread clears the run flag, wakes the waiting worker and joins it.
 * takePicture re-encodes the last drawn frame and hands it to the listener.
 */
package com.melnozo.tooncam.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melnozo.tooncam.CommonUtil;
import com.melnozo.tooncam.jni.JniHVCLib;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingDeque;

@SuppressWarnings("deprecation")
public class EffectSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	/**
	 * @brief LOG Tag
	 */
	private static final String TAG = "EffectPreviewSurfaceView";

	/**
	 * @brief BUFFER QUEUE
	 */
	private static LinkedBlockingDeque<byte[]> mBufferQueue;
    /**
     * Capacity of the frame deque; with the drop-oldest step in setPreviewFrame, at most two
     * frames wait for the worker.
     */
    private final int MAX_QUEUE_SIZE = 2;
	/**
	 * @brief MEMBER VARIABLE
	 */
	private SurfaceHolder mSurfaceHolder;
	
	private float mSurfacePreviewWidth;
	private float mSurfacePreviewHeight;
	private float mDisplayWidth;
	private float mDisplayHeight;
	private int mPreviewWidth;
	private int mPreviewHeight;
	private boolean mOnPreview = false;
	private boolean mOnSurfaceView = false;
	private boolean mOnRunnable = true;
	private Rect mDestRect;
	/**
	 * Effect index passed to the native converter on every frame.
	 */
	private int mCurrentEffectIndex = 0;
	/**
	 * Contrast value passed as the last argument of convertVideoData.
	 */
	private int mCurrentContrast = 2;
	/**
	 * Static, so one worker is shared by all instances; startThread only creates a new one while
	 * this is null.
	 */
	private static Thread mImageFilterThread;
    private static int mCameraId = 0;
    private int mCurrentAngle = 0;
	private TakePictureListener mTakePictureListener;
	private int mLayoutWidth;
	private int mLayoutHeight;

	private byte[] mCurrentImageData;

	public EffectSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init( context );
	}

	public EffectSurfaceView(Context context) {
		super(context);
		init( context );
	}
	
	private void init( Context context ) {
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback( this );
		
		// Display Size
		mDisplayWidth = CommonUtil.getDisplaySizeWidth(context);
		mDisplayHeight = CommonUtil.getDisplaySizeHeight(context);

		mDestRect = new Rect();
		mDestRect.left = 0;
		mDestRect.right = CommonUtil.getDisplaySizeWidth(getContext());
		mDestRect.top = 0;
		mDestRect.bottom = CommonUtil.getDisplaySizeHeight(getContext());

   		// Static field replaced on each init, so every instance shares the deque built last.
   		mBufferQueue = new LinkedBlockingDeque<>( MAX_QUEUE_SIZE );
    }

	public void setSize( int w, int h ) {
		mLayoutWidth = w;
		mLayoutHeight = h;
	}

	public interface TakePictureListener {
		public void OnTakePicture( Bitmap bitmap, boolean isFront );
	}
	
	public void setTakePictureListener( TakePictureListener listener ) {
		mTakePictureListener = listener;
	}

	public void onResume() {
    	setEffectPreview( true );
    	CommonUtil.log("EffectSurfaceView:m:"+mOnSurfaceView);
		if( mOnSurfaceView ) {
			startThread();
		}
	}

	public void onPause() {
    	stopThread();
	}

	public void onStop() {
	}

	public void finish() {
	}
	
	public void onDestroy() {
	}

	public void setEffectFrameHeight( int height ) {
		// Subtracts from the current value, so repeated calls accumulate.
		mDisplayHeight -= height;
	}

	public void setPreviewSize( float width, float height ) {
		// Values are stored swapped: the width argument lands in the height field and the height
		// in the width field.
		mSurfacePreviewWidth = height;
		mSurfacePreviewHeight = width;
	}

	@Override
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
		// Only this callback sets the flag, so setPreviewFrame drops frames until the first
		// surfaceChanged.
		mOnSurfaceView = true;
	}
	
	@Override
	public void surfaceCreated( SurfaceHolder holder ) {
		// Clears the surface to black before the worker draws; holding the holder lock keeps this
		// from overlapping a worker draw.
		synchronized( mSurfaceHolder ) {
			if( mSurfaceHolder.getSurface().isValid() ) {
				Canvas canvas = mSurfaceHolder.lockCanvas();
				
				if( canvas != null ) {
					canvas.drawARGB(255, 0, 0, 0);
					mSurfaceHolder.unlockCanvasAndPost( canvas );
				}
			}
		}
		
		startThread();
	}
	
	@Override
	public void surfaceDestroyed( SurfaceHolder holder ) {
		mOnSurfaceView = false;
	}

	public boolean isSurfaceCreated() {
		return mOnSurfaceView;
	}
	
	public void setCurrentEffect( int index ) {
		mCurrentEffectIndex = index;
	}
	
	
	public void setCurrentContrast( int contrast ) {
		mCurrentContrast = contrast;
	}
	
	public void setPreviewFrame( byte[] data, int cameraId, int width, int height ) {
		// Frames are discarded unless the surface is ready and preview is enabled.
		if( mOnSurfaceView && mSurfaceHolder != null && mOnPreview && mBufferQueue != null ) {
		
			// drop the oldest frame when the queue is full
			if (mBufferQueue.size() >= MAX_QUEUE_SIZE) {
                try {
                    mBufferQueue.takeLast();
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
			}

			// Static and written on the camera thread; the worker reads it through
			// GetCurrentLotation for the next conversion.
			mCameraId = cameraId;

			// The size is set before the frame is queued, so run() never reads a size of 0.
			mPreviewWidth = width;
			mPreviewHeight = height;

			synchronized( mBufferQueue) {
				// addFirst here plus takeLast in run gives first-in, first-out order; notifyAll
				// wakes a worker blocked in wait().
				mBufferQueue.addFirst( data );
				mBufferQueue.notifyAll();
			}
		}
	}
	
	private void startThread() {
		// Re-enables the run flag and preview before starting, since stopThread cleared the flag.
		if( mImageFilterThread == null ) {
			mOnRunnable = true;
        	setEffectPreview( true );
			
			mImageFilterThread = new Thread( this );
			mImageFilterThread.start();
		}
	}

	public void setEffectPreview( boolean onPreview ) {
		mOnPreview = onPreview;
	}
	
	private void stopThread() {
		if( mImageFilterThread != null ) {
                        // The flag is cleared before the notify, so the woken worker sees it false
                        // at its check and returns, letting join finish.
                        mOnRunnable = false;

                        boolean retry = true;
                        while( retry ) {

                            try {
                                synchronized(mBufferQueue) {
                                    mBufferQueue.notifyAll();
                                }
                                // An interrupted join is retried until the worker has actually
                                // ended.
                                mImageFilterThread.join();
                                mImageFilterThread = null;
                                retry = false;
                            }
                            catch( InterruptedException e ) {
                                e.printStackTrace();
                            }
			}
		}

		if( mBufferQueue != null ) {
                    	// Pending frames are dropped so a restarted worker does not draw stale
                    	// data.
                    	mBufferQueue.clear();
		}
	}

    public static int GetCurrentLotation() {
        // Returns 101 for camera id 0 and 104 for any other id; run passes it as the rotation
        // argument to convertVideoData.
        return mCameraId == 0 ? 101 : 104;
    }

	@Override
	public void run() {
		// Pixel buffer reused across frames; reallocated only when the preview size changes, e.g.
		// 640x480 needs 307200 ints.
		int[] transData = null;

		while( mOnRunnable ) {
            if( mBufferQueue != null ) {
            	byte[] data = null;

            	synchronized( mBufferQueue ) {
                    if( !mOnRunnable ) {
                            return;
                    }

                    if( mBufferQueue.isEmpty() ) {
                        try {
                            // wait releases the deque lock; after waking, the loop re-checks the
                            // run flag and emptiness.
                            mBufferQueue.wait();
                        }
                        catch( InterruptedException e ) {
                            CommonUtil.log("ERRRUN 22");
                        }
                        continue;
                    }
                    else {
                        try {
                            data = mBufferQueue.takeLast();
                        }
                        catch( InterruptedException e ) {
                            CommonUtil.log("ERRRUN 11");
                        }
                    }
				}

                if( mDestRect != null && mSurfaceHolder != null ) {

                synchronized( mSurfaceHolder ) {
                    if( mSurfaceHolder.getSurface().isValid() == false ) {
                        CommonUtil.log( "RUN suface is invalid" );
                        // continue inside the synchronized block releases the holder lock, and the
                        // frame is dropped.
                        continue;
                    }

                    if( data == null ) {
                        CommonUtil.log( "Data is null - 1" );
                        continue;
                    }

                    // Kept for takePicture, which re-encodes this raw frame.
                    mCurrentImageData = data;

                    Canvas canvas = mSurfaceHolder.lockCanvas();

                    if( canvas == null ) {
                        CommonUtil.log( "RUN canvas is null" );
                        continue;
                    }

                    if( transData == null || transData.length != ( mPreviewWidth * mPreviewHeight ) ) {
                        transData = new int[ mPreviewWidth * mPreviewHeight ];

                        if( transData == null ) {
                            CommonUtil.log( "Transdata is null" );
                            continue;
                        }
                    }

                    if( transData != null && transData.length == ( mPreviewHeight * mPreviewWidth ) ) {
                        int rot = GetCurrentLotation();

                        JniHVCLib lib = JniHVCLib.getInstance();
                        if( lib == null ) {
                            CommonUtil.log( "Library is null..." );
                        }
                        else {
                            lib.convertVideoData( data, transData, mPreviewWidth, mPreviewHeight, rot, mCurrentEffectIndex, 0, mCurrentContrast );

                            // Width and height are swapped here, so the converted pixels are laid
                            // out as a rotated frame.
                            Bitmap bmp = Bitmap.createBitmap( transData, mPreviewHeight, mPreviewWidth, Bitmap.Config.RGB_565 );
                            if( bmp != null ) {
                                // crop the frame to the layout's aspect ratio
                                int left = 0, top = 0, right = bmp.getWidth(), bottom = bmp.getHeight();

                                // Portrait layout crops the sides. For a 1080x1920 layout and a
                                // 480x640 bitmap: scale 1.78, right = 360, left = 240 - 180 = 60,
                                // right = 420.
                                if( mLayoutWidth < mLayoutHeight ) {
                                    float scale = (float)mLayoutHeight/(float)mLayoutWidth;

                                    float newWidth = (float)bmp.getHeight() / scale;
                                    right = (int)newWidth;

                                    if( right < bmp.getWidth() ) {
                                        left = bmp.getWidth() / 2 - right / 2;
                                        right += left;
                                    }
                                }
                                else {
                                    // Landscape or square layout crops top and bottom. For a
                                    // 1920x1080 layout and a 480x640 bitmap: scale 1.78, bottom =
                                    // 270, top = 320 - 135 = 185, bottom = 455.
                                    float scale = (float)mLayoutWidth/(float)mLayoutHeight;

                                    float newHeight = (float)bmp.getWidth() / scale;
                                    bottom = (int)newHeight;

                                    if( bottom < bmp.getHeight() ) {
                                        top = bmp.getHeight()/2 - bottom / 2;
                                        bottom += top;
                                    }
                                }


                                Rect srcRect = new Rect( left, top, right, bottom );
                                // The cropped region is scaled to fill the whole layout size.
                                canvas.drawBitmap( bmp, srcRect, new Rect( 0, 0, mLayoutWidth, mLayoutHeight ), null );
                            }
                       }
                    }

                    // Posted even when the library was null, so that frame shows only the canvas's
                    // existing contents.
                    mSurfaceHolder.unlockCanvasAndPost( canvas );
                }

                } // in mSurfaceHolder != null
                else {
                    CommonUtil.log( "ESV: rect-"+mDestRect+", SH:"+mSurfaceHolder );
                }
            }
		}
	}

	public void takePicture(boolean bFrontCamera) {
		final JniHVCLib lib = JniHVCLib.getInstance();
		if( lib == null || mCurrentImageData == null ) {
			CommonUtil.log( "takePicture: lib or image data is null" );
			
			return;
		}

		// jpeg format ------------------------------------ //
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Treats the stored frame as NV21 at the preview size and compresses it to JPEG at quality
		// 100.
		YuvImage yuvimage = new YuvImage(mCurrentImageData, ImageFormat.NV21, mPreviewWidth, mPreviewHeight, null);
		yuvimage.compressToJpeg(new Rect(0, 0, mPreviewWidth, mPreviewHeight), 100, baos);

		byte[] jdata = baos.toByteArray();

		Bitmap bitmap = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);

		Matrix matrix = new Matrix();
		matrix.postRotate( 90 );
		// Rotates 90 degrees with filtering, so the result's width and height are swapped relative
		// to the preview.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, mPreviewWidth, mPreviewHeight, matrix, true);

		if( mTakePictureListener != null ) {
			// The listener runs on the thread that called takePicture.
			mTakePictureListener.OnTakePicture( bitmap, bFrontCamera );
		}
	}
}
