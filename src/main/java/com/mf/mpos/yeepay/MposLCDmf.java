/*
 * Implements the LCD interface with clear and showMesg doing nothing.
 */
package com.mf.mpos.yeepay;

import com.yeepay.mpos.support.MposLCD;

public class MposLCDmf implements MposLCD {

	@Override
	public void clear() {
	}

	@Override
	public void showMesg(String msg, int line) {

	}

}
