/*
 * Fragment whose view is inflated from fragment_content, with attachToRoot false so the framework
 * adds it to the container itself.
 */
package com.mf.mpos.adapetest;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mf.mpos.R;

public class ContentFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_content, container, false);
    }
}
