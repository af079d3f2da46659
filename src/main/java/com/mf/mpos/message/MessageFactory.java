/*
 * Static helpers for frame bytes: an XOR check byte, conversion between 0-99 and packed BCD, and
 * readers for two-byte BCD length fields.
 */
package com.mf.mpos.message;

import com.mf.mpos.util.MFUtils;

import java.util.Map;

public class MessageFactory {

	private static final String TAG = "MessageFactory";
	private static Map<String, Object> resultMap;

	/**
	 * XORs the first length bytes, and a length of zero gives 0.
	 */
	public static byte checkLRC(byte[] buff, int length) {
		byte check_value = (byte) 0x00;
		for (int i = 0; i < length; i++) {
			check_value = (byte) (check_value ^ buff[i]);
		}
		return check_value;
	}

	/**
	 * Packs 0-99 into BCD, so 45 becomes 0x45, and BCD2Hex turns 0x45 back into 45.
	 */
	public static byte Hex2BCD(int a) {
		int t_h = a / 10;
		int t_l = a - t_h * 10;
		a = (t_h << 4) + t_l;
		return (byte) (a & 0xFF);
	}

	public static byte BCD2Hex(int a) {
		int t_h = (a & 0xF0) >> 4;
		int t_l = a & 0x0F;
		a = t_h * 10 + t_l;
		return (byte) a;
	}

	private static byte[] getBytes(byte[] data, int offset, int len) {
		if (len == 2 && data[offset] == 0x00 && data[offset + 1] == 0x00) {
			byte[] content = { 0x00, 0x00 };
			return content;
		}
		int count = 0;
		byte[] content = new byte[len];
		for (int i = offset; i < offset + len; i++) {
			content[count++] = data[i];
		}
		return content;
	}

	/**
	 * Returns the field's total size including the two length bytes themselves. 00 00 gives 2, and
	 * a field that can't be parsed gives 0.
	 */
	private static int getLen(byte[] data, int offset) {
		int len = 0;
		if (data[offset] == 0x00 && data[offset + 1] == 0x00) {
			len = 2;
		} else {
			byte[] b_ver = new byte[2];
			b_ver[0] = data[offset];
			b_ver[1] = data[offset + 1];
			try {
				len = Integer.parseInt(MFUtils.bytes2Hex(b_ver, 2)) + 2;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return len;

	}
}
