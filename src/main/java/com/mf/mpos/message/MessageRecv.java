/*
 * Wraps one reply buffer together with the length or negative error code that MessageComm
 * returned. Call getCommRet first for the result. The read methods then decode fields in order
 * through one shared cursor that starts after the status digits.
 */
package com.mf.mpos.message;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.util.Misc;

public class MessageRecv {
	byte[] src;
	int len;

	public MessageRecv(byte[] recv, int len) {
		this.src = recv;
		this.len = len;
	}

	/**
	 * The status is two ASCII digits at bytes 8-9, used as an index into COMMRET, so "00" gives
	 * its first value. Non-digits or an index out of range give OTHERERR.
	 */
	public CommEnum.COMMRET getCommRet() {
		if (len < 0) {
			return MessageComm.convertBluetoothCommErr(this.len);
		}
		try {
			String tv = new String(src, 8, 2);
			int i = Integer.parseInt(tv);
			return CommEnum.COMMRET.values()[i];
		} catch (Exception e) {
			return CommEnum.COMMRET.OTHERERR;
		}

	}

	String bytetoString(byte[] b, int index, int count) {
		return Misc.BytesToStr(b, index, count);
	}

	public byte[] readBytes(int size) {
		byte[] t = new byte[size];
		Misc.memcpy(t, 0, src, index, size);
		index += size;
		return t;
	}

	/**
	 * Starts past bytes 0-9, which end with the status digits.
	 */
	int index = 10;

	public String readString(int size) {
		String t = bytetoString(src, index, size);
		index += size;
		return t;
	}

	public byte readByte() {
		byte t = src[index];
		index++;
		return t;
	}

	public byte[] readLLByte() {
		byte[] ret = Misc.LLxx2Byte(src, index);
		index += 2;
		index += ret.length;
		return ret;
	}

	/**
     * 读取两字节 BCD 数值,转换为 short
     *
     * @return short, 无法解析时为 -1
     */
    public short readshort() {
        short dataLen = -1;
        // For example, 0x01 0x23 formats as "0123" and parses to 123.
        String str = String.format("%02x%02x", src[index], src[index + 1]);
        try {
            dataLen = (short) Integer.parseInt(str);
        } catch (NumberFormatException e) {
        }
        index += 2;
        return dataLen;
    }

	public String readLLString(boolean bcdCompress) {
		byte[] llBytes = readLLByte();
		if (bcdCompress) {
			// BCD-packed data holds two digits per byte, so the text is twice the byte count.
			int actualLen = llBytes.length * 2;
			byte[] dataBuff = new byte[actualLen];
			Misc.hex2asc(llBytes, 0, actualLen, 0, dataBuff, 0);
			return bytetoString(dataBuff, 0, dataBuff.length);
		} else
			return bytetoString(llBytes, 0, llBytes.length);
	}

	public String readhex2asc(int size) {
		return Misc.hex2asc(readBytes(size), size * 2, 0);
	}
}
