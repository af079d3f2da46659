/*
 * Fields are filled in reply order only on NOERROR; the two track lengths are read as unsigned
 * bytes, from 0 to 255.
 */
package com.mf.mpos.pub.result;

public class ReadMagcardResult extends CommResult
{
	public String sPan;			//主账号
	public String sExpData;		//有效期 YYMM
	public byte[] serviceCode;	//服务代码
	public int track2Len;
	public int track3Len;
	public String sTrack2;		//加密时为密文的十六进制文本
	public String sTrack3;
	public byte[] randomdata;	//数据随机数
}
