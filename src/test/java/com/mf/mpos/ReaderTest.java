/*
 * Base for the device tests. Before each test it grants the Bluetooth permissions, builds a fresh
 * Reader and installs a Controler listener that records plug events. After each test it
 * disconnects, destroys the Controler and removes whichever Bluetooth or audio link the test made.
 * bluetooth() and audio() set up a link and connect to it. start, finish and call run blocking SDK
 * calls on a thread named app while the main looper is idled.
 */
package com.mf.mpos;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.EmvTagDef;
import com.mf.mpos.pub.EmvTlvData;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.util.Misc;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import standin.Card;
import standin.Reader;
import standin.ReaderAudio;
import standin.ReaderBluetooth;

/**
 * Runs the SDK as an app does against the stand-in reader: blocking calls on a worker thread while
 * the test thread idles the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTest {
	protected static final String MAC = "00:11:22:33:44:55", NAME = "MP-1001", SN = "SN2026121601";
	protected static final String CHIP_TRACK2 = "6217001234567890=271012012345678";
	/**
	 * Tracks use '=' as their separator; the tests read the PAN before it and the expiry and
	 * service code right after it.
	 */
	protected static final String TRACK2 = "6228480402564890018=25122201234567890", TRACK3 = "996228480402564890018=1561560000000000000003000000114000025120=000000000000=000000000000=000000";
	protected Application app;
	protected Reader reader;
	protected ReaderBluetooth bt;
	protected ReaderAudio audio;
	/** Plug events that reached Controler.listener. */
	protected final List<String> plugs = new CopyOnWriteArrayList<String>();

	@Before
	public void setUpReader() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		reader = new Reader(SN, "V2.1.0", "D20261201");
		Controler.listener = new Controler.IControlerListener() {
			@Override
			public void device_Plugin(String address) {
				plugs.add("in " + address);
			}

			@Override
			public void device_Plugout(String address) {
				plugs.add("out " + address);
			}
		};
	}

	@After
	public void tearDownReader() {
		// Destory runs before the link is removed. Once the Controler is destroyed, link loss no
		// longer reaches the listener, as the Bluetooth connect test checks.
		Controler.disconnectPos();
		Controler.Destory();
		if (bt != null)
			bt.remove();
		if (audio != null)
			audio.stop();
	}

	/** The reader in range over Bluetooth, and Controler connected to it. */
	protected void bluetooth() throws Exception {
		bt = new ReaderBluetooth(reader, MAC, NAME);
		Controler.Init(app, CommEnum.CONNECTMODE.BLUETOOTH, 0);
		assertTrue(call(() -> Controler.connectPos(MAC).bConnected));
	}

	/** The reader on the headphone jack, plugged, and Controler connected with these options. */
	protected void audio(String options) throws Exception {
		audio = new ReaderAudio(reader, app);
		audio.plug(true);
		Controler.Init(app, CommEnum.CONNECTMODE.AUDIO, 0);
		assertTrue(call(() -> Controler.connectPos(options).bConnected));
	}

	/** UnionPay debit's AID parameters, with its application version. */
	protected static byte[] aid() {
		byte[] b = new byte[64];
		// packTlv returns the bytes it wrote, so offsets chain. 9F06 with 8 bytes takes 2+1+8 =
		// 11, and 9F09 with 2 bytes takes 5, for 16 in all.
		int n = Misc.packTlv(b, 0, new byte[] { (byte) 0x9F, 0x06 }, 2, Misc.asc2hex("A000000333010101", 16, 0), 8);
		n += Misc.packTlv(b, n, EmvTagDef.EMV_TAG_9F09_TM_APPVERNO, 2, new byte[] { 0, 0x30 }, 2);
		return Arrays.copyOf(b, n);
	}

	/** UnionPay's CA public key 08. */
	protected static byte[] capk() {
		byte[] b = new byte[64];
		// Tags 9F06 (5 bytes), 9F22 (1 byte) and DF02 (16 bytes) take 8, 4 and 19 bytes, 31 in
		// all, which fits in the 64-byte buffer.
		int n = Misc.packTlv(b, 0, new byte[] { (byte) 0x9F, 0x06 }, 2, Misc.asc2hex("A000000333", 10, 0), 5);
		n += Misc.packTlv(b, n, new byte[] { (byte) 0x9F, 0x22 }, 2, new byte[] { 8 }, 1);
		n += Misc.packTlv(b, n, new byte[] { (byte) 0xDF, 0x02 }, 2, new byte[16], 16);
		return Arrays.copyOf(b, n);
	}

	/** The TLV of a GetEmvData answer, by hex tag. */
	protected static Map<String, String> tlv(GetEmvDataResult r) {
		Vector<EmvTlvData> v = new Vector<EmvTlvData>();
		// Keys are the tag in hex and values are the data in hex. A tag repeated in the answer
		// keeps its last value.
		Misc.unPackTlv(v, r.tlvData, r.nDatalen);
		Map<String, String> m = new HashMap<String, String>();
		for (EmvTlvData d : v)
			m.put(Misc.hex2asc(d.tag), d.datahex2asc());
		return m;
	}

	protected static Card chip(CommEnum.STARTEMVRESULT outcome) {
		return Card.chip(CHIP_TRACK2, outcome);
	}

	protected <T> FutureTask<T> start(Callable<T> c) {
		FutureTask<T> f = new FutureTask<T>(c);
		new Thread(f, "app").start();
		return f;
	}

	protected <T> T finish(FutureTask<T> f) throws Exception {
		// Waits up to 120 s, idling the main looper between 10 ms polls so that anything the call
		// posts there can run. An exception thrown by the call surfaces from get as an
		// ExecutionException.
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				return f.get(10, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				// still running
			}
		}
		// Fails the test when the call is still running after two minutes.
		throw new AssertionError("the call did not return");
	}

	protected <T> T call(Callable<T> c) throws Exception {
		return finish(start(c));
	}

	protected void idle() throws InterruptedException {
		// About 200 ms in all: twenty rounds of running queued main-looper work, each followed by
		// a 10 ms pause, giving callbacks from other threads time to post.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
