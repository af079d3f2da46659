/*
 * Stand-in for the outside newwmlab bluetoothconn library: which RFCOMM socket kind a phone model
 * needs. Only the members this SDK calls.
 */
package com.newwmlab.bluetoothconn;

import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class DeviceDependency {
	/**
	 * Build.MODEL values whose Bluetooth stack needs the fixed channel or a secure socket.
	 */
	public static final Set<String> FIXCHANNEL_MODELS = new HashSet<String>();
	public static final Set<String> SECURE_MODELS = new HashSet<String>();

	public static boolean shouldUseFixChannel() {
		return FIXCHANNEL_MODELS.contains(Build.MODEL);
	}

	public static boolean shouldUseSecure() {
		return SECURE_MODELS.contains(Build.MODEL);
	}

	public static void Print() {
		Log.i("DeviceDependency", Build.MANUFACTURER + " " + Build.MODEL + " fixchannel=" + shouldUseFixChannel()
				+ " secure=" + shouldUseSecure());
	}
}
