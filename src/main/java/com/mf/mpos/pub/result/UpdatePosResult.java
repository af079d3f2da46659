/*
 * Carries the state of one device update step and turns it into a success check and a display
 * message. Success needs four conditions at once: no communication error, a SUCC code, an END
 * status and bUpdateSucc set.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class UpdatePosResult extends CommResult
{
	public CommEnum.UPDATERESCODE rescode;
	public CommEnum.UPDATESTATUS resstatus;
	public byte[] info;	//存放特殊信息
	
	/**
	 * 额外标记，当resstatus == END时 ，为true表示已经升级成功，为false表示升级失败
	 */
	public boolean bUpdateSucc;	
	
	/** 升级成功 */
	public boolean isComplete()
	{
		if (commResult == CommEnum.COMMRET.NOERROR
				&& rescode == CommEnum.UPDATERESCODE.SUCC
				&& resstatus == CommEnum.UPDATESTATUS.END
				&& bUpdateSucc)
		{
			return true;
		}
		return false;
	}
	
	/** 获取错误描述 */
	public String getErrorMsg()
	{
		// Communication failure is reported first, and rescode and resstatus are only read once
		// the link reported NOERROR.
		if (commResult != CommEnum.COMMRET.NOERROR)
		{
			return "通讯失败:" + commResult.toDisplayName();
		}
		else
		{
			if (rescode == CommEnum.UPDATERESCODE.SUCC && resstatus == CommEnum.UPDATESTATUS.END)
			{
				if (bUpdateSucc)
					return "升级成功";
				else
					return "校验错误";
			}
			else
			{
				return rescode.toDisplayName() + " " + resstatus.toDisplayName();
			}
		}
	}
}
