/*
 * Native image-processing calls backed by the JniImageProcess library, which is loaded when the
 * class is initialised. The rotate methods and decodeYUV420toRGB888 write into an output array the
 * caller supplies. processEdge and processCartoon take no arguments, so they work on data the
 * library keeps between calls, filled by loadRawData and read back with copyOutputImageToBuffer.
 */
package com.melnozo.tooncam.jni;

public class JniImageProcess {

	static {
		System.loadLibrary("JniImageProcess");
	}
	
	public native void rotateLeft(int[] in, int width, int height, int[] out);
	public native void rotateRight(int[] in, int width, int height, int[] out);
	public native void rotateFlip(int[] in, int width, int height, int[] out);
	public native void rotateMirror(int[] in, int width, int height, int[] out);
	
	public native void loadRawData(int[] data, int width, int height);
	
	public native void initialize();
	
	public native void deInitialize();
	
	public native void copyOutputImageToBuffer(int[] buffer);
	
	public native void processEdge();
	
	public native void processCartoon();
	
	public native void decodeYUV420toRGB888(byte[] yuv, int width, int height, int[] rgb);
}
