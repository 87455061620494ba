/*
 * Settings page that builds a bridge with no page only to read the package version and the MAC,
 * and shows each after its label string.
 */
package com.selsatix.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsatix.vjmedia.js.EPGBrowserInterface;
import com.talberix.jumptv.R;

/**
 * Shows the app's version and the box's MAC.
 */
public class VersionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_item_version, container, false);
        EPGBrowserInterface bi = new EPGBrowserInterface(getActivity(), null, null);
        ((TextView) rootView.findViewById(R.id.textVersion)).setText(getString(R.string.version_ver) + bi.getAPKVersion());
        ((TextView) rootView.findViewById(R.id.version_mac)).setText(getString(R.string.version_mac) + bi.getMac());
        return rootView;
    }
}
