package com.melnozo.tooncam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers for display sizes, resources, bitmaps and camera sizes.
 */
public class CommonUtil {
	private static final String TAG = "ToonCam";

	/**
	 * DevicePolicyManager.getCameraDisabled exists on every SDK the app runs on.
	 */
	public static final boolean HAS_GET_CAMERA_DISABLED = true;

	public static void log(String message) {
		Log.d(TAG, message);
	}

	public static int getDisplaySizeWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDisplaySizeHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * The display's rotation in degrees: 0, 90, 180 or 270.
	 */
	public static int getDisplayRotation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * The preview's turn for a display turned by `degrees`; the front camera's image is mirrored,
	 * so its turn is counted the other way.
	 */
	public static int getDisplayOrientation(int degrees, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	/**
	 * The supported size whose shape is closest to the display's, turned to landscape as the
	 * camera delivers it; of equal shapes the larger wins. Null for no sizes.
	 */
	public static Camera.Size getOptimalPreviewSize(Activity activity, List<Camera.Size> sizes) {
		if (sizes == null) {
			return null;
		}
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		double targetRatio = (double) Math.max(metrics.widthPixels, metrics.heightPixels)
				/ Math.min(metrics.widthPixels, metrics.heightPixels);
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			double diff = Math.abs((double) size.width / size.height - targetRatio);
			if (diff < minDiff || (diff == minDiff && size.width * size.height > optimalSize.width * optimalSize.height)) {
				optimalSize = size;
				minDiff = diff;
			}
		}
		return optimalSize;
	}

	public static Camera.Size getHighPictureSize(List<Camera.Size> sizes) {
		Camera.Size high = null;
		for (Camera.Size size : sizes) {
			if (high == null || size.width * size.height > high.width * high.height) {
				high = size;
			}
		}
		return high;
	}

	public static Camera.Size getLowPictureSize(List<Camera.Size> sizes) {
		Camera.Size low = null;
		for (Camera.Size size : sizes) {
			if (low == null || size.width * size.height < low.width * low.height) {
				low = size;
			}
		}
		return low;
	}

	public static boolean isGallexyNote2() {
		return Build.MODEL.startsWith("GT-N710") || Build.MODEL.startsWith("SHV-E250");
	}

	public static boolean isOptimusG() {
		return Build.MODEL.startsWith("LG-E97") || Build.MODEL.startsWith("LG-F180");
	}

	/**
	 * Shows the message on the UI thread and finishes the activity when it is closed.
	 */
	public static void showErrorAndFinish(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								activity.finish();
							}
						})
						.show();
			}
		});
	}

	public static int getResourceId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * Asset name for a zero-based index: ("speech_", 0) gives "speech_01.png".
	 */
	public static String getAssetImageName(String prefix, int index) {
		return String.format(Locale.US, "%s%02d.png", prefix, index + 1);
	}

	public static String generateImageFileName() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
	}

	/**
	 * Decodes the file scaled down by a power of two to about `size` pixels wide. The flag is not
	 * read; every caller passes false.
	 */
	public static Bitmap createBitmap(String path, int size, boolean flag) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= size) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The image's stored orientation in degrees from the media store, 0 when it has none.
	 */
	public static int getBitmapOrientation(Context context, Uri uri) {
		String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		int orientation = 0;
		if (cursor != null) {
			int column = cursor.getColumnIndex(projection[0]);
			if (column >= 0 && cursor.moveToFirst()) {
				orientation = cursor.getInt(column);
			}
			cursor.close();
		}
		return orientation;
	}

	public static Bitmap rotateMirror(Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.preScale(-1, 1);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
	}

	/**
	 * 0: as is, 1: mirrored horizontally, 2: mirrored both ways, 3: mirrored vertically.
	 */
	public static void setViewFlipValue(int direction, View view) {
		view.setScaleX(direction == 1 || direction == 2 ? -1 : 1);
		view.setScaleY(direction >= 2 ? -1 : 1);
	}

	public static Typeface getDefaultFont(Context context) {
		return Typeface.DEFAULT_BOLD;
	}

	public static Typeface getBubbleFont(Context context) {
		return Typeface.create("sans-serif-condensed", Typeface.BOLD);
	}
}
