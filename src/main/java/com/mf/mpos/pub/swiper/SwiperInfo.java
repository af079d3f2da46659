/*
 * Collects one card read's status and card fields for the caller. Magnetic reads fill the track
 * and service-code fields. IC reads fill PAN, expiry and track 2 from chip data, plus tlvData and
 * pansn.
 */
package com.mf.mpos.pub.swiper;

import com.mf.mpos.util.Misc;

public class SwiperInfo
{
	public Error result;
	
	public boolean isIcCard;		//是否是IC卡
	public boolean isFallBack;		//是否降级交易
	
	public String sPan;			//主账号
	public String sExpData;		//有效期
	public String serviceCode;	//服务代码
	public int track2Len; //二磁道长度
	public int track3Len; //三磁道长度
	public String sTrack2;		//磁道2信息
	public String sTrack3;		//磁道3信息
	public byte[] randomdata;	//数据随机数
	public String pansn;		//卡片序列号
	public byte[] tlvData;		//IC卡数据
	public int nDatalen;	//IC卡数据长度
	
	/**
	 * result must be set before printing, because its display name is read. tlvData is shown as
	 * nDatalen bytes in hex, and unset string fields print as null.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("结果:" + result.toDisplayName() + "\n");
		sb.append("是否IC卡:" + (isIcCard ? "是":"否") + "\n");
		sb.append("是否FallBack:" + (isFallBack ? "是":"否") + "\n");
		
		sb.append("主账号:" + sPan + "\n");
		sb.append("卡有效期:" + sExpData + "\n");
		sb.append("服务代码:" + serviceCode + "\n");
		sb.append("二磁道长度:" + track2Len + "\n");
		sb.append("磁道二信息:" + sTrack2 + "\n");
		sb.append("三磁道长度:" + track3Len + "\n");
		sb.append("磁道三信息:" + sTrack3 + "\n");
		sb.append("数据随机数:" + Misc.hex2asc(randomdata) + "\n");
		sb.append("卡片序列号:" + pansn + "\n");
		sb.append("IC卡数据:" + Misc.hex2asc(tlvData, nDatalen * 2, 0) + "\n");
		return sb.toString();
	}
}
