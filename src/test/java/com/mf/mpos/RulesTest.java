/*
 * Calls the Misc, MessageRecv and ModelConnectInfo helpers directly on hand-built bytes and
 * strings, without a reader or a link.
 */
package com.mf.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.EmvTlvData;
import com.mf.mpos.pub.ModelConnectInfo;
import com.mf.mpos.util.Misc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

/**
 * The encodings every command rests on: BCD length prefixes, hex digits, TLV, connect options.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void lengthPrefixesAreBcd() {
		// 300 is written as BCD 03 00, not as binary 01 2C.
		byte[] ll = Misc.byte2LLxx(new byte[300], 300);
		assertEquals(0x03, ll[0]);
		assertEquals(0x00, ll[1]);
		assertEquals(300, Misc.LLxx2Byte(ll, 0).length);
		byte[] frame = new byte[14];
		frame[10] = 0x12;
		frame[11] = 0x34;
		// readshort on a fresh frame reads bytes 10 and 11 as BCD, giving 1234.
		MessageRecv r = new MessageRecv(frame, frame.length);
		assertEquals(1234, r.readshort());
	}

	@Test
	public void hexDigitsPadAndTrimF() {
		// An odd digit count is padded with F, so 123 becomes 12 3F, and trimming drops the F
		// again. An offset of 1 counts in digits, giving 23F.
		assertArrayEquals(new byte[] { 0x12, 0x3F }, Misc.asc2hex("123", 3, 0));
		assertEquals("123", Misc.hex2asc(new byte[] { 0x12, 0x3F }, 4, 0, true));
		assertEquals("23F", Misc.hex2asc(new byte[] { 0x12, 0x3F }, 3, 1));
		assertEquals("", Misc.hex2asc(null));
	}

	@Test
	public void tlvTakesLongTagsAndLengths() {
		byte[] value = new byte[200];
		value[199] = 7;
		byte[] b = new byte[512];
		int n = Misc.packTlv(b, 0, new byte[] { (byte) 0x9F, 0x10 }, 2, value, 200);
		n += Misc.packTlv(b, n, new byte[] { 0x5A }, 1, new byte[] { 0x62 }, 1);
		// The 200-byte value needs a two-byte length, so the first element takes 2+2+200; 5A with
		// one byte adds 3.
		assertEquals(2 + 2 + 200 + 3, n);
		Vector<EmvTlvData> v = new Vector<EmvTlvData>();
		// Two extra bytes past the data add no element. Cutting the buffer at 100, inside the
		// first value, yields no elements at all.
		Misc.unPackTlv(v, b, n + 2);
		assertEquals(2, v.size());
		assertArrayEquals(value, v.get(0).data);
		assertEquals("62", v.get(1).datahex2asc());
		v.clear();
		Misc.unPackTlv(v, b, 100);
		assertEquals(0, v.size());
	}

	@Test
	public void connectOptions() {
		assertEquals("00:11:22:33:44:55", ModelConnectInfo.connectparse("00:11:22:33:44:55").get("mac"));
		assertEquals("2", ModelConnectInfo.connectparse("MP-1;type=2").get("type"));
		// Only the audiosave and sendleading values are returned, in that order; mac is skipped.
		assertArrayEquals(new int[] { 1, 300 }, ModelConnectInfo.AddressToValue("audiosave=1;mac=AB;sendleading=300"));
		assertEquals(CommEnum.COMMRET.OTHERERR, new MessageRecv(new byte[] { 'M', 'F', 0, 6, '/', 0, 0, 1, '9', '9' }, 10).getCommRet());
	}
}
