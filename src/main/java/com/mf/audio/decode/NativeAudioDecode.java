/*
 * Declares the JNI entry points of the native "AudioDecode" library, which is loaded once when the
 * class is first used, with a log line before and after the load. The decode calls take a 16-bit
 * PCM buffer and its sample count, write decoded bytes into a byte array, and report how many were
 * written through a one-element int array.
 */
package com.mf.audio.decode;

import android.util.Log;

public class NativeAudioDecode {
	private static String LOG_TAG = "nativa.class.pub";
	private static boolean init = false;
	static {
		Log.i(LOG_TAG, "before load library");
		System.loadLibrary("AudioDecode");
		Log.i(LOG_TAG, "after load library");
	}

	// lib
	public static native void lib_ver(byte[] ver);
	public static native void lib_init();

	// decode mode
	public static native int decode_mode_proc(int functype, short[] wavBuff, int wavCount,byte[] dataBuff, int[] dataCount);
	/**
	 * Sets the native decoder's mode and bps base, and must run before decode_mode_proc is called
	 * with the same functype.
	 */
	public static native void decode_mode_init(int functype,int bpsBase);
	
	// decode
	public static native void decode_mode1_init(int bpsBase);
	public static native void decode_mode1_proc(short[] wavBuff, int wavCount,byte[] dataBuff, int[] dataCount);
	
	public static native void decode_mode2_init(int bpsBase);
	public static native void decode_mode2_proc(short[] wavBuff, int wavCount,byte[] dataBuff, int[] dataCount);
	
	

}
