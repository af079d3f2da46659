/*
 * Defines the command codes a request frame can carry. MessageSend.createPacket writes a code as
 * two bytes, high byte first, so 0x3A21 goes out as 0x3A then 0x21.
 */
package com.mf.mpos.message;

public class MFSDKManager {
	
	/**
	 * Codes that share a high byte form a group, such as 0x3A21 to 0x3A24 here and 0x1C01 to
	 * 0x1C07 below.
	 */
	public static final int DOWNLOAD_KEK = 0x3A21;
	public static final int DOWNLOAD_MKEY = 0x3A22;
	public static final int DOWNLOAD_WKEY = 0x3A23;
	public static final int SELECT_KEY = 0x3A24;
	
	public static final int INPUT_PASSWORD = 0x1A21;
	public static final int CALC_MAC = 0x1A22;
	public static final int CALC_PIN = 0x1A23;
	
	//card--------------------------
	public static final int MAGNETIC_OPEN = 0xD121; 
	public static final int MAGNETIC_READ = 0xD122;

	public static final int SET_ICCARD_PUBKEY = 0x1C01;
	public static final int SET_AID_PARAMS = 0x1C02;
	public static final int SET_ICCARD_TRADE_ATTR = 0x1C03;
	public static final int GET_ICCARD_TRADE_DATA = 0x1C04;
	public static final int EXEC_ICCARD_STD = 0x1C05;
	public static final int EXEC_ICCARD_SECOND_AUTHORIZATION = 0x1C06;
	public static final int END_ICCARD_STD = 0x1C07;
	
	//-------sys ------	
	public static final int GET_DEVINFO = 0xF101;
	public static final int GET_RANDOM = 0xF102;	

	public static final int SET_MTCODE = 0XF201;
	public static final int GET_MTCODE = 0XF202;

    public static final int BEEP = 0x1D01;
	public static final int SET_DATETIME = 0x1D04;
	public static final int GET_DATETIME = 0x1D05;
	
	public static final int RESET = 0x1D08;
	public static final int SHUTDOWN = 0x1D0B;
	public static final int UPDATE = 0x1D09;
	public static final int COMMTEST = 0x1D0A;
	
	
}
