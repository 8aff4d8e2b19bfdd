package com.melnozo.tooncam;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/**
 * The phone around the app in tests: its two cameras, and the launcher that starts MainActivity
 * through the manifest's launcher intent.
 */
public class AppHost {
	public static void addCameras() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(1, front);
	}

	@SuppressWarnings("unchecked")
	public static ActivityController<MainActivity> launch() throws Exception {
		addCameras();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.melnozo.tooncam");
		Class<MainActivity> activityClass = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(activityClass, intent).setup();
		idle();
		return controller;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
