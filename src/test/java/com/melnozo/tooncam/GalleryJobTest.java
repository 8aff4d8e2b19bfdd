/*
 * Robolectric tests of GalleryActivity against a fake media store registered under
 * MediaStore.AUTHORITY. Solid-colour JPEGs written to a temporary folder back the store;
 * openGallery hands them to the provider, registers it and launches the gallery. The first test
 * goes from MainActivity's gallery button through the thumbnail grid and the preview, and sends
 * the result back into the active frame. The others check that close first hides a shown preview
 * and then finishes cancelled, and that a store with no images gives an empty grid that closes
 * with no result intent.
 */
package com.melnozo.tooncam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melnozo.tooncam.cartoon.SceneManager;
import com.melnozo.tooncam.gallery.GalleryActivity;
import com.melnozo.tooncam.widget.BottomBarWidget;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GalleryJobTest {
	/**
	 * A fresh folder for each test, removed after it.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * The phone's media store: image i + 1 is the file mImages[i]; its thumbnail row has its own id.
	 * It answers the thumbnail list, the full image's DATA path, and the image file that
	 * Thumbnails.getThumbnail opens (content://media/external/images/media/id).
	 */
	public static class PhoneMediaStore extends ContentProvider {
		/**
		 * The provider is built by Robolectric from its class, so the images reach it through this
		 * static field, which each openGallery call overwrites.
		 */
		static File[] mImages;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Rows go from the highest id down, so the last image given is listed first; a query
			// on the images URI returns only the row whose id equals the first selection argument.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int id = mImages.length; id >= 1; id--) {
				if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) && !args[0].equals(String.valueOf(id))) {
					continue;
				}
				Object[] row = new Object[projection.length];
				for (int i = 0; i < row.length; i++) {
					// DATA gives the file path, IMAGE_ID the image id, and any other column 100 +
					// id; e.g. with two images a thumbnail query yields ids 2 then 1, with other
					// columns 102 and 101.
					String column = projection[i];
					row[i] = column.equals(MediaStore.Images.Media.DATA) ? mImages[id - 1].getPath()
							: column.equals(MediaStore.Images.Thumbnails.IMAGE_ID) ? id : 100 + id;
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The trailing number of the URI picks the file: .../media/2 opens mImages[1]; an id
			// outside 1 to mImages.length fails as not found.
			int id = (int) ContentUris.parseId(uri);
			if (id < 1 || id > mImages.length) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(mImages[id - 1], ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Writes a solid-colour JPEG at quality 95 into the temporary folder.
	 */
	private File writeImage(String name, int width, int height, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = mFolder.newFile(name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	/**
	 * Registers the phone's media store with these images and opens the gallery as `intent` asks.
	 */
	private static GalleryActivity openGallery(Intent intent, File... images) {
		PhoneMediaStore.mImages = images;
		Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		AppHost.idle();
		return gallery;
	}

	private static Intent galleryIntent() {
		return new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class);
	}

	private static void assertColor(int expected, int actual) {
		// Each of red, green and blue must lie within 11 of the expected value; alpha is not
		// compared.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 12
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 12
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
	}

	private static int centre(Bitmap bitmap) {
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void aPhotoPickedInTheGalleryLandsInTheActiveFrame() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Both photos are 4:3: red 1200 x 900 and blue 640 x 480.
		File red = writeImage("red.jpg", 1200, 900, Color.RED);
		File blue = writeImage("blue.jpg", 640, 480, Color.BLUE);
		MainActivity main = AppHost.launch().get();
		SceneManager scene = (SceneManager) MainActivityTest.getField(main, "mSceneManager");
		((ViewGroup) main.findViewById(R.id.bottom_layout)).getChildAt(BottomBarWidget.GALLERY_BUTTON).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(GalleryActivity.class.getName(), request.intent.getComponent().getClassName());

		// The gallery is built with the same intent the main activity started.
		GalleryActivity gallery = openGallery(request.intent, red, blue);
		ViewGroup grid = (ViewGroup) gallery.findViewById(R.id.gallery_grid_view);
		assertEquals(2, grid.getChildCount());
		// Newest first: the blue image (id 2), then the red one.
		assertColor(Color.BLUE, centre(((BitmapDrawable) ((ImageView) grid.getChildAt(0)).getDrawable()).getBitmap()));
		assertColor(Color.RED, centre(((BitmapDrawable) ((ImageView) grid.getChildAt(1)).getDrawable()).getBitmap()));

		// Child 1 is the red image, id 1.
		grid.getChildAt(1).performClick();
		AppHost.idle();
		View preview = gallery.findViewById(R.id.image_effect_view);
		assertEquals(View.VISIBLE, preview.getVisibility());
		Bitmap shown = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
		preview.draw(new Canvas(shown));
		// Fitted: the 4:3 photo spans the view's width, centred on its height.
		assertColor(Color.RED, centre(shown));
		assertColor(Color.RED, shown.getPixel(1, shown.getHeight() / 2));
		// The band above the fitted photo reads black.
		assertColor(Color.BLACK, shown.getPixel(shown.getWidth() / 2, 1));

		// Tapping a shown preview finishes the gallery; its result code and intent are passed back
		// to the main activity.
		preview.performClick();
		assertTrue(gallery.isFinishing());
		shadowOf(main).receiveResult(request.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		AppHost.idle();
		Bitmap photo = scene.getActiveFrameView().getOriginalBitmap();
		// The 1200 px wide file arrives in the frame 600 px wide.
		assertEquals(600, photo.getWidth());
		assertColor(Color.RED, centre(photo));
		assertFalse(scene.isCameraRunning());
		assertColor(Color.RED, centre(((BitmapDrawable) scene.getActiveFrameView().getDrawable()).getBitmap()));
	}

	@Test
	public void closeFirstHidesThePreviewThenClosesWithoutAPhoto() throws Exception {
		GalleryActivity gallery = openGallery(galleryIntent(), writeImage("green.jpg", 320, 240, Color.GREEN));
		((ViewGroup) gallery.findViewById(R.id.gallery_grid_view)).getChildAt(0).performClick();
		View preview = gallery.findViewById(R.id.image_effect_view);
		View close = gallery.findViewById(R.id.close_button);
		assertEquals(View.VISIBLE, preview.getVisibility());

		// The first close only hides the preview and leaves the gallery open.
		close.performClick();
		assertEquals(View.INVISIBLE, preview.getVisibility());
		assertFalse(gallery.isFinishing());
		// A tap on the hidden preview returns nothing.
		preview.performClick();
		assertFalse(gallery.isFinishing());

		close.performClick();
		assertTrue(gallery.isFinishing());
		// The second close finishes with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
	}

	@Test
	public void aMediaStoreWithNoImagesShowsAnEmptyGridThatCloses() {
		// No images gives the provider an empty array, so every query returns no rows.
		GalleryActivity gallery = openGallery(galleryIntent());
		assertEquals(0, ((ViewGroup) gallery.findViewById(R.id.gallery_grid_view)).getChildCount());
		assertEquals(View.INVISIBLE, gallery.findViewById(R.id.image_effect_view).getVisibility());

		gallery.findViewById(R.id.close_button).performClick();
		assertTrue(gallery.isFinishing());
		// Closing an empty gallery sets no result intent.
		assertNull(shadowOf(gallery).getResultIntent());
	}
}
