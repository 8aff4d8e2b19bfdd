/*
 * Robolectric tests that drive MainActivity through its own views and touch events, then read the
 * results from the scene's page bitmap and from the saved album. The first test picks a two-frame
 * layout, opens the drawing bar, chooses a colour and a width, drags two strokes, and checks
 * pixels before and after the eraser, Clear and Close. The second saves once with no photo,
 * expecting a dialog and no file, then lands a blue JPEG through onCaptured, draws one stroke,
 * saves again and decodes the single written file. Both reach the SceneManager through
 * MainActivityTest.getField.
 */
package com.melnozo.tooncam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.melnozo.tooncam.cartoon.DrawingManager;
import com.melnozo.tooncam.cartoon.SceneManager;
import com.melnozo.tooncam.widget.BottomBarWidget;
import com.melnozo.tooncam.widget.DrawingBarWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DrawSaveJobsTest {
	@Test
	public void strokesOnAndBesideTheSecondFrameColourThePageThenEraseClearAndClose() throws Exception {
		MainActivity activity = AppHost.launch().get();
		SceneManager scene = (SceneManager) MainActivityTest.getField(activity, "mSceneManager");
		DrawingManager drawing = scene.getDrawingManager();
		// A two-frame layout, chosen in the frame picker.
		((ViewGroup) activity.findViewById(R.id.top_layout)).getChildAt(MainActivity.FRAME_BUTTON).performClick();
		// The frame button starts the picker for a result; the picker is not run, and its intent
		// is answered directly with image index 1, which gives the two frames asserted below.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(SelectAssetImageActivity.EXTRA_IMAGE_INDEX, 1));
		AppHost.idle();
		assertEquals(2, scene.getFrameCount());

		ViewGroup bottomBar = activity.findViewById(R.id.bottom_layout);
		ViewGroup drawingBar = activity.findViewById(R.id.drawing_bar);
		bottomBar.getChildAt(BottomBarWidget.DRAW_BUTTON).performClick();
		assertEquals(View.VISIBLE, drawingBar.getVisibility());
		drawingBar.getChildAt(DrawingBarWidget.COLOR_BUTTON).performClick();
		// The colour widget's first child holds the swatches; child 1 paints
		// Global.ITEM_COLORS[1], the value every painted pixel is compared with.
		ViewGroup colors = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.drawing_color_select_widget)).getChildAt(0);
		colors.getChildAt(1).performClick();
		drawingBar.getChildAt(DrawingBarWidget.PENCEL_BUTTON).performClick();
		ViewGroup widths = activity.findViewById(R.id.drawing_pencel_select_widget);
		// Width child 4 gives strokes that cover a pixel 40 px off the centre line but not one 100
		// px off, so the stroke is wider than 80 px and narrower than 200 px.
		widths.getChildAt(4).performClick();

		// Touches use window coordinates, but the page bitmap is indexed from the draw view's
		// corner, so every pixel check subtracts page[0] and page[1]; e.g. window x 700 with
		// page[0] 20 reads bitmap column 680.
		int[] page = new int[2];
		activity.findViewById(R.id.draw_view).getLocationInWindow(page);
		int[] frame = new int[2];
		((ViewGroup) activity.findViewById(R.id.rect_layout)).getChildAt(1).getLocationInWindow(frame);
		// Red, 100 px wide. One stroke starts on the frame, which takes the touches, the other
		// beside it (in the page's left margin), where MainActivity takes them, and runs across it.
		int y1 = frame[1] + 100;
		int y2 = frame[1] + 300;
		AppHost.drag(activity, frame[0] + 100, y1, frame[0] + 600, y1);
		// This drag starts 5 px into the draw view, outside the frame, and runs to the same right
		// end as the first.
		AppHost.drag(activity, page[0] + 5, y2, frame[0] + 600, y2);
		Bitmap bitmap = drawing.getPageBitmap();
		// Samples every 100 px from frame[0] + 100 to frame[0] + 600, six points on each stroke's
		// centre row.
		for (int x = frame[0] + 100; x <= frame[0] + 600; x += 100) {
			assertEquals(Global.ITEM_COLORS[1], bitmap.getPixel(x - page[0], y1 - page[1]));
			assertEquals(Global.ITEM_COLORS[1], bitmap.getPixel(x - page[0], y2 - page[1]));
		}
		assertEquals(Global.ITEM_COLORS[1], bitmap.getPixel(5, y2 - page[1]));
		assertEquals(Global.ITEM_COLORS[1], bitmap.getPixel(frame[0] + 300 - page[0], y1 + 40 - page[1]));
		// Zero is a fully transparent pixel: the page outside the strokes stays unpainted.
		assertEquals(0, bitmap.getPixel(frame[0] + 300 - page[0], y1 + 100 - page[1]));

		// The 100 px eraser clears what a 60 px one would leave.
		drawingBar.getChildAt(DrawingBarWidget.ERASER_BUTTON).performClick();
		// The eraser keeps its own width, so child 4 is picked again after switching tools.
		widths.getChildAt(4).performClick();
		AppHost.drag(activity, frame[0] + 100, y1, frame[0] + 600, y1);
		// The pixel 40 px off the retraced line is now clear, while the second stroke, 200 px
		// lower, is untouched.
		assertEquals(0, bitmap.getPixel(frame[0] + 300 - page[0], y1 + 40 - page[1]));
		assertEquals(Global.ITEM_COLORS[1], bitmap.getPixel(frame[0] + 300 - page[0], y2 - page[1]));

		drawingBar.getChildAt(DrawingBarWidget.CLEAR_BUTTON).performClick();
		// The bitmap is fetched again after Clear, and the checks after Close still read this
		// reference.
		bitmap = drawing.getPageBitmap();
		assertEquals(0, bitmap.getPixel(frame[0] + 300 - page[0], y2 - page[1]));

		drawingBar.getChildAt(DrawingBarWidget.CLOSE_BUTTON).performClick();
		assertEquals(View.GONE, drawingBar.getVisibility());
		assertFalse(((ToggleButton) bottomBar.getChildAt(BottomBarWidget.DRAW_BUTTON)).isChecked());
		AppHost.drag(activity, frame[0] + 100, y1, frame[0] + 600, y1);
		// With drawing closed, the same drag no longer reaches the page, so the cleared row stays
		// transparent.
		assertEquals(0, bitmap.getPixel(frame[0] + 300 - page[0], y1 - page[1]));
	}

	@Test
	public void saveWritesThePageWithPhotoAndStrokeIntoTheAlbumAndNothingWithoutAPhoto() throws Exception {
		// AsyncTasks run on the calling thread at once, so the save has written its file before
		// the album is listed.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity activity = AppHost.launch().get();
		View save = ((ViewGroup) activity.findViewById(R.id.top_layout)).getChildAt(MainActivity.SAVE_BUTTON);
		// The album is a folder named by the app's album string under the public Pictures
		// directory.
		File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/" + activity.getString(R.string.albume_name));
		save.performClick();
		assertEquals(activity.getString(R.string.after_pickture), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The album may not exist yet; either way it holds no file after a save without a photo.
		assertTrue(!album.exists() || album.list().length == 0);

		Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		// A blue photo, and a black stroke across it.
		activity.onCaptured(jpeg.toByteArray(), false, 0);
		AppHost.idle();
		int[] page = new int[2];
		activity.findViewById(R.id.draw_view).getLocationInWindow(page);
		ViewGroup bottomBar = activity.findViewById(R.id.bottom_layout);
		bottomBar.getChildAt(BottomBarWidget.DRAW_BUTTON).performClick();
		// A stroke along page row 300 from column 200 to 800; the second click on the draw button
		// switches drawing off before saving.
		AppHost.drag(activity, page[0] + 200, page[1] + 300, page[0] + 800, page[1] + 300);
		bottomBar.getChildAt(BottomBarWidget.DRAW_BUTTON).performClick();

		save.performClick();
		String[] files = album.list();
		// Exactly one file must appear, and the toast names its full path.
		assertEquals(1, files.length);
		assertTrue(ShadowToast.getTextOfLatestToast().contains(new File(album, files[0]).getPath()));
		Bitmap saved = BitmapFactory.decodeFile(new File(album, files[0]).getPath());
		assertEquals(activity.findViewById(R.id.scene_layout).getWidth(), saved.getWidth());
		// Pixel (500, 300) lies on the stroke and (500, 700) off it, on the blue photo; JPEG loss
		// is why colours are compared with a tolerance.
		assertColor(Color.BLUE, saved.getPixel(500, 700));
		assertColor(Color.BLACK, saved.getPixel(500, 300));
	}

	/**
	 * Compares the three low bytes, blue, green and red, each within 11, and ignores alpha because
	 * shift stops at 16; e.g. expected black and actual 0xFF0A0908 passes.
	 */
	static void assertColor(int expected, int actual) {
		for (int shift = 0; shift < 24; shift += 8) {
			assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 255) - (actual >> shift & 255)) < 12);
		}
	}
}
