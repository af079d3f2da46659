/*
 * Drives the Controler over the headphone-jack link, with audio(options) plugging a ReaderAudio in
 * and connecting first. The tests check that commands round-trip and that an unplugged jack gives
 * no link. They also check that plug changes reach the listener and that the send packet size and
 * recording options take effect.
 */
package com.mf.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import standin.Card;
import standin.ReaderAudio;

public class ControlerAudioTest extends ReaderTest {

	@Test
	public void answersComeBackThroughTheDecoder() throws Exception {
		audio("");
		assertTrue(Controler.posConnected());
		assertEquals(CommEnum.CONNECTMODE.AUDIO, Controler.GetMode());
		ReadPosInfoResult r = call(Controler::ReadPosInfo);
		assertEquals(COMMRET.NOERROR, r.commResult);
		assertEquals(SN, r.sn);
		reader.present(Card.magnetic(TRACK2, TRACK3));
		assertEquals(CommEnum.SWIPECARDTYPE.MAGCARD, call(() -> Controler.OpenCardReader("消费", 1, 30,
				CommEnum.OPENCARDTYPE.COMBINED, "")).cardType);
		ReadMagcardResult m = call(() -> Controler.ReadMagcard(CommEnum.READCARDTRACK.COMBINED_N, CommEnum.PANMASK.NOMASK));
		assertEquals(TRACK3, m.sTrack3);
	}

	@Test
	public void noHeadsetNoLink() throws Exception {
		// The ReaderAudio is never plugged, so connectPos fails and later commands report
		// CONNDISCONNECT.
		audio = new ReaderAudio(reader, app);
		Controler.Init(app, CommEnum.CONNECTMODE.AUDIO, 0);
		assertFalse(call(() -> Controler.connectPos("").bConnected));
		assertEquals(COMMRET.CONNDISCONNECT, call(Controler::ReadPosInfo).commResult);
	}

	@Test
	public void plugEventsReachListener() throws Exception {
		audio("");
		audio.plug(false);
		// idle() lets the plug callback land before the checks. The plug inside audio() came
		// before Init, so only these two events are recorded.
		idle();
		assertFalse(Controler.posConnected());
		audio.plug(true);
		idle();
		assertEquals(Arrays.asList("out ", "in "), plugs);
	}

	@Test
	public void splitSendIsAnswered() throws Exception {
		audio("nsendpacksize=5");
		assertEquals(COMMRET.NOERROR, call(() -> Controler.SetDatetime("20300405060708", 5000)).commResult);
		// Only the first ten digits, through the hour, are compared, so seconds passing on the
		// reader's clock do not fail the check.
		assertTrue(call(Controler::GetDatetime).datetime.startsWith("2030040506"));
	}

	@Test
	public void audiosaveLeavesRecordingNamedByOptions() throws Exception {
		audio("audiosave=1;nsendpacksize=32");
		call(Controler::ReadPosInfo);
		Controler.disconnectPos();
		File[] saved = new File(Environment.getExternalStorageDirectory(), "audio").listFiles();
		assertEquals(1, saved.length);
		// The file exists by the time disconnectPos returns. Its name ends with the audiosave
		// value and the pack size joined by dashes, here -1-32.
		assertTrue(saved[0].getName().endsWith("-1-32"));
		byte[] head = new byte[4];
		FileInputStream in = new FileInputStream(saved[0]);
		in.read(head);
		in.close();
		// RIFF starts a WAV file, whose header is 44 bytes, so a longer file holds recorded
		// samples.
		assertArrayEquals("RIFF".getBytes(), head);
		assertTrue(saved[0].length() > 44);
	}

	@Test
	public void frameWithBadCheckIsDropped() throws Exception {
		audio("");
		// One corrupted frame does not stop ReadPosInfo from returning the serial number.
		audio.corruptNext = true;
		assertEquals(SN, call(Controler::ReadPosInfo).sn);
	}
}
