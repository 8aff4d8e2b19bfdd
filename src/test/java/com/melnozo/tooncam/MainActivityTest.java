/*
 * Robolectric tests that start MainActivity through AppHost.launch and check what the main screen
 * does when it opens. The first test checks the camera preview and where the effect view sits, the
 * second checks the error shown when the camera is disabled, and the third checks the in-layout
 * dialog panel from UserInterface.DialogBoxEx. Private state is read through the reflective
 * getField helper, which MoreMenuJobsTest also uses.
 */
package com.melnozo.tooncam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.melnozo.tooncam.cartoon.SceneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void mainScreenShowsLayoutZeroWithTheCameraOverItsFrame() throws Exception {
		MainActivity activity = AppHost.launch().get();
		// mSceneManager is private, so it is read by reflection.
		SceneManager scene = (SceneManager) getField(activity, "mSceneManager");

		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(scene.getVideoModule().isPreviewing());
		assertEquals(1, scene.getFrameCount());
		// getField returns an Object, so 0 is boxed to an Integer and compared by equals; the
		// field's int value must box to Integer 0.
		assertEquals(0, getField(scene, "mActiveFrameIndex"));
		assertTrue(scene.isCameraRunning());
		// The effect view must match the active frame in position and size, so the camera picture
		// lies over that frame.
		Rect frame = scene.getActiveFrameRect();
		View effectView = activity.findViewById(R.id.camera_photo_surfaceview_effect);
		assertEquals(frame.left, effectView.getLeft());
		assertEquals(frame.top, effectView.getTop());
		assertEquals(frame.width(), effectView.getWidth());
		assertEquals(frame.height(), effectView.getHeight());
	}

	@Test
	public void aCameraThatCannotBeUsedShowsTheErrorAndOkClosesTheApp() throws Exception {
		DevicePolicyManager policy = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
		ComponentName admin = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
		// setCameraDisabled is accepted only for an active admin, so the component is registered
		// as one first.
		shadowOf(policy).setActiveAdmin(admin);
		policy.setCameraDisabled(admin, true);
		MainActivity activity = AppHost.launch().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.cannot_connect_camera), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void thePanelDialogsOkClosesItAndReportsOk() throws Exception {
		MainActivity activity = AppHost.launch().get();
		// A lambda cannot assign local variables, so the callback writes into this array: slot 0
		// gets the code and slot 1 gets the result.
		int[] answer = new int[2];
		UserInterface.DialogBoxEx(UserInterface.DLG_TYPE_NOTICE, 7, activity, "Notice", "Saved", (code, result) -> {
			answer[0] = code;
			answer[1] = result;
		});
		ViewGroup root = activity.findViewById(R.id.root_layout);
		// The panel is taken as the root layout's last child, the view added most recently, and
		// its own last child is clicked as OK.
		ViewGroup panel = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
		panel.getChildAt(panel.getChildCount() - 1).performClick();
		assertEquals(7, answer[0]);
		assertEquals(UserInterface.DLG_RESULT_OK, answer[1]);
		// A null parent shows that OK removed the panel from the layout.
		assertEquals(null, panel.getParent());
	}

	/**
	 * getDeclaredField searches only the target's own class, so a field declared in a superclass
	 * throws NoSuchFieldException.
	 */
	static Object getField(Object target, String name) throws Exception {
		java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}
}
