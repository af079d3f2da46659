package com.mf.mpos.pub;

import com.mf.mpos.util.Misc;

import java.util.Arrays;

/**
 * One TLV item as Misc.unPackTlv splits it.
 */
public class EmvTlvData {
	public byte[] tag;
	public byte[] data;

	public boolean isTag(byte[] t) {
		return Arrays.equals(tag, t);
	}

	/**
	 * The value as hex digits: {0x62, 0x28} gives "6228".
	 */
	public String datahex2asc() {
		return datahex2asc(false);
	}

	/**
	 * With removeF the trailing 'F' padding is dropped.
	 */
	public String datahex2asc(boolean removeF) {
		return Misc.hex2asc(data, data.length * 2, 0, removeF);
	}

	/**
	 * The value as text, for labels and names.
	 */
	public String data2asc() {
		return Misc.BytesToStr(data);
	}
}
