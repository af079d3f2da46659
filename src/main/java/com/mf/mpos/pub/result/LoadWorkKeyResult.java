/*
 * loadResult is false on a link error or a nonzero result byte.
 */
package com.mf.mpos.pub.result;

public class LoadWorkKeyResult extends CommResult
{
	public boolean loadResult;
}
