/*
 * Robolectric tests that launch the real MainActivity through AppHost and drive it by clicking its
 * top and bottom bar buttons. They play the device's part: they hand JPEGs to the pending picture
 * callback, feed NV21 frames through the shadow camera's preview callback, and replace the effect
 * view's surface holder and YuvImage's encoder. Private state is reached by reflection, through
 * MainActivityTest.getField and the local setField. setUp makes background work synchronous, so
 * AppHost.idle is what delivers each result to the UI.
 */
package com.melnozo.tooncam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melnozo.tooncam.camera.CameraTimer;
import com.melnozo.tooncam.camera.EffectSurfaceView;
import com.melnozo.tooncam.camera.VideoModule;
import com.melnozo.tooncam.cartoon.OneFrameView;
import com.melnozo.tooncam.cartoon.SceneManager;
import com.melnozo.tooncam.widget.BottomBarWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Jobs 1 to 7: the live preview, take a photo, cartoon filters and contrast, self-timer, switch
 * camera, quality and original view, with Robolectric's shadow camera as the device.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;
	private SceneManager mScene;
	private VideoModule mVideoModule;

	@Before
	public void setUp() throws Exception {
		// The effect task runs on the calling thread; its result still comes back through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mController = AppHost.launch();
		mActivity = mController.get();
		// The SceneManager is read from the activity's private field, and the video module comes
		// from it.
		mScene = (SceneManager) MainActivityTest.getField(mActivity, "mSceneManager");
		mVideoModule = mScene.getVideoModule();
	}

	@Test
	public void shutterPutsTheCameraJpegIntoTheActiveFrameAndMovesOnToTheNextEmptyFrame() throws Exception {
		// idle runs whatever the frame change posted before the shutter is pressed.
		mScene.setFrame(1);
		AppHost.idle();
		OneFrameView first = mScene.getActiveFrameView();
		View progress = mActivity.findViewById(R.id.progress_circle);

		bottomButton(BottomBarWidget.SHUTTER_BUTTON).performClick();
		deliverJpeg(photo(80, 60));
		// Decoding has run but its result has not been posted back yet, so the progress circle is
		// still up.
		assertEquals(View.VISIBLE, progress.getVisibility());
		AppHost.idle();

		assertEquals(View.INVISIBLE, progress.getVisibility());
		// An 80 x 60 JPEG turned by the back camera's 90 degrees comes out 60 wide and 80 high.
		assertEquals(60, first.getOriginalBitmap().getWidth());
		assertEquals(80, first.getOriginalBitmap().getHeight());
		// Turned upright by the camera's 90 degrees: the red top of the JPEG is on the right.
		assertTrue(Color.red(first.getOriginalBitmap().getPixel(55, 40)) > 200);
		// The frame shows a filtered copy, not the original bitmap.
		assertNotSame(first.getOriginalBitmap(), ((BitmapDrawable) first.getDrawable()).getBitmap());
		// The shutter advanced the active frame to another one.
		assertNotSame(first, mScene.getActiveFrameView());
		assertTrue(mScene.isCameraRunning());
		Rect next = mScene.getActiveFrameRect();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) effectView().getLayoutParams();
		// The effect view now sits on the next active frame's rectangle, rebuilt here from its
		// margins and size.
		assertEquals(next, new Rect(params.leftMargin, params.topMargin,
				params.leftMargin + params.width, params.topMargin + params.height));
	}

	@Test
	@Config(shadows = ShadowDeviceYuvImage.class)
	public void lowQualityShutterTakesTheEffectViewsLastPreviewFrame() throws Exception {
		// One click turns high density off, as the quality test shows.
		topButton(MainActivity.QUALITY_BUTTON).performClick();
		View effectView = effectView();
		// What the render thread keeps of the last frame it drew on the device's surface.
		setField(effectView, "mPreviewWidth", 64);
		setField(effectView, "mPreviewHeight", 48);
		setField(effectView, "mCurrentImageData", nv21(64, 48));

		bottomButton(BottomBarWidget.SHUTTER_BUTTON).performClick();
		// No deliverJpeg here: in low quality the shutter uses the kept preview frame, which
		// ShadowDeviceYuvImage encodes.
		AppHost.idle();

		Bitmap photo = mScene.getActiveFrameView().getOriginalBitmap();
		// The 64 x 48 preview frame, turned upright, gives 48 x 64.
		assertEquals(48, photo.getWidth());
		assertEquals(64, photo.getHeight());
		assertNotSame(photo, ((BitmapDrawable) mScene.getActiveFrameView().getDrawable()).getBitmap());
	}

	@Test
	public void livePreviewDrawsEachCameraFrameUprightWithTheChosenFilter() throws Exception {
		EffectSurfaceView view = (EffectSurfaceView) effectView();
		Screen screen = new Screen(view.getLayoutParams().width, view.getLayoutParams().height);
		// With the holder replaced by Screen, every canvas the view posts lands in mPosted.
		setField(view, "mSurfaceHolder", screen);
		Camera.Size size = camera().getParameters().getPreviewSize();
		byte[] frame = nv21(size.width, size.height);
		try {
			view.surfaceCreated(screen);
			view.surfaceChanged(screen, PixelFormat.RGB_565, screen.mBitmap.getWidth(), screen.mBitmap.getHeight());
			// Waits up to 5 s for whatever the view posts before any camera frame and discards it,
			// so the next poll holds the first drawn preview frame.
			screen.mPosted.poll(5, TimeUnit.SECONDS);
			// Hands the NV21 frame to the preview callback the app registered.
			shadowOf(camera()).invokePreviewCallback(frame);
			Bitmap plain = screen.mPosted.poll(5, TimeUnit.SECONDS);
			bottomButton(BottomBarWidget.EFFECT_BUTTON).performClick();
			ViewGroup widget = (ViewGroup) mActivity.findViewById(R.id.filter_select_widget);
			((ViewGroup) ((ViewGroup) widget.getChildAt(1)).getChildAt(0)).getChildAt(7).performClick();
			shadowOf(camera()).invokePreviewCallback(frame);
			Bitmap filtered = screen.mPosted.poll(5, TimeUnit.SECONDS);

			// The frame's dark left edge is the top once turned upright.
			int x = plain.getWidth() / 2;
			// The NV21 ramp runs from luma 16 at the left to about 212 at the right, so the
			// upright top must be darker than the bottom by more than 60 in green.
			assertTrue(Color.green(plain.getPixel(x, 5)) + 60 < Color.green(plain.getPixel(x, plain.getHeight() - 6)));
			assertFalse(plain.sameAs(filtered));
		} finally {
			// In finally, so the view is paused even when a poll times out or an assertion fails.
			view.onPause();
		}
	}

	@Test
	public void chosenFiltersAndContrastChangeTheActiveFramesPhoto() throws Exception {
		takePhoto();
		OneFrameView frame = mScene.getActiveFrameView();
		View widget = mActivity.findViewById(R.id.filter_select_widget);
		bottomButton(BottomBarWidget.EFFECT_BUTTON).performClick();
		assertEquals(View.VISIBLE, widget.getVisibility());

		// Filter buttons sit in child 0 of the widget's child 1; contrast buttons are the children
		// of child 0.
		ViewGroup filters = (ViewGroup) ((ViewGroup) ((ViewGroup) widget).getChildAt(1)).getChildAt(0);
		ViewGroup contrasts = (ViewGroup) ((ViewGroup) widget).getChildAt(0);
		filters.getChildAt(3).performClick();
		// Until the new effect is ready the frame still draws.
		frame.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		AppHost.idle();
		Bitmap filter3 = shown(frame);
		filters.getChildAt(7).performClick();
		AppHost.idle();
		Bitmap filter7 = shown(frame);
		// Contrast button 4 yields a contrast value of 5 on the effect view, as asserted below.
		contrasts.getChildAt(4).performClick();
		AppHost.idle();

		assertFalse(filter3.sameAs(filter7));
		// The contrast change alone produced a different picture.
		assertFalse(filter7.sameAs(shown(frame)));
		assertEquals(7, mActivity.getCurrentEffectIndex());
		assertEquals(7, MainActivityTest.getField(effectView(), "mCurrentEffectIndex"));
		assertEquals(5, MainActivityTest.getField(effectView(), "mCurrentContrast"));
		bottomButton(BottomBarWidget.EFFECT_BUTTON).performClick();
		assertEquals(View.GONE, widget.getVisibility());
	}

	@Test
	public void selfTimerCountsDownThenTakesThePhoto() throws Exception {
		topButton(MainActivity.TIMER_BUTTON).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's second item, which the countdown below shows is 3 seconds.
		shadowOf(dialog).clickOnItem(1);
		TextView count = (TextView) mActivity.findViewById(R.id.count_textview);

		bottomButton(BottomBarWidget.SHUTTER_BUTTON).performClick();
		assertEquals("3", count.getText().toString());
		assertEquals(View.VISIBLE, count.getVisibility());
		// No picture has been requested while the countdown runs.
		assertNull(pendingJpegCallback());

		String counts = "3";
		long end = System.currentTimeMillis() + 6000;
		// Counts run on real time, so the loop sleeps and idles and gives up after 6 s. It appends
		// a digit only when it differs from the last one recorded, so 3, 3, 2, 2, 1, 0 gives 3210.
		while (count.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			AppHost.idle();
			String shown = count.getText().toString();
			counts += counts.endsWith(shown) ? "" : shown;
		}
		assertEquals("3210", counts);
		assertEquals(View.GONE, count.getVisibility());
		// Once the count is hidden the app has called takePicture, so the JPEG callback is
		// waiting.
		deliverJpeg(photo(80, 60));
		AppHost.idle();
		assertNotNull(mScene.getActiveFrameView().getOriginalBitmap());
	}

	@Test
	public void aSelfTimerRunningOutAfterTheAppIsLeftTakesNoPhoto() throws Exception {
		mController.pause();
		// The zero count arrives after pause, as it would from a timer still running.
		mActivity.onCountChanged(0);
		AppHost.idle();
		// No photo: the active frame still has no original bitmap.
		assertNull(mScene.getActiveFrameView().getOriginalBitmap());
	}

	@Test
	public void aTimerStartedAgainCountsOnlyFromTheNewStart() throws Exception {
		StringBuffer counts = new StringBuffer();
		CameraTimer timer = new CameraTimer(count -> {
			counts.append(count);
			return count;
		});
		timer.start(3);
		timer.start(3);
		// 1.5 s leaves room for one tick after the restart: the first start's 3, the second
		// start's 3, then its 2, and nothing more from the first run.
		Thread.sleep(1500);
		timer.stop();
		assertEquals("332", counts.toString());
	}

	@Test
	public void switchButtonFlipsBetweenBackAndFrontCamera() throws Exception {
		topButton(MainActivity.SWITCH_BUTTON).performClick();
		assertTrue(mVideoModule.isFrontCamera());
		// The shadow camera opened id 1, the front camera AppHost registered.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		topButton(MainActivity.SWITCH_BUTTON).performClick();
		assertFalse(mVideoModule.isFrontCamera());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// A device with a single camera has none to switch to.
		setField(mVideoModule, "mNumberOfCameras", 1);
		topButton(MainActivity.SWITCH_BUTTON).performClick();
		assertFalse(mVideoModule.isFrontCamera());
	}

	@Test
	public void aDeviceShowingLandscapeAtRotationZeroIsNaturallyLandscape() {
		// With the default qualifiers the natural orientation is portrait.
		assertEquals(Configuration.ORIENTATION_PORTRAIT, VideoModule.getDeviceDefaultOrientation(RuntimeEnvironment.getApplication()));
		RuntimeEnvironment.setQualifiers("land");
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, VideoModule.getDeviceDefaultOrientation(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void qualityButtonTogglesBetweenTheSmallestAndLargestPictureSize() throws Exception {
		topButton(MainActivity.QUALITY_BUTTON).performClick();
		assertFalse(mVideoModule.isHighDensity());
		Camera.Size low = camera().getParameters().getPictureSize();
		topButton(MainActivity.QUALITY_BUTTON).performClick();
		assertTrue(mVideoModule.isHighDensity());
		Camera.Size high = camera().getParameters().getPictureSize();
		// low must have the smallest supported area and high the largest; areas are compared, not
		// width and height.
		for (Camera.Size size : camera().getParameters().getSupportedPictureSizes()) {
			assertTrue(low.width * low.height <= size.width * size.height);
			assertTrue(high.width * high.height >= size.width * size.height);
		}
		assertTrue(low.width * low.height < high.width * high.height);
	}

	@Test
	public void originalButtonShowsThePhotoAsTakenAndBack() throws Exception {
		takePhoto();
		OneFrameView frame = mScene.getActiveFrameView();
		Bitmap filtered = ((BitmapDrawable) frame.getDrawable()).getBitmap();

		topButton(MainActivity.ORIGINAL_BUTTON).performClick();
		// assertSame: the frame shows the original bitmap itself, then the very filtered bitmap it
		// showed before.
		assertSame(frame.getOriginalBitmap(), ((BitmapDrawable) frame.getDrawable()).getBitmap());
		topButton(MainActivity.ORIGINAL_BUTTON).performClick();
		assertSame(filtered, ((BitmapDrawable) frame.getDrawable()).getBitmap());
	}

	@Test
	public void frontCameraPhotoIsMirroredAsTakenAndFiltered() throws Exception {
		topButton(MainActivity.SWITCH_BUTTON).performClick();
		takePhoto();
		OneFrameView frame = mScene.getActiveFrameView();

		// The photo's top is red and its bottom blue; turned upright, red is on the right, and
		// mirrored on the left.
		for (Bitmap bitmap : new Bitmap[] { frame.getOriginalBitmap(), shown(frame) }) {
			// Sampled 5 pixels in from each side at mid-height.
			int left = bitmap.getPixel(5, bitmap.getHeight() / 2);
			int right = bitmap.getPixel(bitmap.getWidth() - 6, bitmap.getHeight() / 2);
			assertTrue(Color.red(left) > 200 && Color.blue(left) < 60);
			assertTrue(Color.blue(right) > 200 && Color.red(right) < 60);
		}
	}

	@Test
	public void effectIndexWrapsAroundTheFifteenFilters() {
		assertEquals(15, Global.Effect.values().length);
		// Indices wrap: after 14 comes 0, and before 0 comes 14.
		assertEquals(0, Global.Effect.getNextIndex(14));
		assertEquals(14, Global.Effect.getPrevIndex(0));
		assertEquals(1, Global.Effect.getNextIndex(0));
		assertEquals(13, Global.Effect.getPrevIndex(14));
	}

	private View bottomButton(int index) {
		// Buttons are picked by child index, using BottomBarWidget's and MainActivity's index
		// constants.
		return ((ViewGroup) mActivity.findViewById(R.id.bottom_layout)).getChildAt(index);
	}

	private View topButton(int index) {
		return ((ViewGroup) mActivity.findViewById(R.id.top_layout)).getChildAt(index);
	}

	private View effectView() {
		return mActivity.findViewById(R.id.camera_photo_surfaceview_effect);
	}

	private void takePhoto() throws Exception {
		bottomButton(BottomBarWidget.SHUTTER_BUTTON).performClick();
		deliverJpeg(photo(80, 60));
		AppHost.idle();
	}

	private Camera camera() throws Exception {
		// Reaches the camera through VideoModule's private mCameraDevice and that object's
		// mCamera.
		return (Camera) MainActivityTest.getField(MainActivityTest.getField(mVideoModule, "mCameraDevice"), "mCamera");
	}

	private Camera.PictureCallback pendingJpegCallback() throws Exception {
		// The JPEG callback held for the last takePicture; it is null while none is pending, as
		// the self-timer test checks.
		return (Camera.PictureCallback) MainActivityTest.getField(camera(), "mJpegCallback");
	}

	/** The device answers the app's takePicture with its JPEG, as the camera service would. */
	private void deliverJpeg(byte[] jpeg) throws Exception {
		pendingJpegCallback().onPictureTaken(jpeg, camera());
	}

	/** A JPEG whose top half is red and bottom half blue, with a green ramp from left to right. */
	private static byte[] photo(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Green ramp: for width 80, x = 40 gives 127 and x = 79 gives 251.
				int green = x * 255 / width;
				// Rows above height / 2 are red: for height 60, rows 0 to 29.
				bitmap.setPixel(x, y, y < height / 2 ? Color.rgb(230, green, 20) : Color.rgb(20, green, 230));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** An NV21 frame with a horizontal brightness ramp. */
	private static byte[] nv21(int width, int height) {
		// A full-size luma plane plus half as many bytes of interleaved chroma: 64 x 48 gives 3072
		// + 1536 = 4608.
		byte[] data = new byte[width * height * 3 / 2];
		for (int i = 0; i < data.length; i++) {
			// Luma is 16 + column * 200 / width, so 16 at the left and 212 at the right for width
			// 64; every chroma byte is 128, the neutral value, so the frame is a grey ramp.
			data[i] = (byte) (i < width * height ? 16 + (i % width) * 200 / width : 128);
		}
		return data;
	}

	/** A copy of what the frame shows, since the next effect recycles it. */
	private static Bitmap shown(OneFrameView frame) {
		return ((BitmapDrawable) frame.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
	}

	/** The phone's screen surface under the live preview; each posted canvas is kept as a copy. */
	private static class Screen implements SurfaceHolder {
		private final Bitmap mBitmap;
		private final Surface mSurface = new Surface() {
			@Override public boolean isValid() { return true; }
		};
		private final LinkedBlockingQueue<Bitmap> mPosted = new LinkedBlockingQueue<>();

		Screen(int width, int height) {
			mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		/**
		 * Every lock returns a canvas on the same bitmap, so each post must copy it.
		 */
		@Override public Canvas lockCanvas() { return new Canvas(mBitmap); }
		@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		/**
		 * The copy queued here is what the test's polls receive.
		 */
		@Override public void unlockCanvasAndPost(Canvas canvas) { mPosted.add(mBitmap.copy(Bitmap.Config.ARGB_8888, false)); }
		@Override public Surface getSurface() { return mSurface; }
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()); }
		@Override public boolean isCreating() { return false; }
		@Override public void addCallback(Callback callback) { }
		@Override public void removeCallback(Callback callback) { }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
	}

	/** The phone's JPEG encoder for preview frames, which Robolectric lacks: NV21 to RGB, then JPEG. */
	@Implements(YuvImage.class)
	public static class ShadowDeviceYuvImage {
		@RealObject
		private YuvImage mImage;

		@Implementation
		protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
			byte[] data = mImage.getYuvData();
			int width = mImage.getWidth();
			int height = mImage.getHeight();
			int[] argb = new int[width * height];
			for (int i = 0; i < argb.length; i++) {
				// NV21 keeps one V, U pair per 2 x 2 block after the luma plane. Example for 64 x
				// 48: pixel i = 130 is row 2, column 2, so chroma row 1 and pair 2, giving uv =
				// 3072 + 64 + 2 = 3138.
				int uv = width * height + (i / width / 2) * width + (i % width) / 2 * 2;
				int c = (data[i] & 255) - 16;
				int v = (data[uv] & 255) - 128;
				int u = (data[uv + 1] & 255) - 128;
				// Converts with the common YUV to RGB coefficients, then clamps each channel.
				argb[i] = Color.rgb(clamp(c + 1.402f * v), clamp(c - 0.344f * u - 0.714f * v), clamp(c + 1.772f * u));
			}
			Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
			// Only the requested rect is cut from the converted frame and encoded.
			return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height())
					.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		}

		private static int clamp(float value) {
			// Truncates toward zero before clamping, so 255.9 gives 255 and -3.2 gives 0.
			return Math.max(0, Math.min(255, (int) value));
		}
	}

	private static void setField(Object target, String name, Object value) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
