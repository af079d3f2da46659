/*
 * Drives one card read through Controler and packs the outcome into a SwiperInfo. StartCSwiper
 * resets the reader and waits for a swipe or insert. For a magnetic card it reads the track data;
 * for an IC card it runs EMV and collects the TLV data and card fields. When the IC data read
 * succeeds the EMV session is left open, and the caller is expected to pass the host reply to
 * EmvDealOnlineRsp, which ends EMV in every case. Progress is shown as toasts on the main thread.
 */
package com.mf.mpos.pub.swiper;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.widget.Toast;

import com.mf.mpos.message.MessageComm;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.EMVDEALONLINERSP;
import com.mf.mpos.pub.CommEnum.FORCEONLINE;
import com.mf.mpos.pub.CommEnum.PANMASK;
import com.mf.mpos.pub.CommEnum.READCARDTRACK;
import com.mf.mpos.pub.CommEnum.STARTEMVRESULT;
import com.mf.mpos.pub.CommEnum.SWIPECARDTYPE;
import com.mf.mpos.pub.CommEnum.TRANSTYPE;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.EmvTagDef;
import com.mf.mpos.pub.EmvTlvData;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.GetEmvICDataResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.mf.mpos.util.Misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class BaseSwiper implements ISwiper
{
	/**
	 * Maps each transaction type to the label passed to OpenCardReader; a type not put in the
	 * constructor yields null.
	 */
	HashMap<CommEnum.TRANSTYPE, String> transnames = new HashMap<CommEnum.TRANSTYPE, String>();
	
	public BaseSwiper()
	{
		transnames.put(TRANSTYPE.FUNC_BALANCE, "余额查询");
		transnames.put(TRANSTYPE.FUNC_SALE, "消费"); 
		transnames.put(TRANSTYPE.FUNC_PREAUTH, "预授权"); 
		transnames.put(TRANSTYPE.FUNC_AUTHSALE, "预授权完成"); 
		transnames.put(TRANSTYPE.FUNC_REFUND, "退货"); 
		transnames.put(TRANSTYPE.FUNC_VOID_SALE, "消费撤销"); 
		transnames.put(TRANSTYPE.FUNC_VOID_PREAUTH, "预授权撤销"); 
		transnames.put(TRANSTYPE.FUNC_VOID_AUTHSALE, "预授权完成撤销"); 
		transnames.put(TRANSTYPE.FUNC_VOID_REFUND, "撤销退货");
	}
	
	/**
	 * Uses COMBINED tracks when trackencry is set, otherwise COMBINED_N, with the PAN unmasked.
	 * ret.result always gets the mapped comm status, but card fields are copied only on NOERROR,
	 * so on failure any earlier field values stay.
	 */
	void ReadMagcardproc(boolean trackencry, SwiperInfo ret)
	{
		ShowMsg("正在读取磁条卡信息..");
		ReadMagcardResult result = Controler.ReadMagcard(trackencry?READCARDTRACK.COMBINED:READCARDTRACK.COMBINED_N, PANMASK.NOMASK);
		ret.result = Error.COMMRET(result.commResult);
		if (result.commResult.equals(COMMRET.NOERROR))
		{
			ret.isIcCard = false;
			ret.sPan = result.sPan;
			ret.sExpData = result.sExpData;
			ret.serviceCode = Misc.BytesToStr(result.serviceCode);
			ret.sTrack2 = result.sTrack2;
			ret.sTrack3 = result.sTrack3;
			ret.track2Len = result.track2Len;
			ret.track3Len = result.track3Len;
			ret.randomdata = result.randomdata;
		}
	}
	
	/**
	 * Posts the toast through a Handler on the main looper so it can be called from any thread,
	 * and does nothing while no app context is set.
	 */
	void ShowMsg(final String text)
	{
		if (MessageComm.s_appcontext != null)
		{
			Handler handler = new Handler(MessageComm.s_appcontext.getMainLooper());
			handler.post(new Runnable() {
				@SuppressLint("ShowToast")
				public void run() {
					Toast.makeText(MessageComm.s_appcontext, text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	public SwiperInfo StartCSwiper(long amount, TRANSTYPE cTransType, int timeout, boolean trackencry)
	{
		SwiperInfo ret = new SwiperInfo();
		
		ShowMsg("正在重置读卡器..");
		Controler.ResetPos();
		OpenCardReaderResult result = null;
		// Repeats the open while the link is fine but the card came back CHECKERR, so a bad read
		// just prompts again. Any comm error or any other card type ends the loop.
		do
		{
			ShowMsg("请插卡或刷卡..");
			result = Controler.OpenCardReader(transnames.get(cTransType), amount, timeout, CommEnum.OPENCARDTYPE.COMBINED, "");
		} while (result.commResult.equals(COMMRET.NOERROR) && result.cardType.equals(SWIPECARDTYPE.CHECKERR));
		ret.result = Error.COMMRET(result.commResult);
		if (result.commResult.equals(COMMRET.NOERROR))
		{
			// On NOERROR, the cancel, forced-IC and timeout card types replace the status, while
			// MAGCARD and ICCARD keep NOERROR.
			ret.result = Error.SWIPECARDTYPE(ret.result, result.cardType);
			if (result.cardType.equals(SWIPECARDTYPE.MAGCARD))
			{
				ReadMagcardproc(trackencry, ret);
			}
			else if (result.cardType.equals(SWIPECARDTYPE.ICCARD) )
			{
				ShowMsg("正在读卡，请勿拔卡..");
				StartEmvResult resultStartEmv = Controler.StartEmv(amount, 0, cTransType, CommEnum.ECASHPERMIT.FORBIT, CommEnum.EMVEXECTYPE.FULL, FORCEONLINE.YES);
				ret.result = Error.COMMRET(resultStartEmv.commResult);
				if (resultStartEmv.commResult.equals(COMMRET.NOERROR))
				{
					// Stays true unless GetEmvData succeeds. While true, EndEmv closes the session
					// below; otherwise the session is left open for EmvDealOnlineRsp.
					boolean mustendemv = true;
					if (resultStartEmv.execResult.equals(STARTEMVRESULT.SUCC) || resultStartEmv.execResult.equals(STARTEMVRESULT.ONLINE) || resultStartEmv.execResult.equals(STARTEMVRESULT.ACCEPT))
					{
						ret.isIcCard = true;
						ret.isFallBack = false;
						ShowMsg("正在读取EMV数据..");
						GetEmvDataResult getdata = Controler.GetEmvData(cTransType, false);
						ret.tlvData = getdata.tlvData;
						ret.nDatalen = getdata.nDatalen;
						ret.randomdata = getdata.randomdata;
						ret.result = Error.COMMRET(getdata.commResult);
						if (getdata.commResult.equals(COMMRET.NOERROR))
						{
							// With trackencry, the card fields come from the dedicated IC data
							// call. Otherwise they are requested as four EMV tags and parsed from
							// the returned TLV.
							if (trackencry)
							{
								ShowMsg("正在读取IC卡数据..");
								GetEmvICDataResult icinfo = Controler.GetEmvICData();
								// The status is stored into the open-reader result object and
								// mapped again, so ret.result reflects this last call.
								result.commResult = icinfo.commResult;
								ret.result = Error.COMMRET(result.commResult);
								if (result.commResult == CommEnum.COMMRET.NOERROR)
								{
									// Each field becomes a hex string of twice its byte count; for
									// example, an 8-byte PAN_5A gives 16 characters.
									ret.pansn = Misc.hex2asc(icinfo.PANSN_5F34, icinfo.PANSN_5F34.length * 2, 0, true);
									ret.sPan = Misc.hex2asc(icinfo.PAN_5A, icinfo.PAN_5A.length * 2, 0, true);
									ret.sExpData = Misc.hex2asc(icinfo.APPEXPIREDATE_5F24, icinfo.APPEXPIREDATE_5F24.length * 2, 0, true);
									ret.sTrack2 = Misc.hex2asc(icinfo.TRACK2EQUDATA_57, icinfo.TRACK2EQUDATA_57.length * 2, 0, true);
									// track2Len counts characters of the hex text, not raw bytes.
									ret.track2Len = ret.sTrack2.length();
								}
							}
							else
							{
								List<byte[]> ictags = new ArrayList<byte[]>();
								ictags.add(EmvTagDef.EMV_TAG_5F34_IC_PANSN);
								ictags.add(EmvTagDef.EMV_TAG_5A_IC_PAN);
								ictags.add(EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA);
								ictags.add(EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE);
								GetEmvDataResult icinfo = Controler.GetEmvData(ictags);
								result.commResult = icinfo.commResult;
								ret.result = Error.COMMRET(result.commResult);
								if (result.commResult == CommEnum.COMMRET.NOERROR)
								{
									Vector<EmvTlvData> r = new Vector<EmvTlvData>();
									// Splits the reply buffer into r. Tags are matched by value,
									// so their order does not matter, and a tag missing from the
									// reply leaves its field unset.
									Misc.unPackTlv(r, icinfo.tlvData, icinfo.nDatalen);
									// An exception while reading the tags stops the loop and keeps
									// the fields set so far, without changing ret.result.
									try
									{
										for (EmvTlvData tlv : r)
										{
											if (tlv.isTag(EmvTagDef.EMV_TAG_5F34_IC_PANSN))
											{
												ret.pansn = tlv.datahex2asc();
											}
											else if (tlv.isTag(EmvTagDef.EMV_TAG_5A_IC_PAN))
											{
												ret.sPan = tlv.datahex2asc();
											}
											else if (tlv.isTag(EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE))
											{
												ret.sExpData = tlv.datahex2asc();
											}
											else if (tlv.isTag(EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA))
											{
												ret.sTrack2 = tlv.datahex2asc();
												ret.track2Len = ret.sTrack2.length();
											}
										}
									}
									catch (Exception e)
									{
									}
								}
							}
							// Reached whenever GetEmvData succeeded, even if the later card-field
							// read failed, so the session stays open.
							mustendemv = false;
						}
					}
					// REJECT and FAIL mark the swipe as failed. FALLBACK switches to a magnetic
					// read with isFallBack set, and ReadMagcardproc then overwrites ret.result
					// with that read's status.
					if (resultStartEmv.execResult.equals(STARTEMVRESULT.REJECT) || resultStartEmv.execResult.equals(STARTEMVRESULT.FAIL))
					{
						ret.result = Error.FAIL;
					}
					else if (resultStartEmv.execResult.equals(STARTEMVRESULT.FALLBACK))
					{
						ret.isFallBack = true;
						ReadMagcardproc(trackencry, ret);
					}
					
					if (mustendemv)
						Controler.EndEmv();
				}
			}
		}
		
		return ret;
	}
	
	//傳送遠端授權交易結果,並結束EMV流程
	public boolean EmvDealOnlineRsp(boolean bOnlineSucc, byte[] tlvData)
	{
		boolean ret = false;
		// An empty tlvData skips the send and returns false. Otherwise the result is true only
		// when there is no comm error and the device reports SUCC.
		if (tlvData.length > 0)
		{
			EmvDealOnlineRspResult res = Controler.EmvDealOnlineRsp(bOnlineSucc, tlvData, tlvData.length);
			if (res.commResult.equals(COMMRET.NOERROR))
			{
				if (res.authResult.equals(EMVDEALONLINERSP.SUCC))
					ret = true;
			}
		}
		// Runs on every path, closing the EMV session that StartCSwiper left open.
		Controler.EndEmv();
		return ret;
	}
}
