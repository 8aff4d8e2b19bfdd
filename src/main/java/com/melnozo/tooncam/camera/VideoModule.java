/*
 * Runs the device camera for the activity: it opens a camera through CameraHolder, sets the
 * preview size and frame rate, shows the preview on a VideoSurfaceView and passes every preview
 * frame to an EffectSurfaceView. Pictures come either as JPEG from the camera or as a snapshot
 * from the effect view. init finds the views and opens the camera. onResumeAfterSuper reopens the
 * camera on a CameraResumeThread, and onPauseBeforeSuper closes it. Work that must run on the UI
 * thread goes through MainHandler messages or runOnUiThread. mCameraDevice, mParameters,
 * mPreviewing and mActivityPaused are shared by the UI thread, worker threads and camera
 * callbacks, and startPreview is synchronized for that reason.
 */
package com.melnozo.tooncam.camera;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.melnozo.tooncam.CommonUtil;
import com.melnozo.tooncam.MainActivity;
import com.melnozo.tooncam.R;

import java.util.List;

public class VideoModule {
	private static final String TAG = "VideoModule";

	// constant static value
	private static final int CHECK_DISPLAY_ROTATION = 3;
	/**
	 * Message codes for mHandler, each handled by one case in MainHandler.
	 */
	private static final int HIDE_SURFACE_VIEW = 10;
	private static final int SHOW_SURFACE_VIEW = 11;
	private static final int RESUME_INIT_UI = 12;

	private static final int OPEN_CAMERA_FAIL = 14;
	private static final int CAMERA_DISABLED = 15;

	private static final long SWITCH_DELAY = 500;

	/**
	 * Preview size chosen in setCameraParameters and read later by a runnable on the UI thread.
	 */
	private int mDesiredPreviewWidth;
	private int mDesiredPreviewHeight;
	/**
	 * Set true when CameraHolder.open returns null; init then posts CAMERA_DISABLED and
	 * onResumeAfterSuper returns early.
	 */
	boolean mCameraDisabled;
	/**
	 * Picture size taken from the supported sizes, the high one or the low one depending on
	 * mIsHighDensity.
	 */
	Camera.Size mHighPictureSize;
	/**
	 * Chooses the capture path in takePicture: true asks the camera for a JPEG, false snapshots
	 * the effect view and plays the shutter sound.
	 */
	boolean mIsHighDensity;

	private float mCurrentAngle = 0f;
	int mNumberOfCameras;
	boolean mOpenCameraFail;
	private MainActivity mActivity;

	/**
	 * Starts at 0; switchCamera swaps it between the back and front ids reported by CameraHolder.
	 */
	private int mCameraId;
	private Camera.Parameters mParameters;

	private View mRootView;
	private SurfaceHolder.Callback mSurfaceViewCallback;
	private VideoSurfaceView mCameraSurfaceView;
	private EffectSurfaceView mEffectSurfaceView;

	private MediaPlayer mPlayer;

	private CameraManager.CameraProxy mCameraDevice;

	private boolean mPreviewing = false;
	/**
	 * Starts true, so frame, picture and surface callbacks do nothing until onResumeBeforeSuper
	 * clears it.
	 */
	private boolean mActivityPaused = true;

	/**
	 * Last orientation in degrees that passed the change test in onOrientationChanged; -1 until
	 * the first reading.
	 */
	private int mPreviousOri = -1;
	private int mCameraDisplayOrientation;

	/**
	 * Quarter-turn index from 0 to 3, or -1 before any orientation is known.
	 */
	private int mRotationIndex = -1;

	private CameraResumeThread mCameraResumeThread;
	private BroadcastReceiver mBroadcastReceiver = null;
	/**
	 * Uptime at which resumeCameraUI began the rotation polling.
	 */
	private long mOnResumeTime;
	/**
	 * Either 0 or -90, set by setDisplayOrientation.
	 */
	private int mDisplayRotation;
	private boolean mIsSwitchingCamera;

	private final Handler mHandler = new MainHandler();

	@SuppressLint("HandlerLeak")
	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Recomputes orientation if the display rotation moved while no switch is running,
			// then reposts itself every 100 ms; with a resume at uptime 1000 the last repost
			// happens before 6000.
			case CHECK_DISPLAY_ROTATION: {
				if (CommonUtil.getDisplayRotation(mActivity) != mDisplayRotation
						&& !mIsSwitchingCamera)
					setDisplayOrientation();
				if (SystemClock.uptimeMillis() - mOnResumeTime < 5000) {
					mHandler.sendEmptyMessageDelayed(CHECK_DISPLAY_ROTATION,
							100);
				}
				break;
			}
			case HIDE_SURFACE_VIEW: {
				mCameraSurfaceView.setVisibility(View.GONE);
				break;
			}
			case SHOW_SURFACE_VIEW: {
				mCameraSurfaceView.setVisibility(View.VISIBLE);
				break;
			}
			// Clearing the thread field lets a later onResumeAfterSuper start a fresh thread when
			// no preview is running.
			case RESUME_INIT_UI: {
				Log.v(TAG, "Handler():RESUME_INIT_UI!!!");
				mCameraResumeThread = null;
				resumeCameraUI();
				break;
			}
			// The camera is gone, so the user is told and the activity finishes.
			case CAMERA_DISABLED: {
				CommonUtil.showErrorAndFinish(mActivity, mActivity.getResources()
						.getString(R.string.cannot_connect_camera));
				break;
			}
			default:
				Log.v(TAG, "Unhandled message: " + msg.what);
				break;
			}
		}
	}

	// Opens the camera and starts the preview off the UI thread
	private class CameraResumeThread extends Thread {
		/**
		 * Set by cancel from the pausing thread and checked before the camera opens and again
		 * before RESUME_INIT_UI is posted.
		 */
		private boolean mCancel = false;

		public void cancel() {
			mCancel = true;
		}

		@Override
		public void run() {
			if (!mCancel && openCamera()) {
				startPreview();

				if (!mCancel) {
					mHandler.sendEmptyMessage(RESUME_INIT_UI);
				}
			}
		}
	}

	// Frees a shutter sound's player once it has played.
	private final MediaPlayer.OnCompletionListener mReleaseOnCompletion = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer player) {
			player.release();
		}
	};

	/**
	 * Plays only in normal ringer mode. Each call makes a new player, which mReleaseOnCompletion
	 * frees after playback or the catch frees at once on failure.
	 */
	private void playShutterSound() {
		AudioManager audioMgr = (AudioManager) mActivity
				.getSystemService(Context.AUDIO_SERVICE);
		if (audioMgr.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			MediaPlayer mp = new MediaPlayer();
			try {
				AssetFileDescriptor afd = mActivity.getAssets()
						.openFd("camera.mp3");
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
						afd.getLength());

				// The descriptor is closed as soon as the player has taken its data source.
				afd.close();
				mp.prepare();
				mp.setVolume(1.0f, 1.0f);
				mp.setLooping(false);
				mp.setOnCompletionListener(mReleaseOnCompletion);
				mp.start();
			} catch (Exception e) {
				CommonUtil.log("E:" + e.getMessage());
				mp.release();
			}
		}
	}

	private final Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
		}
	};

	/**
	 * Receives the JPEG bytes, whether to mirror them, and the rotation in degrees.
	 */
	public interface CameraPictureListener {
		public void onCaptured(byte[] jpegData, boolean isMirror, int degree);
	}

	private Camera.PictureCallback mPictureListener = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] jpegData, Camera camera) {
			// Frames are dropped while paused, before the effect view exists, or when the camera
			// gives no data; a front camera sets mirror, and the degree is always 90.
			if (mActivityPaused == false && mEffectSurfaceView != null
					&& jpegData != null) {
				boolean mirror = (mCameraId == CameraHolder.instance()
						.getFrontCameraId());
				int degree = 90;
				CommonUtil.log("::" + mirror + "," + degree);
				mActivity.onCaptured(jpegData, mirror, degree);
			}
		}
	};

	private final Camera.ErrorCallback mCameraErrorCallback = new Camera.ErrorCallback() {
		@Override
		public void onError(int error, Camera camera) {
			CommonUtil.log("CAMERA_ERROR:" + error);
			// Only a dead camera server ends the activity, through CAMERA_DISABLED; other error
			// codes are just logged.
			if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
				mHandler.sendEmptyMessage(CAMERA_DISABLED);
			}
		}
	};

	public Camera.Size getHighPictureSize() {
		return mHighPictureSize;
	}

	public boolean isHighDensity() {
		return mIsHighDensity;
	}

	public void savePicture(byte[] data) {

	}

	public void onConfigurationChanged(Configuration newConfig) {
		Log.v(TAG, "onConfigurationChanged():newConfig=" + newConfig);
		setDisplayOrientation();
	}

	/**
	 * Hides the preview surface without touching the camera.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "onActivityResult():requestCode=" + requestCode
				+ ", resultCode=" + resultCode);
		releasePreviewResources();
	}

	/**
	 * Maps the index to an angle: 0 gives 0, 1 gives 270, 2 gives 180 and 3 gives 90; any other
	 * value, -1 included, leaves mCurrentAngle unchanged.
	 */
	private synchronized void onChangeLayoutOrientation(int orientation) {
		float afterAngle;

		if (orientation == 0) {
			afterAngle = 0f;
		} else if (orientation == 1) {
			afterAngle = 270f;
		} else if (orientation == 2) {
			afterAngle = 180f;
		} else if (orientation == 3) {
			afterAngle = 90f;
		} else {
			return;
		}
		mCurrentAngle = afterAngle;
	}

	/**
	 * Applies hysteresis and returns the current rotation index. With the previous reading at 10,
	 * a reading of 45 differs by 35, which is under 50, and 45 falls in a gap that keeps the
	 * index, so nothing changes; a reading of 80 differs by 70, giving index 1 and angle 270.
	 */
	public int onOrientationChanged(int orientation) {
		boolean isRotationChanged = false;
		int LOW_LIMIT_ANGLE = 50;

		if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
			return mRotationIndex;
		}

		if ((mPreviousOri == -1) || (mRotationIndex == -1)) {
			isRotationChanged = true;
		} else {
			int degreeDiff = Math.abs(orientation - mPreviousOri);
			// Takes the shorter way round the circle: from 350 to 20 the raw difference is 330,
			// but it counts as 30.
			degreeDiff = Math.min(degreeDiff, 360 - degreeDiff);
			if (degreeDiff >= LOW_LIMIT_ANGLE) {
				isRotationChanged = true;
			} else {
				isRotationChanged = false;
			}
		}

		// A small move can still pass when it crosses into another band: from 25 (index 0) to 61
		// the difference is 36, but 61 maps to index 1, so the update goes ahead.
		if (!isRotationChanged) {
			if (getRotationIndexFromOritentation(orientation) == mRotationIndex) {
				return mRotationIndex;
			}
		}

		// Orientation changed detection
		mPreviousOri = (orientation % 360);
		int newRotationIndex = getRotationIndexFromOritentation(orientation);

		if (mRotationIndex != newRotationIndex) {
			mRotationIndex = newRotationIndex;
			onChangeLayoutOrientation(mRotationIndex);
		}
		return mRotationIndex;
	}

	/**
	 * Needs init to have run first, because it writes straight to mEffectSurfaceView.
	 */
	public void setTakePictureListener(
			EffectSurfaceView.TakePictureListener listener) {
		mEffectSurfaceView.setTakePictureListener(listener);
	}

	public boolean isPreviewing() {
		return mPreviewing;
	}

	public void setContrast(int contrast) {
		mEffectSurfaceView.setCurrentContrast(contrast);
	}

	public void setEffectIndex(int index) {
		mEffectSurfaceView.setCurrentEffect(index);
	}

	/**
	 * Bands are 0–30 and 331–360 for 0, 61–120 for 1, 151–210 for 2, and 241–300 for 3; readings
	 * in the gaps keep mRotationIndex. A negative reading is shifted first, so -1 becomes 359 and
	 * maps to 0.
	 */
	private int getRotationIndexFromOritentation(int orientation) {
		int orientationIndex = 0;
		if (orientation < 0) {
			orientation += 360;
		}

		if ((orientation >= 0 && orientation <= 30)
				|| (orientation > 330 && orientation <= 360)
				|| (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)) {
			orientationIndex = 0;
		} else if ((orientation > 60 && orientation <= 120)) {
			orientationIndex = 1;
		} else if ((orientation > 150 && orientation <= 210)) {
			orientationIndex = 2;
		} else if ((orientation > 240 && orientation <= 300)) {
			orientationIndex = 3;
		} else {
			// maintain old value
			return mRotationIndex;
		}
		return orientationIndex;
	}

	public void init(MainActivity activity, View parent) {
		mActivity = activity;
		mRootView = parent;

		mCameraId = 0;
		mIsHighDensity = true;
		mNumberOfCameras = CameraHolder.instance().getNumberOfCameras();

		// Plays camera.mp3 once through mPlayer, which is freed on completion or at once if setup
		// fails.
		mPlayer = new MediaPlayer();
		try {
			AssetFileDescriptor afd = mActivity.getAssets().openFd(
					"camera.mp3");
			mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());

			afd.close();
			mPlayer.prepare();
			mPlayer.setVolume(1.0f, 1.0f);
			mPlayer.setLooping(false);
			mPlayer.setOnCompletionListener(mReleaseOnCompletion);
			mPlayer.start();
		} catch (Exception e) {
			mPlayer.release();
		}

		// The surface views are found first, so the activity can use them even when the camera
		// fails to open. The camera is opened on the calling thread, and the preview then starts
		// on a worker thread.
		initializeView();
		if (!openCamera())
			return;
		Thread startPreviewThread = new Thread(new Runnable() {

			@Override
			public void run() {
				startPreview();
			}
		});

		startPreviewThread.start();

		// While mRotationIndex is still -1, this leaves mCurrentAngle as it is.
		onChangeLayoutOrientation(mRotationIndex);
		setOrientationIndicator(0, false);

		setDisplayOrientation();

		// The join makes init wait for startPreview to finish; an interrupt is swallowed and the
		// method goes straight on to the resize.
		try {
			startPreviewThread.join();
			if (mOpenCameraFail) {
				mHandler.sendEmptyMessage(OPEN_CAMERA_FAIL);
				return;
			} else if (mCameraDisabled) {
				mHandler.sendEmptyMessage(CAMERA_DISABLED);
				return;
			}
		} catch (InterruptedException ex) {
		}

		resizeForPreviewAspectRatio();
	}

	/**
	 * Clears the pause flag that takePicture and the camera and surface callbacks check.
	 */
	public void onResumeBeforeSuper() {
		Log.v(TAG, "onResumeBeforeSuper()");
		mActivityPaused = false;

	}

	/**
	 * If a preview is running or a resume thread already exists, only the UI step is posted;
	 * otherwise a new thread opens the camera, starts the preview and then posts RESUME_INIT_UI.
	 * After a failed open the method returns before keeping the screen on.
	 */
	public void onResumeAfterSuper() {
		if (mOpenCameraFail || mCameraDisabled) {
			return;
		}
		if (mPreviewing || mCameraResumeThread != null) {
			mHandler.sendEmptyMessage(RESUME_INIT_UI);
		} else {
			mCameraResumeThread = new CameraResumeThread();
			mCameraResumeThread.start();
		}
		keepScreenOn();
		CommonUtil.log("EFFECTSURFACEVIEW:" + mEffectSurfaceView);
		if (mEffectSurfaceView != null) {
			mEffectSurfaceView.onResume();
		}
	}

	public void onPauseBeforeSuper() {
		// The pause flag is set first so that callbacks stop acting. The resume thread is joined
		// before closeCamera, so a camera it opened is closed as well.
		mActivityPaused = true;

		if (mEffectSurfaceView != null) {
			mEffectSurfaceView.onPause();
		}

		cancelWaitCameraResumeThread();

		closeCamera();

		releasePreviewResources();

		if (mBroadcastReceiver != null) {
			mActivity.unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}

		// Stops the rotation polling and resets the switching flag, so switchCamera works again
		// after a resume.
		mHandler.removeMessages(CHECK_DISPLAY_ROTATION);
		mIsSwitchingCamera = false;
	}

	public void takePicture() {
		// A self-timer can run out after the app was left and the camera closed.
		if (mActivityPaused) {
			return;
		}
		// The high-density path leaves the result to mPictureListener; the other path lets the
		// effect view build the picture from preview frames.
		if (mIsHighDensity) {
			mCameraDevice.takePicture(mShutterCallback, null, null,
					mPictureListener);
		} else {
			playShutterSound();
			boolean mirror = (mCameraId == CameraHolder.instance()
					.getFrontCameraId());
			mEffectSurfaceView.takePicture(mirror);
		}
	}

	/**
	 * Reapplies the parameters only while previewing, and only when the camera reports a flash
	 * mode.
	 */
	public void updateCameraAppView() {
		if (!mPreviewing) {
			return;
		}
		if (mParameters.getFlashMode() != null) {
			setCameraParameters();
		}
	}

	/**
	 * Returns true without a check when CommonUtil.HAS_GET_CAMERA_DISABLED is false; otherwise it
	 * asks the device policy service, passing a null admin to cover all admins.
	 */
	private boolean checkCameraEnabled() {
		if (!CommonUtil.HAS_GET_CAMERA_DISABLED) {
			return true;
		}

		DevicePolicyManager dpm = (DevicePolicyManager) mActivity
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		return !dpm.getCameraDisabled(null);
	}

	/**
	 * Both failure cases show the error and finish the activity, but only a null device sets
	 * mCameraDisabled. On success the parameters are cached in mParameters, which later methods
	 * edit and push back with setParameters.
	 */
	private boolean openCamera() {
		if (!checkCameraEnabled()) {
			CommonUtil.showErrorAndFinish(mActivity, mActivity.getResources()
					.getString(R.string.cannot_connect_camera));
			return false;
		}

		mCameraDevice = CameraHolder.instance().open(mCameraId);
		if (mCameraDevice == null) {
			CommonUtil.showErrorAndFinish(mActivity, mActivity.getResources()
					.getString(R.string.cannot_connect_camera));
			mCameraDisabled = true;
			return false;
		}

		mParameters = mCameraDevice.getParameters();
		return true;
	}

	/**
	 * Calling this again does nothing. The callbacks are removed before the release so that no
	 * frames or errors arrive afterwards, and mPreviewing is cleared because the preview ends with
	 * the device.
	 */
	private void closeCamera() {
		Log.v(TAG, "closeCamera()");
		if (mCameraDevice == null) {
			Log.d(TAG, "already stopped.");
			return;
		}

		unsetCameraPreviewCallback(mCameraDevice);
		mCameraDevice.setZoomChangeListener(null);
		mCameraDevice.setErrorCallback(null);
		CameraHolder.instance().release();
		mCameraDevice = null;
		mPreviewing = false;
	}

	public boolean isFrontCamera() {
		int frontCameraId = CameraHolder.instance().getFrontCameraId();
		return mCameraId == frontCameraId;
	}

	public void switchCamera() {
		// Ignores repeated taps until startPreview clears mIsSwitchingCamera, and a device with a
		// single camera has none to switch to.
		if (mActivityPaused || mIsSwitchingCamera || mNumberOfCameras < 2)
			return;

		mIsSwitchingCamera = true;

		int backCameraId = CameraHolder.instance().getBackCameraId();
		int frontCameraId = CameraHolder.instance().getFrontCameraId();
		// With back id 0 and front id 1, id 0 becomes 1, and any other id becomes 0.
		mCameraId = (mCameraId == backCameraId ? frontCameraId : backCameraId);
		// Closes the current device before opening the new id; startPreview then clears
		// mIsSwitchingCamera.
		closeCamera();
		openCamera();

		// When CommonUtil.isGallexyNote2() returns true, the surface is hidden while the preview
		// restarts.
		if(CommonUtil.isGallexyNote2()) {
			if (mCameraSurfaceView != null) {
				mCameraSurfaceView.setVisibility(View.INVISIBLE);
			}

			startPreview();

			if (mCameraSurfaceView != null) {
				mCameraSurfaceView.setVisibility(View.VISIBLE);
			}
		} else {
			startPreview();
		}

		resizeForPreviewAspectRatio();
		setOrientationIndicator(0, false);
	}

	@SuppressLint("NewApi")
	private void setCameraParameters() {
		if (mCameraDevice != null) {
			List<Camera.Size> previewSizes = mParameters.getSupportedPreviewSizes();
			Camera.Size ps = CommonUtil.getOptimalPreviewSize(mActivity,
					previewSizes);
			Camera.Size currentPs = mParameters.getPreviewSize();
			if (ps != null) {
				mDesiredPreviewWidth = ps.width;
				mDesiredPreviewHeight = ps.height;
			} else {
				mDesiredPreviewWidth = currentPs.width;
				mDesiredPreviewHeight = currentPs.height;
			}

			if (mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mCameraSurfaceView.setPreviewSize(
								mDesiredPreviewWidth, mDesiredPreviewHeight);
						mEffectSurfaceView.setPreviewSize(mDesiredPreviewWidth,
								mDesiredPreviewHeight);
					}
				});
			}
			mParameters.setPreviewSize(mDesiredPreviewWidth,
					mDesiredPreviewHeight);

			List<int[]> fpsList = mParameters.getSupportedPreviewFpsRange();
			if (fpsList.size() > 0) {
				// Each entry is a minimum and maximum pair; the last entry in the list is used as
				// it stands.
				int[] fpsRate = fpsList.get((fpsList.size() - 1));
				mParameters.setPreviewFpsRange(fpsRate[0], fpsRate[1]);
			}
			mCameraDevice.setParameters(mParameters);
			// Reading the parameters back lets mParameters hold what the camera accepted.
			mParameters = mCameraDevice.getParameters();
			List<Camera.Size> supportedPictures = mParameters
					.getSupportedPictureSizes();
			mHighPictureSize = CommonUtil.getHighPictureSize(supportedPictures);
		}
	}

	/**
	 * Flips the density mode, picks the matching picture size, applies it if one was found, and
	 * returns the new mode; it returns false when no parameters were ever read.
	 */
	public boolean toggleCameraPictureSize() {
		if (mParameters != null) {
			mIsHighDensity = !mIsHighDensity;

			List<Camera.Size> supportedPictures = mParameters
					.getSupportedPictureSizes();

			if (mIsHighDensity) {
				mHighPictureSize = CommonUtil
						.getHighPictureSize(supportedPictures);
			} else {
				mHighPictureSize = CommonUtil
						.getLowPictureSize(supportedPictures);
			}

			if (mHighPictureSize != null) {
				mParameters.setPictureSize(mHighPictureSize.width,
						mHighPictureSize.height);
			}
			mCameraDevice.setParameters(mParameters);

			CommonUtil.log("SPS: " + mParameters.getPictureSize().width + " : "
					+ mParameters.getPictureSize().height);
			return mIsHighDensity;
		}
		return false;
	}

	/**
	 * Called from init's worker thread, the resume thread, surfaceCreated and setEffectViewLayout.
	 * It stops a running preview, sets orientation and parameters, attaches the surface and starts
	 * the preview. Any failure closes the camera and is rethrown as a RuntimeException.
	 */
	public synchronized void startPreview() {
		if (mCameraDevice == null) {
			CommonUtil.log("CAMERADEV IS NULL");
			return;
		}
		mCameraDevice.setErrorCallback(mCameraErrorCallback);
		if (mPreviewing == true) {
			stopPreview();
		}

		setDisplayOrientation();
		mCameraDevice.setDisplayOrientation(mCameraDisplayOrientation);
		setCameraParameters();

		try {
			// Showing the view goes through the handler because this method may run off the UI
			// thread.
			if (mCameraSurfaceView.getVisibility() == View.GONE) {
				mHandler.sendEmptyMessage(SHOW_SURFACE_VIEW);
			}

			mCameraDevice.setPreviewDisplayAsync(mCameraSurfaceView.getHolder());
			mCameraDevice.startPreviewAsync();
		} catch (Throwable ex) {
			CommonUtil.log("StartPreview Error:" + ex.getMessage());
			closeCamera();
			throw new RuntimeException("startPreview failed", ex);
		}

		// The frame callback is attached after the preview starts, and the flags are updated only
		// once every step has succeeded.
		setCameraPreviewCallback(mCameraDevice);

		mPreviewing = true;
		mIsSwitchingCamera = false;
		CommonUtil.log("VideoModule:startpreview2");
	}

	/**
	 * Expects mCameraDevice to be non-null.
	 */
	private void stopPreview() {
		mCameraDevice.stopPreview();
		mPreviewing = false;
	}

	private void releasePreviewResources() {
		Log.v(TAG, "releasePreviewResources()");
		// Do not hide the view in Handler. Remove the messages.
		mHandler.removeMessages(HIDE_SURFACE_VIEW);
		if (mCameraSurfaceView != null) {

			mCameraSurfaceView.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing while paused; with a preview running, it starts five seconds of rotation
	 * polling.
	 */
	private void resumeCameraUI() {
		if (!mActivityPaused) {
			Log.v(TAG, "CameraResumeUi()");
			resizeForPreviewAspectRatio();

			if (mPreviewing) {
				mOnResumeTime = SystemClock.uptimeMillis();
				mHandler.sendEmptyMessage(CHECK_DISPLAY_ROTATION);
			}
		}
	}

	/**
	 * Both views come from mRootView. The holder callback is created once and reused if init runs
	 * again.
	 */
	private void initializeView() {
		mCameraSurfaceView = (VideoSurfaceView) mRootView
				.findViewById(R.id.camera_photo_surfaceview);
		mCameraSurfaceView.setZOrderMediaOverlay(true);
		mCameraSurfaceView.setZOrderOnTop(false);
		if (mSurfaceViewCallback == null) {
			mSurfaceViewCallback = new SurfaceViewCallback();
		}
		mCameraSurfaceView.getHolder().addCallback(mSurfaceViewCallback);
		mCameraSurfaceView.setVisibility(View.VISIBLE);

		mEffectSurfaceView = (EffectSurfaceView) mRootView
				.findViewById(R.id.camera_photo_surfaceview_effect);
		mEffectSurfaceView.setEffectFrameHeight(200);
		mEffectSurfaceView.setZOrderMediaOverlay(true);
	}

	/**
	 * Posting to the root view runs the change on the UI thread. A rect from (0,100) to (720,1100)
	 * gives a 720 by 1000 view with top margin 100; a width of 0 stops the preview, and any other
	 * width starts it if it is stopped.
	 */
	public void setEffectViewLayout(final Rect rect) {
		mRootView.post(new Runnable() {

			@Override
			public void run() {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mEffectSurfaceView
						.getLayoutParams();

				params.width = rect.width();
				params.height = rect.height();

				params.setMargins(rect.left, rect.top, 0, 0);
				mEffectSurfaceView.setLayoutParams(params);
				mEffectSurfaceView.setSize(rect.width(), rect.height());
				if (params.width == 0) {
					if (mPreviewing)
						stopPreview();
					return;
				}

				if (!mPreviewing)
					startPreview();
			}
		});
	}

	private void setOrientationIndicator(int degree, boolean animation) {
	}

	private void resizeForPreviewAspectRatio() {
		mParameters.getPictureSize();
	}

	/**
	 * Portrait at rotation 0 gives true != false, so PORTRAIT; landscape at rotation 0 gives true
	 * != true, so LANDSCAPE; landscape at rotation 90 gives false != true, so PORTRAIT.
	 */
	public static int getDeviceDefaultOrientation(Context context) {
		WindowManager lWindowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		int lRotation = lWindowManager.getDefaultDisplay().getRotation();
		boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		// At rotation 0 or 180 the device shows its natural orientation; at 90 or 270 the other one.
		return ((lRotation == Surface.ROTATION_0
				|| lRotation == Surface.ROTATION_180) != isLandscape ? Configuration.ORIENTATION_PORTRAIT
				: Configuration.ORIENTATION_LANDSCAPE);
	}

	private void setDisplayOrientation() {
		// The result is stored only in fields; startPreview passes mCameraDisplayOrientation on to
		// the device.
		if (getDeviceDefaultOrientation(mActivity) == Configuration.ORIENTATION_LANDSCAPE) {
			mDisplayRotation = -90;
		} else {
			mDisplayRotation = 0;
		}
		mCameraDisplayOrientation = CommonUtil.getDisplayOrientation(
				mDisplayRotation, mCameraId);
	}

	/**
	 * Blocks the caller until the thread ends; if the wait is interrupted, the field keeps the
	 * thread.
	 */
	private void cancelWaitCameraResumeThread() {
		if (mCameraResumeThread != null) {
			try {
				mCameraResumeThread.cancel();
				mCameraResumeThread.join();
				mCameraResumeThread = null;
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
	}

	/**
	 * The flag is cleared and then added again.
	 */
	private void keepScreenOn() {
		mActivity.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mActivity.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Created when a preview starts and dropped in closeCamera along with the device's callback.
	 */
	private CameraPreviewCallback mCameraPreviewCallback;

	private void setCameraPreviewCallback(CameraManager.CameraProxy camera) {
		if (mCameraPreviewCallback == null) {
			mCameraPreviewCallback = new CameraPreviewCallback();
		}
		camera.setPreviewCallback(mCameraPreviewCallback);
	}

	private void unsetCameraPreviewCallback(CameraManager.CameraProxy camera) {
		mCameraPreviewCallback = null;
		camera.setPreviewCallback(null);
	}

	/**
	 * Attaches a newly created surface and starts the preview if none is running. A destroyed
	 * surface stops the preview unless the activity is paused, since the pause path closes the
	 * camera itself.
	 */
	private class SurfaceViewCallback implements SurfaceHolder.Callback {
		public SurfaceViewCallback() {
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			Log.v(TAG, "SurfaceViewCallback:" + "Surface changed. width=" + width + ". height=" + height);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.v(TAG, "SurfaceViewCallback:surfaceCreated()");
			if (mActivityPaused) {
				return;
			}
			if (mCameraDevice == null) {
				CommonUtil.log("camera device is null");
				return;
			}

			if (mCameraSurfaceView == null) {
				CommonUtil.log("camera surfaceview is null");
				return;
			}

			mCameraDevice.setPreviewDisplayAsync(mCameraSurfaceView.getHolder());
			if (!mPreviewing) {
				startPreview();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.v(TAG, "Surface destroyed");
			if (mActivityPaused) {
				return;
			}
			stopPreview();
		}
	}

	/**
	 * Passes each frame with the camera id and the current preview size to the effect view; frames
	 * are skipped while paused or when there is no data.
	 */
	private final class CameraPreviewCallback implements Camera.PreviewCallback {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (mActivityPaused == false && data != null
					&& mEffectSurfaceView != null) {
				mEffectSurfaceView.setPreviewFrame(data, mCameraId,
						mParameters.getPreviewSize().width,
						mParameters.getPreviewSize().height);
			}
		}
	}
}
