/*
 * Drives one card read on the reader through Controler and reports the outcome only through
 * MposCardListener callbacks. readCard resets the device and opens the reader, reopening it while
 * the swipe fails its check. It then reads tracks for a magnetic card, or runs EMV and pulls a
 * fixed tag list for a chip card. emvSecondIssuance later hands the issuer's tags 71, 72 and 91
 * back to the EMV kernel and ends the EMV session. The prompt strings set through setReadCardMsg
 * and setInputPinMsg are passed to each reader open.
 */
package com.mf.mpos.yeepay;

import android.util.Log;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.EmvTagDef;
import com.mf.mpos.pub.EmvTlvData;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.mf.mpos.util.Misc;
import com.yeepay.mpos.support.MPosCardReader;
import com.yeepay.mpos.support.MposCardInfo;
import com.yeepay.mpos.support.MposCardListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Adapts the MPosCardReader interface to Controler calls. The card info built by readCard is kept
 * in cardInfo and replaced on each read.
 */
public class MPosCardReadermf implements MPosCardReader {
	public static String TAG = "MPosCardReadermf";

	@Override
	public void cancel() {

		Controler.CancelComm();
	}

	/**
	 * Packs the three issuer tags into one TLV buffer, and each packTlv call returns its byte
	 * count so the next tag starts right after the previous one. Approval is signalled only when
	 * respCode equals "00", and then EMV is ended. All four arguments must be non-null, and the
	 * packed data must fit in 1024 bytes.
	 */
	@Override
	public void emvSecondIssuance(String respCode, byte[] tag71Data,
			byte[] tag72Data, byte[] tag91Data) {
		byte[] outBuff = new byte[1024];
		int outBuffOff = 0;
		
		outBuffOff += Misc.packTlv(outBuff, outBuffOff,
				EmvTagDef.EMV_TAG_71_ISS_RMTF,			
				EmvTagDef.EMV_TAG_71_ISS_RMTF.length,
				tag71Data, tag71Data.length);
		outBuffOff += Misc.packTlv(outBuff, outBuffOff,
				EmvTagDef.EMV_TAG_72_ISS_RMTF,			
				EmvTagDef.EMV_TAG_72_ISS_RMTF.length,
				tag72Data, tag72Data.length);
		outBuffOff += Misc.packTlv(outBuff, outBuffOff,
				EmvTagDef.EMV_TAG_91_TM_ISSAUTHDT,			
				EmvTagDef.EMV_TAG_91_TM_ISSAUTHDT.length,
				tag91Data, tag91Data.length);
		
		Controler.EmvDealOnlineRsp(respCode.equals("00"), outBuff, outBuffOff);	
		Controler.EndEmv();		
	}
	
	/**
	 * Replaces every 'D' with '=' before converting to bytes, so "1234D5678" becomes "1234=5678".
	 */
	byte[] catdtrack(String track)
	{
		track = track.replace("D", "=");
		return track.getBytes();
	}
	 /**
	  * Opens the reader in combined mode and keeps reopening, with no attempt limit, while
	  * communication succeeds but the card type is CHECKERR. Any other result, including a
	  * communication error, is returned.
	  */
	 OpenCardReaderResult OpenCardReader(long timeout,int type)
	{
 
		OpenCardReaderResult result = null;
		while(result == null)
		{
			
			result = Controler.OpenCardReader(readcardmsg, timeout, type, CommEnum.OPENCARDTYPE.COMBINED ,pinmsg);			
			if (result.commResult.equals(CommEnum.COMMRET.NOERROR) &&
					result.cardType.equals(CommEnum.SWIPECARDTYPE.CHECKERR)) {
				Log.w(TAG, "OpenCardReader + CommEnum.SWIPECARDTYPE.CHECKERR");
				result = null;
			}
		}
		return result;
	}
	/**
	 * Replaced on every readCard call, and this same instance is the one handed to
	 * readCardSuccess.
	 */
	MposCardInfo cardInfo = null;
	/**
	 * The device is reset and the listener is told a read has started before the reader opens.
	 * Exactly one of readCardSuccess, failReadCard or cancelReadCard follows on every path.
	 */
	@Override
	public void readCard(long timeout,int type, MposCardListener listener) {
		Controler.ResetPos();
		listener.notifyReadCard();
		 cardInfo = new MposCardInfo();
		OpenCardReaderResult result1 = OpenCardReader(timeout,type);
		 if (!result1.commResult.equals(CommEnum.COMMRET.NOERROR)) {
			 listener.failReadCard();
			 return;
		 }
		if (result1.cardType.equals(CommEnum.SWIPECARDTYPE.MAGCARD))
		{
			// Tracks are read with the PAN unmasked, and the D-to-= conversion is applied to
			// tracks 2 and 3.
			ReadMagcardResult result = Controler.ReadMagcard(CommEnum.READCARDTRACK.COMBINED_N, CommEnum.PANMASK.NOMASK);	
			cardInfo.setICCard(false);
			if (result.commResult.equals(CommEnum.COMMRET.NOERROR)) {													
				cardInfo.setAccount(result.sPan);
				cardInfo.setTrack2Data(catdtrack(result.sTrack2));
				cardInfo.setTrack3Data(catdtrack(result.sTrack3));
				listener.readCardSuccess(cardInfo);
			}
			else {
				listener.failReadCard();
			}
		}
		else if(result1.cardType.equals(CommEnum.SWIPECARDTYPE.ICCARD))
		{			
			// A chip card starts a full EMV sale with online forced. A communication error, REJECT
			// or FAIL fails the read without calling EndEmv; only the branches that request tag
			// data end the session.
			StartEmvResult resultStartEmv = Controler.StartEmv(timeout, 0L, CommEnum.TRANSTYPE.FUNC_SALE,CommEnum.ECASHPERMIT.FORBIT,CommEnum.EMVEXECTYPE.FULL,CommEnum.FORCEONLINE.YES);
			cardInfo.setICCard(true);
			if (!resultStartEmv.commResult.equals(CommEnum.COMMRET.NOERROR)) {										
				listener.failReadCard();
			}
			else if (resultStartEmv.execResult.equals(CommEnum.STARTEMVRESULT.REJECT)||
					resultStartEmv.execResult.equals(CommEnum.STARTEMVRESULT.FAIL)) {
				listener.failReadCard();
			}
			else {
				List<byte[]> tags = new ArrayList<byte[]>();
				tags.add(EmvTagDef.EMV_TAG_9F26_IC_AC);
				tags.add(EmvTagDef.EMV_TAG_9F36_IC_ATC);
				tags.add(EmvTagDef.EMV_TAG_95_TM_TVR);
				tags.add(EmvTagDef.EMV_TAG_4F_IC_AID);
				tags.add(EmvTagDef.EMV_TAG_9B_TM_TSI);
				tags.add(EmvTagDef.EMV_TAG_50_IC_APPLABEL);
				tags.add(EmvTagDef.EMV_TAG_9F12_IC_APNAME);
				tags.add(EmvTagDef.EMV_TAG_5A_IC_PAN);
				tags.add(EmvTagDef.EMV_TAG_5F34_IC_PANSN);
				tags.add(EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE);	
				tags.add(EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA);	
				
				tags.add(EmvTagDef.EMV_TAG_9F37_TM_UNPNUM);	
				tags.add(EmvTagDef.EMV_TAG_9F36_IC_ATC);	
				tags.add(EmvTagDef.EMV_TAG_95_TM_TVR);	
				tags.add(EmvTagDef.EMV_TAG_9F27_IC_CID);	
				tags.add(EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA);
				tags.add(EmvTagDef.EMV_TAG_9A_TM_TRANSDATE);	
				tags.add(EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE);	
				tags.add(EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN);	
				tags.add(EmvTagDef.EMV_TAG_5F2A_TM_CURCODE);	
				tags.add(EmvTagDef.EMV_TAG_82_IC_AIP);				
				tags.add(EmvTagDef.EMV_TAG_9F1A_TM_CNTRYCODE);	
				tags.add(EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN);	
				tags.add(EmvTagDef.EMV_TAG_9F33_TM_CAP);	
				tags.add(EmvTagDef.EMV_TAG_9F34_TM_CVMRESULT);	
				tags.add(EmvTagDef.EMV_TAG_9F35_TM_TERMTYPE);	
				tags.add(EmvTagDef.EMV_TAG_84_IC_DFNAME);	
				tags.add(EmvTagDef.EMV_TAG_9F09_TM_APPVERNO);	
				tags.add(EmvTagDef.EMV_TAG_9F1E_TM_IFDSN);	
				tags.add(EmvTagDef.EMV_TAG_9F63_TM_BIN);	
				
				
				
				tags.add(EmvTagDef.EMV_TAG_9F41_TM_TRSEQCNTR);		
				
				GetEmvDataResult getResult = Controler.GetEmvData(tags);
				if (getResult.commResult == CommEnum.COMMRET.NOERROR) {
					Vector<EmvTlvData> emvd = new Vector<EmvTlvData>();
					Misc.unPackTlv(emvd, getResult.tlvData, getResult.tlvData.length);
					// The raw TLV reply is kept whole as the card's tag 55 data, and selected tags
					// are also decoded into cardInfo fields below. Tags outside that chain remain
					// only in the raw data.
					cardInfo.setIcTag55Data(getResult.tlvData); 

					for(EmvTlvData tlv :emvd)
					{
						if(tlv.isTag(EmvTagDef.EMV_TAG_5A_IC_PAN))
							cardInfo.setAccount(tlv.datahex2asc());
						else if(tlv.isTag(EmvTagDef.EMV_TAG_4F_IC_AID))
							cardInfo.setIcAID(tlv.data);
						else if(tlv.isTag(EmvTagDef.EMV_TAG_50_IC_APPLABEL))
							cardInfo.setIcAPPLAB(tlv.data2asc());
						else if(tlv.isTag(EmvTagDef.EMV_TAG_9F12_IC_APNAME))
							cardInfo.setIcAPPNM(tlv.data2asc());							
						else if(tlv.isTag(EmvTagDef.EMV_TAG_9F36_IC_ATC))
							cardInfo.setIcATC(tlv.data);	
						else if(tlv.isTag(EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE))
							cardInfo.setIcCardExpDate(tlv.datahex2asc());
						else if(tlv.isTag(EmvTagDef.EMV_TAG_5F34_IC_PANSN))
							cardInfo.setIcCardSeqNumber(tlv.datahex2asc());
						else if(tlv.isTag(EmvTagDef.EMV_TAG_95_TM_TVR))
							cardInfo.setIcTVR(tlv.data);
						else if(tlv.isTag(EmvTagDef.EMV_TAG_9B_TM_TSI))
							cardInfo.setIcTSI(tlv.data);
						else if(tlv.isTag(EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA))						
							cardInfo.setTrack2Data(catdtrack(tlv.datahex2asc(true)));
				
						else if(tlv.isTag(EmvTagDef.EMV_TAG_9F26_IC_AC))
							cardInfo.setIcTC(tlv.data);							
					}		
					// Success is reported before EndEmv runs.
					listener.readCardSuccess(cardInfo);
					Controler.EndEmv();
				}
				else {
					listener.failReadCard();
					Controler.EndEmv();
				}
			}			
		}
		else if(result1.cardType == CommEnum.SWIPECARDTYPE.USERCACEL)
		{
			// A USERCACEL card type maps to cancelReadCard; any other unexpected type is logged
			// and treated as a failure.
			listener.cancelReadCard();
		}
		else {
			Log.w(TAG, result1.cardType.name());
			listener.failReadCard();
		}
	}

	/**
	 * Takes effect on the next reader open, where it is passed as the last argument of
	 * Controler.OpenCardReader.
	 */
	@Override
	public void setInputPinMsg(String msg) {
		 pinmsg = msg;
		
	}

	@Override
	public void setReadCardMsg(String msg) {
		
		readcardmsg = msg;
	}
	/**
	 * Both prompt strings are read at each reader open; readcardmsg starts as a fixed text and
	 * pinmsg starts empty.
	 */
	String pinmsg = "";
	String readcardmsg = "消费";
}
