/*
 * Stand-in for the outside yeepay mpos support library: only the members this SDK calls.
 */
package com.yeepay.mpos.support;

public interface MPosCardReader {
	void readCard(long amount, int timeout, MposCardListener listener);

	void emvSecondIssuance(String respCode, byte[] tag71Data, byte[] tag72Data, byte[] tag91Data);

	void cancel();

	void setInputPinMsg(String msg);

	void setReadCardMsg(String msg);
}
