/*
 * Builds one request frame for a command code. Add and AddLL append fields in order to a list,
 * which createPacket joins and frames as "MF", a BCD length, '/', two command bytes, an ID, the
 * data, 0x02 and an XOR check byte. The ID is static, shared by all messages, and advances on
 * every createPacket call.
 */
package com.mf.mpos.message;

import com.mf.mpos.util.MFUtils;
import com.mf.mpos.util.Misc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MessageSend {
	private final String TAG = "MessageSend";
	public int cmd;

	public MessageSend(int cmd) {
		this.cmd = cmd;
	}

	List<byte[]> srcArrays = new ArrayList<byte[]>();

	public void Add(String r) {
		Add(MFUtils.getBytes(r));
	}

	/**
	 * Little-endian, unlike Add(short): 0x12345678 gives 78 56 34 12.
	 */
	public void Add(int a) {
		byte[] b = new byte[4];

		b[3] = (byte) (a >> 24);
		b[2] = (byte) ((a >> 16) & 0xff);
		b[1] = (byte) ((a >> 8) & 0xff);
		b[0] = (byte) (a & 0xff);

		Add(b);
	}

	public void Add(short a) {
		byte[] b = new byte[2];

		b[0] = (byte) ((a >> 8) & 0xff);
		b[1] = (byte) (a & 0xff);

		Add(b);
	}

	public void AddLL(String r) {
		byte[] br = Misc.Str2LLxx(r);
		Add(br);
	}

	public void AddLL(byte[] b) {
		if (b != null)
			AddLL(b, b.length);
		else
			AddLL(b, 0);
	}

	public void AddLL(byte[] b, int len) {
		byte[] br = Misc.byte2LLxx(b, len);
		Add(br);
	}

	public void Add(byte r) {
		byte[] br = new byte[1];

		br[0] = r;

		Add(br);
	}

	/**
	 * Stores the array itself, so any change made to it before createPacket appears in the frame.
	 */
	public void Add(byte[] r) {
		srcArrays.add(r);
	}

	public void Add(byte[] r, int len) {
		byte[] d = new byte[len];

		Misc.memcpy(d, r, len);

		srcArrays.add(d);
	}

	public void AddInt2(int v) {
		byte[] temp = new byte[2];
		Misc.Int2ToByte(v, temp, 0, 2);

		Add(temp);

	}

	// 0--127

	public static int ID = -1;

	/**
	 * The first call picks a random start in 0-127, and after that the ID counts up and wraps from
	 * 127 to 0.
	 */
	public static void newid() {
		if (ID == -1) {
			Random r = new Random();
			ID = r.nextInt() & 0x7F;
		}

		if (ID == 127) {
			ID = 0;
		} else {
			ID++;
		}
	}

	public int createPacket(byte[] buffer) {

		byte[] data = MFUtils.streamCopy(srcArrays);
		int datalen = data.length;

		int i = 0;
		int count = 0;
		int len = 0;
		buffer[0] = (byte) 0x4D;
		buffer[1] = (byte) 0x46;

		// The length counts '/', the two command bytes and the ID along with the data. For 3 data
		// bytes it is 7, encoded 0x00 0x07, in a 13-byte frame, which matches the +6 in
		// MessageComm.ReceiveData.
		int dlen = datalen + 4;

		buffer[2] = MessageFactory.Hex2BCD((dlen / 100) & 0xFF);
		buffer[3] = MessageFactory.Hex2BCD((dlen % 100) & 0xFF);

		buffer[4] = (byte) '/';

		count = 5;
		buffer[count++] = (byte) ((cmd / 256) & 0xFF);
		buffer[count++] = (byte) ((cmd % 256) & 0xFF);

		newid();
		buffer[count++] = (byte) ID;
		
		if (data != null) {
			/* 装配数据 */
			for (i = 0; i < datalen; i++) {
				buffer[count++] = data[i];
			}
		}
		/* 装配结束符 */
		buffer[count++] = (byte) 0x02;
		byte[] lrcdata = new byte[count - 2];

		// The check byte covers the length bytes through the terminator but not the "MF" header.
		for (i = 2; i < count; i++) {
			lrcdata[len++] = buffer[i];
		}
		/* 装配校验符 */
		byte lrc = MessageFactory.checkLRC(lrcdata, len);
		buffer[count++] = lrc;

		return count;
	}

}
