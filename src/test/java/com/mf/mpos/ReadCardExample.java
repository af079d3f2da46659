package com.mf.mpos;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.ReadMagcardResult;

import org.junit.Test;

import standin.Card;
import standin.ReaderBluetooth;

/**
 * The README's example: a magnetic card read over Bluetooth as an app reads it, against the
 * stand-in reader. Run with: mvn -q test -Dtest=ReadCardExample
 */
public class ReadCardExample extends ReaderTest {

	@Test
	public void readCard() throws Exception {
		bt = new ReaderBluetooth(reader, MAC, NAME);
		reader.present(Card.magnetic(TRACK2, TRACK3));
		ReadMagcardResult card = call(() -> {
			Controler.Init(app, CommEnum.CONNECTMODE.BLUETOOTH, 0);
			System.out.println("connected: " + Controler.connectPos(NAME).bConnected);
			System.out.println("card: " + Controler.OpenCardReader("消费", 100, 30, CommEnum.OPENCARDTYPE.COMBINED, "请刷卡").cardType);
			return Controler.ReadMagcard(CommEnum.READCARDTRACK.COMBINED_N, CommEnum.PANMASK.MASK);
		});
		System.out.println("PAN " + card.sPan + ", expiry " + card.sExpData + ", track 2 " + card.sTrack2 + ", track 3 "
				+ card.sTrack3);
	}
}
