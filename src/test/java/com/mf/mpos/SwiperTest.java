/*
 * Runs BaseSwiper.StartCSwiper over a Bluetooth link to the Reader; one call drives a whole card
 * read and returns a SwiperInfo. The tests cover magnetic and chip reads with and without track
 * encryption, link loss mid-read, fallback to the stripe, and rejection. They also cover a cancel
 * on the reader, and EmvDealOnlineRsp after each outcome.
 */
package com.mf.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.CommEnum.STARTEMVRESULT;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.swiper.BaseSwiper;
import com.mf.mpos.pub.swiper.Error;
import com.mf.mpos.pub.swiper.SwiperInfo;
import com.mf.mpos.util.Misc;

import org.junit.Test;

import java.util.concurrent.FutureTask;

import standin.Card;

public class SwiperTest extends ReaderTest {
	final BaseSwiper swiper = new BaseSwiper();

	SwiperInfo swipe(boolean trackencry) throws Exception {
		return call(() -> swiper.StartCSwiper(1234, CommEnum.TRANSTYPE.FUNC_SALE, 60, trackencry));
	}

	@Test
	public void readsMagneticCard() throws Exception {
		bluetooth();
		reader.present(Card.magnetic(TRACK2, TRACK3));
		SwiperInfo r = swipe(false);
		assertEquals(Error.NOERROR, r.result);
		assertFalse(r.isIcCard);
		assertEquals("6228480402564890018", r.sPan);
		assertEquals(TRACK2, r.sTrack2);
		assertEquals("220", r.serviceCode);
		// toString labels the PAN line 主账号 and ends it with a newline.
		assertTrue(r.toString().contains("主账号:6228480402564890018\n"));
		assertEquals("消费", reader.display[0]);
		reader.present(Card.magnetic(TRACK2, TRACK3));
		// With trackencry on, track 2 comes back as 80 encrypted characters.
		assertEquals(80, swipe(true).sTrack2.length());
	}

	@Test
	public void readsIcCardEitherWay() throws Exception {
		bluetooth();
		call(() -> Controler.ICAidManage(CommEnum.ICAIDACTION.ADD, aid()));
		for (boolean trackencry : new boolean[] { true, false }) {
			reader.present(chip(STARTEMVRESULT.ONLINE));
			SwiperInfo r = swipe(trackencry);
			assertEquals(Error.NOERROR, r.result);
			assertTrue(r.isIcCard);
			assertEquals("6217001234567890", r.sPan);
			assertEquals("271031", r.sExpData);
			assertEquals("01", r.pansn);
			// For a chip card, track 2 uses D as its separator in place of =, 32 characters in
			// all, and the expiry 2710 appears as 271031.
			assertEquals("6217001234567890D271012012345678", r.sTrack2);
			assertEquals(32, r.track2Len);
			assertEquals(r.nDatalen, r.tlvData.length);
			assertTrue(r.toString().contains("IC卡数据:" + Misc.hex2asc(r.tlvData) + "\n"));
			byte[] arc = { (byte) 0x8A, 2, '0', '0' };
			assertTrue(call(() -> swiper.EmvDealOnlineRsp(true, arc)));
		}
	}

	@Test
	public void lostLinkWhileReadingIcDataIsAnError() throws Exception {
		bluetooth();
		call(() -> Controler.ICAidManage(CommEnum.ICAIDACTION.ADD, aid()));
		for (boolean trackencry : new boolean[] { true, false }) {
			reader.present(chip(STARTEMVRESULT.ONLINE));
			// dropAfter cuts the link partway through the read. The result is CONNDISCONNECT with
			// no PAN, and a reconnect is needed before the next round.
			reader.dropAfter = 4;
			SwiperInfo r = swipe(trackencry);
			assertEquals(Error.CONNDISCONNECT, r.result);
			assertNull(r.sPan);
			assertTrue(call(() -> Controler.connectPos(MAC).bConnected));
		}
	}

	@Test
	public void fallbackReadsTheStripe() throws Exception {
		bluetooth();
		call(() -> Controler.ICAidManage(CommEnum.ICAIDACTION.ADD, aid()));
		reader.present(chip(STARTEMVRESULT.FALLBACK));
		SwiperInfo r = swipe(false);
		assertEquals(Error.NOERROR, r.result);
		assertTrue(r.isFallBack);
		// On fallback, the stripe's track 2 is returned with its = separator, unlike the D of the
		// chip path.
		assertEquals(CHIP_TRACK2, r.sTrack2);
		reader.present(chip(STARTEMVRESULT.REJECT));
		assertEquals(Error.FAIL, swipe(false).result);
	}

	@Test
	public void cancelOnTheReader() throws Exception {
		bluetooth();
		FutureTask<SwiperInfo> f = start(() -> swiper.StartCSwiper(1, CommEnum.TRANSTYPE.FUNC_BALANCE, 60, false));
		assertTrue(reader.awaitWaiting(5000));
		reader.userCancel();
		assertEquals(Error.USERCACEL, finish(f).result);
		// A balance inquiry titles the display 余额查询. EmvDealOnlineRsp after a cancelled read
		// returns false.
		assertEquals("余额查询", reader.display[0]);
		assertFalse(call(() -> swiper.EmvDealOnlineRsp(true, new byte[] { (byte) 0x8A, 2, '0', '0' })));
	}
}
