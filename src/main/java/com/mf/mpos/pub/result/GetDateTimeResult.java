/*
 * datetime is read from 7 BCD reply bytes, only on NOERROR.
 */
package com.mf.mpos.pub.result;

public class GetDateTimeResult extends CommResult
{
	public String datetime;	//yyyyMMddHHmmss
}
