package com.mf.mpos.audio;

import android.os.Environment;
import android.util.Log;

import com.mf.mpos.util.Misc;

import java.io.FileOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * File and text helpers for the audio link.
 */
public class MfAudioMisc {
	private static final String LOG_TAG = "mf.audio.misc";

	/**
	 * Text up to the first zero byte, as the native library fills it.
	 */
	public static String BytesToStrByJni(byte[] b) {
		return Misc.BytesToStr(b);
	}

	public static String get_date_time(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	/**
	 * External storage / dir / name; the folder is made when missing.
	 */
	public static String getSDPath(String dir, String name) {
		File d = new File(Environment.getExternalStorageDirectory(), dir);
		d.mkdirs();
		return new File(d, name).getPath();
	}

	/**
	 * Writes 16-bit mono little-endian PCM as a WAV file.
	 */
	public static void saveWaveFile(String path, byte[] pcm, int sampleRate) {
		byte[] h = new byte[44];
		int[][] fields = { { 4, 36 + pcm.length, 4 }, { 16, 16, 4 }, { 20, 1, 2 }, { 22, 1, 2 }, { 24, sampleRate, 4 },
				{ 28, sampleRate * 2, 4 }, { 32, 2, 2 }, { 34, 16, 2 }, { 40, pcm.length, 4 } };
		System.arraycopy("RIFF".getBytes(), 0, h, 0, 4);
		System.arraycopy("WAVEfmt ".getBytes(), 0, h, 8, 8);
		System.arraycopy("data".getBytes(), 0, h, 36, 4);
		for (int[] f : fields)
			for (int i = 0; i < f[2]; i++)
				h[f[0] + i] = (byte) (f[1] >> (8 * i));
		try {
			FileOutputStream out = new FileOutputStream(path);
			out.write(h);
			out.write(pcm);
			out.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "saveWaveFile " + path + " " + e);
		}
	}
}
