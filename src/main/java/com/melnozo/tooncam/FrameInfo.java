package com.melnozo.tooncam;

import android.content.Context;
import android.graphics.Rect;

/**
 * The 17 frame layouts, index 0 to 16 matching the thumbnails frame01..frame17. Each panel is
 * given on a 6 x 6 grid over the page and inset by a gutter, so panels never touch.
 */
public class FrameInfo {
	private static final int GRID = 6;

	/**
	 * Page shape: x == 1 is a square page, otherwise x by y (3:4) is a portrait page.
	 */
	public static class Scale {
		public int x;
		public int y;

		Scale(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	private static final boolean[] SQUARE = {
			true, false, true, false, true, false, false, false, true,
			false, false, true, false, false, true, true, false
	};

	// left, top, right, bottom of each panel, in grid units
	private static final int[][][] PANELS = {
			{ { 0, 0, 6, 6 } },
			{ { 0, 0, 6, 3 }, { 0, 3, 6, 6 } },
			{ { 0, 0, 3, 6 }, { 3, 0, 6, 6 } },
			{ { 0, 0, 6, 2 }, { 0, 2, 6, 4 }, { 0, 4, 6, 6 } },
			{ { 0, 0, 3, 3 }, { 3, 0, 6, 3 }, { 0, 3, 3, 6 }, { 3, 3, 6, 6 } },
			{ { 0, 0, 6, 3 }, { 0, 3, 3, 6 }, { 3, 3, 6, 6 } },
			{ { 0, 0, 3, 3 }, { 3, 0, 6, 3 }, { 0, 3, 6, 6 } },
			{ { 0, 0, 4, 3 }, { 4, 0, 6, 3 }, { 0, 3, 2, 6 }, { 2, 3, 6, 6 } },
			{ { 0, 0, 6, 4 }, { 0, 4, 6, 6 } },
			{ { 0, 0, 3, 2 }, { 3, 0, 6, 2 }, { 0, 2, 3, 4 }, { 3, 2, 6, 4 }, { 0, 4, 3, 6 }, { 3, 4, 6, 6 } },
			{ { 0, 0, 6, 2 }, { 0, 2, 3, 4 }, { 3, 2, 6, 4 }, { 0, 4, 6, 6 } },
			{ { 0, 0, 2, 6 }, { 2, 0, 6, 3 }, { 2, 3, 6, 6 } },
			{ { 0, 0, 4, 6 }, { 4, 0, 6, 2 }, { 4, 2, 6, 4 }, { 4, 4, 6, 6 } },
			{ { 0, 0, 6, 2 }, { 0, 2, 2, 4 }, { 2, 2, 4, 4 }, { 4, 2, 6, 4 }, { 0, 4, 6, 6 } },
			{ { 0, 0, 3, 3 }, { 3, 0, 6, 3 }, { 0, 3, 2, 6 }, { 2, 3, 4, 6 }, { 4, 3, 6, 6 } },
			{ { 0, 0, 2, 3 }, { 2, 0, 6, 3 }, { 0, 3, 4, 6 }, { 4, 3, 6, 6 } },
			{ { 0, 0, 6, 2 }, { 0, 2, 6, 4 }, { 0, 4, 3, 6 }, { 3, 4, 6, 6 } }
	};

	public FrameInfo(Context context) {
	}

	public Scale getScale(int index) {
		return SQUARE[index] ? new Scale(1, 1) : new Scale(3, 4);
	}

	/**
	 * The panels in pixels inside a page of width x height; the gutter is a fiftieth of the width
	 * on each side of a panel.
	 */
	public Rect[] getFrameRect(int index, int width, int height) {
		int gutter = width / 50;
		Rect[] rects = new Rect[PANELS[index].length];
		for (int i = 0; i < rects.length; i++) {
			int[] p = PANELS[index][i];
			rects[i] = new Rect(p[0] * width / GRID + gutter, p[1] * height / GRID + gutter,
					p[2] * width / GRID - gutter, p[3] * height / GRID - gutter);
		}
		return rects;
	}
}
