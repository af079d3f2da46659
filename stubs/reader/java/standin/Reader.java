/*
 * Stand-in reader: a plain test terminal, not the SDK and unknown to it. It speaks the SDK's frame
 * protocol over whatever link serves it (ReaderBluetooth, ReaderAudio): a request "MF", BCD
 * length, '/', command, ID, payload, 0x02, LRC is checked and answered with the same command,
 * ID + 1, a two-digit status and the payload that Controler's table lays out. Every answer is
 * computed from what was sent, the card handed to it and what it keeps: its clock, the 300-byte
 * parameter block, keys (DES from the JDK), AIDs and CA keys.
 */
package standin;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.EMVDEALONLINERSP;
import com.mf.mpos.pub.CommEnum.STARTEMVRESULT;
import com.mf.mpos.pub.CommEnum.SWIPECARDTYPE;
import com.mf.mpos.pub.EmvTlvData;
import com.mf.mpos.util.Misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Reader {
	/** The key-encryption key a main key sent as KEK_FIXED is encrypted under. */
	public static final byte[] FIXED_KEK = Card.bcd("0123456789ABCDEFFEDCBA9876543210");

	static final int RESET = 0x1D08, DEVINFO = 0xF101, GETTIME = 0x1D05, SETTIME = 0x1D04, OPEN = 0xD121,
			MAGREAD = 0xD122, EMVSTART = 0x1C05, EMVDATA = 0x1C04, EMVONLINE = 0x1C06, EMVEND = 0x1C07,
			AID = 0x1C02, CAPK = 0x1C01, MAINKEY = 0x3A22, WORKKEY = 0x3A23, MAC = 0x1A22, PARAMSET = 32770,
			PARAMGET = 32771, MAGENC = 32773, ICENC = 32774, KSN = 32775, TRANSPIN = 6693;
	static final String[] FIELD55 = { "9F26", "9F27", "9F10", "9F37", "9F36", "95", "9A", "9C", "9F02", "5F2A",
			"82", "9F1A", "9F03", "9F33", "9F34", "9F35", "84", "9F09", "9F41" };
	/** Tag 9C by TRANSTYPE. */
	static final int[] TRANSCODE = { 0x31, 0x00, 0x03, 0x00, 0x20, 0x20, 0x20, 0x20, 0x20 };
	static final Object CANCEL = "cancel", BADSWIPE = "bad swipe", TIMEOUT = "timeout";
	static final SimpleDateFormat CLOCK = new SimpleDateFormat("yyyyMMddHHmmss");

	public final String sn, posVer, dataVer;
	long clockOffset;
	final byte[] params = new byte[300];
	byte[] mainKey = new byte[16], pinKey = new byte[16], macKey = new byte[16];
	boolean inited;
	final Map<String, Map<String, byte[]>> aids = new HashMap<String, Map<String, byte[]>>();
	final Map<String, Map<String, byte[]>> caKeys = new HashMap<String, Map<String, byte[]>>();
	int seq;
	long ksn;
	final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	Card card;
	/** The last transaction's own tags, kept until the next StartEmv or RESET. */
	Map<String, byte[]> emv;
	/** The first generation's result, until the issuer's response has been given to the card. */
	STARTEMVRESULT result;
	final Random random = new Random();
	byte[] lastReply;
	volatile boolean waiting;
	/** What the last card request showed: its name, amount and message. */
	public volatile String[] display = {};
	/** Test's own call: the next answer is preceded by a late copy of the one before. */
	public volatile boolean staleNext;
	/** Test's own call: these bytes go out ahead of the next answer, as noise on the line. */
	public volatile byte[] noiseNext;
	/** Test's own call: after this many more answers the link closes in place of the next one. */
	public volatile int dropAfter = -1;
	/** Test's own call: parameter reads answer failure with no data; writes still work. */
	public volatile boolean paramReadFails;

	public Reader(String sn, String posVer, String dataVer) {
		this.sn = sn;
		this.posVer = posVer;
		this.dataVer = dataVer;
	}

	/** A card swiped or inserted. */
	public void present(Card c) {
		events.add(c);
	}

	public void userCancel() {
		events.add(CANCEL);
	}

	public void badSwipe() {
		events.add(BADSWIPE);
	}

	/** Waits until the reader waits for a card. */
	public boolean awaitWaiting(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!waiting && System.currentTimeMillis() < end)
			Thread.sleep(5);
		return waiting;
	}

	/** Answers the frames read from in on out until the link closes. */
	public void serve(final InputStream in, final OutputStream out) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						byte[] f = readFrame(in);
						byte[] r = f == null ? null : answer(f, in);
						if (r == null)
							continue;
						if (dropAfter == 0) {
							out.close();
							return;
						}
						if (dropAfter > 0)
							dropAfter--;
						if (noiseNext != null) {
							out.write(noiseNext);
							noiseNext = null;
						}
						if (staleNext && lastReply != null) {
							staleNext = false;
							out.write(lastReply);
						}
						out.write(r);
						lastReply = r;
					}
				} catch (IOException e) {
					// the link closed
				}
			}
		}, "stand-in reader");
		t.setDaemon(true);
		t.start();
	}

	static int bcd(int b) {
		return (b >> 4) * 10 + (b & 0x0F);
	}

	/** The next frame, or null when its LRC or terminator is wrong. */
	static byte[] readFrame(InputStream in) throws IOException {
		while (in.read() != 'M')
			;
		if (in.read() != 'F')
			return null;
		int h = in.read(), l = in.read();
		int n = bcd(h) * 100 + bcd(l);
		byte[] f = new byte[n + 6];
		f[0] = 'M';
		f[1] = 'F';
		f[2] = (byte) h;
		f[3] = (byte) l;
		for (int p = 4; p < f.length;)
			p += in.read(f, p, f.length - p);
		return lrc(f) == f[n + 5] && f[n + 4] == 2 ? f : null;
	}

	/** XOR from the length bytes through the 0x02 terminator. */
	static byte lrc(byte[] f) {
		byte x = 0;
		for (int i = 2; i < f.length - 1; i++)
			x ^= f[i];
		return x;
	}

	static byte[] frame(int cmd, int id, int status, byte[] payload) {
		int n = 6 + payload.length;
		byte[] r = new byte[n + 6];
		byte[] head = { 'M', 'F', (byte) (n / 1000 << 4 | n / 100 % 10), (byte) (n / 10 % 10 << 4 | n % 10), '/',
				(byte) (cmd >> 8), (byte) cmd, (byte) id, (byte) ('0' + status / 10), (byte) ('0' + status % 10) };
		System.arraycopy(head, 0, r, 0, head.length);
		System.arraycopy(payload, 0, r, 10, payload.length);
		r[n + 4] = 2;
		r[n + 5] = lrc(r);
		return r;
	}

	/** The answer to a frame, or null when a newer frame arrived while it waited for a card. */
	synchronized byte[] answer(byte[] f, InputStream in) throws IOException {
		int cmd = (f[5] & 0xFF) << 8 | (f[6] & 0xFF);
		Req q = new Req(f, 8, f.length - 2);
		Out o = new Out();
		int status;
		try {
			status = handle(cmd, q, o, in) ? COMMRET.NOERROR.ordinal() : COMMRET.OTHERERR.ordinal();
		} catch (Abandoned e) {
			return null;
		} catch (RuntimeException e) {
			status = COMMRET.OTHERERR.ordinal();
		}
		if (status != COMMRET.NOERROR.ordinal())
			o.reset();
		return frame(cmd, (f[7] + 1) & 0x7F, status, o.toByteArray());
	}

	static class Abandoned extends RuntimeException {
	}

	/** Fills o with the answer's payload; false answers OTHERERR. */
	boolean handle(int cmd, Req q, Out o, InputStream in) throws IOException {
		switch (cmd) {
		case RESET:
			emv = null;
			return true;
		case EMVEND:
			// the phone's flow ends; the card's answer to an issuer response stays possible
			return true;
		case DEVINFO:
			o.text(sn);
			o.write(inited ? 1 : 0);
			o.write(1);
			o.text(posVer);
			o.text(dataVer);
			o.text("");
			return true;
		case GETTIME:
			o.bytes(Card.bcd(now()));
			return true;
		case SETTIME:
			try {
				clockOffset = CLOCK.parse(Misc.hex2asc(q.bytes(7))).getTime() - System.currentTimeMillis();
			} catch (java.text.ParseException e) {
				return false;
			}
			return true;
		case OPEN:
			return open(q, o, in);
		case MAGREAD:
			return magread(q, o);
		case EMVSTART:
			return startEmv(q, o);
		case EMVDATA:
			return emvData(q, o);
		case EMVONLINE: {
			boolean online = q.u8() == 1;
			byte[] tlv = q.ll();
			if (emv == null)
				return false;
			emv.putAll(tlvMap(tlv));
			boolean ok = online && result == STARTEMVRESULT.ONLINE;
			result = null;
			emv.put("9F27", new byte[] { (byte) (ok ? 0x40 : 0x00) });
			emv.put("9F26", ac());
			o.write((ok ? EMVDEALONLINERSP.SUCC : EMVDEALONLINERSP.FAIL).ordinal());
			return true;
		}
		case AID:
		case CAPK: {
			Map<String, Map<String, byte[]>> store = cmd == AID ? aids : caKeys;
			int action = q.u8();
			Map<String, byte[]> m = tlvMap(q.ll());
			if (action != 0) {
				store.clear();
				return true;
			}
			if (!m.containsKey("9F06") || (cmd == CAPK && !(m.containsKey("9F22") && m.containsKey("DF02"))))
				return false;
			store.put(hex(m.get("9F06")) + (cmd == CAPK ? hex(m.get("9F22")) : ""), m);
			return true;
		}
		case MAINKEY: {
			boolean verify = q.u8() == 1;
			q.bytes(3);
			byte[] key = des(false, FIXED_KEK, cat(q.ll(), q.ll()));
			byte[] kcv = kcv(key);
			boolean ok = !verify || Arrays.equals(kcv, q.ll());
			if (ok) {
				mainKey = key;
				inited = true;
			}
			o.write(ok ? 0 : 1);
			o.bytes(kcv);
			return true;
		}
		case WORKKEY: {
			q.bytes(2);
			int kind = q.u8();
			byte[] key = des(false, mainKey, q.ll());
			q.ll();
			byte[] check = q.ll();
			boolean ok = (kind == 1 || kind == 2) && (check.length == 0 || Arrays.equals(kcv(key), check));
			if (ok && kind == 1)
				pinKey = key;
			else if (ok)
				macKey = key;
			o.write(ok ? 0 : 1);
			return true;
		}
		case MAC:
			q.u8();
			o.bytes(mac(macKey, q.ll()));
			return true;
		case PARAMSET: {
			q.u8();
			int off = q.u16();
			byte[] d = q.ll();
			boolean ok = off + d.length <= params.length;
			if (ok)
				System.arraycopy(d, 0, params, off, d.length);
			o.write(ok ? 0 : 1);
			return true;
		}
		case PARAMGET: {
			int off = q.u16(), n = q.u16();
			int m = paramReadFails ? 0 : Math.max(0, Math.min(n, params.length - off));
			o.write(m == n ? 0 : 1);
			o.ll(Arrays.copyOfRange(params, off, off + m));
			return true;
		}
		case KSN:
			o.bytes(ksn().getBytes());
			return true;
		case MAGENC:
		case ICENC:
			return encryptedRead(cmd, q, o);
		case TRANSPIN: {
			byte[] pin = q.bytes(8);
			String acct = new String(q.rest());
			byte[] block = Card.bcd("0000" + acct.substring(acct.length() - 13, acct.length() - 1));
			for (int i = 0; i < 8; i++)
				block[i] ^= pin[i];
			o.bytes(des(true, pinKey, block));
			return true;
		}
		default:
			return false;
		}
	}

	boolean open(Req q, Out o, InputStream in) throws IOException {
		String name = q.text();
		String amount = Misc.hex2asc(q.bytes(6));
		int timeout = q.u8();
		q.u8();
		display = new String[] { name, amount, q.text() };
		Object ev = waitCard(timeout, in);
		SWIPECARDTYPE t;
		if (ev instanceof Card) {
			card = (Card) ev;
			t = card.chip ? SWIPECARDTYPE.ICCARD : SWIPECARDTYPE.MAGCARD;
		} else {
			t = ev == CANCEL ? SWIPECARDTYPE.USERCACEL : ev == BADSWIPE ? SWIPECARDTYPE.CHECKERR : SWIPECARDTYPE.TIMEOVER;
		}
		o.write(t.ordinal());
		return true;
	}

	Object waitCard(int seconds, InputStream in) throws IOException {
		waiting = true;
		try {
			long end = System.currentTimeMillis() + seconds * 1000L;
			while (System.currentTimeMillis() < end) {
				Object ev = events.poll(20, TimeUnit.MILLISECONDS);
				if (ev != null)
					return ev;
				if (in.available() > 0)
					throw new Abandoned();
			}
			return TIMEOUT;
		} catch (InterruptedException e) {
			throw new Abandoned();
		} finally {
			waiting = false;
		}
	}

	/** Tracks in plain text or, encrypted under the main key, as hex; the PAN masked on request. */
	boolean magread(Req q, Out o) {
		boolean encrypt = q.u8() == 0;
		boolean mask = q.u8() == 1;
		if (card == null || card.track2.length() == 0)
			return false;
		String t2 = card.track2, t3 = card.track3;
		o.write(t2.length());
		o.text(encrypt ? hex(encrypt(t2.getBytes())) : t2);
		o.write(t3.length());
		o.text(encrypt && t3.length() > 0 ? hex(encrypt(t3.getBytes())) : t3);
		o.text(mask ? mask(card.pan(), '*') : card.pan());
		o.bytes(Card.bcd(card.expiry()));
		o.bytes(card.serviceCode().getBytes());
		o.bytes(random(4));
		return true;
	}

	boolean startEmv(Req q, Out o) {
		String amount = Misc.hex2asc(q.bytes(6)), other = Misc.hex2asc(q.bytes(6));
		int transtype = q.u8();
		q.bytes(2);
		boolean force = q.u8() == 0;
		if (card == null || !card.chip)
			return false;
		String aid = hex(card.tags.get("4F"));
		Map<String, byte[]> aidParams = aids.get(aid);
		result = aidParams == null ? STARTEMVRESULT.FAIL : card.outcome;
		if (result == STARTEMVRESULT.ACCEPT && force)
			result = STARTEMVRESULT.ONLINE;
		emv = null;
		if (aidParams != null) {
			emv = new HashMap<String, byte[]>();
			String[] terminal = { "5F2A", "0156", "9F1A", "0156", "9F33", "E0E1C8", "9F35", "22", "9F09", "0020",
					"9F40", "6000F0A001", "9F39", "05", "9F34", "420300" };
			for (int i = 0; i < terminal.length; i += 2)
				emv.put(terminal[i], Card.bcd(terminal[i + 1]));
			emv.putAll(aidParams);
			String now = now();
			emv.put("9F02", Card.bcd(amount));
			emv.put("9F03", Card.bcd(other));
			emv.put("9C", new byte[] { (byte) TRANSCODE[transtype] });
			emv.put("9A", Card.bcd(now.substring(2, 8)));
			emv.put("9F21", Card.bcd(now.substring(8)));
			emv.put("9F37", random(4));
			emv.put("9F1E", sn.substring(Math.max(0, sn.length() - 8)).getBytes());
			emv.put("9F41", Card.bcd(String.format("%08d", ++seq)));
			byte[] atc = new byte[2];
			Misc.Int2ToByte(Misc.BytesToInt(card.tags.get("9F36"), 0, 2) + 1, atc, 0, 2);
			card.put("9F36", atc);
			boolean ca = caKeys.containsKey(aid.substring(0, 10) + hex(card.tags.get("8F")));
			emv.put("95", new byte[] { (byte) (ca ? 0 : 0x80), 0, 0, 0, 0 });
			emv.put("9B", new byte[] { (byte) (ca ? 0xE8 : 0x68), 0 });
			emv.put("9F27", new byte[] { (byte) (result == STARTEMVRESULT.ONLINE ? 0x80 : result == STARTEMVRESULT.ACCEPT ? 0x40 : 0) });
			emv.put("9F26", ac());
		}
		o.write(result.ordinal());
		return true;
	}

	boolean emvData(Req q, Out o) {
		int mode = q.u8();
		if (mode == 2) {
			if (card == null || !card.chip)
				return false;
			for (String t : new String[] { "5F34", "5A", "57", "5F24" })
				o.ll(card.tags.get(t));
			return true;
		}
		if (emv == null)
			return false;
		List<String> tags = new ArrayList<String>();
		if (mode == 0) {
			tags = tagList(q.ll());
		} else {
			emv.put("9C", new byte[] { (byte) TRANSCODE[q.u8()] });
			tags.addAll(Arrays.asList(FIELD55));
			if (q.u8() == 1)
				tags.addAll(Arrays.asList("5A", "57", "5F34"));
		}
		o.bytes(emv.get("9F37"));
		o.ll(tlv(tags));
		return true;
	}

	/** Commands 32773 (magnetic, with a status byte first) and 32774 (IC, with the asked tags). */
	boolean encryptedRead(int cmd, Req q, Out o) {
		byte[] rnd = q.bytes(4);
		q.ll();
		boolean ic = cmd == ICENC;
		if (ic && emv == null)
			return false;
		String t2 = card == null ? "" : ic ? Misc.removef(hex(tag("57"))) : card.track2;
		String t3 = card == null || ic ? "" : card.track3;
		if (!ic) {
			o.write(t2.length() == 0 ? 1 : 0);
			if (t2.length() == 0)
				return true;
		}
		ksn++;
		int sep = Math.max(t2.indexOf('='), t2.indexOf('D'));
		byte[] enc = cat(encrypt(Arrays.copyOf(Card.bcd(t2.replace('=', 'D')), 24)), t3.length() > 0 ? encrypt(Card.bcd(t3.replace('=', 'D'))) : new byte[0]);
		o.bytes(ksn().getBytes());
		o.ll(enc);
		o.write(0);
		o.write(t2.length());
		o.write(t3.length());
		o.bytes(rnd);
		o.ll(Card.bcd(mask(t2.substring(0, sep), 'F')));
		o.bytes(Card.bcd(t2.substring(sep + 1, sep + 5)));
		o.bytes(t2.substring(sep + 5, sep + 8).getBytes());
		o.bytes(mac(macKey, cat(enc, rnd)));
		if (ic) {
			o.ll(tag("5F34"));
			o.ll(tlv(tagList(q.ll())));
		}
		return true;
	}

	/** Tags written one after another, each as long as BER says. */
	static List<String> tagList(byte[] b) {
		List<String> tags = new ArrayList<String>();
		for (int i = 0; i < b.length;) {
			int s = i++;
			if ((b[s] & 0x1F) == 0x1F)
				while ((b[i++] & 0x80) != 0)
					;
			tags.add(hex(Arrays.copyOfRange(b, s, i)));
		}
		return tags;
	}

	/** The reader's clock, yyyyMMddHHmmss. */
	String now() {
		return CLOCK.format(new Date(System.currentTimeMillis() + clockOffset));
	}

	String ksn() {
		return (sn + "00000000000000000000").substring(0, 20) + String.format("%016X", ksn);
	}

	byte[] tag(String t) {
		byte[] v = emv == null ? null : emv.get(t);
		return v != null || card == null ? v : card.tags.get(t);
	}

	byte[] tlv(List<String> tags) {
		byte[] b = new byte[2048];
		int n = 0;
		for (String t : tags) {
			byte[] v = tag(t);
			if (v != null) {
				byte[] tb = Card.bcd(t);
				n += Misc.packTlv(b, n, tb, tb.length, v, v.length);
			}
		}
		return Arrays.copyOf(b, n);
	}

	static Map<String, byte[]> tlvMap(byte[] data) {
		Vector<EmvTlvData> v = new Vector<EmvTlvData>();
		Misc.unPackTlv(v, data, data.length);
		Map<String, byte[]> m = new HashMap<String, byte[]>();
		for (EmvTlvData d : v)
			m.put(hex(d.tag), d.data);
		return m;
	}

	/** The card's cryptogram over amount, unpredictable number, ATC and CID, under a key of its PAN. */
	byte[] ac() {
		return mac(Arrays.copyOf(card.tags.get("5A"), 16), cat(cat(emv.get("9F02"), emv.get("9F37")),
				cat(card.tags.get("9F36"), emv.get("9F27"))));
	}

	static String mask(String pan, char c) {
		StringBuilder b = new StringBuilder(pan.substring(0, 6));
		for (int i = 6; i < pan.length() - 4; i++)
			b.append(c);
		return b.append(pan.substring(pan.length() - 4)).toString();
	}

	byte[] random(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	byte[] encrypt(byte[] data) {
		return des(true, mainKey, Arrays.copyOf(data, (data.length + 7) / 8 * 8));
	}

	static String hex(byte[] b) {
		return Misc.hex2asc(b);
	}

	static byte[] cat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** DES for an 8-byte key, triple DES (K1 K2 K1) for a 16-byte one, ECB. */
	public static byte[] des(boolean encrypt, byte[] key, byte[] data) {
		try {
			String alg = key.length == 8 ? "DES" : "DESede";
			byte[] k = key.length == 8 ? key : cat(key, Arrays.copyOf(key, 8));
			Cipher c = Cipher.getInstance(alg + "/ECB/NoPadding");
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, alg));
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The first 4 bytes of 8 zero bytes encrypted under the key. */
	public static byte[] kcv(byte[] key) {
		return Arrays.copyOf(des(true, key, new byte[8]), 4);
	}

	/** MACALG.EBC: the data's 8-byte blocks XORed together, then encrypted. */
	public static byte[] mac(byte[] key, byte[] data) {
		byte[] x = new byte[8];
		for (int i = 0; i < data.length; i++)
			x[i % 8] ^= data[i];
		return des(true, key, x);
	}

	static class Req {
		final byte[] b;
		int p;
		final int end;

		Req(byte[] b, int p, int end) {
			this.b = b;
			this.p = p;
			this.end = end;
		}

		int u8() {
			return b[p++] & 0xFF;
		}

		int u16() {
			return u8() << 8 | u8();
		}

		byte[] bytes(int n) {
			if (p + n > end)
				throw new IllegalArgumentException("short payload");
			p += n;
			return Arrays.copyOfRange(b, p - n, p);
		}

		byte[] ll() {
			return bytes(bcd(u8()) * 100 + bcd(u8()));
		}

		String text() {
			return Misc.BytesToStr(ll());
		}

		byte[] rest() {
			return bytes(end - p);
		}
	}

	static class Out extends ByteArrayOutputStream {
		void bytes(byte[] b) {
			write(b, 0, b.length);
		}

		void ll(byte[] b) {
			bytes(Misc.byte2LLxx(b, b.length));
		}

		void text(String s) {
			ll(Misc.StrToBytes(s));
		}
	}
}
