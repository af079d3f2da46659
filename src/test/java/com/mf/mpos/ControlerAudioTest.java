package com.mf.mpos;

import static org.junit.Assert.assertEquals;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.ReadPosInfoResult;

import org.junit.Test;

public class ControlerAudioTest extends ReaderTest {

	@Test
	public void readPosInfo() throws Exception {
		audio("");
		ReadPosInfoResult r = call(Controler::ReadPosInfo);
		assertEquals(COMMRET.NOERROR, r.commResult);
		assertEquals(SN, r.sn);
	}
}
