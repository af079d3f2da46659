/*
 * Holds the 8-byte MAC, which Controler.CalMac sets only on NOERROR.
 */
package com.mf.mpos.pub.result;

public class CalMacResult extends CommResult
{
	public byte[] macvalue;
}
