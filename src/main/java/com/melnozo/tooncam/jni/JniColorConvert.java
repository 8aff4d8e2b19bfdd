/*
 * Java entry points to the native library JniColorConvert, and every method here is native and
 * runs in that library. The conversion methods each take a source array, a destination array and
 * sizes or widths. openConvert takes its handle as an int array and releaseConvert takes a plain
 * int.
 */
package com.melnozo.tooncam.jni;

public class JniColorConvert {

	static {
		// If the library is missing, loadLibrary throws UnsatisfiedLinkError and this class fails
		// to initialise.
		System.loadLibrary("JniColorConvert");
	}
	
	public native void convertRgb16ToRgb32(
		char[] pSrc, 
		byte[] pDestBuf, 
		int dwDestBufSize);
	
	public native void convertRgb32ToRgb16(
		byte[] pSrc, 
		char[] pDestBuf, 
		int dwDestBufLen);

	public native void seekPixelColor(
		int eColorMode, 
		byte[] byteData, 
		short unColorData, 
		int dwWidthStep, 
		int dwYSize, 
		byte[] pResultDataBuf, 
		int dwStartX, 
		int dwEndX);

	public native int convertRgb16ToRgb08(
	    int  eColorMode, 
	    byte[] pSrcBuf, 
	    byte[] pDestBuf, 
	    int  dwSrcWidth, 
	    int  dwDestWidth,
	    int  dwDestHeight);

	public native void convertRgb08ToRgb32(
	    int  eColorMode, 
	    byte[] pSrcBuf, 
	    byte[] pDestBuf, 
	    int  dwSrcBufLen, 
	    int  dwDestWidth,
	    int  dwDestHeight);

	public native void openConvert(int[] cHandle);
	public native void releaseConvert(int cHandle);
}
