package com.mf.mpos;

import static org.junit.Assert.assertEquals;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.ReadPosInfoResult;

import org.junit.Test;

public class ControlerBluetoothTest extends ReaderTest {

	@Test
	public void readPosInfo() throws Exception {
		bluetooth();
		ReadPosInfoResult r = call(Controler::ReadPosInfo);
		assertEquals(COMMRET.NOERROR, r.commResult);
		assertEquals(SN, r.sn);
		assertEquals("V2.1.0", r.posVer);
	}
}
