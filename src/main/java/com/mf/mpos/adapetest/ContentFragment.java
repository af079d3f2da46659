package com.mf.mpos.adapetest;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ContentFragment extends Fragment {

    /**
     * The layout is kept as an XML string and parsed at runtime, not loaded from a resource.
     */
    String layout = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<FragmentLayout xmlns:android=\"http://schemas.android.com/apk/res/android\"" +
            "    android:layout_width=\"match_parent\"" +
            "    android:layout_height=\"match_parent\"  >" +
            "    <ScrollView" +
            "        android:id=\"@+id/scrollView1\"" +
            "        android:layout_width=\"match_parent\"" +
            "        android:layout_height=\"match_parent\"" +
            "        android:layout_above=\"@+id/btnretry\"" +
            "        android:layout_below=\"@+id/ratingBar1\"" +
            "        android:layout_centerHorizontal=\"true\" >" +
            "        <TextView" +
            "            android:id=\"@+id/textView1\"" +
            "            android:layout_width=\"match_parent\"" +
            "            android:layout_height=\"wrap_content\"" +
            "            android:text=\"@string/hello_world\" />" +
            "    </ScrollView>" +
            "    <Button" +
            "        android:id=\"@+id/btnretry\"" +
            "        android:layout_width=\"match_parent\"" +
            "        android:layout_height=\"wrap_content\"" +
            "        android:layout_alignParentBottom=\"true\"" +
            "        android:text=\"重试\" />" +
            "</FragmentLayout>";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // If the parser cannot be created, myxml stays null. setInput then throws a
        // NullPointerException, which neither catch block handles.
        XmlPullParser myxml = null;
        try {
            myxml = XmlPullParserFactory.newInstance().newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        try {
            myxml.setInput(new StringReader(layout));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        // With attachToRoot false, the view is returned unattached, and the fragment host adds it
        // to the container.
        return inflater.inflate(myxml, container, false);
    }
}
