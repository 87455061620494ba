/*
 * Stand-in for the client of the operator's VJMS streaming server, which can't be had. It takes the
 * stream from the same host over HTTP: the part of the URL before '|', with vjms:// read as http://.
 * start() checks the stream there on a thread of its own and hands its http URL to onUrlChanged, or
 * calls onVJMSError with the answer's status (-1 when there is no answer). A path with /live/ is live;
 * a query with begin= (yyyyMMddTHHmmss) is a playback stream, whose duration is end= less begin=;
 * anything else is a VOD file.
 */
package com.selsatix.player;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VJPlayer {
    private final UrlChanged mUrlChanged;
    private OnVJMSErrorListener mErrorListener;
    private String mStrUrl = "";
    private int mnBufferTimeout = 15;
    private volatile Thread mCheck = null;

    public VJPlayer(UrlChanged urlChanged) {
        mUrlChanged = urlChanged;
    }

    /** The http URL a vjms:// URL is served at. */
    public static String toHttpUrl(String strUrl) {
        int nSplit = strUrl.indexOf('|');
        String str = nSplit < 0 ? strUrl : strUrl.substring(0, nSplit);
        return str.startsWith("vjms://") ? "http://" + str.substring(7) : str;
    }

    public void setOnVJMSErrorListener(OnVJMSErrorListener listener) {
        mErrorListener = listener;
    }

    public void setURL(String strUrl) {
        mStrUrl = strUrl;
    }

    public void start() {
        final String strHttp = toHttpUrl(mStrUrl);
        mCheck = new Thread("VJPlayer") {
            @Override
            public void run() {
                int nCode = -1;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(strHttp).openConnection();
                    conn.setConnectTimeout(mnBufferTimeout * 1000);
                    conn.setRequestMethod("HEAD");
                    nCode = conn.getResponseCode();
                    conn.disconnect();
                } catch (Exception e) {
                    nCode = -1;
                }
                if (mCheck != this) {
                    return;
                }
                if (nCode == 200) {
                    mUrlChanged.onUrlChanged(strHttp);
                } else if (mErrorListener != null) {
                    mErrorListener.onVJMSError(nCode);
                }
            }
        };
        mCheck.start();
    }

    public void stop() {
        mCheck = null;
    }

    public void setVJMSBufferTimeout(int nSeconds) {
        mnBufferTimeout = nSeconds;
    }

    private String getPath() {
        String str = toHttpUrl(mStrUrl);
        int nQuery = str.indexOf('?');
        return nQuery < 0 ? str : str.substring(0, nQuery);
    }

    private String getParam(String strName) {
        String str = toHttpUrl(mStrUrl);
        int nQuery = str.indexOf('?');
        if (nQuery >= 0) {
            for (String strPair : str.substring(nQuery + 1).split("&")) {
                if (strPair.startsWith(strName + "=")) {
                    return strPair.substring(strName.length() + 1);
                }
            }
        }
        return null;
    }

    private static long parseTime(String str) throws Exception {
        return new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).parse(str).getTime();
    }

    public boolean isLiveStream() {
        return getPath().contains("/live/");
    }

    public boolean isPlayBackStream() {
        return !isLiveStream() && getParam("begin") != null;
    }

    public boolean isVodFile() {
        return !isLiveStream() && !isPlayBackStream();
    }

    /** The playback stream's length in ms, 0 for any other stream. */
    public long getPlayBackDuration() {
        try {
            return isPlayBackStream() ? parseTime(getParam("end")) - parseTime(getParam("begin")) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Moves a playback stream's begin= on by the seconds given and checks the stream again. */
    public boolean seekPlayBack(int nSeconds) {
        try {
            String strBegin = getParam("begin");
            Date d = new Date(parseTime(strBegin) + nSeconds * 1000L);
            String strNew = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(d);
            mStrUrl = mStrUrl.replace("begin=" + strBegin, "begin=" + strNew);
            start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
