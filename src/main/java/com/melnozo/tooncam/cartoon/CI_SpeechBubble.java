/*
 * A SPEECH_BUBBLE item; its rotation is CartoonItem's own, and its scale ignores the touch point
 * and always re-fits the image inside the border.
 */
package com.melnozo.tooncam.cartoon;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

public class CI_SpeechBubble extends CartoonItem {
	public CI_SpeechBubble(Context context, Rect positionRect, FrameLayout parent) {
		super(context, Type.SPEECH_BUBBLE, positionRect, parent);
	}

	@Override
	public void rotate(float angle) {
		super.rotate(angle);
	}

	public void scale(float scale, int sx, int sy) {
		super.scale(scale, true);
	}
}
