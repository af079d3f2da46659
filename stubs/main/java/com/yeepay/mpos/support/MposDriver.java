/*
 * Stand-in for the outside yeepay mpos support library: only the members this SDK calls.
 */
package com.yeepay.mpos.support;

public interface MposDriver {
	MposDevice getCurrentDevice();

	boolean initDriver();
}
