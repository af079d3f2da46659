package com.mf.mpos.pub;

import android.content.Context;

import com.mf.mpos.message.MFSDKManager;
import com.mf.mpos.message.MessageComm;
import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.message.MessageSend;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.CommResult;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.GetDateTimeResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.GetEmvICDataResult;
import com.mf.mpos.pub.result.ICAidResult;
import com.mf.mpos.pub.result.ICPublicKeyResult;
import com.mf.mpos.pub.result.LoadMainKeyResult;
import com.mf.mpos.pub.result.LoadWorkKeyResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.SetDateTimeResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.mf.mpos.util.MFUtils;
import com.mf.mpos.util.Misc;

import java.util.List;

/**
 * The SDK's API. Each command is one frame with its code from MFSDKManager, answered by one frame
 * with the same code. Payloads, request / reply (b = one byte, an enum as its ordinal; LL = two
 * BCD length bytes then the data; text is GBK; amounts are 6 BCD bytes, 12 digits):
 * <pre>
 * RESET                 - / -
 * GET_DEVINFO           - / LL sn, b POSSTATUS, b type, LL posVer, LL dataVer, LL customInfo
 * GET_DATETIME          - / 7 BCD yyyyMMddHHmmss
 * SET_DATETIME          7 BCD yyyyMMddHHmmss / -
 * MAGNETIC_OPEN         LL name, amount, b timeout (s), b OPENCARDTYPE, LL message / b SWIPECARDTYPE
 * MAGNETIC_READ         b READCARDTRACK, b PANMASK / b track2 length, LL track2, b track3 length,
 *                       LL track3, LL pan, 2 BCD expiry YYMM, 3 service code, 4 random
 * EXEC_ICCARD_STD       amount, other amount, b TRANSTYPE, b ECASHPERMIT, b EMVEXECTYPE,
 *                       b FORCEONLINE / b STARTEMVRESULT
 * GET_ICCARD_TRADE_DATA b 0, LL tags / 4 random, LL tlv       (the tags asked for)
 *                       b 1, b TRANSTYPE, b withcard / 4 random, LL tlv   (field 55 set; withcard
 *                       adds 5A and 57)
 *                       b 2 / LL 5F34, LL 5A, LL 57, LL 5F24
 * EXEC_ICCARD_SECOND_AUTHORIZATION  b online, LL tlv / b EMVDEALONLINERSP
 * END_ICCARD_STD        - / -
 * SET_AID_PARAMS        b ICAIDACTION, LL tlv / -
 * SET_ICCARD_PUBKEY     b ICPUBLICKEYACTION, LL tlv / -
 * DOWNLOAD_MKEY         b verify, b MAINKEYENCRYPT, b KEYINDEX, b MAINKEYTYPE, LL key1, LL key2,
 *                       LL check value / b result (0 loaded), 4 check value
 * DOWNLOAD_WKEY         b KEYINDEX, b WORKKEYTYPE, b key kind (1 PIN, 2 MAC), LL key1, LL key2,
 *                       LL check value / b result (0 loaded)
 * CALC_MAC              b MACALG, LL data / 8 mac
 * </pre>
 */
public class Controler {

	public interface IControlerListener {
		void device_Plugin(String address);

		void device_Plugout(String address);
	}

	/**
	 * Receivers call it without a check, so it is never null.
	 */
	public static IControlerListener listener = new IControlerListener() {
		@Override
		public void device_Plugin(String address) {
		}

		@Override
		public void device_Plugout(String address) {
		}
	};

	/**
	 * Seconds a card wait is given on the link beyond the timeout the reader gets.
	 */
	static final int CARDWAIT_MARGIN = 5;

	public static String SDKVer() {
		return "MFSDK V1.0.0";
	}

	/**
	 * n is taken for callers that pass it; the link needs nothing from it.
	 */
	public static void Init(Context context, CommEnum.CONNECTMODE mode, int n) {
		MessageComm.init(context, mode);
	}

	public static ConnectPosResult connectPos(String address) {
		ConnectPosResult r = new ConnectPosResult();
		r.bConnected = MessageComm.connect(address);
		r.commResult = r.bConnected ? CommEnum.COMMRET.NOERROR : CommEnum.COMMRET.CONNFAIL;
		return r;
	}

	public static boolean posConnected() {
		return MessageComm.isConnected();
	}

	public static void disconnectPos() {
		MessageComm.disconnect();
	}

	public static void Destory() {
		MessageComm.destory();
	}

	public static CommEnum.CONNECTMODE GetMode() {
		return MessageComm.getmode();
	}

	/**
	 * The command waiting for its reply returns CANCEL.
	 */
	public static void CancelComm() {
		MessageComm.setcancel(true);
	}

	static MessageRecv exchange(MessageSend msg, int timeout, CommResult r) {
		MessageRecv recv = MessageComm.blue_comm_prc(msg, timeout);
		r.commResult = recv.getCommRet();
		return recv;
	}

	static MessageRecv exchange(MessageSend msg, CommResult r) {
		return exchange(msg, 5000, r);
	}

	static boolean ok(CommResult r) {
		return r.commResult == CommEnum.COMMRET.NOERROR;
	}

	static byte[] amount(long amount) {
		return Misc.asc2hex(String.format("%012d", amount), 12, 0);
	}

	public static CommResult ResetPos() {
		CommResult r = new CommResult();
		exchange(new MessageSend(MFSDKManager.RESET), r);
		return r;
	}

	public static ReadPosInfoResult ReadPosInfo() {
		ReadPosInfoResult r = new ReadPosInfoResult();
		MessageRecv recv = exchange(new MessageSend(MFSDKManager.GET_DEVINFO), r);
		if (ok(r)) {
			r.sn = recv.readLLString(false);
			r.initStatus = CommEnum.POSSTATUS.values()[recv.readByte()];
			r.btype = recv.readByte();
			r.posVer = recv.readLLString(false);
			r.dataVer = recv.readLLString(false);
			r.customInfo = recv.readLLString(false);
		}
		return r;
	}

	public static GetDateTimeResult GetDatetime() {
		GetDateTimeResult r = new GetDateTimeResult();
		MessageRecv recv = exchange(new MessageSend(MFSDKManager.GET_DATETIME), r);
		if (ok(r))
			r.datetime = recv.readhex2asc(7);
		return r;
	}

	/**
	 * datetime is yyyyMMddHHmmss; timeout is in milliseconds.
	 */
	public static SetDateTimeResult SetDatetime(String datetime, int timeout) {
		SetDateTimeResult r = new SetDateTimeResult();
		MessageSend msg = new MessageSend(MFSDKManager.SET_DATETIME);
		msg.Add(Misc.asc2hex(datetime, 14, 0));
		exchange(msg, timeout, r);
		return r;
	}

	/**
	 * Waits for a card for timeout seconds, showing name, amount and message on the reader.
	 */
	public static OpenCardReaderResult OpenCardReader(String name, long amount, int timeout,
			CommEnum.OPENCARDTYPE type, String message) {
		OpenCardReaderResult r = new OpenCardReaderResult();
		MessageSend msg = new MessageSend(MFSDKManager.MAGNETIC_OPEN);
		msg.AddLL(name == null ? "" : name);
		msg.Add(amount(amount));
		msg.Add((byte) timeout);
		msg.Add((byte) type.ordinal());
		msg.AddLL(message);
		MessageRecv recv = exchange(msg, (timeout + CARDWAIT_MARGIN) * 1000, r);
		if (ok(r))
			r.cardType = CommEnum.SWIPECARDTYPE.values()[recv.readByte()];
		return r;
	}

	public static ReadMagcardResult ReadMagcard(CommEnum.READCARDTRACK track, CommEnum.PANMASK mask) {
		ReadMagcardResult r = new ReadMagcardResult();
		MessageSend msg = new MessageSend(MFSDKManager.MAGNETIC_READ);
		msg.Add((byte) track.ordinal());
		msg.Add((byte) mask.ordinal());
		MessageRecv recv = exchange(msg, r);
		if (ok(r)) {
			r.track2Len = recv.readByte() & 0xFF;
			r.sTrack2 = recv.readLLString(false);
			r.track3Len = recv.readByte() & 0xFF;
			r.sTrack3 = recv.readLLString(false);
			r.sPan = recv.readLLString(false);
			r.sExpData = recv.readhex2asc(2);
			r.serviceCode = recv.readBytes(3);
			r.randomdata = recv.readBytes(4);
		}
		return r;
	}

	public static StartEmvResult StartEmv(long amount, long otheramount, CommEnum.TRANSTYPE transtype,
			CommEnum.ECASHPERMIT ecash, CommEnum.EMVEXECTYPE exectype, CommEnum.FORCEONLINE forceonline) {
		StartEmvResult r = new StartEmvResult();
		MessageSend msg = new MessageSend(MFSDKManager.EXEC_ICCARD_STD);
		msg.Add(amount(amount));
		msg.Add(amount(otheramount));
		msg.Add((byte) transtype.ordinal());
		msg.Add((byte) ecash.ordinal());
		msg.Add((byte) exectype.ordinal());
		msg.Add((byte) forceonline.ordinal());
		MessageRecv recv = exchange(msg, r);
		if (ok(r))
			r.execResult = CommEnum.STARTEMVRESULT.values()[recv.readByte()];
		return r;
	}

	static GetEmvDataResult GetEmvData(MessageSend msg) {
		GetEmvDataResult r = new GetEmvDataResult();
		MessageRecv recv = exchange(msg, r);
		if (ok(r)) {
			r.randomdata = recv.readBytes(4);
			r.tlvData = recv.readLLByte();
			r.nDatalen = r.tlvData.length;
		}
		return r;
	}

	/**
	 * The given tags, as TLV, of those the card and the transaction hold.
	 */
	public static GetEmvDataResult GetEmvData(List<byte[]> tags) {
		MessageSend msg = new MessageSend(MFSDKManager.GET_ICCARD_TRADE_DATA);
		msg.Add((byte) 0);
		msg.AddLL(MFUtils.streamCopy(tags));
		return GetEmvData(msg);
	}

	/**
	 * The field 55 tags of the transaction; withcard adds the PAN and track 2 equivalent data.
	 */
	public static GetEmvDataResult GetEmvData(CommEnum.TRANSTYPE transtype, boolean withcard) {
		MessageSend msg = new MessageSend(MFSDKManager.GET_ICCARD_TRADE_DATA);
		msg.Add((byte) 1);
		msg.Add((byte) transtype.ordinal());
		msg.Add((byte) (withcard ? 1 : 0));
		return GetEmvData(msg);
	}

	public static GetEmvICDataResult GetEmvICData() {
		GetEmvICDataResult r = new GetEmvICDataResult();
		MessageSend msg = new MessageSend(MFSDKManager.GET_ICCARD_TRADE_DATA);
		msg.Add((byte) 2);
		MessageRecv recv = exchange(msg, r);
		if (ok(r)) {
			r.PANSN_5F34 = recv.readLLByte();
			r.PAN_5A = recv.readLLByte();
			r.TRACK2EQUDATA_57 = recv.readLLByte();
			r.APPEXPIREDATE_5F24 = recv.readLLByte();
		}
		return r;
	}

	/**
	 * Hands the issuer's answer (tlv, such as tags 8A, 91, 71, 72) to the card.
	 */
	public static EmvDealOnlineRspResult EmvDealOnlineRsp(boolean onlineSucc, byte[] tlv, int len) {
		EmvDealOnlineRspResult r = new EmvDealOnlineRspResult();
		MessageSend msg = new MessageSend(MFSDKManager.EXEC_ICCARD_SECOND_AUTHORIZATION);
		msg.Add((byte) (onlineSucc ? 1 : 0));
		msg.AddLL(tlv, len);
		MessageRecv recv = exchange(msg, r);
		if (ok(r))
			r.authResult = CommEnum.EMVDEALONLINERSP.values()[recv.readByte()];
		return r;
	}

	public static CommResult EndEmv() {
		CommResult r = new CommResult();
		exchange(new MessageSend(MFSDKManager.END_ICCARD_STD), r);
		return r;
	}

	/**
	 * ADD takes one AID's parameters as TLV (9F06 the AID); CLEAR takes null.
	 */
	public static ICAidResult ICAidManage(CommEnum.ICAIDACTION action, byte[] data) {
		ICAidResult r = new ICAidResult();
		MessageSend msg = new MessageSend(MFSDKManager.SET_AID_PARAMS);
		msg.Add((byte) action.ordinal());
		msg.AddLL(data);
		exchange(msg, r);
		return r;
	}

	/**
	 * ADD takes one CA public key as TLV (9F06 the RID, 9F22 the index, DF02 the modulus); CLEAR
	 * takes null.
	 */
	public static ICPublicKeyResult ICPublicKeyManage(CommEnum.ICPUBLICKEYACTION action, byte[] data) {
		ICPublicKeyResult r = new ICPublicKeyResult();
		MessageSend msg = new MessageSend(MFSDKManager.SET_ICCARD_PUBKEY);
		msg.Add((byte) action.ordinal());
		msg.AddLL(data);
		exchange(msg, r);
		return r;
	}

	static LoadMainKeyResult LoadMainKey(boolean verify, CommEnum.MAINKEYENCRYPT encrypt, CommEnum.KEYINDEX index,
			CommEnum.MAINKEYTYPE type, byte[] key1, byte[] key2, byte[] checkvalue) {
		LoadMainKeyResult r = new LoadMainKeyResult();
		MessageSend msg = new MessageSend(MFSDKManager.DOWNLOAD_MKEY);
		msg.Add((byte) (verify ? 1 : 0));
		msg.Add((byte) encrypt.ordinal());
		msg.Add((byte) index.ordinal());
		msg.Add((byte) type.ordinal());
		msg.AddLL(key1);
		msg.AddLL(key2);
		msg.AddLL(checkvalue);
		MessageRecv recv = exchange(msg, r);
		if (ok(r)) {
			r.loadResult = recv.readByte() == 0;
			r.checkvalue = recv.readBytes(4);
		}
		return r;
	}

	/**
	 * The key is key1 followed by key2; it is loaded only when its check value (the first 4 bytes
	 * of 8 zero bytes encrypted under it) equals checkvalue.
	 */
	public static LoadMainKeyResult LoadMainKey(CommEnum.MAINKEYENCRYPT encrypt, CommEnum.KEYINDEX index,
			CommEnum.MAINKEYTYPE type, byte[] key1, byte[] key2, byte[] checkvalue) {
		return LoadMainKey(true, encrypt, index, type, key1, key2, checkvalue);
	}

	/**
	 * Loads the key without a check; checkvalue in the result is the reader's.
	 */
	public static LoadMainKeyResult LoadMainKey2(CommEnum.MAINKEYENCRYPT encrypt, CommEnum.KEYINDEX index,
			CommEnum.MAINKEYTYPE type, byte[] key1, byte[] key2, byte[] checkvalue) {
		return LoadMainKey(false, encrypt, index, type, key1, key2, checkvalue);
	}

	/**
	 * The work key of kind wktype (1 PIN, 2 MAC), encrypted under the main key. It is loaded only
	 * when its check value equals checkvalue.
	 */
	public static LoadWorkKeyResult LoadWorkKey2(CommEnum.KEYINDEX index, CommEnum.WORKKEYTYPE type, byte wktype,
			byte[] key1, byte[] key2, byte[] checkvalue) {
		LoadWorkKeyResult r = new LoadWorkKeyResult();
		MessageSend msg = new MessageSend(MFSDKManager.DOWNLOAD_WKEY);
		msg.Add((byte) index.ordinal());
		msg.Add((byte) type.ordinal());
		msg.Add(wktype);
		msg.AddLL(key1);
		msg.AddLL(key2);
		msg.AddLL(checkvalue);
		MessageRecv recv = exchange(msg, r);
		r.loadResult = ok(r) && recv.readByte() == 0;
		return r;
	}

	public static CalMacResult CalMac(CommEnum.MACALG alg, byte[] data, int len) {
		CalMacResult r = new CalMacResult();
		MessageSend msg = new MessageSend(MFSDKManager.CALC_MAC);
		msg.Add((byte) alg.ordinal());
		msg.AddLL(data, len);
		MessageRecv recv = exchange(msg, r);
		if (ok(r))
			r.macvalue = recv.readBytes(8);
		return r;
	}
}
