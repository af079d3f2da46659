/*
 * Part of the stand-in reader (a test device, not the SDK): a card handed to it. A magnetic card
 * is its tracks; a chip card also carries EMV tags, made from its track 2, and the outcome its
 * first generation gives.
 */
package standin;

import com.mf.mpos.pub.CommEnum.STARTEMVRESULT;
import com.mf.mpos.util.Misc;

import java.util.LinkedHashMap;
import java.util.Map;

public class Card {
	/** Track 2 "PAN=YYMMSSS..." (empty: the stripe cannot be read) and track 3. */
	public final String track2, track3;
	public final boolean chip;
	/** The chip's data by hex tag. */
	public final Map<String, byte[]> tags = new LinkedHashMap<String, byte[]>();
	public STARTEMVRESULT outcome = STARTEMVRESULT.ONLINE;

	Card(String track2, String track3, boolean chip) {
		this.track2 = track2;
		this.track3 = track3;
		this.chip = chip;
	}

	public static Card magnetic(String track2, String track3) {
		return new Card(track2, track3, false);
	}

	/** A chip card of UnionPay's debit AID; its stripe holds the same track 2. */
	public static Card chip(String track2, STARTEMVRESULT outcome) {
		Card c = new Card(track2, "", true);
		c.outcome = outcome;
		String t2 = track2.replace('=', 'D');
		c.put("5A", bcd(c.pan()));
		c.put("5F24", bcd(c.expiry() + "31"));
		c.put("5F34", new byte[] { 1 });
		c.put("57", bcd(t2));
		c.put("4F", bcd("A000000333010101"));
		c.put("84", bcd("A000000333010101"));
		c.put("50", "UnionPay Debit".getBytes());
		c.put("9F12", "PBOC DEBIT".getBytes());
		c.put("82", bcd("7C00"));
		c.put("8F", new byte[] { 8 });
		c.put("9F36", bcd("0001"));
		c.put("9F10", bcd("07010103A0A000010A01000000000000"));
		return c;
	}

	public Card put(String tag, byte[] value) {
		tags.put(tag, value);
		return this;
	}

	/** Hex digits packed two to a byte, an odd count padded with F. */
	static byte[] bcd(String digits) {
		return Misc.asc2hex(digits, digits.length(), 0);
	}

	String pan() {
		return track2.substring(0, track2.indexOf('='));
	}

	String expiry() {
		int e = track2.indexOf('=') + 1;
		return track2.substring(e, e + 4);
	}

	String serviceCode() {
		int e = track2.indexOf('=') + 5;
		return track2.substring(e, e + 3);
	}
}
