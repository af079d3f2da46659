/*
 * Drives CMFSwiperController against a reader and checks, in order, the callbacks its listener
 * receives. connect plugs in the audio link and connects; swipe sets an amount and starts a card
 * wait. The listener turns each callback it cares about into a short string in heard, and
 * onDecodeCompleted also stores its arguments as text in decoded. Each test then compares heard,
 * or the part of it after "waiting", with the sequence expected.
 */
package com.mf.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mf.mpos.jf.CMFSwiperController;
import com.mf.mpos.jf.CMFSwiperStateChangedListener;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.CommEnum.STARTEMVRESULT;
import com.mf.mpos.pub.Controler;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import standin.Card;
import standin.ReaderAudio;
import standin.ReaderBluetooth;

public class CMFSwiperControllerTest extends ReaderTest {
	/**
	 * A CopyOnWriteArrayList, so the test can read it while callbacks append to it.
	 */
	final List<String> heard = new CopyOnWriteArrayList<String>();
	/**
	 * decoded[i] holds the i-th onDecodeCompleted argument as String.valueOf gives it: 1 is the
	 * ksn, 3 to 5 the track lengths, 12 the ICC data, 13 isIC and 15 serialNum.
	 */
	final String[] decoded = new String[16];
	CMFSwiperController swiper;

	void connect() throws Exception {
		audio = new ReaderAudio(reader, app);
		audio.plug(true);
		swiper = new CMFSwiperController(app, listener);
		assertTrue(call(swiper::connectCSwiper));
		assertTrue(swiper.isDevicePresent());
	}

	void swipe(int timeout) throws Exception {
		swiper.setAmount("1234", "12.34", "156", CommEnum.TRANSTYPE.FUNC_SALE);
		call(() -> {
			swiper.startCSwiper(0, new byte[] { 1, 2, 3, 4 }, new byte[] { 0 }, timeout);
			return null;
		});
	}

	/** What the listener heard after waiting for the card. */
	List<String> after() {
		// If "waiting" was never heard, indexOf gives -1, so the sublist starts at 0 and covers
		// everything heard.
		return heard.subList(heard.indexOf("waiting") + 1, heard.size());
	}

	@Test
	public void readsMagneticCard() throws Exception {
		connect();
		reader.present(Card.magnetic(TRACK2, TRACK3));
		swipe(30);
		assertEquals(Arrays.asList("decoded"), after());
		assertEquals(SN + "00000000" + "0000000000000001", decoded[1]);
		// Covers track1Length through cardType. randomNumber is the hex of the bytes 1, 2, 3, 4
		// passed to startCSwiper, and cardType is "0" here but "1" for the chip card.
		assertEquals(Arrays.asList("0", "24", "48", "01020304", "622848FFFFFFFFF0018",
				"2512", "", "0"), Arrays.asList(decoded).subList(3, 11));
		assertEquals(16, decoded[11].length());
		// The amount "1234" shows as 12 zero-padded digits, the form Controler.amount produces.
		assertEquals("000000001234", reader.display[1]);
		assertEquals(decoded[1], call(swiper::getCSwiperKsn));
		assertEquals("ksn " + decoded[1], heard.get(heard.size() - 1));
	}

	@Test
	public void readsIcCardAndSendsOnlineResult() throws Exception {
		connect();
		call(() -> Controler.ICAidManage(CommEnum.ICAIDACTION.ADD, aid()));
		reader.present(chip(STARTEMVRESULT.ONLINE));
		swipe(30);
		assertEquals(Arrays.asList("icc", "decoding", "decoded"), after());
		assertEquals(Arrays.asList("0", "24", "0", "01020304", "621700FFFFFF7890", "2710", "", "1"),
				Arrays.asList(decoded).subList(3, 11));
		// That is tag 9F26 followed by the one-byte length 08.
		assertTrue(decoded[12].startsWith("9F2608"));
		assertEquals("true", decoded[13]);
		assertEquals("01", decoded[15]);
		heard.clear();
		// 8A023030 is tag 8A with length 02 and two value bytes. Sent twice, it gives ic 0, then
		// ic 1 together with error 5 FAIL.
		swiper.sendOnlineProcessResult("8A023030");
		swiper.sendOnlineProcessResult("8A023030");
		assertEquals(Arrays.asList("ic 0", "ic 1", "error 5 FAIL"), heard);
		heard.clear();
		swiper.restartCSwiper();
		swiper.sendOnlineProcessResult("8A023030");
		// After restartCSwiper, the same answer is met with the display name of COMMRET.OTHERERR.
		assertEquals(Arrays.asList("error 1 其他错误"), heard);
	}

	@Test
	public void reportsEachOutcome() throws Exception {
		connect();
		reader.userCancel();
		swipe(30);
		reader.badSwipe();
		swipe(30);
		reader.present(Card.magnetic("", ""));
		swipe(30);
		call(() -> Controler.ICAidManage(CommEnum.ICAIDACTION.ADD, aid()));
		reader.present(chip(STARTEMVRESULT.REJECT));
		swipe(30);
		swipe(1);
		// Every swipe begins with "waiting". A user cancel gives onTradeCancel, a bad swipe the
		// CHECKERR name, an empty magnetic card error 2, a rejecting chip error 3, and a
		// one-second wait with no card a timeout.
		assertEquals(Arrays.asList("waiting", "cancel", "waiting", "error 4 刷卡失败", "waiting", "error 2 读卡失败",
				"waiting", "icc", "decoding", "error 3 REJECT", "waiting", "timeout"), heard);
	}

	@Test
	public void stopEndsTheWait() throws Exception {
		connect();
		FutureTask<Object> f = start(() -> {
			swiper.startCSwiper(0, new byte[4], new byte[] { 0 }, 30);
			return null;
		});
		// Stops only once the reader reports that it is waiting, so the stop lands inside an
		// active wait.
		assertTrue(reader.awaitWaiting(5000));
		swiper.stopCSwiper();
		finish(f);
		// Unlike a cancel on the reader, stopCSwiper is reported as error 1 rather than through
		// onTradeCancel.
		assertEquals(Arrays.asList("waiting", "error 1 用户取消"), heard);
	}

	@Test
	public void connectsOverBluetoothAndHearsPlugs() throws Exception {
		connect();
		audio.plug(false);
		idle();
		audio.plug(true);
		idle();
		assertEquals(Arrays.asList("unplugged", "plugged"), heard);
		swiper.releaseCSwiper();
		assertFalse(swiper.isDevicePresent());
		bt = new ReaderBluetooth(reader, MAC, NAME);
		call(() -> {
			swiper.connectBluetoothDevice(10, MAC);
			return null;
		});
		assertTrue(swiper.isDevicePresent());
		assertEquals(CommEnum.CONNECTMODE.BLUETOOTH, Controler.GetMode());
		swiper.disconnectBT();
		assertFalse(swiper.isDevicePresent());
	}

	final CMFSwiperStateChangedListener listener = new CMFSwiperStateChangedListener() {
		public void onWaitingForDevice() {
		}

		public void onDevicePlugged() {
			heard.add("plugged");
		}

		public void onDeviceUnplugged() {
			heard.add("unplugged");
		}

		public void onDetectStart() {
		}

		public void onDetected() {
		}

		public void onNoDeviceDetected() {
		}

		public void onDetecteError() {
		}

		public void onGetKsnCompleted(String ksn) {
			heard.add("ksn " + ksn);
		}

		public void onDetectIcc() {
			heard.add("icc");
		}

		public void onWaitingForCardSwipe() {
			heard.add("waiting");
		}

		public void onCardSwipeDetected() {
		}

		public void onDecodingStart() {
			heard.add("decoding");
		}

		public void onInterrupted() {
		}

		public void onTimeout() {
			heard.add("timeout");
		}

		public void onTradeCancel() {
			heard.add("cancel");
		}

		public void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length, int track2Length,
				int track3Length, String randomNumber, String maskedPAN, String expiryDate, String cardHolderName,
				String cardType, String cardMAC, String iccData, boolean isIC, String pinblock, String serialNum) {
			Object[] v = { formatID, ksn, encTracks, track1Length, track2Length, track3Length, randomNumber, maskedPAN,
					expiryDate, cardHolderName, cardType, cardMAC, iccData, isIC, pinblock, serialNum };
			for (int i = 0; i < v.length; i++)
				decoded[i] = String.valueOf(v[i]);
			heard.add("decoded");
		}

		public void onError(int errorState, String errorMessage) {
			heard.add("error " + errorState + " " + errorMessage);
		}

		public void onICResponse(int status, byte[] issuerData, byte[] scriptData) {
			heard.add("ic " + status);
		}

		public void onBluetoothBounded() {
		}

		public void onBluetoothBounding() {
		}

		public void onDetectNoBlueTooth() {
		}
	};
}
