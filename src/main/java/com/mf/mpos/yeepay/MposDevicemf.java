/*
 * Adapts the Controler terminal API to the MposDevice and MposTransPin interfaces. Parameter reads
 * and writes go to a DeviceParamterHelper. Key loading, AID and CA public key management, MAC,
 * clock and serial calls each make one Controler call and turn its result into a plain return
 * value, a boolean, bytes or null. Capability checks combine the Controler's connection mode with
 * the Bluetooth name given at construction. PIN translation bypasses Controler and sends a raw
 * message over the Bluetooth channel.
 */
package com.mf.mpos.yeepay;

import android.util.Log;

import com.mf.mpos.message.MessageComm;
import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.message.MessageSend;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.CONNECTMODE;
import com.mf.mpos.pub.CommEnum.ICAIDACTION;
import com.mf.mpos.pub.CommEnum.ICPUBLICKEYACTION;
import com.mf.mpos.pub.CommEnum.KEYINDEX;
import com.mf.mpos.pub.CommEnum.MACALG;
import com.mf.mpos.pub.CommEnum.MAINKEYENCRYPT;
import com.mf.mpos.pub.CommEnum.MAINKEYTYPE;
import com.mf.mpos.pub.CommEnum.WORKKEYTYPE;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.GetDateTimeResult;
import com.mf.mpos.pub.result.ICAidResult;
import com.mf.mpos.pub.result.ICPublicKeyResult;
import com.mf.mpos.pub.result.LoadMainKeyResult;
import com.mf.mpos.pub.result.LoadWorkKeyResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.SetDateTimeResult;
import com.yeepay.mpos.support.DeviceParamter;
import com.yeepay.mpos.support.MPosCardReader;
import com.yeepay.mpos.support.MposDevice;
import com.yeepay.mpos.support.MposLCD;
import com.yeepay.mpos.support.MposPrinter;
import com.yeepay.mpos.support.MposStore;
import com.yeepay.mpos.support.MposTransPin;
import com.yeepay.mpos.support.MposWorkingKeyType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MposDevicemf implements MposDevice ,MposTransPin {
	/**
	 * Holds the values behind every parameter method below, including the stored flow number that
	 * getIncreaseFlowNo reads and rewrites.
	 */
	DeviceParamterHelper paramHelper = new DeviceParamterHelper();
	/**
	 * Bluetooth device name from the driver, or "" for an audio connection; hasLCD and
	 * hasPinKeyboard test it for an "MP" prefix.
	 */
	String bluename;
	private static String TAG = MposDevicemf.class.getSimpleName();
	public MposDevicemf(String bluename) {
		this.bluename = bluename;
	}

	@Override
	public void addParameter(DeviceParamter key, String value) {
		paramHelper.addParameter(key, value);
		
	}

	@Override
	public void addParameters(Map<DeviceParamter, String> param) {
		paramHelper.addParameters(param);
	}

	@Override
	public String getParameter(DeviceParamter key) {
		
		return paramHelper.getParameter(key);
	}

	@Override
	public Map<DeviceParamter, String> getParameters(
			List<DeviceParamter> keylist) {
		
		return paramHelper.getParameters(keylist);
	}

	@Override
	public boolean addICCParameter(byte[] iccParameterData) {
		// Reports true only when the Controler answers COMMRET.NOERROR; the same rule holds for
		// the public key, AID clear and CA key clear calls below.
		ICAidResult r = Controler.ICAidManage(ICAIDACTION.ADD,
				iccParameterData);
		return r.commResult.equals(COMMRET.NOERROR);
	}

	@Override
	public boolean addPulbicKey(byte[] ksn, byte[] publicKeyData) {
		ICPublicKeyResult r = Controler.ICPublicKeyManage(
				ICPUBLICKEYACTION.ADD, publicKeyData);
		return r.commResult.equals(COMMRET.NOERROR);
	}

	@Override
	public byte[] calMac(byte[] macdata) {
		// The MAC covers the whole buffer, its length taken from the array, and macvalue is
		// returned as the result holds it.
		CalMacResult r = Controler.CalMac(MACALG.EBC, macdata, macdata.length);
		return r.macvalue;
	}

	@Override
	public boolean clearAllAID() {
		ICAidResult r = Controler.ICAidManage(ICAIDACTION.CLEAR, null);
		return r.commResult.equals(COMMRET.NOERROR);
	}

	@Override
	public boolean clearAllCAPublicKey(byte[] xData) {
		ICPublicKeyResult r = Controler.ICPublicKeyManage(
				ICPUBLICKEYACTION.CLEAR, null);
		return r.commResult.equals(COMMRET.NOERROR);
	}

	@Override
	public void destory() {

	}

	@Override
	public void disconnect() {
		// Disconnects before destroying the Controler; MposDrivermf calls Controler.Init again on
		// its next connection.
		Controler.disconnectPos();
		Controler.Destory();
	}

	@Override
	public Date getDeviceDate() {
		GetDateTimeResult dt = Controler.GetDatetime();
		DateFormat df1 = new SimpleDateFormat("yyyyMMddHHmmss"); // 设置日期格式
		try {
			// The device clock must be a 14-digit yyyyMMddHHmmss string; any other form throws
			// ParseException, which is printed, and the method returns null.
			return df1.parse(dt.datetime);
		} catch (ParseException e) {
			
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getDeviceSn() {
		ReadPosInfoResult r = Controler.ReadPosInfo();
		return r.sn;
	}

	@Override
	public int getIncreaseFlowNo() {
		// Reads the stored counter, adds one and stores it back, so each call returns the next
		// number: stored "41" returns 42 and stores "42". Reaching 999999 wraps to 0 and stores
		// "0". A missing or non-numeric value makes parseInt throw, so 0 is returned and nothing
		// is stored.
		String f = paramHelper.getParameter(DeviceParamter.DeviceParamFlowNo);
		int r = 0;
		try {
			 r = Integer.parseInt(f);
			 r++;
			 if(r == 999999){
				 r = 0;
			 }
			 paramHelper.addParameter(DeviceParamter.DeviceParamFlowNo, String.valueOf(r));

		} catch (Exception e) {
		}
	
		return r;
	}

	@Override
	public MposLCD getLCD() {
		return new MposLCDmf();
	}

	@Override
	public MPosCardReader getMposCardReader() {
		return new MPosCardReadermf();
	}

	@Override
	public MposPrinter getPrinter() {
		return null;
	}

	@Override
	public MposStore getStore() {
		return null;
	}

	@Override
	public boolean hasLCD() {
		// In audio mode there is neither LCD nor keypad whatever the name; otherwise only a name
		// starting with "MP" counts.
		CONNECTMODE mode = Controler.GetMode();
		if(mode == CONNECTMODE.AUDIO)
			return false;
		else{
			if(bluename.startsWith("MP")){
				return true;
			}else{
				return false;
			}
		}
	}

	@Override
	public boolean hasPinKeyboard() {
		// Same rule as hasLCD, so the two answers always agree.
		CONNECTMODE mode = Controler.GetMode();
		if(mode == CONNECTMODE.AUDIO)
			return false;
		else{
			if(bluename.startsWith("MP")){
				return true;
			}else{
				return false;
			}
		}
	}

	@Override
	public boolean hasPrinter() {
		return false;
	}

	@Override
	public boolean isAlive() {
		return Controler.posConnected();
	}

	@Override
	public byte[] loadMasterKey(byte[] masterkey) {
		// The first 16 bytes are split into two 8-byte halves of a double-length key, so a shorter
		// array makes arraycopy throw and any bytes after 16 are ignored. kvc is a fresh 4-byte
		// buffer passed with them; the result's checkvalue is returned on NOERROR, null otherwise.
		byte[] kekD1 = new byte[8];
		byte[] kekD2 = new byte[8];
		byte[] kvc = new byte[4];
		System.arraycopy(masterkey, 0, kekD1, 0, 8);
		System.arraycopy(masterkey, 8, kekD2, 0, 8);
		LoadMainKeyResult r = Controler.LoadMainKey2(MAINKEYENCRYPT.KEK_FIXED, KEYINDEX.INDEX0,
				MAINKEYTYPE.DOUBLE, kekD1, kekD2, kvc);
		if(r.commResult.equals(COMMRET.NOERROR)){
			return r.checkvalue;
		}else{
			return null;
		}
	}

	@Override
	public boolean loadMasterKey(byte[] key,byte[] checkValue) {
		byte[] kekD1 = new byte[8];
		byte[] kekD2 = new byte[8];
		System.arraycopy(key, 0, kekD1, 0, 8);
		System.arraycopy(key, 8, kekD2, 0, 8);
		// Unlike the one-argument overload, the caller supplies the check value, and success needs
		// both NOERROR and a true loadResult.
		LoadMainKeyResult r = Controler.LoadMainKey(MAINKEYENCRYPT.KEK_FIXED, KEYINDEX.INDEX0,
				MAINKEYTYPE.DOUBLE, kekD1, kekD2, checkValue);
		if(r.commResult.equals(COMMRET.NOERROR)){
			if(r.loadResult)
				return true;
			else{
				return false;
			}
		}else{
			return false;
		}
	}

	@Override
	public boolean loadWorkingKey(MposWorkingKeyType type, byte[] key,
			byte[] checkValue) {
		// MAC_KEY maps to type byte 2 and every other type to 1; the same key array fills both key
		// arguments, and the answer is loadResult alone.
		byte wktype = type == MposWorkingKeyType.MAC_KEY ? (byte)2 : (byte)1;
		LoadWorkKeyResult r = Controler.LoadWorkKey2(
				KEYINDEX.INDEX0, WORKKEYTYPE.SIGNALE, wktype,key,key,checkValue);
		return r.loadResult;
	}

	@Override
	public void setDeviceDate(Date date) {
		DateFormat df1 = new SimpleDateFormat("yyyyMMddHHmmss"); // 设置日期格式
		String t = df1.format(date);
		// 5000 is passed along with the formatted time; a failure is only logged as a warning, so
		// callers never learn of it.
		SetDateTimeResult sr = Controler.SetDatetime(t, 5000); // 设置时间
		if(!sr.commResult.equals(COMMRET.NOERROR)){
			Log.w(TAG, "setDeviceDate =" + sr.commResult.name());
		}
	}

	@Override
	public byte[] transPin(byte[] pinBlock, byte[] account) {
		// Message code 6693 carries the PIN block followed by the account; on NOERROR the first 8
		// bytes of the reply are returned, otherwise null.
		MessageSend send = new MessageSend(6693);
		send.Add(pinBlock);
		send.Add(account);
		MessageRecv retMap = MessageComm.blue_comm_prc(send);
		if(retMap.getCommRet() == COMMRET.NOERROR){
			return retMap.readBytes(8);
		}
		return null;
	}

}
