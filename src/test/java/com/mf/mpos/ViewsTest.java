/*
 * Checks views and text without a reader. It covers the adaptability dialog from CAdapeTest, the
 * ContentFragment layout, and how UpdatePosResult turns its result fields into a message and a
 * completion flag.
 */
package com.mf.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mf.mpos.adapetest.CAdapeTest;
import com.mf.mpos.adapetest.ContentFragment;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.UpdatePosResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	@Test
	public void adaptabilityDialogShowsModelAndSdkVersion() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		CAdapeTest.Test(a);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("适配性测试", shadowOf(d).getTitle().toString());
		// The first child of the dialog's view is a row whose first TextView holds the device
		// model and the SDK version on consecutive lines.
		ViewGroup row = (ViewGroup) ((ViewGroup) shadowOf(d).getView()).getChildAt(0);
		String text = ((TextView) row.getChildAt(0)).getText().toString();
		assertTrue(text.contains(Build.MODEL + "\n" + Controler.SDKVer()));
	}

	@Test
	public void contentFragmentShowsTextAndRetry() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// commitNow attaches the fragment synchronously, so its views can be looked up right away.
		a.getFragmentManager().beginTransaction().add(android.R.id.content, new ContentFragment()).commitNow();
		assertEquals("Hello world!", ((TextView) a.findViewById(R.id.textView1)).getText().toString());
		assertEquals("重试", ((Button) a.findViewById(R.id.btnretry)).getText().toString());
	}

	@Test
	public void updateResultReadsEachBranch() {
		UpdatePosResult r = new UpdatePosResult();
		r.commResult = CommEnum.COMMRET.TIMEOUT;
		// A failed commResult decides the message by itself, with rescode and resstatus left
		// unset.
		assertEquals("通讯失败:通讯超时", r.getErrorMsg());
		r.commResult = CommEnum.COMMRET.NOERROR;
		r.rescode = CommEnum.UPDATERESCODE.SUCC;
		r.resstatus = CommEnum.UPDATESTATUS.UPDATING;
		assertEquals("成功 升级中", r.getErrorMsg());
		assertFalse(r.isComplete());
		r.resstatus = CommEnum.UPDATESTATUS.END;
		// END without bUpdateSucc reads as a check error and is not complete. Setting bUpdateSucc
		// gives the success message and marks the update complete.
		assertEquals("校验错误", r.getErrorMsg());
		assertFalse(r.isComplete());
		r.bUpdateSucc = true;
		assertEquals("升级成功", r.getErrorMsg());
		assertTrue(r.isComplete());
	}
}
