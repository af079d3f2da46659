/*
 * Wraps android.util.Log at four levels, prefixing every tag with MPOS_ and logging only while the
 * compile-time DEBUG flag is true.
 */
package com.mf.mpos.util;

import android.util.Log;

public class Logger {
	final static public boolean DEBUG = true;
	final static public String _PRE = "MPOS_";
	public static void i(String tag,String msg)
	{
		if (DEBUG)
			Log.i(_PRE+tag, msg);
	}

	public static void d(String tag,String msg)
	{
		if (DEBUG)
			Log.d(_PRE+tag, msg);
	}

	public static void e(String tag,String msg)
	{
		if (DEBUG)
			Log.e(_PRE+tag, msg);
	}

	public static void v(String tag,String msg)
	{
		if (DEBUG)
			Log.v(_PRE+tag, msg);
	}

}
