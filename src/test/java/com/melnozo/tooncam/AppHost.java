/*
 * Test helpers that register shadow cameras and start MainActivity the way the launcher would.
 * They also drain the main looper and build single-finger gestures that go through the activity's
 * dispatchTouchEvent.
 */
package com.melnozo.tooncam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;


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
		// The tests that check how photos are turned depend on these sensor orientations.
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
		// The class is resolved from the manifest's launcher entry rather than named directly.
		Class<MainActivity> activityClass = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(activityClass, intent).setup();
		// setup takes the activity through creation to a resumed, visible state; idling then runs
		// whatever that posted to the main looper.
		idle();
		return controller;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger put down at (x1, y1), moved in ten steps to (x2, y2) and lifted; window coordinates. */
	public static void drag(Activity activity, int x1, int y1, int x2, int y2) {
		long down = SystemClock.uptimeMillis();
		touch(activity, down, MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 10; i++) {
			// Integer steps: from 0 to 100 they land on 10, 20, up to 100, so the last MOVE is at
			// the lift point.
			touch(activity, down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		}
		touch(activity, down, MotionEvent.ACTION_UP, x2, y2);
		idle();
	}

	public static void touch(Activity activity, long downTime, int action, float x, float y) {
		// Every event of one gesture shares downTime, with the current time as event time and no
		// meta state.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}
}
