/*
 * Settings page for the EPG server. It shows the current server, read through a bridge built
 * without a page. On the button it passes the typed list address to the activity through
 * SvrCallbacks. When the activity later calls onServerInfoChanged, the shown text is updated, or,
 * for an empty choice, the cached info is dropped so the stored server is read again the next time
 * the view is made.
 */
package com.selsatix.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selsatix.settings.dummy.ServerList;
import com.selsatix.vjmedia.js.EPGBrowserInterface;
import com.talberix.jumptv.R;

/**
 * Shows the stored server and takes the address of a server list, which the activity then opens.
 */
public class ServerFragment extends Fragment {

    public interface SvrCallbacks {
        void onServerSettingsSelected(String strUrl);
    }

    private SvrCallbacks mCallbacks = null;
    private ServerList.ServerInfo mServerInfo = null;
    private TextView mTextCurServer = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing at attach makes a wrongly wired activity show up at once rather than on the
        // first click.
        if (!(activity instanceof SvrCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's SvrCallbacks.");
        }
        mCallbacks = (SvrCallbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_item_server, container, false);
        // The cache is null on first use and after an empty choice; the bridge gets nulls because
        // only its stored values are read here.
        if (mServerInfo == null) {
            EPGBrowserInterface bi = new EPGBrowserInterface(getActivity(), null, null);
            mServerInfo = new ServerList.ServerInfo(bi.getEPGName(), bi.getFirstEPG(), bi.getSecondEPG());
        }
        mTextCurServer = rootView.findViewById(R.id.textCurServer);
        mTextCurServer.setText(mServerInfo.getStringSvrInfo(getActivity()));
        final EditText edit = rootView.findViewById(R.id.edit);
        rootView.findViewById(R.id.buttonSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strUrl = edit.getText().toString().trim();
                // Trimming first means an address of only spaces counts as empty and brings up the
                // tip instead of a request.
                if (strUrl.isEmpty()) {
                    new AlertDialog.Builder(v.getContext()).setTitle(R.string.mb_tip)
                            .setMessage(R.string.server_url_empty)
                            .setPositiveButton(R.string.mb_btn_ok, null).show();
                } else {
                    mCallbacks.onServerSettingsSelected(strUrl);
                }
            }
        });
        return rootView;
    }

    /**
     * Shows the server the list page saved. An empty one (none could be used) leaves the stored
     * server, which onCreateView reads again.
     */
    public void onServerInfoChanged(ServerList.ServerInfo si) {
        mServerInfo = si.isEmpty() ? null : si;
        // The view may not be made yet or the fragment may be detached; in that case the text is
        // set from the cache when onCreateView runs.
        if (mServerInfo != null && mTextCurServer != null && getActivity() != null) {
            mTextCurServer.setText(si.getStringSvrInfo(getActivity()));
        }
    }
}
