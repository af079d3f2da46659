/*
 * Declares the two-step card flow: start a swipe, then hand over the host's online reply.
 */
package com.mf.mpos.pub.swiper;

import com.mf.mpos.pub.CommEnum;

public interface ISwiper
{
	public SwiperInfo StartCSwiper(long amount, CommEnum.TRANSTYPE cTransType, int timeout, boolean trackencry);
	
	public boolean EmvDealOnlineRsp(boolean bOnlineSucc, byte[] tlvData);
}
