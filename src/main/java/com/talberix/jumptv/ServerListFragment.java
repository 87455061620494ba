/*
 * Shows one server entry at a time from a list fetched from the URL in the fragment arguments, and
 * lets the user step through the list and save the current entry. onCreateView starts the request
 * with this fragment as its callback. Success or failure is routed through SvrUIHandler on the
 * main looper, which either binds the text views and shows the first entry or shows a not-found
 * dialog. Saving writes the entry's name and two EPG fields through EPGBrowserInterface and, after
 * the user confirms, reports the entry to the host activity's SvrInfoChangeCallBack.
 */
package com.talberix.jumptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selsatix.settings.ServerInfoReq;
import com.selsatix.settings.dummy.ServerList;
import com.selsatix.vjmedia.js.EPGBrowserInterface;

import java.util.ArrayList;

/**
 * Fetches a server list from a URL and lets the user browse and save one entry.
 */
public class ServerListFragment extends Fragment implements ServerInfoReq.ServerReqCallback {
    private View mRootView;
    private Button btnSave;
    private Button btnNext;
    public interface SvrInfoChangeCallBack {
        void onServerInfoChanged(ServerList.ServerInfo si);
    }
    /**
     * No-op default so mSvrInfoChangeCB is never null before onAttach replaces it with the host
     * activity.
     */
    private final SvrInfoChangeCallBack sSvrInfo = new SvrInfoChangeCallBack() {
        @Override
        public void onServerInfoChanged(ServerList.ServerInfo si) {
        }
    };
    /**
     * Set by ServerReqSucceed and stays null if the request fails, which is why Next and Save
     * return early on null.
     */
    protected ServerList mSvrList = null;
    /**
     * The three text views are looked up only in initList, so initInfo does nothing until the list
     * has arrived.
     */
    protected TextView mTextSvrInfoName = null;
    protected TextView mTextSvrInfoFirst = null;
    protected TextView mTextSvrInfoSecond = null;
    /**
     * An empty URL means onCreateView starts no request.
     */
    protected String mStrUrl = "";
    /**
     * Created on the first Save and reused after that.
     */
    private EPGBrowserInterface mBrowserInterface = null;
    private SvrInfoChangeCallBack mSvrInfoChangeCB = sSvrInfo;
    private SvrUIHandler mUIHandler = null;
    private Button mBtnPre = null;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ServerListFragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null, so the fragment has to be created with an arguments
        // bundle. The key is the text of the open_url string resource.
        if (getArguments().containsKey(getString(R.string.open_url))) {
            mStrUrl = getArguments().getString(getString(R.string.open_url));
        } else {
            Log.d("JumpTV", "onCreate no key");
        }
        // The handler runs on the activity's main looper, so results can update views whatever
        // thread the request reports on.
        mUIHandler = new SvrUIHandler(getActivity().getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_server_list, container, false);
        mBtnPre = mRootView.findViewById(R.id.buttonPrevious);
        // This button becomes clickable only when it is visible, and only initInfo makes it
        // visible, after mSvrList has been set.
        mBtnPre.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServerList.ServerInfo si = mSvrList.getPreItem();
                initInfo(si);
            }
        });
        btnNext = mRootView.findViewById(R.id.buttonNext);
        btnNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSvrList == null) {
                    return;
                }
                ServerList.ServerInfo si = mSvrList.getNextItem();
                initInfo(si);
            }
        });
        btnSave = mRootView.findViewById(R.id.buttonSave);
        btnSave.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSvrList == null) {
                    return;
                }
                // Saves the entry at the list's current position, as ServerList tracks it across
                // Previous and Next.
                final ServerList.ServerInfo si = mSvrList.getItem(mSvrList.getPos());
                if (si != null) {
                    if (mBrowserInterface == null) {
                        mBrowserInterface = new EPGBrowserInterface(v.getContext(), null, null);
                    }
                    if (mBrowserInterface != null) {
                        mBrowserInterface.setEPGInfo(si.strServerName, si.strFirstEPG, si.strSecondEPG);
                        // The settings are written before the dialog appears, but the callback is
                        // told only when the user presses OK.
                        Dialog dialog = new AlertDialog.Builder(v.getContext()).setTitle(R.string.mb_tip).setMessage(R.string.server_modify_ok)
                                .setPositiveButton(R.string.mb_btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (mSvrInfoChangeCB != null) {
                                            mSvrInfoChangeCB.onServerInfoChanged(si);
                                        }
                                    }
                                })
                                .create();
                        dialog.show();
                    }
                }
            }
        });
        // All three buttons stay hidden until initInfo shows an entry, so an empty or failed fetch
        // leaves only the info area.
        btnNext.setVisibility(View.INVISIBLE);
        mBtnPre.setVisibility(View.INVISIBLE);
        btnSave.setVisibility(View.INVISIBLE);
        if (mStrUrl.length() > 0) {
            getServerInfo(mStrUrl);
        }
        return mRootView;
    }

    /**
     * Expects getListSvrInfo to return at least three strings: index 0 is shown as the name, and 1
     * and 2 as the first and second info lines. A null entry, a null list or unbound text views
     * leave the screen unchanged.
     */
    void initInfo(ServerList.ServerInfo si) {
        if (si != null && mTextSvrInfoName != null) {
            ArrayList<String> al = si.getListSvrInfo(getActivity().getBaseContext());
            if (al == null) {
                Log.d("JumpTV", "initInfo null");
            } else {
                Log.d("JumpTV", "initInfo:" + al.toString());
                mTextSvrInfoName.setText(al.get(0));
                mTextSvrInfoFirst.setText(al.get(1));
                mTextSvrInfoSecond.setText(al.get(2));
                mBtnPre.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
                btnSave.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Binds the text views and shows the first entry. It needs both the list and the inflated root
     * view; without either it does nothing.
     */
    void initList() {
        if (mSvrList != null && mRootView != null) {
            mTextSvrInfoName = mRootView.findViewById(R.id.textInfo1);
            mTextSvrInfoFirst = mRootView.findViewById(R.id.textInfo2);
            mTextSvrInfoSecond = mRootView.findViewById(R.id.textInfo3);
            initInfo(mSvrList.getFirstItem());
        }
    }
    void getServerInfo(String strUrl) {
        // The request reports back through ServerReqSucceed or ServerReqFailed on this fragment.
        ServerInfoReq siq = new ServerInfoReq(strUrl, this);
        siq.startReq();
    }
    @Override
    public void ServerReqFailed() {
        sendNoSvr();
    }

    @Override
    public void ServerReqSucceed(ServerList sl) {
        mSvrList = sl;
        sendInitList();
    }
    /**
     * Posts a runnable that queues message 0, so initList runs on the main-looper thread after any
     * work already queued there. Nothing happens if onCreate has not created the handler.
     */
    void sendInitList() {
        Log.d("JumpTV", "sendInitList");
        if (mUIHandler != null) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    mUIHandler.sendEmptyMessage(0);
                }
            });
        }
    }
    /**
     * Takes the same route as sendInitList, with message code 1 for the not-found dialog.
     */
    void sendNoSvr() {
        if (mUIHandler != null) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 1;
                    mUIHandler.sendMessage(msg);
                }
            });
        }
    }

    @Override
    public void onResume() {
        // Gives focus to Previous when the view exists. The field is null before onCreateView.
        if (mBtnPre != null) {
            mBtnPre.requestFocus();
        }
        super.onResume();
    }

    /**
     * Message 0 means the list arrived and 1 means the request failed. Any other code is ignored.
     */
    class SvrUIHandler extends Handler {
        public SvrUIHandler (Looper loop) {
            super(loop);
        }
        public void handleMessage(Message msg) {
            // A request that ends after the page has gone shows nothing.
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case 0:
                    Log.d("JumpTV","handleInitList");
                    initList();
                    break;
                case 1:
                    new AlertDialog.Builder(mRootView.getContext()).setTitle(R.string.mb_tip)
                            .setMessage(R.string.server_not_found)
                            .setPositiveButton(R.string.mb_btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mSvrInfoChangeCB != null) {
                                        // On failure, pressing OK reports a freshly constructed
                                        // ServerInfo instead of a fetched one.
                                        ServerList.ServerInfo si = new ServerList.ServerInfo();
                                        mSvrInfoChangeCB.onServerInfoChanged(si);
                                    }
                                }
                            })
                            .show();
                    break;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof SvrInfoChangeCallBack)) {
            throw new IllegalStateException("Activity must implement fragment's SvrInfoChangeCallBack.");
        }
        // Replaces the no-op default, so saves and failures reach the host activity.
        mSvrInfoChangeCB = (SvrInfoChangeCallBack) activity;
    }

}
