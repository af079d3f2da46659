package com.mf.mpos.util;

import android.util.Log;

import com.mf.mpos.pub.EmvTlvData;

import java.util.Vector;

/**
 * Byte, BCD, text and TLV helpers. Text is GBK, the reader's character set. A length prefix (LL)
 * is two BCD bytes: 123 is 0x01 0x23.
 */
public class Misc {
	static final String CHARSET = "GBK";
	static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static void Sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static void memcpy(byte[] dst, int dstoff, byte[] src, int srcoff, int len) {
		System.arraycopy(src, srcoff, dst, dstoff, len);
	}

	public static void memcpy(byte[] dst, byte[] src, int len) {
		memcpy(dst, 0, src, 0, len);
	}

	/**
	 * len nibbles from nibble start of src, as hex digits into dst. {0x12, 0x3F} with len 4 gives
	 * "123F".
	 */
	public static void hex2asc(byte[] src, int srcoff, int len, int start, byte[] dst, int dstoff) {
		for (int i = 0; i < len; i++) {
			int k = start + i;
			int b = src[srcoff + k / 2];
			dst[dstoff + i] = (byte) HEX[(k % 2 == 0 ? b >> 4 : b) & 0x0F];
		}
	}

	/**
	 * null gives "".
	 */
	public static String hex2asc(byte[] src, int len, int start) {
		if (src == null)
			return "";
		byte[] d = new byte[len];
		hex2asc(src, 0, len, start, d, 0);
		return new String(d);
	}

	public static String hex2asc(byte[] src) {
		return hex2asc(src, src == null ? 0 : src.length * 2, 0);
	}

	/**
	 * With removeF the trailing 'F' padding of a BCD number is dropped.
	 */
	public static String hex2asc(byte[] src, int len, int start, boolean removeF) {
		String s = hex2asc(src, len, start);
		return removeF ? removef(s) : s;
	}

	/**
	 * len hex digits of s from index start, packed two to a byte. An odd count is padded with F:
	 * "123" gives {0x12, 0x3F}.
	 */
	public static byte[] asc2hex(String s, int len, int start) {
		byte[] ret = new byte[(len + 1) / 2];
		for (int i = 0; i < len; i++) {
			ret[i / 2] |= Character.digit(s.charAt(start + i), 16) << (i % 2 == 0 ? 4 : 0);
		}
		if (len % 2 == 1)
			ret[len / 2] |= 0x0F;
		return ret;
	}

	public static String removef(String s) {
		int end = s.length();
		while (end > 0 && (s.charAt(end - 1) == 'F' || s.charAt(end - 1) == 'f'))
			end--;
		return s.substring(0, end);
	}

	/**
	 * Text up to the first zero byte.
	 */
	public static String BytesToStr(byte[] b, int index, int count) {
		int n = 0;
		while (n < count && b[index + n] != 0)
			n++;
		try {
			return new String(b, index, n, CHARSET);
		} catch (Exception e) {
			return null;
		}
	}

	public static String BytesToStr(byte[] b) {
		return b == null ? null : BytesToStr(b, 0, b.length);
	}

	public static String BytesToStrByJniGBK(byte[] b, int index, int count) {
		return BytesToStr(b, index, count);
	}

	/**
	 * null when the text cannot be encoded.
	 */
	public static byte[] StrToBytes(String s) {
		try {
			return s.getBytes(CHARSET);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Big-endian: 0x1234 in 2 bytes gives 0x12 0x34.
	 */
	public static void Int2ToByte(int v, byte[] b, int off, int n) {
		for (int i = n - 1; i >= 0; i--) {
			b[off + i] = (byte) v;
			v >>= 8;
		}
	}

	public static int BytesToInt(byte[] b, int off, int n) {
		int v = 0;
		for (int i = 0; i < n; i++)
			v = (v << 8) | (b[off + i] & 0xFF);
		return v;
	}

	public static byte[] byte2LLxx(byte[] b, int len) {
		byte[] ret = new byte[len + 2];
		ret[0] = (byte) ((len / 1000) << 4 | (len / 100 % 10));
		ret[1] = (byte) ((len / 10 % 10) << 4 | (len % 10));
		if (len > 0)
			memcpy(ret, 2, b, 0, len);
		return ret;
	}

	public static byte[] Str2LLxx(String s) {
		byte[] b = StrToBytes(s);
		return byte2LLxx(b, b.length);
	}

	/**
	 * The bytes after the LL prefix at index.
	 */
	public static byte[] LLxx2Byte(byte[] src, int index) {
		int len = Integer.parseInt(hex2asc(src, 4, index * 2));
		byte[] ret = new byte[len];
		memcpy(ret, 0, src, index + 2, len);
		return ret;
	}

	public static void traceHex(String tag, String title, byte[] b, int len) {
		Log.d(tag, title + hex2asc(b, len * 2, 0));
	}

	/**
	 * Writes tag, BER length (one byte below 128, else 0x81 or 0x82 and the length) and data at
	 * off. Returns the bytes written.
	 */
	public static int packTlv(byte[] out, int off, byte[] tag, int taglen, byte[] data, int datalen) {
		int p = off;
		memcpy(out, p, tag, 0, taglen);
		p += taglen;
		if (datalen > 255) {
			out[p++] = (byte) 0x82;
			out[p++] = (byte) (datalen >> 8);
		} else if (datalen > 127) {
			out[p++] = (byte) 0x81;
		}
		out[p++] = (byte) datalen;
		memcpy(out, p, data, 0, datalen);
		return p + datalen - off;
	}

	/**
	 * Splits len bytes of TLV into out. A tag whose first byte ends in 1F goes on while its bytes
	 * have the top bit set. Zero padding between items is skipped, and parsing stops at an item
	 * that runs past len.
	 */
	public static void unPackTlv(Vector<EmvTlvData> out, byte[] tlv, int len) {
		int p = 0;
		while (p < len) {
			if (tlv[p] == 0 || tlv[p] == (byte) 0xFF) {
				p++;
				continue;
			}
			int t = p++;
			if ((tlv[t] & 0x1F) == 0x1F) {
				while (p < len && (tlv[p++] & 0x80) != 0)
					;
			}
			if (p >= len)
				return;
			int tagend = p;
			int n = tlv[p++] & 0xFF;
			if (n > 0x80) {
				int k = n & 0x7F;
				if (p + k > len)
					return;
				n = BytesToInt(tlv, p, k);
				p += k;
			}
			if (p + n > len)
				return;
			EmvTlvData d = new EmvTlvData();
			d.tag = new byte[tagend - t];
			memcpy(d.tag, 0, tlv, t, d.tag.length);
			d.data = new byte[n];
			memcpy(d.data, 0, tlv, p, n);
			out.add(d);
			p += n;
		}
	}
}
