package com.mf.mpos.pub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The connect address: options "key=value" separated by ';', such as
 * "audiosave=1;nsendpacksize=100". A part without '=' is the "mac" (a MAC or a Bluetooth device
 * name), so a bare "00:11:22:33:44:55" or "MP-1234" is the Bluetooth address.
 */
public class ModelConnectInfo {
	/**
	 * When the first socket kind fails, CommBluetooth tries the others.
	 */
	public static boolean autoblueconnect = true;

	public static Map<String, String> connectparse(String address) {
		Map<String, String> ret = new LinkedHashMap<String, String>();
		for (String part : address.split(";")) {
			int eq = part.indexOf('=');
			if (eq >= 0) {
				ret.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
			} else if (part.trim().length() > 0) {
				ret.put("mac", part.trim());
			}
		}
		return ret;
	}

	/**
	 * The numeric option values in address order: "audiosave=1;sendleading=300" gives {1, 300}.
	 */
	public static int[] AddressToValue(String address) {
		List<Integer> v = new ArrayList<Integer>();
		for (String s : connectparse(address).values()) {
			try {
				v.add(Integer.parseInt(s));
			} catch (NumberFormatException e) {
			}
		}
		int[] ret = new int[v.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = v.get(i);
		return ret;
	}
}
