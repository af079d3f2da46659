/*
 * Holds raw byte fields read from an IC card, each named after its EMV tag.
 */
package com.mf.mpos.pub.result;

public class GetEmvICDataResult extends CommResult
{
	public byte[] PANSN_5F34;           //帐号序列号
	public byte[] PAN_5A;               //银行卡号
	public byte[] TRACK2EQUDATA_57;     //二磁道等效数据
	public byte[] APPEXPIREDATE_5F24;   	//应用失效日期
}
