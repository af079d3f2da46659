/*
 * Stand-in for the outside yeepay mpos support library: only the members this SDK calls.
 */
package com.yeepay.mpos.support;

public interface MposCardListener {
	void notifyReadCard();

	void cancelReadCard();

	void readCardSuccess(MposCardInfo cardInfo);

	void notifyPinInput();

	void inputPinSuccess(MposCardInfo cardInfo);

	void failReadCard();

	void emvSecondIssuanceSuccess(MposCardInfo cardInfo);

	void cancelPinInput();
}
