/*
 * Settings page for the signed-in user. It reads the stored user through a bridge built without a
 * page. The clear button drops session cookies, empties the stored user and shows what the bridge
 * then holds.
 */
package com.selsatix.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

import com.selsatix.vjmedia.js.EPGBrowserInterface;
import com.talberix.jumptv.R;

/**
 * Shows the stored user and clears it.
 */
public class UserFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_item_user, container, false);
        final EPGBrowserInterface bi = new EPGBrowserInterface(getActivity(), null, null);
        final TextView textUser = rootView.findViewById(R.id.textView1);
        textUser.setText(bi.getUser());
        rootView.findViewById(R.id.buttonClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sync manager is created before the cookie manager is touched;
                // removeSessionCookie drops only session cookies and leaves persistent ones.
                CookieSyncManager.createInstance(getActivity());
                CookieManager.getInstance().removeSessionCookie();
                bi.setUser("");
                // The text is read back from the bridge rather than set to a literal, so it shows
                // what was actually stored.
                textUser.setText(bi.getUser());
            }
        });
        return rootView;
    }
}
