/*
 * nDatalen equals tlvData.length; randomdata holds the 4 bytes ahead of the TLV.
 */
package com.mf.mpos.pub.result;

public class GetEmvDataResult extends CommResult
{
	public byte[] tlvData;
	public int nDatalen;
	public byte[] randomdata;
}
