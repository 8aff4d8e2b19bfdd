/*
 * Process-wide wrapper around the native library JniHVCLib, reached through getInstance. Both
 * convert methods turn an effect index into a value through Global.Effect and forward to a native
 * transform. convertVideoData takes byte frames and stores the given rotation. convertImageData
 * takes int pixels and chooses the rotation itself.
 */
package com.melnozo.tooncam.jni;

import com.melnozo.tooncam.Global;

public class JniHVCLib {

	static {
		System.loadLibrary("JniHVCLib");
	}
	
	private int currentRotation;
	private static JniHVCLib mInstance;
	
	static {
		// Static blocks run in textual order, so the library above is loaded before this single
		// instance is created.
		mInstance = new JniHVCLib();
	}
	
	public static JniHVCLib getInstance() {
		return mInstance;
	}
	
	public void convertVideoData(byte[] src, int[] dest, 
								int width, int height, 
								int rotate, int effectIndex, 
								int mode, int contrast) {
		int effectValue = Global.Effect.getValueAt(effectIndex);
		currentRotation = rotate;
		// On this path the brightness argument is always 0.
		transformVideoData(src, dest, width, height, rotate, effectValue, 0, contrast);
	}

	public void convertImageData(int[] src, int[] dest, 
									int width, int height, 
									int effectIndex, boolean isFrontCamera, int contrast) {
		// Rear-camera images use rotation 0, and front-camera images get 104 instead.
		int rotate = 0;
		if (isFrontCamera) {
			rotate = 104;
		}
		int effectValue = Global.Effect.getValueAt(effectIndex);
		HVCTransformEffect(src, dest, width, height, rotate, effectValue, contrast);
	}
	
	public native void transformVideoData(byte[] src, int[] dest, 
											int width, int height, 
											int rotate, int effect, 
											int brightness, int contrast);

	public native void HVCTransformEffect(int[] src, int[] dest, 
											int width, int height, 
											int rotate, int effect, int contrast_value);

}
