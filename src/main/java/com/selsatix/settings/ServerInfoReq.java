/*
 * Fetches and parses a server list on its own thread. startReq makes one GET of the given address
 * and reports exactly one outcome: success with the parsed ServerList, or failure. Both callbacks
 * run on that worker thread, so a caller that touches views must move to the UI thread itself.
 */
package com.selsatix.settings;

import android.util.Log;

import com.selsatix.settings.dummy.ServerList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Fetches a server list on a thread of its own and hands the parsed list to the callback.
 */
public class ServerInfoReq {

    public interface ServerReqCallback {
        void ServerReqFailed();

        void ServerReqSucceed(ServerList sl);
    }

    private final String mStrUrl;
    private final ServerReqCallback mCallback;

    public ServerInfoReq(String strUrl, ServerReqCallback cb) {
        mStrUrl = strUrl;
        mCallback = cb;
    }

    public void startReq() {
        new Thread() {
            @Override
            public void run() {
                ServerList sl = null;
                try {
                    HttpClient client = new DefaultHttpClient();
                    // The 20-second limit covers making the connection.
                    HttpConnectionParams.setConnectionTimeout(client.getParams(), 20000);
                    HttpResponse response = client.execute(new HttpGet(mStrUrl));
                    // Any status other than 200 leaves sl null and so reports failure. So does any
                    // exception from the request or from parsing the body, which is only logged.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        sl = new ServerList(response.getEntity().getContent());
                    }
                } catch (Exception e) {
                    Log.d("JumpTV", "ServerInfoReq " + mStrUrl + ": " + e);
                }
                if (sl == null) {
                    mCallback.ServerReqFailed();
                } else {
                    mCallback.ServerReqSucceed(sl);
                }
            }
        }.start();
    }
}
