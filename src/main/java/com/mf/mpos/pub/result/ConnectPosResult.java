/*
 * connectPos sets commResult to CONNFAIL exactly when bConnected is false.
 */
package com.mf.mpos.pub.result;

public class ConnectPosResult extends CommResult
{
	public boolean bConnected;
}
