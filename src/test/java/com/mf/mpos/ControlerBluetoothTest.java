/*
 * Exercises the Controler over Bluetooth against a Reader reached through ReaderBluetooth, mostly
 * after bluetooth() has connected by MAC. The tests cover connecting and dropping, device info and
 * clock, card detection and cancel, magnetic reads, and a full EMV run with its AID and CA key
 * tables. They also cover key loading with check values and MAC, socket fallback, and skipping of
 * stale or noisy replies. Each blocking SDK call goes through call() or start()/finish(), so the
 * main looper keeps turning while it waits.
 */
package com.mf.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.STARTEMVRESULT;
import com.mf.mpos.pub.CommEnum.SWIPECARDTYPE;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.EmvTagDef;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.GetEmvICDataResult;
import com.mf.mpos.pub.result.LoadMainKeyResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.util.Misc;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.FutureTask;

import standin.Card;
import standin.Reader;
import standin.ReaderBluetooth;

public class ControlerBluetoothTest extends ReaderTest {

	/**
	 * Opens the reader for a sale of 1234 with a prompt. Most card tests reuse this and vary only
	 * the timeout.
	 */
	static OpenCardReaderResult open(int timeout) {
		return Controler.OpenCardReader("消费", 1234, timeout, CommEnum.OPENCARDTYPE.COMBINED, "请刷卡");
	}

	@Test
	public void connectsByMacAndByBondedNameAndDisconnects() throws Exception {
		bluetooth();
		assertTrue(Controler.posConnected());
		assertEquals(CommEnum.CONNECTMODE.BLUETOOTH, Controler.GetMode());
		Controler.disconnectPos();
		assertFalse(Controler.posConnected());
		assertTrue(call(() -> Controler.connectPos(NAME).bConnected));
		assertEquals(SN, call(Controler::ReadPosInfo).sn);
		// After Destory the listener gets no more events, so the drop that follows leaves plugs
		// empty. The earlier disconnectPos added none either.
		Controler.Destory();
		bt.drop(app);
		idle();
		assertTrue(plugs.isEmpty());
	}

	@Test
	public void droppedLinkReachesListener() throws Exception {
		bluetooth();
		bt.drop(app);
		idle();
		// A dropped link is reported once, carrying the device's MAC, and posConnected turns
		// false.
		assertEquals(Arrays.asList("out " + MAC), plugs);
		assertFalse(Controler.posConnected());
	}

	@Test
	public void readsPosInfo() throws Exception {
		bluetooth();
		ReadPosInfoResult r = call(Controler::ReadPosInfo);
		assertEquals(COMMRET.NOERROR, r.commResult);
		assertEquals(SN, r.sn);
		assertEquals("V2.1.0", r.posVer);
		assertEquals("D20261201", r.dataVer);
		// No main key has been loaded yet, so the reader reports UNINIT. After a key load,
		// loadsKeysAndCalculatesMac sees INITED.
		assertEquals(CommEnum.POSSTATUS.UNINIT, r.initStatus);
		assertTrue(Controler.SDKVer().length() > 0);
	}

	@Test
	public void clockKeepsWhatIsSet() throws Exception {
		bluetooth();
		assertEquals(COMMRET.NOERROR, call(() -> Controler.SetDatetime("20250102030405", 5000)).commResult);
		// Only the first ten digits, through the hour, are compared, leaving room for the clock to
		// tick.
		assertTrue(call(Controler::GetDatetime).datetime.startsWith("2025010203"));
		assertEquals(COMMRET.NOERROR, call(Controler::ResetPos).commResult);
	}

	@Test
	public void cancelEndsCardWait() throws Exception {
		bluetooth();
		FutureTask<OpenCardReaderResult> f = start(() -> open(30));
		// awaitWaiting returns once the reader is waiting for a card, so the cancel lands mid-wait
		// rather than before the command reaches the reader.
		assertTrue(reader.awaitWaiting(5000));
		Controler.CancelComm();
		assertEquals(COMMRET.CANCEL, finish(f).commResult);
		assertEquals(SN, call(Controler::ReadPosInfo).sn);
	}

	@Test
	public void detectsCards() throws Exception {
		bluetooth();
		FutureTask<OpenCardReaderResult> f = start(() -> open(30));
		assertTrue(reader.awaitWaiting(5000));
		reader.present(Card.magnetic(TRACK2, TRACK3));
		assertEquals(SWIPECARDTYPE.MAGCARD, finish(f).cardType);
		// The display holds the three strings from open(): the title, the amount 1234 padded to
		// twelve digits, and the prompt.
		assertEquals(Arrays.asList("消费", "000000001234", "请刷卡"), Arrays.asList(reader.display));
		reader.present(chip(STARTEMVRESULT.ONLINE));
		assertEquals(SWIPECARDTYPE.ICCARD, call(() -> open(30)).cardType);
		reader.userCancel();
		assertEquals(SWIPECARDTYPE.USERCACEL, call(() -> open(30)).cardType);
		reader.badSwipe();
		assertEquals(SWIPECARDTYPE.CHECKERR, call(() -> open(30)).cardType);
		// With nothing presented and a timeout of 1, the wait ends in TIMEOVER.
		assertEquals(SWIPECARDTYPE.TIMEOVER, call(() -> open(1)).cardType);
	}

	@Test
	public void readsMagcardPlainEncryptedAndMasked() throws Exception {
		bluetooth();
		reader.present(Card.magnetic(TRACK2, TRACK3));
		call(() -> open(30));
		ReadMagcardResult plain = call(() -> Controler.ReadMagcard(CommEnum.READCARDTRACK.COMBINED_N, CommEnum.PANMASK.NOMASK));
		assertEquals(TRACK2, plain.sTrack2);
		assertEquals(TRACK3, plain.sTrack3);
		// TRACK2 is 19 PAN digits, '=', then 17 more, 37 in all. The expiry 2512 and the service
		// code 220 are the first seven digits after '='.
		assertEquals(37, plain.track2Len);
		assertEquals("6228480402564890018", plain.sPan);
		assertEquals("2512", plain.sExpData);
		assertEquals("220", Misc.BytesToStr(plain.serviceCode));
		ReadMagcardResult enc = call(() -> Controler.ReadMagcard(CommEnum.READCARDTRACK.COMBINED, CommEnum.PANMASK.MASK));
		// COMBINED returns track 2 encrypted as 80 characters that differ from the plain text,
		// while the track 3 length still matches the plain track.
		assertEquals(80, enc.sTrack2.length());
		assertNotEquals(plain.sTrack2, enc.sTrack2);
		assertEquals(TRACK3.length(), enc.track3Len);
		// The masked PAN keeps the first six and the last four of its 19 digits and stars the nine
		// between them.
		assertEquals("622848*********0018", enc.sPan);
	}

	@Test
	public void runsEmvTransaction() throws Exception {
		bluetooth();
		// The AID must be in place before StartEmv; without it StartEmv fails, as step 0 of
		// aidsAndCaKeysAreAddedAndCleared shows.
		assertEquals(COMMRET.NOERROR, call(() -> Controler.ICAidManage(CommEnum.ICAIDACTION.ADD, aid())).commResult);
		reader.present(chip(STARTEMVRESULT.ONLINE));
		call(() -> open(30));
		assertEquals(STARTEMVRESULT.ONLINE, call(() -> Controler.StartEmv(1234, 0, CommEnum.TRANSTYPE.FUNC_SALE,
				CommEnum.ECASHPERMIT.FORBIT, CommEnum.EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES)).execResult);
		Map<String, String> asked = tlv(call(() -> Controler.GetEmvData(Arrays.asList(EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN,
				EmvTagDef.EMV_TAG_5A_IC_PAN, EmvTagDef.EMV_TAG_9F09_TM_APPVERNO))));
		assertEquals("000000001234", asked.get("9F02"));
		assertEquals("6217001234567890", asked.get("5A"));
		assertEquals("0030", asked.get("9F09"));
		assertEquals(3, asked.size());
		// The field-55 set built for a balance carries 9C as 31 and an eight-byte 9F26, shown as
		// 16 hex digits, but no PAN.
		GetEmvDataResult f55 = call(() -> Controler.GetEmvData(CommEnum.TRANSTYPE.FUNC_BALANCE, false));
		assertEquals("31", tlv(f55).get("9C"));
		assertEquals(16, tlv(f55).get("9F26").length());
		assertFalse(tlv(f55).containsKey("5A"));
		GetEmvICDataResult ic = call(Controler::GetEmvICData);
		assertEquals("6217001234567890", Misc.hex2asc(ic.PAN_5A));
		// The expiry 2710 in CHIP_TRACK2 comes back as 271031.
		assertEquals("271031", Misc.hex2asc(ic.APPEXPIREDATE_5F24));
		// An issuer answer as TLV: tag 8A, length 2, and the value 00 as two characters.
		byte[] arc = { (byte) 0x8A, 2, '0', '0' };
		assertEquals(CommEnum.EMVDEALONLINERSP.SUCC, call(() -> Controler.EmvDealOnlineRsp(true, arc, arc.length)).authResult);
		assertEquals(COMMRET.NOERROR, call(Controler::EndEmv).commResult);
	}

	@Test
	public void aidsAndCaKeysAreAddedAndCleared() throws Exception {
		bluetooth();
		reader.present(chip(STARTEMVRESULT.ONLINE));
		call(() -> open(30));
		byte[] key = capk();
		String[] tvr = new String[4];
		STARTEMVRESULT[] results = new STARTEMVRESULT[4];
		// Each step changes the tables, then starts EMV and asks for the TVR. Step 0 has no AID,
		// step 1 adds the AID, step 2 adds the CA key, and step 3 clears both.
		for (int step = 0; step < 4; step++) {
			if (step == 1)
				call(() -> Controler.ICAidManage(CommEnum.ICAIDACTION.ADD, aid()));
			if (step == 2)
				assertEquals(COMMRET.NOERROR, call(() -> Controler.ICPublicKeyManage(CommEnum.ICPUBLICKEYACTION.ADD, key)).commResult);
			if (step == 3) {
				call(() -> Controler.ICPublicKeyManage(CommEnum.ICPUBLICKEYACTION.CLEAR, null));
				call(() -> Controler.ICAidManage(CommEnum.ICAIDACTION.CLEAR, null));
			}
			results[step] = call(() -> Controler.StartEmv(1, 0, CommEnum.TRANSTYPE.FUNC_SALE, CommEnum.ECASHPERMIT.FORBIT,
					CommEnum.EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES)).execResult;
			GetEmvDataResult d = call(() -> Controler.GetEmvData(Arrays.asList(EmvTagDef.EMV_TAG_95_TM_TVR)));
			// When GetEmvData fails, as it does after a failed StartEmv, null is recorded in place
			// of the tag.
			tvr[step] = d.commResult == COMMRET.NOERROR ? tlv(d).get("95") : null;
		}
		assertArrayEquals(new STARTEMVRESULT[] { STARTEMVRESULT.FAIL, STARTEMVRESULT.ONLINE, STARTEMVRESULT.ONLINE,
				STARTEMVRESULT.FAIL }, results);
		// With the AID loaded but no CA key, the TVR's first byte is 80. Loading the key brings
		// the TVR to all zeros.
		assertArrayEquals(new String[] { null, "8000000000", "0000000000", null }, tvr);
		// An AID record holding only tag 50 with one byte is refused with OTHERERR.
		assertEquals(COMMRET.OTHERERR, call(() -> Controler.ICAidManage(CommEnum.ICAIDACTION.ADD, new byte[] { 0x50, 1, 'A' })).commResult);
	}

	@Test
	public void loadsKeysAndCalculatesMac() throws Exception {
		bluetooth();
		byte[] mk = Misc.asc2hex("11223344556677888877665544332211", 32, 0);
		byte[] enc = Reader.des(true, Reader.FIXED_KEK, mk);
		// The 16-byte main key, encrypted under the fixed KEK, is passed as two 8-byte halves.
		byte[] k1 = Arrays.copyOf(enc, 8), k2 = Arrays.copyOfRange(enc, 8, 16);
		LoadMainKeyResult wrong = call(() -> Controler.LoadMainKey(CommEnum.MAINKEYENCRYPT.KEK_FIXED, CommEnum.KEYINDEX.INDEX0,
				CommEnum.MAINKEYTYPE.DOUBLE, k1, k2, new byte[4]));
		// A check value that does not match the key's KCV makes the load fail.
		assertFalse(wrong.loadResult);
		LoadMainKeyResult right = call(() -> Controler.LoadMainKey(CommEnum.MAINKEYENCRYPT.KEK_FIXED, CommEnum.KEYINDEX.INDEX0,
				CommEnum.MAINKEYTYPE.DOUBLE, k1, k2, Reader.kcv(mk)));
		assertTrue(right.loadResult);
		// LoadMainKey2 returns the reader's own check value, the KCV of mk, even though the check
		// bytes passed in do not match.
		assertArrayEquals(Reader.kcv(mk), call(() -> Controler.LoadMainKey2(CommEnum.MAINKEYENCRYPT.KEK_FIXED,
				CommEnum.KEYINDEX.INDEX0, CommEnum.MAINKEYTYPE.DOUBLE, k1, k2, new byte[4])).checkvalue);
		assertEquals(CommEnum.POSSTATUS.INITED, call(Controler::ReadPosInfo).initStatus);
		byte[] mac = Misc.asc2hex("0123456789ABCDEF", 16, 0);
		// The MAC key travels encrypted under the main key, and its KCV is checked the same way as
		// the main key's.
		byte[] macEnc = Reader.des(true, mk, mac);
		assertFalse(call(() -> Controler.LoadWorkKey2(CommEnum.KEYINDEX.INDEX0, CommEnum.WORKKEYTYPE.SIGNALE, (byte) 2,
				macEnc, macEnc, new byte[4])).loadResult);
		assertTrue(call(() -> Controler.LoadWorkKey2(CommEnum.KEYINDEX.INDEX0, CommEnum.WORKKEYTYPE.SIGNALE, (byte) 2,
				macEnc, macEnc, Reader.kcv(mac))).loadResult);
		byte[] data = "0200 sale 000000001234 ok".getBytes();
		// CalMac must equal the MAC computed directly with the clear MAC key over the same bytes.
		assertArrayEquals(Reader.mac(mac, data), call(() -> Controler.CalMac(CommEnum.MACALG.EBC, data, data.length)).macvalue);
	}

	@Test
	public void unknownNameIsNotConnected() throws Exception {
		bt = new ReaderBluetooth(reader, MAC, NAME);
		Controler.Init(app, CommEnum.CONNECTMODE.BLUETOOTH, 0);
		FutureTask<Boolean> f = start(() -> Controler.connectPos("NO-SUCH-READER").bConnected);
		// The test waits half a second and then cancels; connectPos must report no connection.
		Thread.sleep(500);
		Controler.CancelComm();
		assertFalse(finish(f));
	}

	@Test
	public void refusedSocketKindFallsBackToAnother() throws Exception {
		bt = new ReaderBluetooth(reader, MAC, NAME);
		bt.refuse(ReaderBluetooth.INSECURE);
		Controler.Init(app, CommEnum.CONNECTMODE.BLUETOOTH, 0);
		assertTrue(call(() -> Controler.connectPos(MAC).bConnected));
		// Only the secure socket was accepted, so the connect moved on to it after the insecure
		// one was refused.
		assertEquals(Arrays.asList(ReaderBluetooth.SECURE), bt.accepted);
		assertEquals(SN, call(Controler::ReadPosInfo).sn);
	}

	@Test
	public void replyWithOldIdOrNoiseIsSkipped() throws Exception {
		bluetooth();
		call(Controler::ResetPos);
		// A stale reply, and then a four-byte fragment, are each injected ahead of an answer;
		// ReadPosInfo still returns the serial number both times.
		reader.staleNext = true;
		assertEquals(SN, call(Controler::ReadPosInfo).sn);
		reader.noiseNext = new byte[] { 'M', 'F', 0x0A, 0x00 };
		assertEquals(SN, call(Controler::ReadPosInfo).sn);
	}

	@Test
	public void commandWithoutLinkIsDisconnected() throws Exception {
		Controler.Init(app, CommEnum.CONNECTMODE.BLUETOOTH, 0);
		// Init without connectPos leaves no link, so the command returns CONNDISCONNECT.
		assertEquals(COMMRET.CONNDISCONNECT, call(Controler::ReadPosInfo).commResult);
	}
}
