/*
 * Adapts the Controler and MessageComm reader calls to CMFSwiperStateChangedListener, reporting
 * results through callbacks as well as return values. The constructor sets up Controler in audio
 * mode and forwards plug events. setAmount must come before startCSwiper, which uses the stored
 * amount and transaction type. startCSwiper opens the reader, then either requests encrypted track
 * data for a magnetic card or runs EMV and requests tag values for an IC card. It decodes both
 * replies into onDecodeCompleted, and sendOnlineProcessResult later hands the issuer reply back to
 * EMV.
 */
package com.mf.mpos.jf;

import android.content.Context;
import android.util.Log;

import com.mf.mpos.message.MessageComm;
import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.message.MessageSend;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.EmvTagDef;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.mf.mpos.util.MFUtils;
import com.mf.mpos.util.Misc;

import java.util.ArrayList;
import java.util.List;

/**
 * onError codes used here: 1 for a communication failure, 2 for a nonzero read status, 3 for an
 * EMV reject or fail, 4 for any other card-open result, and 5 when online authorisation is not
 * SUCC.
 */
public class CMFSwiperController {
	String TAG = "CMFSwiperController";
	CMFSwiperStateChangedListener listener;
	long amount;
	String amountDescribe;
	String currencyCode;
	CommEnum.TRANSTYPE transactionType;
	Context context;

	public CMFSwiperController(Context context, CMFSwiperStateChangedListener cSwiperListener) {
		listener = cSwiperListener;
		this.context = context;
		Controler.Init(context, CommEnum.CONNECTMODE.AUDIO, 0);
		// Controler.listener is assigned through the class, so the most recently built controller
		// receives plug events.
		Controler.listener = new Controler.IControlerListener() {

			@Override
			public void device_Plugin(String address) {
				Log.i(TAG, "listener device_Plugin " + address);
				listener.onDevicePlugged();
			}

			@Override
			public void device_Plugout(String address) {
				Log.i(TAG, "listener device_Plugout " + address);
				listener.onDeviceUnplugged();
			}

		};
	}

	public void restartCSwiper() {
		Controler.ResetPos();
	}

	public void stopCSwiper() {
		Controler.CancelComm();
	}

	public void printData(String printData) {

	}

	/**
	 * Re-initialises Controler in Bluetooth mode, replacing the audio mode the constructor set,
	 * before connecting.
	 */
	public void connectBluetoothDevice(int timeout, String bluetoothAddress) {
		Controler.Init(context, CommEnum.CONNECTMODE.BLUETOOTH, 0);
		Controler.connectPos(bluetoothAddress);
	}

	/**
	 * Passes an empty address, then returns Controler.posConnected() as read after the attempt.
	 */
	public boolean connectCSwiper() {
		Controler.connectPos("");
		return Controler.posConnected();
	}

	public void releaseCSwiper() {
		Controler.disconnectPos();
	}

	/**
	 * The reply holds a 20-character string and a 16-character string, joined into 36 characters.
	 * Success goes to onGetKsnCompleted and the return value; failure gives error 1 and an empty
	 * string.
	 */
	public String getCSwiperKsn() {
		MessageSend message;
		MessageRecv data1;
		CommEnum.COMMRET ERET;
		message = new MessageSend(32775); // get KSN
		data1 = MessageComm.blue_comm_prc(message);
		ERET = data1.getCommRet();
		if (ERET == CommEnum.COMMRET.NOERROR) {

			String ret = data1.readString(20);
			ret += data1.readString(16);
			listener.onGetKsnCompleted(ret);
			return ret;
		} else {
			listener.onError(1, ERET.toDisplayName());
			return "";
		}
	}

	public void setAmount(String totalAmount, String transactionAmount, String currencyCode,
			CommEnum.TRANSTYPE transactionType) {
		// Throws NumberFormatException unless totalAmount is a whole number: "100" gives 100, but
		// "1.00" fails.
		amount = Long.parseLong(totalAmount);
		amountDescribe = transactionAmount;
		this.currencyCode = currencyCode;
		this.transactionType = transactionType;
	}

	public void startCSwiper(int cswiperController, byte[] randomNumber, byte[] encryptType, int timeout) {
		listener.onWaitingForCardSwipe();
		OpenCardReaderResult result = Controler.OpenCardReader(" ", amount, timeout,
				CommEnum.OPENCARDTYPE.COMBINED, "");
		if (!result.commResult.equals(CommEnum.COMMRET.NOERROR)) {
			listener.onError(1, result.commResult.toDisplayName());
			return;
		}
		if (result.cardType.equals(CommEnum.SWIPECARDTYPE.MAGCARD)) {
			MessageSend message;
			MessageRecv data1;
			CommEnum.COMMRET ERET;
			int num;
			message = new MessageSend(32773); // read magnetic stripe card
			message.Add(randomNumber);
			message.AddLL(encryptType);

			data1 = MessageComm.blue_comm_prc(message);
			ERET = data1.getCommRet();
			if (ERET == CommEnum.COMMRET.NOERROR) {
				// Status byte; any value but 0 is reported as error 2.
				num = data1.readByte();
				if (num == 0x00) {
					String FormatID = "0";
					String KSN = data1.readString(36);
					String EncTracks = Misc.hex2asc(data1.readLLByte());
					int b1 = data1.readByte();  //TrackInfo
					int b2 = data1.readByte();  //maskedTrack2Length
					// Reply fields are read in order, so every read must stay in place. A nonzero
					// track-2 byte becomes 24, and a nonzero track-3 byte becomes (hex length −
					// 48) / 2; for example, 112 hex characters give 32.
					if (b2 > 0)
						b2 = 24;
					int b3 = data1.readByte();
					if (b3 > 0)
						b3 = (EncTracks.length() - 48) / 2;
					String RandomNumber = Misc.hex2asc(data1.readBytes(4));
					String MaskedPAN = data1.readLLString(true);
					MaskedPAN = Misc.removef(MaskedPAN);
					String ExpiryDate = Misc.hex2asc(data1.readBytes(2));
					String CardHolderName = "";
					String CardType = "0";
					// ServiceCode is not passed on, but reading it moves past those 3 bytes to the
					// MAC.
					String ServiceCode = data1.readString(3);
					String CardMAC = Misc.hex2asc(data1.readBytes(8));
					String ICCData = null;
					boolean isIC = false;
					String pinblock = null;
					String SerialNumber = null;
					listener.onDecodeCompleted(FormatID, KSN, EncTracks, b1, b2, b3, RandomNumber, MaskedPAN,
							ExpiryDate, CardHolderName, CardType, CardMAC, ICCData, isIC, pinblock, SerialNumber);
				} else {
					listener.onError(2, "读卡失败");
				}

			} else {
				listener.onError(1, ERET.toDisplayName());
			}
		} else if (result.cardType.equals(CommEnum.SWIPECARDTYPE.ICCARD)) {
			listener.onDetectIcc();
			listener.onDecodingStart();
			// Runs EMV with the stored amount and transactionType, electronic cash forbidden, full
			// execution and forced online.
			StartEmvResult resultStartEmv = Controler.StartEmv(amount, 0, transactionType, CommEnum.ECASHPERMIT.FORBIT,
					CommEnum.EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES);
			if (!resultStartEmv.commResult.equals(CommEnum.COMMRET.NOERROR)) {
				listener.onError(1, resultStartEmv.commResult.toDisplayName());
			} else if (resultStartEmv.execResult.equals(CommEnum.STARTEMVRESULT.REJECT)
					|| resultStartEmv.execResult.equals(CommEnum.STARTEMVRESULT.FAIL)) {
				listener.onError(3, resultStartEmv.execResult.name());
			} else {
				// The tags are joined into one buffer by MFUtils.streamCopy and sent as the third
				// field of message 32774.
				List<byte[]> tags = new ArrayList<byte[]>();
				tags.add(EmvTagDef.EMV_TAG_9F26_IC_AC);
				tags.add(EmvTagDef.EMV_TAG_9F27_IC_CID);
				tags.add(EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA);
				tags.add(EmvTagDef.EMV_TAG_9F37_TM_UNPNUM);
				tags.add(EmvTagDef.EMV_TAG_9F36_IC_ATC);
				tags.add(EmvTagDef.EMV_TAG_95_TM_TVR);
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
				tags.add(EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA);
				tags.add(EmvTagDef.EMV_TAG_4F_IC_AID);
				tags.add(EmvTagDef.EMV_TAG_9F21_TM_TRANSTIME);
				tags.add(EmvTagDef.EMV_TAG_9F39_TM_POSENTMODE);
				tags.add(EmvTagDef.EMV_TAG_9B_TM_TSI);
				tags.add(EmvTagDef.EMV_TAG_9F12_IC_APNAME);
				tags.add(EmvTagDef.EMV_TAG_50_IC_APPLABEL);
				tags.add(EmvTagDef.EMV_TAG_5A_IC_PAN);
				tags.add(EmvTagDef.EMV_TAG_5F34_IC_PANSN);
				tags.add(EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE);
				tags.add(EmvTagDef.EMV_TAG_9F40_TM_CAP_AD);
				byte[] tagBuff = MFUtils.streamCopy(tags);

				MessageSend message = new MessageSend(32774); // read IC card data
				message.Add(randomNumber);
				message.AddLL(encryptType);
				message.AddLL(tagBuff);

				MessageRecv data1 = MessageComm.blue_comm_prc(message);
				CommEnum.COMMRET ERET = data1.getCommRet();
				// Same layout as the magnetic reply, plus the serial number and the ICC data as
				// two more fields after the MAC, both turned into hex strings.
				if (ERET == CommEnum.COMMRET.NOERROR) {
					String FormatID = "0";
					String KSN = data1.readString(36);
					String EncTracks = Misc.hex2asc(data1.readLLByte());
					int b1 = data1.readByte();  //TrackInfo
					int b2 = data1.readByte();  //maskedTrack2Length
					if (b2 > 0)
						b2 = 24;
					int b3 = data1.readByte();
					if (b3 > 0)
						b3 = (EncTracks.length() - 48) / 2;
					String RandomNumber = Misc.hex2asc(data1.readBytes(4));
					String MaskedPAN = data1.readLLString(true);
					MaskedPAN = Misc.removef(MaskedPAN);
					String ExpiryDate = Misc.hex2asc(data1.readBytes(2));
					String CardHolderName = "";
					String CardType = "1";
					String ServiceCode = data1.readString(3);
					String CardMAC = Misc.hex2asc(data1.readBytes(8));
					String SerialNumber = Misc.hex2asc(data1.readLLByte());
					String ICCData = Misc.hex2asc(data1.readLLByte());
					String pinblock = null;
					boolean isIC = true;
					listener.onDecodeCompleted(FormatID, KSN, EncTracks, b1, b2, b3, RandomNumber, MaskedPAN,
							ExpiryDate, CardHolderName, CardType, CardMAC, ICCData, isIC, pinblock, SerialNumber);
				} else {
					listener.onError(1, ERET.toDisplayName());
				}
			}
			// Runs after every StartEmv outcome, including a communication error or a reject.
			Controler.EndEmv();
		} else if (result.cardType.equals(CommEnum.SWIPECARDTYPE.USERCACEL)) {
			listener.onTradeCancel();
		} else if (result.cardType.equals(CommEnum.SWIPECARDTYPE.TIMEOVER)) {
			listener.onTimeout();
		} else {
			listener.onError(4, result.cardType.toDisplayName());
		}
	}

	public boolean isDevicePresent() {
		return Controler.posConnected();
	}

	public void sendOnlineProcessResult(String execData) {
		// Misc.asc2hex turns execData into the TLV bytes for EmvDealOnlineRsp. SUCC gives
		// onICResponse(0); any other result gives onICResponse(1) and then error 5. A
		// communication failure gives only error 1.
		byte[] tlv = Misc.asc2hex(execData, execData.length(), 0);
		EmvDealOnlineRspResult res = Controler.EmvDealOnlineRsp(true, tlv, tlv.length);
		if (res.commResult.equals(CommEnum.COMMRET.NOERROR)) {
			if (res.authResult.equals(CommEnum.EMVDEALONLINERSP.SUCC)) {
				listener.onICResponse(0, null, null);
			} else {
				listener.onICResponse(1, null, null);
				listener.onError(5, res.authResult.name());
			}
		} else {
			listener.onError(1, res.commResult.toDisplayName());
		}
	}

	/**
	 * Same call as releaseCSwiper.
	 */
	public void disconnectBT() {
		Controler.disconnectPos();
	}

}
