/*
 * Reads and writes named terminal parameters kept in one flat byte block on the reader, through
 * two device commands sent with MessageComm.blue_comm_prc. The constructor registers each
 * parameter in dinfo with its length, and putdinfo assigns offsets in call order, so the
 * registration sequence fixes the block layout. Single-parameter calls transfer only one field's
 * bytes, while the map-based calls read the whole block once and encode or decode each field
 * inside it. Values cross the API as strings and are converted per field type by valtobuff and
 * bufftoval.
 */
package com.mf.mpos.yeepay;

import android.util.Log;

import com.mf.mpos.message.MessageComm;
import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.message.MessageSend;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.GetDateTimeResult;
import com.mf.mpos.pub.result.GetDeviceParamsResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.SetDeviceParamsResult;
import com.mf.mpos.util.Misc;
import com.yeepay.mpos.support.DeviceParamter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceParamterHelper {
	private static String TAG = "DeviceParamterHelper";

	//0定长字符串不够补0,1 byte,2,short,4int
	HashMap<DeviceParamter,int[]> dinfo = new HashMap<DeviceParamter, int[]>();
	/**
	 * Offsets are the running sum of lengths: TrmnlNo at 0, MerchNo at 8, BatchNo at 23, and so on
	 * up to PosSN at 269, for 299 bytes in all. Inserting or reordering a call shifts every later
	 * offset and changes which device bytes each parameter maps to.
	 */
	public DeviceParamterHelper() {
		super();
		
		putdinfo(DeviceParamter.DeviceParamTrmnlNo,		8);
		putdinfo(DeviceParamter.DeviceParamMerchNo,	15);
		putdinfo(DeviceParamter.DeviceParamBatchNo,	6);
		putdinfo(DeviceParamter.DeviceParamFlowNo,		6);
		putdinfo(DeviceParamter.DeviceParamSignFlag,	1);
		putdinfo(DeviceParamter.DeviceParamSettleFlag,	1);
		putdinfo(DeviceParamter.DeviceParamParamterVersion,16);
		putdinfo(DeviceParamter.DeviceParamParamterTaskId,8);
		putdinfo(DeviceParamter.DeviceParamSoftVersion,	11);
		putdinfo(DeviceParamter.DeviceParamSoftTaskId,	8);
		putdinfo(DeviceParamter.DeviceParamMerchNm,		60);
		putdinfo(DeviceParamter.DeviceParamDebitTotalAmount,4,4);
		putdinfo(DeviceParamter.DeviceParamDebitTotalCount,4,4);
		putdinfo(DeviceParamter.DeviceParamCreditTotalAmount,4,4);
		putdinfo(DeviceParamter.DeviceParamCreditTotalCount,4,4);
		putdinfo(DeviceParamter.DeviceParamSignedDate,	14);
		putdinfo(DeviceParamter.DeviceParamLastOrderPrintStatus,1);	
		putdinfo(DeviceParamter.DeviceParamMerchCode,	11);
		putdinfo(DeviceParamter.DeviceParamPosYear,	4);
		putdinfo(DeviceParamter.DeviceParamUpadteUrl,	64);


		putdinfo(DeviceParamter.DeviceParamPosDate,	14);
		putdinfo(DeviceParamter.DeviceParamUnconfirmRecord,4,4);//未确认交易笔数
		putdinfo(DeviceParamter.DeviceParamTmsFlag,	1);//TMS解锁标志
		putdinfo(DeviceParamter.DeviceParamPosSN,	30);
	
	}

	/**
	 * Next free offset; once the constructor finishes it equals the layout length.
	 */
	int index = 0;
	/**
	 * Stores {length, offset, type} for the parameter and then advances the offset by length.
	 */
	void putdinfo(DeviceParamter p,int len,int type)
	{
		
		dinfo.put(p, new int[]{len,index,type});
		index += len;
	}
	void putdinfo(DeviceParamter p,int len)
	{

		putdinfo(p, len, 0);	


	}
	/**
	 * Sends command 32770 with a zero byte, the offset masked to 16 bits, and then params. Returns
	 * true only when the exchange succeeds and the status byte is 0x00.
	 */
	boolean SetDeviceParams(int index, byte[] params)
	{
		
		MessageSend send = new MessageSend(32770);
		send.Add((byte)0);		
		send.Add((short)(index & 0xffff));		
		send.AddLL(params);
		
		MessageRecv retMap = MessageComm.blue_comm_prc(send);		
		SetDeviceParamsResult result = new SetDeviceParamsResult();		
		result.commResult = retMap.getCommRet();		
		if(result.commResult == CommEnum.COMMRET.NOERROR)
		{			
			if(retMap.readByte() == 0x00)//0x00操作成功；0x01操作失败；			
			{		
								
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns null on a communication error or a failure status byte.
	 */
	byte[] GetDeviceParams(int index, int len)
	{
		MessageSend send = new MessageSend(32771);
		send.Add((short)(index & 0xffff));
		send.Add((short)(len & 0xffff));
		
		MessageRecv retMap = MessageComm.blue_comm_prc(send);
		GetDeviceParamsResult result = new GetDeviceParamsResult();		
		result.commResult = retMap.getCommRet();
		if(result.commResult == CommEnum.COMMRET.NOERROR)
		{	
			byte[] b;			
			
			result.bsucc = retMap.readByte() == 0x00;//0x00操作成功；0x01操作失败；		    
			if (!result.bsucc)
				return null;
				
			
			b = retMap.readLLByte();	
			// pad short replies up to the requested length
			if (b.length < len)
			{
				// The new array is zero-filled, so a 3-byte reply to a 6-byte request comes back
				// as those 3 bytes plus 3 zeros. Longer replies pass through unchanged.
				byte[] ret = new byte[len];
				System.arraycopy(b, 0, ret, 0, b.length);
				return ret;
			}
			return b;
		}
		return null;
	}
	/**
	 * The post-decrement lets nTry values 3, 2 and 1 through, so there are at most three attempts;
	 * the result is null only if all of them fail.
	 */
	byte[] GetDeviceParams2(int index, int len)
	{
		byte[] ret = null;
		int nTry = 3;
		while(nTry-->0 && ret == null)
		{
			ret =GetDeviceParams(index, len);
		}
		return ret;
	}
	
	/**
	 * Types 1, 2 and 4 parse decimal text, so non-numeric input throws NumberFormatException, and
	 * type 1 accepts only -128 to 127.
	 */
	void valtobuff(byte[] buff ,int index, DeviceParamter p,String value)
	{
	
		int[] params = dinfo.get(p);
		int len = params[0];
		int type = 0;
		if (params.length > 2)
			type = params[2];
		switch (type) {
		case 1:
			buff[index] = Byte.parseByte(value);
			break;
		case 2:
			Misc.Int2ToByte(Short.parseShort(value), buff, index, 2);
			break;
		case 4:
			Misc.Int2ToByte(Integer.parseInt(value), buff, index, 4);
			break;
		case 0:
			// The text is copied into a zeroed array of the field length, so shorter text is
			// zero-padded and longer text is truncated; a null conversion leaves buff untouched.
			byte[] bytes = Misc.StrToBytes(value);
			if (bytes !=null) {
				byte[] d = new byte[len];
				System.arraycopy(bytes, 0, d, 0, Math.min(bytes.length, len));
				System.arraycopy(d, 0, buff, index, len);
			}
			break;
		default:
			break;
		}
	}
	
	void savetobuff(byte[] buff ,DeviceParamter p,String value)
	{	

		int[] params = dinfo.get(p);
		int index = params[1];
		valtobuff(buff, index, p, value);
	}
	/**
	 * Does the reverse of valtobuff. Type 1 prints a signed byte, so a stored 0xFF reads back as
	 * -1.
	 */
	String bufftoval(byte[] buff,int index,DeviceParamter p)
	{
		String ret = null;

		int[] params = dinfo.get(p);
		int len = params[0];
		int type = 0;
		if (params.length > 2)
			type = params[2];
		switch (type) {
		case 1:
			ret = String.valueOf(buff[index]);
			break;
		case 2:
			ret = String.valueOf(Misc.BytesToInt(buff, index, 2));
			break;
		case 4:
			ret = String.valueOf(Misc.BytesToInt(buff, index, 4));
			break;
		case 0:
			ret = Misc.BytesToStrByJniGBK(buff, index, len);
			break;
		default:
			break;
		}
		return ret;
	}
	String loadfrombuff(byte[] buff ,DeviceParamter p)
	{
		
		int[] params = dinfo.get(p);
		int index = params[1];

		return bufftoval(buff , index, p);
	}

	/**
	 * Asks for index+1 bytes from offset 0, which is 300 bytes for this layout.
	 */
	byte[] GetDeviceParamsall()
	{
		return GetDeviceParams2(0, index+1);
	}

	/**
	 * Encodes the value into a buffer of exactly the field length at position 0 and sends it to
	 * the field's offset. Unregistered keys are only logged, and the caller gets no indication of
	 * whether the write was accepted.
	 */
	public void addParameter(DeviceParamter parameter, String value)
	{
		if(!dinfo.containsKey(parameter))
		{
			Log.e(TAG, "addParameter " + parameter.name());
			return;
		}
		int[] params;

		params = dinfo.get(parameter);
		
		int len = params[0];
		int  index = params[1];

		byte[] r =new byte[len];
		valtobuff(r, 0, parameter, value);
		SetDeviceParams(index,r);		
	}


	/**
	 * A registered key reads only its own bytes and decodes them from position 0, giving null when
	 * all read attempts fail.
	 */
	public String getParameter(DeviceParamter parameter) {
		if(!dinfo.containsKey(parameter))
		{
			String ret = null;
			if(parameter == DeviceParamter.DeviceParamPosSN)
			{
				ReadPosInfoResult r = Controler.ReadPosInfo();
				if (r.commResult == CommEnum.COMMRET.NOERROR)
				{
					ret = r.sn;
					return ret;
				}
			}
			if(parameter == DeviceParamter.DeviceParamPosDate)
			{
				GetDateTimeResult r = Controler.GetDatetime();
				if (r.commResult == CommEnum.COMMRET.NOERROR)
				{
					ret = r.datetime;
					return ret;
				}


			}
			
			if(parameter == DeviceParamter.DeviceParamPosYear)
			{
				GetDateTimeResult r = Controler.GetDatetime();
				if (r.commResult == CommEnum.COMMRET.NOERROR)
				{
					ret = r.datetime.substring(0,4);
					return ret;
				}
	

			}
			if(ret == null)
				Log.e(TAG, "getParameter error " + parameter.name());
			return ret;
		}
		int[] params;

		params = dinfo.get(parameter);
		
		int len = params[0];
		int  index = params[1];
		
		byte[] r =GetDeviceParams2(index,len);
		return r == null ? null : bufftoval(r , 0, parameter);
	}

	/**
	 * Read-modify-write: the whole block is read first so fields absent from the map keep their
	 * device values, then it is written back in one command. Unregistered keys are skipped. When
	 * the block cannot be read nothing is written and -1 is returned, else 0.
	 */
	public int addParameters(Map<DeviceParamter,String> parameters) {
		byte[] olddata = GetDeviceParamsall();
		if (olddata == null)
			return -1;
		for(Map.Entry<DeviceParamter,String> entry : parameters.entrySet())
		{
			DeviceParamter p = entry.getKey();
			String value = entry.getValue();
			if(dinfo.containsKey(p))
				savetobuff(olddata,p,value);
		}
		// The boolean from SetDeviceParams is not checked, so 0 comes back even when the device
		// refuses the write.
		SetDeviceParams(0, olddata);
		return 0;
	}

	/**
	 * An empty list returns an empty map without any device traffic. Registered names share one
	 * block read and map to null if that read failed, while other names go through getParameter
	 * one by one. Repeated names collapse into a single entry.
	 */
	public Map<DeviceParamter,String> getParameters(List<DeviceParamter> names)
	{
		Map<DeviceParamter,String> ret = new HashMap<DeviceParamter, String>();
		if(names.size()==0)
			return ret;
		byte[] olddata = GetDeviceParamsall();
		for(DeviceParamter p : names)
		{
			if(dinfo.containsKey(p))
				ret.put(p, olddata == null ? null : loadfrombuff(olddata,p));
			else
				ret.put(p, getParameter(p));

		}
		return ret;
	}

}
