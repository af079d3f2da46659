/*
 * Stand-in for the outside yeepay mpos support library: only the members this SDK calls.
 */
package com.yeepay.mpos.support;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface MposDevice {
	void addParameter(DeviceParamter key, String value);

	void addParameters(Map<DeviceParamter, String> param);

	String getParameter(DeviceParamter key);

	Map<DeviceParamter, String> getParameters(List<DeviceParamter> keylist);

	boolean addICCParameter(byte[] iccParameterData);

	boolean addPulbicKey(byte[] ksn, byte[] publicKeyData);

	byte[] calMac(byte[] macdata);

	boolean clearAllAID();

	boolean clearAllCAPublicKey(byte[] xData);

	void destory();

	void disconnect();

	Date getDeviceDate();

	String getDeviceSn();

	int getIncreaseFlowNo();

	MposLCD getLCD();

	MPosCardReader getMposCardReader();

	MposPrinter getPrinter();

	MposStore getStore();

	boolean hasLCD();

	boolean hasPinKeyboard();

	boolean hasPrinter();

	boolean isAlive();

	byte[] loadMasterKey(byte[] masterkey);

	boolean loadMasterKey(byte[] key, byte[] checkValue);

	boolean loadWorkingKey(MposWorkingKeyType type, byte[] key, byte[] checkValue);

	void setDeviceDate(Date date);
}
