package com.melnozo.tooncam.camera;

import android.hardware.Camera;

/**
 * Keeps the one open camera and knows the ids of the front and back cameras.
 */
public class CameraHolder {
	private static CameraHolder sHolder;

	private final int mNumberOfCameras;
	private int mBackCameraId = -1;
	private int mFrontCameraId = -1;
	private CameraManager.CameraProxy mCameraDevice;

	public static synchronized CameraHolder instance() {
		if (sHolder == null) {
			sHolder = new CameraHolder();
		}
		return sHolder;
	}

	private CameraHolder() {
		mNumberOfCameras = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < mNumberOfCameras; i++) {
			Camera.getCameraInfo(i, info);
			if (mBackCameraId == -1 && info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				mBackCameraId = i;
			}
			if (mFrontCameraId == -1 && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				mFrontCameraId = i;
			}
		}
	}

	public int getNumberOfCameras() {
		return mNumberOfCameras;
	}

	public int getBackCameraId() {
		return mBackCameraId;
	}

	public int getFrontCameraId() {
		return mFrontCameraId;
	}

	/**
	 * Null when the camera can't be opened.
	 */
	public synchronized CameraManager.CameraProxy open(int cameraId) {
		try {
			mCameraDevice = CameraManager.open(cameraId);
		} catch (RuntimeException e) {
			mCameraDevice = null;
		}
		return mCameraDevice;
	}

	public synchronized void release() {
		if (mCameraDevice != null) {
			mCameraDevice.release();
			mCameraDevice = null;
		}
	}
}
