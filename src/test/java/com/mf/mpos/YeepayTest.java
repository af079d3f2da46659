package com.mf.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mf.mpos.pub.CommEnum.STARTEMVRESULT;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.EmvTagDef;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.util.Misc;
import com.mf.mpos.yeepay.MPosCardReadermf;
import com.mf.mpos.yeepay.MposDevicemf;
import com.mf.mpos.yeepay.MposDrivermf;
import com.yeepay.mpos.support.DeviceParamter;
import com.yeepay.mpos.support.MposCardInfo;
import com.yeepay.mpos.support.MposCardListener;
import com.yeepay.mpos.support.MposDevice;
import com.yeepay.mpos.support.MposDeviceEventListener;
import com.yeepay.mpos.support.MposWorkingKeyType;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import standin.Card;
import standin.Reader;
import standin.ReaderAudio;
import standin.ReaderBluetooth;

public class YeepayTest extends ReaderTest {
	/**
	 * Callback names in arrival order. Both listeners add a plain "success", so a card success and
	 * a connect success look the same here; only position tells them apart.
	 */
	final List<String> heard = new CopyOnWriteArrayList<String>();
	/**
	 * Set by readCardSuccess and left in place by failures and cancels, so it still holds the last
	 * successful read. JUnit 4 makes a fresh instance per test, so it starts null in each test.
	 */
	MposCardInfo info;
	MposDevice device;

	final MposDeviceEventListener events = new MposDeviceEventListener() {
		public void success(MposDevice dev) {
			device = dev;
			heard.add("success");
		}

		public void fail(String message) {
			heard.add("fail " + message);
		}

		public void closed() {
			heard.add("closed");
		}
	};

	/**
	 * Only notify, cancel, success and fail are recorded. The PIN and second-issuance callbacks
	 * add nothing, so heard assertions never show them.
	 */
	final MposCardListener cards = new MposCardListener() {
		public void notifyReadCard() {
			heard.add("notify");
		}

		public void cancelReadCard() {
			heard.add("cancel");
		}

		public void readCardSuccess(MposCardInfo cardInfo) {
			info = cardInfo;
			heard.add("success");
		}

		public void notifyPinInput() {
		}

		public void inputPinSuccess(MposCardInfo cardInfo) {
		}

		public void failReadCard() {
			heard.add("fail");
		}

		public void emvSecondIssuanceSuccess(MposCardInfo cardInfo) {
		}

		public void cancelPinInput() {
		}
	};

	MposDrivermf driver() throws Exception {
		bt = new ReaderBluetooth(reader, MAC, NAME);
		MposDrivermf d = new MposDrivermf(app);
		call(() -> {
			d.connectionDevice(MAC, events);
			return null;
		});
		assertEquals(Arrays.asList("success"), heard);
		heard.clear();
		return d;
	}

	@Test
	public void driverConnectsAndHearsClose() throws Exception {
		MposDrivermf d = driver();
		assertSame(device, d.getCurrentDevice());
		assertTrue(device.isAlive());
		assertTrue(device.hasLCD() && device.hasPinKeyboard());
		assertNotNull(device.getLCD());
		// idle() runs before heard is read, so the closed callback, if it comes later, is waited
		// for rather than missed.
		bt.drop(app);
		idle();
		assertEquals(Arrays.asList("closed"), heard);
		assertFalse(device.isAlive());
		// All three socket kinds are refused, so no fallback can connect.
		bt.refuse(ReaderBluetooth.INSECURE);
		bt.refuse(ReaderBluetooth.SECURE);
		bt.refuse(ReaderBluetooth.FIXCHANNEL);
		call(() -> {
			d.connectionDevice(MAC, events);
			return null;
		});
		// Index 1 because heard was not cleared after the drop: "closed" is still at index 0, and
		// the failure message follows it.
		assertEquals("fail 连接失败", heard.get(1));
	}

	@Test
	public void driverConnectsByAudio() throws Exception {
		audio = new ReaderAudio(reader, app);
		audio.plug(true);
		MposDrivermf d = new MposDrivermf(app);
		call(() -> {
			d.connectionDeviceByAudio(events);
			return null;
		});
		assertSame(device, d.getCurrentDevice());
		// The audio-connected device reports neither LCD nor PIN keyboard, the opposite of the
		// Bluetooth device checked in the first test.
		assertFalse(device.hasLCD() || device.hasPinKeyboard());
		assertEquals(SN, call(device::getDeviceSn));
	}

	@Test
	public void manualExerciseRunsAgainstReaderAtItsAddress() throws Exception {
		// This address is the one MposDrivermf.test connects to. The card is queued before the run
		// so that test's card request finds it at once.
		bt = new ReaderBluetooth(reader, "00:11:22:33:44:55", NAME);
		reader.present(Card.magnetic(TRACK2, TRACK3));
		call(() -> {
			MposDrivermf.test(app);
			return null;
		});
		// The reader's display holds the card request's name, its 12-digit amount and an empty
		// message.
		assertEquals(Arrays.asList("消费", "000000000100", ""), Arrays.asList(reader.display));
		// A new device object that never connected reads values written during test(). This shows
		// parameters live in the reader's parameter block, not in the device object.
		MposDevicemf dev = new MposDevicemf(NAME);
		assertEquals("12345中文678", call(() -> dev.getParameter(DeviceParamter.DeviceParamMerchNo)));
		assertEquals("123456", call(() -> dev.getParameter(DeviceParamter.DeviceParamFlowNo)));
	}

	@Test
	public void keepsParameters() throws Exception {
		driver();
		call(() -> {
			device.addParameter(DeviceParamter.DeviceParamTrmnlNo, "12345678");
			device.addParameter(DeviceParamter.DeviceParamDebitTotalAmount, "11111");
			Map<DeviceParamter, String> m = new HashMap<DeviceParamter, String>();
			m.put(DeviceParamter.DeviceParamMerchNm, "60的方式的发送到");
			m.put(DeviceParamter.DeviceParamFlowNo, "41");
			m.put(DeviceParamter.DeviceParamPosSN, "DeviceParamPosSN");
			device.addParameters(m);
			return null;
		});
		assertEquals("12345678", call(() -> device.getParameter(DeviceParamter.DeviceParamTrmnlNo)));
		// FlowNo was stored as "41". getIncreaseFlowNo returns 42 and writes it back, which is why
		// the later read of FlowNo gives "42".
		assertEquals(42, (int) call(device::getIncreaseFlowNo));
		Map<DeviceParamter, String> all = call(() -> device.getParameters(Arrays.asList(DeviceParamter.DeviceParamTrmnlNo,
				DeviceParamter.DeviceParamDebitTotalAmount, DeviceParamter.DeviceParamMerchNm, DeviceParamter.DeviceParamFlowNo,
				DeviceParamter.DeviceParamPosSN, DeviceParamter.DeviceParamBatchNo)));
		assertEquals("12345678", all.get(DeviceParamter.DeviceParamTrmnlNo));
		assertEquals("11111", all.get(DeviceParamter.DeviceParamDebitTotalAmount));
		assertEquals("60的方式的发送到", all.get(DeviceParamter.DeviceParamMerchNm));
		assertEquals("42", all.get(DeviceParamter.DeviceParamFlowNo));
		assertEquals("DeviceParamPosSN", all.get(DeviceParamter.DeviceParamPosSN));
		// BatchNo was never written, and the assertion expects an empty string for it rather than
		// null.
		assertEquals("", all.get(DeviceParamter.DeviceParamBatchNo));
	}

	@Test
	public void failedParameterReadChangesNothing() throws Exception {
		driver();
		call(() -> {
			device.addParameter(DeviceParamter.DeviceParamTrmnlNo, "12345678");
			return null;
		});
		// From here the reader answers parameter reads with failure while writes still succeed.
		// getParameter then yields null, and so does the map entry.
		reader.paramReadFails = true;
		assertNull(call(() -> device.getParameter(DeviceParamter.DeviceParamTrmnlNo)));
		Map<DeviceParamter, String> m = new HashMap<DeviceParamter, String>();
		m.put(DeviceParamter.DeviceParamMerchNm, "商户");
		call(() -> {
			device.addParameters(m);
			return null;
		});
		assertNull(call(() -> device.getParameters(Arrays.asList(DeviceParamter.DeviceParamTrmnlNo))).get(DeviceParamter.DeviceParamTrmnlNo));
		reader.paramReadFails = false;
		// Once reads work again, TrmnlNo still holds its earlier value. The write of another field
		// made while reads failed did not overwrite it.
		assertEquals("12345678", call(() -> device.getParameter(DeviceParamter.DeviceParamTrmnlNo)));
	}

	@Test
	public void deviceCalls() throws Exception {
		driver();
		assertEquals(SN, call(device::getDeviceSn));
		Date d = new Date(1700000000000L);
		call(() -> {
			device.setDeviceDate(d);
			return null;
		});
		// The reader keeps only an offset from the real clock, and its time format has one-second
		// resolution, so the round trip is compared within 5000 ms rather than exactly.
		assertTrue(Math.abs(call(device::getDeviceDate).getTime() - d.getTime()) < 5000);
		// The name alone decides LCD support here, with no connection made.
		assertFalse(new MposDevicemf("QPOS").hasLCD());
		device.disconnect();
		assertFalse(device.isAlive());
	}

	@Test
	public void loadsEmvParametersKeysAndTranslatesPin() throws Exception {
		driver();
		assertTrue(call(() -> device.addICCParameter(aid())));
		// A TLV with tag 50 and no 9F06 entry, which the reader refuses as an AID.
		assertFalse(call(() -> device.addICCParameter(new byte[] { 0x50, 1, 'A' })));
		assertTrue(call(() -> device.addPulbicKey(null, capk())));
		assertTrue(call(device::clearAllAID));
		assertTrue(call(() -> device.clearAllCAPublicKey(null)));
		byte[] mk = Misc.asc2hex("11223344556677888877665544332211", 32, 0);
		// A main key has to arrive encrypted under the reader's fixed KEK, which decrypts it
		// before storing.
		byte[] enc = Reader.des(true, Reader.FIXED_KEK, mk);
		assertFalse(call(() -> device.loadMasterKey(enc, new byte[4])));
		// The one-argument form returns the check value the reader computed, so it equals the KCV
		// of the clear key.
		assertArrayEquals(Reader.kcv(mk), call(() -> device.loadMasterKey(enc)));
		assertTrue(call(() -> device.loadMasterKey(enc, Reader.kcv(mk))));
		byte[] mac = Misc.asc2hex("0123456789ABCDEF", 16, 0), pin = Misc.asc2hex("FEDCBA98765432100123456789ABCDEF", 32, 0);
		// Working keys travel encrypted under the main key just loaded, together with the KCV of
		// their clear form.
		assertTrue(call(() -> device.loadWorkingKey(MposWorkingKeyType.MAC_KEY, Reader.des(true, mk, mac), Reader.kcv(mac))));
		assertTrue(call(() -> device.loadWorkingKey(MposWorkingKeyType.PIN_KEY, Reader.des(true, mk, pin), Reader.kcv(pin))));
		byte[] data = "macdata 12345".getBytes();
		assertArrayEquals(Reader.mac(mac, data), call(() -> device.calMac(data)));
		// PIN field, format 0: length 04, digits 1234, F padding.
		byte[] field = Misc.asc2hex("041234FFFFFFFFFF", 16, 0);
		// Account block for "6228480402564890018": the 12 digits before the final check digit are
		// "040256489001", prefixed with "0000". These are XORed into the PIN field and then
		// encrypted under the PIN key.
		byte[] block = Misc.asc2hex("0000040256489001", 16, 0);
		for (int i = 0; i < 8; i++)
			block[i] ^= field[i];
		byte[] expected = Reader.des(true, pin, block);
		// The cast is needed because the MposDevice interface does not declare transPin.
		assertArrayEquals(expected, call(() -> ((MposDevicemf) device).transPin(field, "6228480402564890018".getBytes())));
	}

	@Test
	public void cardReaderReadsMagneticAndIcCards() throws Exception {
		driver();
		MPosCardReadermf r = (MPosCardReadermf) device.getMposCardReader();
		r.setReadCardMsg("预授权");
		r.setInputPinMsg("请输密码");
		reader.present(Card.magnetic(TRACK2, TRACK3));
		call(() -> {
			r.readCard(500, 30, cards);
			return null;
		});
		// Display order is read-card message, then the amount 500 as 12 digits, then the PIN
		// message.
		assertEquals(Arrays.asList("预授权", "000000000500", "请输密码"), Arrays.asList(reader.display));
		assertEquals("6228480402564890018", info.getAccount());
		assertArrayEquals(TRACK2.getBytes(), info.getTrack2Data());
		assertFalse(info.isICCard());
		// The AID must be loaded before the chip read. Without it the reader's EMV start gives
		// FAIL instead of the card's ONLINE outcome.
		call(() -> device.addICCParameter(aid()));
		reader.present(chip(STARTEMVRESULT.ONLINE));
		call(() -> {
			r.readCard(500, 30, cards);
			return null;
		});
		assertTrue(info.isICCard());
		assertEquals("6217001234567890", info.getAccount());
		assertArrayEquals(CHIP_TRACK2.getBytes(), info.getTrack2Data());
		// Tag 5F24, which Card.chip builds from the track's four expiry digits followed by "31".
		assertEquals("271031", info.getIcCardExpDate());
		// Card.chip stores 5F34 as the single byte 1.
		assertEquals("01", info.getIcCardSeqNumber());
		assertEquals("UnionPay Debit", info.getIcAPPLAB());
		assertEquals("A000000333010101", Misc.hex2asc(info.getIcAID()));
		// The TC is the reader's DES-based cryptogram, which is always 8 bytes.
		assertEquals(8, info.getIcTC().length);
		assertTrue(info.getIcTag55Data().length > 100);
		// Each of the two reads gives exactly one notify and one success.
		assertEquals(Arrays.asList("notify", "success", "notify", "success"), heard);
		call(() -> {
			r.emvSecondIssuance("00", new byte[] { 1, 2 }, new byte[] { 3 }, Misc.asc2hex("11223344556677883030", 20, 0));
			return null;
		});
		GetEmvDataResult after = call(() -> Controler.GetEmvData(Arrays.asList(EmvTagDef.EMV_TAG_9F27_IC_CID,
				EmvTagDef.EMV_TAG_91_TM_ISSAUTHDT, EmvTagDef.EMV_TAG_72_ISS_RMTF)));
		// CID 40 because the issuer response reports online and the first generation was ONLINE.
		// Tag 91 echoes the bytes passed in, and tag 72 echoes the single byte 3.
		assertEquals("40", tlv(after).get("9F27"));
		assertEquals("11223344556677883030", tlv(after).get("91"));
		assertEquals("03", tlv(after).get("72"));
	}

	@Test
	public void cardReaderCancelsAndFails() throws Exception {
		driver();
		// Built directly rather than taken from the device, yet it still works over the connection
		// driver() opened.
		MPosCardReadermf r = new MPosCardReadermf();
		// A cancel queued before the read is picked up the moment the reader waits, and it is
		// reported as cancelReadCard.
		reader.userCancel();
		call(() -> {
			r.readCard(1, 30, cards);
			return null;
		});
		FutureTask<Object> f = start(() -> {
			r.readCard(1, 30, cards);
			return null;
		});
		// Waiting for the reader to enter its card wait makes r.cancel() land during the blocked
		// read rather than before the request reaches the reader.
		assertTrue(reader.awaitWaiting(5000));
		r.cancel();
		finish(f);
		call(() -> device.addICCParameter(aid()));
		reader.present(chip(STARTEMVRESULT.REJECT));
		call(() -> {
			r.readCard(1, 30, cards);
			return null;
		});
		// A cancel from r.cancel() is reported as fail, unlike the reader-side cancel. The REJECT
		// chip also ends in fail.
		assertEquals(Arrays.asList("notify", "cancel", "notify", "fail", "notify", "fail"), heard);
	}
}
