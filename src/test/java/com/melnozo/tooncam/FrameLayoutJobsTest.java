/*
 * Robolectric tests of the multi-frame page in MainActivity: panning and zooming a frame's photo,
 * choosing a layout in SelectAssetImageActivity, making a frame active by tapping, replacing a
 * filled frame's photo only after a confirm dialog, the panel geometry FrameInfo gives for its 17
 * layouts, and how the frame picker treats items 8 and 9. setUp makes AsyncTasks run inline,
 * launches the activity and keeps its SceneManager. The helpers land a green photo in the active
 * frame, find a frame's OneFrameView, send taps through the window's decor view, and check that
 * the camera preview's margins and size match a rect.
 */
package com.melnozo.tooncam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melnozo.tooncam.cartoon.OneFrameView;
import com.melnozo.tooncam.cartoon.SceneManager;
import com.melnozo.tooncam.widget.BottomBarWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FrameLayoutJobsTest {
	/**
	 * Both are set afresh by setUp before each test.
	 */
	private MainActivity mMain;
	private SceneManager mScene;

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mMain = AppHost.launch().get();
		mScene = (SceneManager) MainActivityTest.getField(mMain, "mSceneManager");
	}

	/**
	 * Advances the main looper's clock by the given time, running any messages that fall due
	 * within it.
	 */
	private void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A photo lands in the active frame, as the camera or the gallery would put it. */
	private void landPhoto() {
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.GREEN);
		// The photo goes to whichever frame is active at that moment.
		mScene.setActiveFrameBitmap(photo, false, false);
		AppHost.idle();
	}

	private OneFrameView frameView(int index) {
		ViewGroup rects = (ViewGroup) mMain.findViewById(R.id.rect_layout);
		// Each child of rect_layout is a panel whose first child is the frame view, so the panel
		// is frameView(i).getParent().
		return (OneFrameView) ((ViewGroup) rects.getChildAt(index)).getChildAt(0);
	}

	/** A finger down and up in the middle of the frame, through the window, as the screen sends it. */
	private void tap(OneFrameView frame) {
		int[] location = new int[2];
		frame.getLocationInWindow(location);
		tap(location[0] + frame.getWidth() / 2f, location[1] + frame.getHeight() / 2f);
	}

	private void tap(float x, float y) {
		long time = SystemClock.uptimeMillis();
		View window = mMain.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 50 ms after the down at the same point, so it reads as one tap.
		window.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The wait goes 100 ms past the double-tap timeout, so any handling that waits out that
		// timeout has run before the test checks.
		idleFor(ViewConfiguration.getDoubleTapTimeout() + 100);
	}

	private void assertCameraOver(Rect frame) {
		assertTrue(mScene.isCameraRunning());
		FrameLayout.LayoutParams camera = (FrameLayout.LayoutParams) mMain.findViewById(R.id.camera_photo_surfaceview_effect).getLayoutParams();
		// The camera view's margins and size, rebuilt as a Rect, must match the frame exactly.
		assertEquals(frame, new Rect(camera.leftMargin, camera.topMargin, camera.leftMargin + camera.width, camera.topMargin + camera.height));
	}

	private static View pickerItem(Activity picker, int index) {
		ViewGroup grid = (ViewGroup) picker.findViewById(R.id.grid_view);
		return grid.getChildAt(index).findViewById(R.id.galleryItemView);
	}

	private static Activity openPicker(Intent intent) {
		// The picker is built with the given intent and brought up to resumed, so the test can
		// click its grid directly.
		Activity picker = Robolectric.buildActivity(SelectAssetImageActivity.class, intent).setup().get();
		AppHost.idle();
		return picker;
	}

	@Test
	public void aFramesPhotoPansAndZoomsUpToThreeTimesButAlwaysCoversTheFrame() {
		landPhoto();
		OneFrameView frame = frameView(0);
		int[] location = new int[2];
		frame.getLocationInWindow(location);
		int cx = location[0] + frame.getWidth() / 2;
		int cy = location[1] + frame.getHeight() / 2;
		// The photo as first fitted, in the frame view's own coordinates.
		RectF fitted = shownRect(frame);

		// The drag of 2000 px is far more than the photo's slack, so it shows the clamp.
		AppHost.drag(mMain, cx, cy, cx + 2000, cy + 2000);
		RectF panned = shownRect(frame);
		// fitted.left is negative, so the fitted photo overflows the frame sideways; the drag
		// stops when its left edge meets the frame's, and the top does not move because the fitted
		// height leaves no vertical room.
		assertTrue(panned.left > fitted.left);
		assertEquals(0f, panned.left, 0.5f);
		assertEquals(fitted.top, panned.top, 0.5f);

		MoreMenuJobsTest.twoFingers(mMain, cx, cy, 300, 310, 1200, 0, 0);
		RectF zoomed = shownRect(frame);
		// Three times the fitted width is the cap, and the zoomed photo still covers all four
		// edges.
		assertEquals(fitted.width() * 3, zoomed.width(), 1f);
		assertTrue(zoomed.left <= 0 && zoomed.top <= 0 && zoomed.right >= frame.getWidth() && zoomed.bottom >= frame.getHeight());

		// Repeated two-finger gestures in the opposite sense bring the width back to the fitted
		// width and no smaller.
		for (int i = 0; i < 3; i++) {
			MoreMenuJobsTest.twoFingers(mMain, cx, cy, 470, 465, 260, 0, 0);
		}
		assertEquals(fitted.width(), shownRect(frame).width(), 1f);
	}

	private static RectF shownRect(OneFrameView frame) {
		// Maps the drawable's bounds through the image matrix into the frame view's coordinates.
		RectF rect = new RectF(frame.getDrawable().getBounds());
		frame.getImageMatrix().mapRect(rect);
		return rect;
	}

	@Test
	public void pickingLayoutThreeRebuildsThePageWithItsPanels() {
		landPhoto();
		((ViewGroup) mMain.findViewById(R.id.top_layout)).getChildAt(MainActivity.FRAME_BUTTON).performClick();
		ShadowActivity.IntentForResult request = shadowOf(mMain).getNextStartedActivityForResult();
		// The frame button's intent asks the picker for frames.
		assertEquals(SelectAssetImageActivity.IMAGE_TYPE_FRAME, request.intent.getIntExtra(SelectAssetImageActivity.EXTRA_IMAGE_TYPE, -1));
		Activity picker = openPicker(request.intent);

		// Item 3 opens a confirm dialog; only its positive button makes the picker finish with a
		// result, which is then handed to the main activity.
		pickerItem(picker, 3).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(picker.isFinishing());
		shadowOf(mMain).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idleFor(100);

		assertEquals(3, mScene.getFrameCount());
		// All three frames are empty after the rebuild, so the photo landed earlier is not kept.
		assertEquals(3, mScene.getEmptyFrameCount());
		View page = mMain.findViewById(R.id.scene_layout);
		Rect pageRect = new Rect(0, 0, page.getWidth(), page.getHeight());
		for (int i = 0; i < 3; i++) {
			View panel = (View) frameView(i).getParent();
			// Each panel's bounds, from its parent-relative edges, lie inside the page.
			assertTrue(pageRect.contains(new Rect(panel.getLeft(), panel.getTop(), panel.getRight(), panel.getBottom())));
		}
		assertCameraOver(mScene.getActiveFrameRect());
		assertSame(frameView(0), mScene.getActiveFrameView());
	}

	@Test
	public void tappingAFrameMakesItActive() {
		mScene.setFrame(1);
		// The photo lands in frame 0, the active one as the first tap shows, and frame 1 stays
		// empty.
		landPhoto();
		idleFor(100);
		View selector = ((ViewGroup) mMain.findViewById(R.id.select_layout)).getChildAt(0);

		// A filled frame takes the tap itself; the selector moves to it and the camera stays off.
		tap(frameView(0));
		assertSame(frameView(0), mScene.getActiveFrameView());
		// The selector's top margin follows the active frame's top.
		assertEquals(mScene.getActiveFrameRect().top, ((FrameLayout.LayoutParams) selector.getLayoutParams()).topMargin);
		assertFalse(mScene.isCameraRunning());

		// An empty frame lets the tap through to the page; the camera moves over it.
		tap(frameView(1));
		assertSame(frameView(1), mScene.getActiveFrameView());
		assertEquals(mScene.getActiveFrameRect().top, ((FrameLayout.LayoutParams) selector.getLayoutParams()).topMargin);
		assertCameraOver(mScene.getActiveFrameRect());

		// A tap on the page between the frames makes frame 0 active, and the camera goes off with it.
		int[] first = new int[2];
		int[] second = new int[2];
		frameView(0).getLocationInWindow(first);
		frameView(1).getLocationInWindow(second);
		// The y lies halfway between frame 0's bottom and frame 1's top, in the gap between them;
		// e.g. frame 0 at 100 with height 400 and frame 1 at 520 gives 510.
		tap(first[0] + 100, (first[1] + frameView(0).getHeight() + second[1]) / 2f);
		assertSame(frameView(0), mScene.getActiveFrameView());
		assertFalse(mScene.isCameraRunning());
	}

	@Test
	public void aFilledFramesPhotoIsReplacedOnlyAfterOk() {
		// The photo's effect is still being made when it is replaced.
		ArrayList<Runnable> effectTasks = new ArrayList<>();
		// The effect tasks are queued instead of run, so the landed photo's effect is still
		// pending.
		ShadowPausedAsyncTask.overrideExecutor(effectTasks::add);
		landPhoto();
		ViewGroup bottomBar = (ViewGroup) mMain.findViewById(R.id.bottom_layout);

		bottomBar.getChildAt(BottomBarWidget.SHUTTER_BUTTON).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mMain.getString(R.string.is_image_change), shadowOf(dialog).getMessage());
		// The negative button keeps the photo and leaves the camera off.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertNotNull(mScene.getActiveFrameView().getOriginalBitmap());
		assertFalse(mScene.isCameraRunning());

		bottomBar.getChildAt(BottomBarWidget.GALLERY_BUTTON).performClick();
		// The gallery button only asks first; nothing is started before OK.
		assertNull(shadowOf(mMain).getNextStartedActivityForResult());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(100);
		// The queued effect tasks run only after the photo was cleared, and the frame must stay
		// empty after them.
		effectTasks.forEach(Runnable::run);
		AppHost.idle();
		assertNull(mScene.getActiveFrameView().getOriginalBitmap());
		assertNull(((BitmapDrawable) mScene.getActiveFrameView().getDrawable()).getBitmap());
		assertCameraOver(mScene.getActiveFrameRect());
	}

	@Test
	public void everyLayoutsPanelsLieInsideThePageApartAndDiffer() {
		FrameInfo info = new FrameInfo(mMain);
		Rect[][] layouts = new Rect[17][];
		for (int index = 0; index < 17; index++) {
			// Layouts whose scale x is 1 get a 1000 px square page, the others 1000 x 1333, about
			// 4:3.
			Rect page = new Rect(0, 0, 1000, info.getScale(index).x == 1 ? 1000 : 1333);
			Rect[] panels = layouts[index] = info.getFrameRect(index, page.width(), page.height());
			// Layout 0 has a single panel; each other layout has two to six.
			assertTrue(index + ": " + panels.length, index == 0 ? panels.length == 1 : panels.length >= 2 && panels.length <= 6);
			for (int i = 0; i < panels.length; i++) {
				assertFalse(panels[i].isEmpty());
				assertTrue(index + ": " + panels[i], page.contains(panels[i]));
				for (int j = 0; j < i; j++) {
					Rect gutter = new Rect(panels[j]);
					// Growing a panel by 1 px on each side makes touching panels intersect: with
					// one panel's right at 500, the next must start at 501 or more.
					gutter.inset(-1, -1);
					assertFalse(index + ": " + panels[i] + " " + panels[j], Rect.intersects(panels[i], gutter));
				}
			}
			for (int other = 0; other < index; other++) {
				// No layout may repeat another's panel array.
				assertFalse(index + " = " + other, Arrays.equals(layouts[other], panels));
			}
		}
	}

	@Test
	public void squareLayoutsGetASquarePageAndTheOthersAPortraitOne() {
		FrameInfo info = new FrameInfo(mMain);
		boolean[] seen = new boolean[2];
		for (int index = 0; index < 17; index++) {
			// Setting each layout resizes scene_layout, whose layout params are then checked.
			mScene.setFrame(index);
			ViewGroup.LayoutParams page = mMain.findViewById(R.id.scene_layout).getLayoutParams();
			boolean square = info.getScale(index).x == 1;
			seen[square ? 1 : 0] = true;
			if (square) {
				assertEquals(page.width, page.height);
			} else {
				// The other pages are 4:3 portrait, within 1 px for integer rounding.
				assertEquals(index + ": " + page.width + "x" + page.height, page.width * 4 / 3, page.height, 1);
			}
			// The scene builds as many frames as FrameInfo gives panels for that page size.
			assertEquals(info.getFrameRect(index, page.width, page.height).length, mScene.getFrameCount());
		}
		// Both page shapes must appear among the 17 layouts.
		assertTrue(seen[0] && seen[1]);
	}

	@Test
	public void thePickerNeverReturnsFrame09AndCancelKeepsItOpen() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectAssetImageActivity.class);
		intent.putExtra(SelectAssetImageActivity.EXTRA_IMAGE_TYPE, SelectAssetImageActivity.IMAGE_TYPE_FRAME);
		Activity picker = openPicker(intent);
		// Expanded inside its scroll view, the grid lays out all 17 thumbnails.
		assertEquals(17, ((ViewGroup) picker.findViewById(R.id.grid_view)).getChildCount());

		// Item 8 opens no dialog and leaves the picker open.
		pickerItem(picker, 8).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(picker.isFinishing());

		pickerItem(picker, 9).performClick();
		// Cancelling item 9's dialog leaves the picker open with no result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertFalse(picker.isFinishing());
	}
}
