package com.melnozo.tooncam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: `mvn test -Dtest=MainScreenStart` opens MainActivity through the launcher intent
 * and writes what the main screen shows to target/screens/main.png.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenStart {
	@Test
	public void start() throws Exception {
		MainActivity activity = AppHost.launch().get();
		writeScreen(activity.getWindow().getDecorView(), "main");
	}

	public static void writeScreen(View view, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
