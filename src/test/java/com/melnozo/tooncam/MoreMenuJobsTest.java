/*
 * Robolectric tests of the jobs opened from the add menu behind the bottom bar's import button:
 * cutting a square from a picked photo, choosing a mask, writing a speech bubble, and moving,
 * scaling, turning and deleting items with touches. openCrop plays the whole pick-then-crop
 * exchange, with MediaStoreProvider standing in for the media store and a generated photo whose
 * pixel colours encode their own coordinates. Results are handed back to MainActivity by calling
 * receiveResult with the intent it started. Items are then read back with onlyItem and bitmapOf,
 * and the touch helpers tap, twoFingers and fingers build and dispatch MotionEvents.
 */
package com.melnozo.tooncam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melnozo.tooncam.cartoon.CI_Image;
import com.melnozo.tooncam.cartoon.CI_MaskEffect;
import com.melnozo.tooncam.cartoon.CI_SpeechBubble;
import com.melnozo.tooncam.cartoon.CartoonItem;
import com.melnozo.tooncam.cartoon.SceneManager;
import com.melnozo.tooncam.widget.AddMenuWidget;
import com.melnozo.tooncam.widget.BottomBarWidget;
import com.melnozo.tooncam.widget.ImageCropView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoreMenuJobsTest {
	/**
	 * The folder holds the generated photo file and is deleted after each test.
	 */
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/** The phone's media store: answers a picked image's file path and stored orientation. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Both values are static because Robolectric creates the provider from its class; openCrop
		 * sets them before the provider is registered.
		 */
		static String sPath;
		static int sOrientation;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The uri, selection and order are ignored: every query gets one row in the requested
			// column order.
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				// The DATA column gets the file path, and every other requested column, such as
				// the orientation, gets sOrientation.
				row[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? sPath : (Object) sOrientation;
			}
			cursor.addRow(row);
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** A 600x900 photo stored turned a quarter, each pixel telling where it is. */
	static int photoPixel(int x, int y) {
		// Red holds x/4 and green holds y/4, so a colour points back to a spot in the photo to
		// within 4 px: for example, (300, 130) gives rgb(75, 32, 0). For 600x900, the values top
		// out at 149 and 224, both within 0..255.
		return Color.rgb(x / 4, y / 4, 0);
	}

	/** The photo as shown upright (turned 90 degrees clockwise): 900x600. */
	static int uprightPixel(int x, int y) {
		// Turning the picture clockwise moves the stored bottom-left corner to the upright
		// top-left, so upright (0, 0) reads stored (0, 899). The 899 holds only for the default
		// 900 px stored height.
		return photoPixel(y, 899 - x);
	}

	/**
	 * The crop intent is kept so that its result goes back to MainActivity against the same
	 * intent, and so that a second crop activity can be built from it.
	 */
	Intent mCropIntent;

	ImageCropActivity openCrop(MainActivity activity) throws Exception {
		// A 600x900 photo with a stored orientation of 90 is shown upright as 900x600.
		return openCrop(activity, 600, 900, 90);
	}

	ImageCropActivity openCrop(MainActivity activity, int width, int height, int orientation) throws Exception {
		Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				photo.setPixel(x, y, photoPixel(x, y));
			}
		}
		// newFile throws if photo.png already exists, so openCrop can run only once per test.
		File file = mTemp.newFile("photo.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		MediaStoreProvider.sPath = file.getPath();
		MediaStoreProvider.sOrientation = orientation;
		// Registering under MediaStore.AUTHORITY sends content-resolver queries for the picked
		// image to this provider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// Any AsyncTask work then runs at once on the calling thread, so the crop activity can
		// finish loading during setup.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		more(activity, AddMenuWidget.CROP_BTN);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// The id 7 is arbitrary, because the provider answers every uri the same way.
		Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		mCropIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The picked uri is passed to the crop activity as a string extra named image_uri.
		assertEquals(picked.toString(), mCropIntent.getStringExtra("image_uri"));
		// Robolectric does not start the requested activity itself, so it is built from the
		// captured intent.
		ImageCropActivity cropActivity = Robolectric.buildActivity(ImageCropActivity.class, mCropIntent).setup().get();
		AppHost.idle();
		return cropActivity;
	}

	@Test
	public void aSquareCutFromAPickedPhotoBecomesAClipOfThosePixels() throws Exception {
		MainActivity activity = AppHost.launch().get();
		ImageCropActivity cropActivity = openCrop(activity);
		// The 900x600 photo and the 400 px frame are centred on the 1080x1920 screen: the frame
		// starts at (250, 100) in the photo. A drag of (-50, -30) moves the photo under it.
		AppHost.drag(cropActivity, 540, 900, 490, 870);
		cropActivity.findViewById(R.id.crop_save_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropActivity).getResultCode());
		shadowOf(activity).receiveResult(mCropIntent, Activity.RESULT_OK, shadowOf(cropActivity).getResultIntent());
		AppHost.idle();

		// The photo moves by (-50, -30) under the frame, so the frame's corner moves from (250,
		// 100) to (300, 130) in the photo, and the far corner is 300+399 and 130+399 = (699, 529).
		CI_Image clip = (CI_Image) onlyItem(activity, R.id.bubble_layout);
		Bitmap bitmap = bitmapOf(clip);
		assertEquals(400, bitmap.getWidth());
		assertEquals(400, bitmap.getHeight());
		assertEquals(uprightPixel(300, 130), bitmap.getPixel(0, 0));
		assertEquals(uprightPixel(699, 529), bitmap.getPixel(399, 399));
	}

	@Test
	public void aSmallSquarePhotoIsCutWholeOnceItHasLoaded() throws Exception {
		MainActivity activity = AppHost.launch().get();
		ImageCropActivity crop = openCrop(activity, 300, 300, 0);
		// A no-op executor drops the loading work, so the second crop activity never gets its
		// photo.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		ImageCropActivity loading = Robolectric.buildActivity(ImageCropActivity.class, mCropIntent).setup().get();
		loading.findViewById(R.id.crop_save_button).performClick();
		// Saving before the photo has loaded must leave the activity open.
		assertFalse(loading.isFinishing());

		// The first activity loaded inline, so its frame covers the whole 300x300 photo.
		crop.findViewById(R.id.crop_save_button).performClick();
		shadowOf(activity).receiveResult(mCropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
		AppHost.idle();
		Bitmap clip = bitmapOf(onlyItem(activity, R.id.bubble_layout));
		assertEquals(300, clip.getWidth());
		// The clip's bitmap must still be usable after it has been handed to the page.
		assertFalse(clip.isRecycled());
	}

	@Test
	public void aMaskChosenInThePickerShowsOverTheActiveFrameAndASecondReplacesIt() throws Exception {
		MainActivity activity = AppHost.launch().get();
		SceneManager scene = (SceneManager) MainActivityTest.getField(activity, "mSceneManager");
		// -1 is the index sent when no mask is shown yet; the second pick expects the 4 chosen
		// here.
		pickMask(activity, -1, 4);
		// A mask never takes a two-finger turn, and a bubble added after it stays the one that
		// its delete button removes when the mask is replaced.
		twoFingers(activity, 540, 900, 300, 300, 300, 90, 120);
		assertEquals(0, onlyItem(activity, R.id.mask_layout).getRotation(), 0);
		scene.addSpeechBubble(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
		CartoonItem bubble = onlyItem(activity, R.id.bubble_layout);
		pickMask(activity, 4, 6);
		// Child 1 of an item is its delete button, which is also used this way in the bubble test
		// below.
		bubble.getChildAt(1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals(null, bubble.getParent());
		CI_MaskEffect mask = (CI_MaskEffect) onlyItem(activity, R.id.mask_layout);
		assertEquals(6, mask.getMaskIndex());
		Rect frame = scene.getActiveFrameRect();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mask.getLayoutParams();
		// The mask's margins and size, read as a rectangle, must equal the active frame.
		assertEquals(frame, new Rect(params.leftMargin, params.topMargin, params.leftMargin + params.width, params.topMargin + params.height));
		assertEquals(400, ((BitmapDrawable) ((ImageView) mask.getChildAt(0)).getDrawable()).getBitmap().getWidth());
	}

	/**
	 * Sends the mask entry's start intent and checks its extras; the default of -2 makes a missing
	 * extra fail. It then clicks grid cell choice in the picker and returns the picker's result to
	 * MainActivity.
	 */
	void pickMask(MainActivity activity, int current, int choice) {
		more(activity, AddMenuWidget.MASK_BTN);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SelectAssetImageActivity.IMAGE_TYPE_MASK_EFFECT, intent.getIntExtra(SelectAssetImageActivity.EXTRA_IMAGE_TYPE, -2));
		assertEquals(current, intent.getIntExtra(SelectAssetImageActivity.EXTRA_IMAGE_INDEX, -2));
		SelectAssetImageActivity picker = Robolectric.buildActivity(SelectAssetImageActivity.class, intent).setup().get();
		AppHost.idle();
		ViewGroup grid = picker.findViewById(R.id.grid_view);
		grid.getChildAt(choice).findViewById(R.id.galleryItemView).performClick();
		shadowOf(activity).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		AppHost.idle();
	}

	@Test
	public void aBubbleWithTypedTextLandsOnThePage() throws Exception {
		MainActivity activity = AppHost.launch().get();
		more(activity, AddMenuWidget.BUBBLE_BTN);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		SpeechBubbleActivity bubbleActivity = Robolectric.buildActivity(SpeechBubbleActivity.class, intent).setup().get();
		AppHost.idle();
		// Paging through the 14 bubbles and back keeps only the pager's own pages.
		ViewGroup pager = bubbleActivity.findViewById(R.id.bubble_img_pager);
		// The pager is paged from the last of the 14 pages down to page 0 without animation, and
		// then the image list must be no longer than the pager's children.
		for (int page = 13; page >= 0; page--) {
			((ViewPager) pager).setCurrentItem(page, false);
		}
		assertEquals(pager.getChildCount(), ((List<?>) MainActivityTest.getField(bubbleActivity, "mImageList")).size());
		EditText text = bubbleActivity.findViewById(R.id.bubble_text);
		text.setText("HELLO");
		AppHost.idle();
		ViewGroup layout = bubbleActivity.findViewById(R.id.bubble_layout);
		// The Save button is found by its text among the layout's children, and each match is
		// clicked.
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof Button && "Save".equals(((Button) layout.getChildAt(i)).getText().toString())) {
				layout.getChildAt(i).performClick();
			}
		}
		shadowOf(activity).receiveResult(intent, shadowOf(bubbleActivity).getResultCode(), shadowOf(bubbleActivity).getResultIntent());
		AppHost.idle();

		// The 500x380 bubble image with the typed text drawn dark inside it.
		Bitmap bitmap = bitmapOf((CI_SpeechBubble) onlyItem(activity, R.id.bubble_layout));
		assertEquals(500, bitmap.getWidth());
		int dark = 0;
		// The pixels checked form a 260x120 area, 31200 pixels. More than 100 with red below 64
		// means text was drawn there.
		for (int y = 120; y < 240; y++) {
			for (int x = 120; x < 380; x++) {
				dark += Color.red(bitmap.getPixel(x, y)) < 64 ? 1 : 0;
			}
		}
		assertTrue(dark > 100);
	}

	@Test
	public void aSelectedBubbleMovesScalesRotatesAndIsDeletedAfterOk() throws Exception {
		MainActivity activity = AppHost.launch().get();
		SceneManager scene = (SceneManager) MainActivityTest.getField(activity, "mSceneManager");
		Bitmap bubbleBitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bubbleBitmap.eraseColor(Color.WHITE);
		scene.addSpeechBubble(bubbleBitmap);
		CI_SpeechBubble bubble = (CI_SpeechBubble) onlyItem(activity, R.id.bubble_layout);
		View delete = bubble.getChildAt(1);
		// Position rects are relative to the bubble layout, so its window origin is added to get
		// touch coordinates.
		int[] scene0 = new int[2];
		activity.findViewById(R.id.bubble_layout).getLocationInWindow(scene0);
		Rect rect = new Rect(bubble.getPositionRect());
		int cx = scene0[0] + rect.centerX();
		int cy = scene0[1] + rect.centerY();

		// -1 only opens the menu. The tap near the layout's corner then closes the menu and
		// selects nothing, so the delete button stays hidden.
		more(activity, -1);
		tap(activity, scene0[0] + 5, scene0[1] + 5);
		assertEquals(View.GONE, activity.findViewById(R.id.add_menu_layout).getVisibility());
		assertEquals(View.INVISIBLE, delete.getVisibility());
		tap(activity, cx, cy);
		assertEquals(View.VISIBLE, delete.getVisibility());

		AppHost.drag(activity, cx, cy, cx + 100, cy + 50);
		// The drag must move the bubble by exactly its finger offset of (100, 50).
		rect.offset(100, 50);
		assertEquals(rect, bubble.getPositionRect());

		twoFingers(activity, cx + 100, cy + 50, 300, 360, 540, 90, 90);
		// The span goes from 600 to 720 on the first move and then to 1080. The expected factor of
		// 1.5 is 540/360, not 540/300, with 6 px of tolerance.
		assertEquals(rect.width() * 1.5, bubble.getPositionRect().width(), 6);
		assertEquals(rect.centerX(), bubble.getPositionRect().centerX(), 6);

		twoFingers(activity, cx + 100, cy + 50, 300, 300, 300, 90, 120);
		// 90 to 120 degrees turns the bubble 30. The next gesture adds 10 more, reaching 40, so
		// turns add up across gestures.
		assertEquals(30, bubble.getRotation(), 0.5);
		twoFingers(activity, cx + 100, cy + 50, 300, 300, 300, 90, 100);
		assertEquals(40, bubble.getRotation(), 0.5);

		delete.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.remove_item), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals(null, bubble.getParent());
	}

	@Test
	public void aDragOrAPinchKeepsTheCropFrameInsideThePhoto() throws Exception {
		ImageCropActivity crop = openCrop(AppHost.launch().get());
		ImageCropView frame = crop.findViewById(R.id.crop_view);
		// A drag of (+500, +500) would push the frame off the photo's top-left corner, so the
		// frame stops there and its first pixel is upright (0, 0).
		AppHost.drag(crop, 540, 900, 1040, 1400);
		assertEquals(uprightPixel(0, 0), frame.getCropBitmap().getPixel(0, 0));
		// A drag of (-1000, -1000) sends the frame to the opposite corner, where its last pixel is
		// upright (899, 599).
		AppHost.drag(crop, 1040, 1400, 40, 400);
		assertEquals(uprightPixel(899, 599), frame.getCropBitmap().getPixel(399, 399));
		// Grown at the photo's corner to its shorter side, the frame stays at that corner.
		twoFingers(crop, 540, 960, 300, 350, 900, 90, 90);
		assertEquals(uprightPixel(899, 599), frame.getCropBitmap().getPixel(599, 599));
	}

	@Test
	public void aPinchSizesTheCropFrameBetweenThirtyPixelsAndThePhotosShorterSide() throws Exception {
		ImageCropActivity crop = openCrop(AppHost.launch().get());
		ImageCropView frame = crop.findViewById(R.id.crop_view);
		// The 900x600 photo lies at (90, 660) on the 1080x1920 screen. A frame grown past the photo's
		// shorter side or shrunk below 30 px is set to that size and centred on the screen.
		twoFingers(crop, 540, 960, 300, 350, 900, 90, 90);
		assertEquals(600, frame.getLayoutParams().width);
		assertEquals(uprightPixel(150, 0), frame.getCropBitmap().getPixel(0, 0));
		assertEquals(uprightPixel(749, 599), frame.getCropBitmap().getPixel(599, 599));
		// Each pinch from 850 to 260 shrinks the frame to about 0.31 of its size, and four pinches
		// take it below the minimum.
		for (int i = 0; i < 4; i++) {
			twoFingers(crop, 540, 960, 900, 850, 260, 90, 90);
		}
		Bitmap cut = frame.getCropBitmap();
		assertEquals(ImageCropActivity.MIN_CROP_SIZE, cut.getWidth());
		assertEquals(ImageCropActivity.MIN_CROP_SIZE, frame.getLayoutParams().height);
		// The photo's centre (450, 300) sits at screen (540, 960), and a centred 30 px frame
		// starts 15 px before it, at (435, 285).
		assertEquals(uprightPixel(435, 285), cut.getPixel(0, 0));
	}

	@Test
	public void aClipStaysAtLeastItsMinimumSizeAndHundredPixelsInsideThePage() throws Exception {
		MainActivity activity = AppHost.launch().get();
		SceneManager scene = (SceneManager) MainActivityTest.getField(activity, "mSceneManager");
		scene.addImageClip(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		CartoonItem clip = onlyItem(activity, R.id.bubble_layout);
		// The 520 px box (the clip and a 60 px border) on the 1000x1000 page: shrinking below 430 px
		// and growing past the page's width are refused, whatever the step before, and so is a move
		// that leaves less than 100 px of it on the page.
		Rect rect = new Rect(clip.getPositionRect());
		// 520 x 0.8 = 416, which is below 430, so the scale is refused and the rect is unchanged.
		clip.scale(0.8f, true);
		assertEquals(rect, clip.getPositionRect());
		// 520 x 0.85 = 442 is allowed. After that, 442 x 0.9 = 397.8 and 442 x 2.5 = 1105 are both
		// refused.
		clip.scale(0.85f, true);
		assertEquals(442, clip.getPositionRect().width());
		clip.scale(0.9f, true);
		assertEquals(442, clip.getPositionRect().width());
		clip.scale(2.5f, true);
		assertEquals(442, clip.getPositionRect().width());
		// 442 x 1.9 = 839.8, which gives 839. Then 839 x 1.2 would pass the 1000 px page width and
		// is refused.
		clip.scale(1.9f, true);
		clip.scale(1.2f, true);
		assertEquals(839, clip.getPositionRect().width());

		rect = new Rect(clip.getPositionRect());
		// Each argument is subtracted from the position, as the last move shows: right - (right -
		// 100) = 100. Leaving 99 px on the page is refused, both across and down.
		clip.move(rect.right - 99, 0);
		clip.move(0, rect.top - 901);
		assertEquals(rect, clip.getPositionRect());
		clip.move(rect.right - 100, rect.top - 900);
		assertEquals(100, clip.getPositionRect().right);
		assertEquals(900, clip.getPositionRect().top);
	}

	/**
	 * Clicks the bottom bar's import button and checks that the add menu is visible. It then
	 * clicks menu child button, unless button is negative.
	 */
	static void more(MainActivity activity, int button) {
		((ViewGroup) activity.findViewById(R.id.bottom_layout)).getChildAt(BottomBarWidget.IMPORT_BUTTON).performClick();
		ViewGroup menu = activity.findViewById(R.id.add_menu_layout);
		assertEquals(View.VISIBLE, menu.getVisibility());
		if (button >= 0) {
			menu.getChildAt(button).performClick();
		}
	}

	/**
	 * Fails if the layout holds more than one CartoonItem, and returns null if it holds none.
	 */
	static CartoonItem onlyItem(Activity activity, int layoutId) {
		ViewGroup layout = activity.findViewById(layoutId);
		CartoonItem found = null;
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof CartoonItem) {
				assertEquals(null, found);
				found = (CartoonItem) layout.getChildAt(i);
			}
		}
		return found;
	}

	/**
	 * Assumes child 0 of the item is an ImageView showing a BitmapDrawable.
	 */
	static Bitmap bitmapOf(CartoonItem item) {
		return ((BitmapDrawable) ((ImageView) item.getChildAt(0)).getDrawable()).getBitmap();
	}

	static void tap(Activity activity, int x, int y) {
		// Down and up share one timestamp. Idling the main looper for 500 ms then runs any delayed
		// callbacks the tap posted.
		long down = SystemClock.uptimeMillis();
		AppHost.touch(activity, down, MotionEvent.ACTION_DOWN, x, y);
		AppHost.touch(activity, down, MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Two fingers around (cx, cy), on a line at angle a0 and r0 from the centre, go to r1 then r2
	 * and angle a1 (degrees), then lift.
	 */
	static void twoFingers(Activity activity, float cx, float cy, float r0, float r1, float r2, float a0, float a1) {
		long down = SystemClock.uptimeMillis();
		fingers(activity, down, MotionEvent.ACTION_DOWN, 1, cx, cy, r0, a0);
		// The second finger goes down as pointer index 1, which is shifted into the action's
		// pointer-index bits.
		fingers(activity, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, r0, a0);
		// The first move jumps the span to r1, before the ten steps that follow.
		fingers(activity, down, MotionEvent.ACTION_MOVE, 2, cx, cy, r1, a0);
		for (int i = 1; i <= 10; i++) {
			// The ten steps go linearly from r1 to r2 and from a0 to a1. For example, from 360 to
			// 540, step 5 is 450.
			fingers(activity, down, MotionEvent.ACTION_MOVE, 2, cx, cy, r1 + (r2 - r1) * i / 10, a0 + (a1 - a0) * i / 10);
		}
		// Pointer 1 lifts first, and then the last finger lifts with a one-pointer ACTION_UP.
		fingers(activity, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, r2, a1);
		fingers(activity, down, MotionEvent.ACTION_UP, 1, cx, cy, r2, a1);
		AppHost.idle();
	}

	/**
	 * Pointer 0 sits at r before the centre along the angle and pointer 1 sits at r after it, so
	 * the span is 2r. For example, r = 300 and angle 90 put them at (cx, cy - 300) and (cx, cy +
	 * 300).
	 */
	static void fingers(Activity activity, long down, int action, int count, float cx, float cy, float r, float angle) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		double a = Math.toRadians(angle);
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			float sign = i == 0 ? -1 : 1;
			coords[i].x = cx + sign * r * (float) Math.cos(a);
			coords[i].y = cy + sign * r * (float) Math.sin(a);
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// The event has no meta or button state, a precision of 1 on both axes, device 0, no edge
		// flags, a touchscreen source and no flags.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords,
				0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		activity.dispatchTouchEvent(event);
		// The event has already been dispatched, so it is returned to MotionEvent's pool.
		event.recycle();
	}
}
