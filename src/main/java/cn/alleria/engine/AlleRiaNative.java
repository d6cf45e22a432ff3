/*
 * Holds static state shared with the native plugin library, which loads on first class use, and
 * declares its camera-frame entry point.
 */
package cn.alleria.engine;

import android.app.Activity;

public class AlleRiaNative {
	public static Activity		currActivity		= null;
	public static int			screenOrientation	= -1;
	static {
		System.loadLibrary("AlleRia-Plugin");
	}
	public static native void nativeCameraFrameProcessing(final int pix_width, final int pix_height, byte[] frameBuffer, int orientation);
}
