package com.mf.mpos.util;

import java.util.List;

public class MFUtils {

	/**
	 * GBK bytes of the text, as the reader shows it.
	 */
	public static byte[] getBytes(String s) {
		return Misc.StrToBytes(s);
	}

	/**
	 * The first len bytes as hex digits: {0x01, 0x23} gives "0123".
	 */
	public static String bytes2Hex(byte[] b, int len) {
		return Misc.hex2asc(b, len * 2, 0);
	}

	/**
	 * The arrays joined in order.
	 */
	public static byte[] streamCopy(List<byte[]> arrays) {
		int len = 0;
		for (byte[] b : arrays)
			len += b.length;
		byte[] ret = new byte[len];
		int p = 0;
		for (byte[] b : arrays) {
			System.arraycopy(b, 0, ret, p, b.length);
			p += b.length;
		}
		return ret;
	}
}
