/*
 * loadResult is true when the result byte is 0; checkvalue holds 4 bytes.
 */
package com.mf.mpos.pub.result;

public class LoadMainKeyResult extends CommResult
{
	public boolean loadResult;
	public byte[] checkvalue;
}
