/*
 * Shows a dialog that lists the device model and the SDK version string, each seven times, as
 * colored HTML lines. All methods share the static context, text view and the accumulated lastinfo
 * string. Test must run first, because it sets mContext and builds mTextView through initview
 * before any append helper uses them. Each append is posted to the UI thread, where the whole
 * accumulated string is parsed again and shown.
 */
package com.mf.mpos.adapetest;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mf.mpos.pub.Controler;

public class CAdapeTest {
	/**
	 * Holds all HTML appended so far; every append renders the full string again, not just the new
	 * part.
	 */
	static String lastinfo;
	static TextView mTextView;
	static Activity mContext;
	static ScrollView svResult;
	/**
	 * All append helpers end here, so text changes happen only on the UI thread; needs mContext
	 * and mTextView to be set already.
	 */
	private static void appendhtml(final String _msg) {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				lastinfo  +=_msg;
				mTextView.setText(Html.fromHtml(lastinfo ));
			}
		});
	}

	/**
	 * Resets the visible text and the buffer together on the UI thread, so the next append starts
	 * from empty.
	 */
	private static void clear() {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTextView.setText("");
				lastinfo = "";
			}
		});
	}
	/**
	 * Each helper adds a leading <br> so every entry starts on a new line; for example a model "X"
	 * passed to appendwarning becomes "<br><font color='#8B4513'>X</font>".
	 */
	private static void appendtitle(String title) {
		title = "<br><b>" + title + "</b>";
		appendhtml(title);
	}

	private static void appendtext(String data) {
		data = "<br>" + data;
		appendhtml(data);
	}

	private static void appendsucc(String data) {
		data = "<br><font color='#006400'>" + data + "</font>";
		appendhtml(data);
	}
	
	private static void appendwarning(String data) {
		data = "<br><font color='#8B4513'>" + data + "</font>";
		appendhtml(data);
	}

	private static void appenderr(String data) {
		data = "<h1><font color='#8B0000'>" + data + "</font><h1>";
		appendhtml(data);
	}

	/**
	 * Builds a horizontal row holding the result TextView and a fixed red label, placed in a
	 * RelativeLayout that fills the parent's width.
	 */
	private static View initview() {
		RelativeLayout layout = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout lLayout = new LinearLayout(mContext);
        lLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lLayoutlayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lLayout.setLayoutParams(lLayoutlayoutParams);

        mTextView = new TextView(mContext);
        TextView tv_num = new TextView(mContext);
        tv_num.setText("222");
        tv_num.setTextColor(Color.RED);
        
        LinearLayout.LayoutParams layoutParams_txt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mTextView.setLayoutParams(layoutParams_txt);
        tv_num.setLayoutParams(layoutParams_txt);
        lLayout.addView(mTextView);
        lLayout.addView(tv_num);

        layout.addView(lLayout, relativeParams);
        return layout;
	}
	
	/**
	 * mContext is assigned first because initview and every append helper use it; lastinfo is
	 * cleared before the appends so that earlier runs leave no text behind.
	 */
	public static void Test(Activity ac) {
		mContext = ac;		
		View v = initview();
        AlertDialog.Builder ab = new AlertDialog.Builder(ac);

        lastinfo = "";
       
        appendwarning(Build.MODEL);
        appendwarning(Controler.SDKVer());
        appendwarning(Build.MODEL);
        appendwarning(Controler.SDKVer());
        appendwarning(Build.MODEL);
        appendwarning(Controler.SDKVer());
        appendwarning(Build.MODEL);
        appendwarning(Controler.SDKVer());
        appendwarning(Build.MODEL);
        appendwarning(Controler.SDKVer());
        appendwarning(Build.MODEL);
        appendwarning(Controler.SDKVer());
        appendwarning(Build.MODEL);
        appendwarning(Controler.SDKVer());
        // The dialog shows the view built above, so the posted appends fill the text in place.
        ab.setTitle("适配性测试").setView(v).show();		
	}
}
