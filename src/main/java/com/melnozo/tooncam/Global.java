package com.melnozo.tooncam;

import android.graphics.Bitmap;

/**
 * App-wide values: the screen size MainActivity measures on create, the palette of the colour
 * widgets, the cartoon filters, and the clip that ImageCropActivity hands back.
 */
public class Global {
	public static int ScreenWidth;
	public static int ScreenHeight;
	public static Bitmap CropBitmap;

	/**
	 * The 12 palette colours: index 0 is white and index 11 black.
	 */
	public static final int[] ITEM_COLORS = {
			0xffffffff, 0xffff4444, 0xffff9933, 0xffffdd33, 0xff66cc33, 0xff33aa77,
			0xff33bbee, 0xff3366dd, 0xff814dd9, 0xffee66aa, 0xff8f9aa0, 0xff000000
	};

	/**
	 * One filter per thumbnail filter01..filter15; the value is what the native library receives.
	 */
	public enum Effect {
		FILTER01(1), FILTER02(2), FILTER03(3), FILTER04(4), FILTER05(5),
		FILTER06(6), FILTER07(7), FILTER08(8), FILTER09(9), FILTER10(10),
		FILTER11(11), FILTER12(12), FILTER13(13), FILTER14(14), FILTER15(15);

		private final int mValue;

		Effect(int value) {
			mValue = value;
		}

		public static int getValueAt(int index) {
			return values()[index].mValue;
		}

		public static int getNextIndex(int index) {
			return (index + 1) % values().length;
		}

		public static int getPrevIndex(int index) {
			return (index + values().length - 1) % values().length;
		}
	}
}
