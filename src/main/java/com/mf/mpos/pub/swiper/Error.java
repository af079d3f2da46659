/*
 * Flattens device communication results and card-read outcomes into one status set for SwiperInfo,
 * with display names.
 */
package com.mf.mpos.pub.swiper;

import com.mf.mpos.pub.CommEnum;

public enum Error
{
	NOERROR,
	USERCACEL,
	FORCEIC,
	TIMEOVER,
	FAIL,
	OTHERERR,
	CONNFAIL,
	CONNDISCONNECT,
	COMMTIMEOUT,
	;
	
	/**
	 * Each known link state maps to its own status; any other COMMRET becomes OTHERERR.
	 */
	public static Error COMMRET(CommEnum.COMMRET commRet)
	{
		switch (commRet)
		{
		case NOERROR: return Error.NOERROR;
		case TIMEOUT: return Error.COMMTIMEOUT;
		case CONNFAIL: return Error.CONNFAIL;
		case CONNDISCONNECT: return Error.CONNDISCONNECT;
		case CANCEL: return Error.USERCACEL;
		default:
			return Error.OTHERERR;
		}
	}
	
	/**
	 * Only cancel, forced-IC and timeout replace e. Every other card type passes e through
	 * unchanged; for example, MAGCARD with NOERROR stays NOERROR.
	 */
	public static Error SWIPECARDTYPE(Error e, CommEnum.SWIPECARDTYPE cardType)
	{
		switch (cardType)
		{
		case USERCACEL: return Error.USERCACEL;
		case FORCEIC: return Error.FORCEIC;
		case TIMEOVER: return Error.TIMEOVER;
		case CHECKERR:
		case MAGCARD:
		case ICCARD:
		default:
			return e;
		}
	}
	
	/**
	 * OTHERERR has no label here and falls back to its enum name.
	 */
	public String toDisplayName()
	{
		if (this == Error.NOERROR) return "成功";
		else if (this == Error.USERCACEL) return "用户取消";
		else if (this == Error.FORCEIC) return "强制IC卡";
		else if (this == Error.TIMEOVER) return "用卡超时";
		else if (this == Error.FAIL) return "交易失败";
		else if (this == Error.CONNFAIL) return "设备连接失败";
		else if (this == Error.CONNDISCONNECT) return "设备未连接";
		else if (this == Error.COMMTIMEOUT) return "通讯超时";
		else
			return name();
	}
}
