package com.melnozo.tooncam.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Hands out the opened camera as a CameraProxy, the one object the camera code talks to.
 */
public class CameraManager {

	/**
	 * Wraps an android.hardware.Camera; the "Async" calls are made on the calling thread.
	 */
	public static class CameraProxy {
		private final Camera mCamera;

		CameraProxy(Camera camera) {
			mCamera = camera;
		}

		public void release() {
			mCamera.release();
		}

		public Camera.Parameters getParameters() {
			return mCamera.getParameters();
		}

		public void setParameters(Camera.Parameters parameters) {
			mCamera.setParameters(parameters);
		}

		public void setDisplayOrientation(int degrees) {
			mCamera.setDisplayOrientation(degrees);
		}

		public void setErrorCallback(Camera.ErrorCallback callback) {
			mCamera.setErrorCallback(callback);
		}

		public void setZoomChangeListener(Camera.OnZoomChangeListener listener) {
			mCamera.setZoomChangeListener(listener);
		}

		public void setPreviewCallback(Camera.PreviewCallback callback) {
			mCamera.setPreviewCallback(callback);
		}

		public void setPreviewDisplayAsync(SurfaceHolder holder) {
			try {
				mCamera.setPreviewDisplay(holder);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		public void startPreviewAsync() {
			mCamera.startPreview();
		}

		public void stopPreview() {
			mCamera.stopPreview();
		}

		public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
			mCamera.takePicture(shutter, raw, postview, jpeg);
		}
	}

	public static CameraProxy open(int cameraId) {
		return new CameraProxy(Camera.open(cameraId));
	}
}
