/*
 * Exposes methods to a WebView page through @JavascriptInterface so the page can read device
 * facts, keep settings and signal the host. Persistent values go through an EPGDBInterface,
 * created lazily by initDB, into the table named ApkConfig.SELF_SAVEDUSER with one row per key,
 * while getValue and setValue use shared preferences instead. The MAC address and language come
 * first from a remote service bound in the constructor; its proxy is set and cleared by the
 * connection callbacks, so calls made before it connects fall back to local sources. Exit and
 * settings requests are posted as messages to the host's Handler.
 */
package com.selsatix.vjmedia.js;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.fonsview.sitv.ISitvService;
import com.selsatix.vjmedia.config.ApkConfig;
import com.selsatix.vjmedia.settings.DataManager;
import com.selsatix.vjmedia.util.SystemInfo;
import com.selsatix.vjmedia.util.VJMediaMsg;

import java.util.Locale;

public class EPGBrowserInterface {
    /**
     * Receives the exit and settings messages; whether it is non-null at construction also decides
     * if the remote service is bound, and later unbound in release.
     */
    protected Handler mHandler;

    /**
     * Created by initDB on first use when null, or replaced through setEPGDB; every stored setting
     * below goes through it.
     */
    protected EPGDBInterface mDB = null;

    protected Context mMainWnd;

    /**
     * Flags the page sets to say it handles those keys itself; held only in memory, so each new
     * instance starts with all four false.
     */
    protected boolean mEnableKeySelfControl = false;
    protected boolean mEnableBackSelfControl = false;
    protected boolean mEnableEnterSelfControl = false;
    protected boolean mEnableDirectionSelfControl = false;

    protected String mStrUpdateUrl = "";


    public EPGBrowserInterface(Context ct, Handler h, EPGDBInterface db) {
        mMainWnd = ct;
        mHandler = h;
        mDB = db;
        // With a null Handler no binding is made, so getMac and getLanguage go straight to their
        // local fallbacks.
        if (mHandler != null) {
            Intent intent = new Intent("com.fonsview.sitv.ISitvService");
            intent.setPackage("com.fonsview.sitv");
            // Binding is asynchronous: the proxy arrives in onServiceConnected, so mRemoteService
            // stays null until then.
            mMainWnd.bindService(intent, mRemoteConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void release() {
        if (mHandler != null) {

            // Unbinds only while a connection is live; if the service never connected or has
            // already disconnected, nothing is unbound.
            if (mRemoteService != null && mMainWnd != null)
                mMainWnd.unbindService(mRemoteConnection);
        }
    }

    protected Context getContext() {
        return mMainWnd;
    }

    protected Handler getHandler() {
        return mHandler;
    }

    public void setHandler(Handler h) {
        mHandler = h;
    }

    public void setEPGDB(EPGDBInterface db) {
        mDB = db;
    }

    @JavascriptInterface
    public String getAPKString() {
        return "jumptv_{8D3329B9-CE9C-46B2-82EF-78B3ECF87367}_apk";
    }

    @JavascriptInterface
    public String getAPKVersion() {
        // Returned when the package lookup throws.
        String versionName = "1.0.0";
        try {
            versionName = mMainWnd.getPackageManager().getPackageInfo(
                    mMainWnd.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.d("getAPKVersion", e.getMessage(), e);
        }
        log("getAPKVersion", versionName);
        return versionName;
    }

    @JavascriptInterface
    public String getMac() {
        // Resolves the MAC once and caches it: a stored value wins; otherwise the remote service
        // is asked, then SystemInfo, and the result is saved so later calls skip both. Colons are
        // stripped only from the service's value, e.g. "00:11:22:33:44:55" becomes "001122334455".
        String strMac = "";
        if(!initDB()) {
            return strMac;
        }

        strMac = mDB.getItemByKey(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_MAC);
        if (strMac == null || strMac.isEmpty()) {
            try {
                if (mRemoteService != null)
                    strMac = mRemoteService.getBoxMac();
                if (strMac != null && !strMac.isEmpty())
                    strMac = strMac.replace(":" ,"");
                Log.d("VJMedia", "mRemoteService getmac:" + strMac);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Reached when the service is unbound, threw, or returned null or empty.
            if (strMac == null || strMac.isEmpty())
                strMac = SystemInfo.getMacAddress(mMainWnd);
            // Saved even when empty; since an empty stored value counts as missing, the lookup
            // runs again on the next call.
            mDB.saveItem(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_MAC, strMac);
        }
        return strMac;
    }

    @JavascriptInterface
    public String getValue(String strKey) {
        String strValue = "";

        // Uses shared preferences from DataManager, not the database; a null preferences object or
        // a missing key both give the empty string.
        SharedPreferences sharedPer = DataManager.getSharedConfig();
        if (sharedPer != null) {
            strValue = sharedPer.getString(strKey, "");
        }

        return strValue;
    }

    @JavascriptInterface
    public static void setValue(String strKey, String strValue) {
        SharedPreferences sharedPer = DataManager.getSharedConfig();
        if (sharedPer != null) {
            sharedPer.edit().putString(strKey, strValue).commit();
        }
    }

    @JavascriptInterface
    public int getAndroidSDK() {
        return SystemInfo.getPhoneAndroidSDK();
    }

    @JavascriptInterface
    public void log(String strTag, String strLog) {
        Log.d(strTag, strLog);
    }

    @JavascriptInterface
    public void exitApp() {
        // Requires a non-null Handler; with none set, getHandler() returns null and sendMessage
        // throws NullPointerException.
        Message msg = new Message();
        msg.what = VJMediaMsg.EPG_MSG_EXIT;
        getHandler().sendMessage(msg);
    }

    /**
     * Builds the database wrapper on first use from this object's Context; every caller returns a
     * neutral default when this reports false.
     */
    protected boolean initDB() {
        if (mDB == null) {
            mDB = new EPGDBInterface(getContext());
            if (mDB == null)
                return false;
        }

        return true;
    }

    @JavascriptInterface
    public String getUser() {
        if(!initDB()) {
            return "";
        }
        return mDB.getItemByKey(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_SAVEDUSER);
    }

    @JavascriptInterface
    public boolean setUser(String strUser) {
        if(!initDB()) {
            return false;
        }
        mDB.saveItem(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_SAVEDUSER, strUser);
        return true;
    }

    @JavascriptInterface
    public boolean isAutoStartAtBoot() {
        if(!initDB()) {
            return false;
        }
        // Flags are stored as "1" or "0"; any other value, including the empty string returned for
        // a missing row, reads as false.
        return mDB.getItemByKey(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_STARTATBOOT).equals("1");
    }

    @JavascriptInterface
    public void setAutoStartAtBoot(boolean bStart) {
        if(!initDB()) {
            return;
        }
        mDB.saveItem(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_STARTATBOOT, bStart ? "1" : "0");
    }

    @JavascriptInterface
    public boolean isAutoTestNet() {
        if(!initDB()) {
            return false;
        }
        return mDB.getItemByKey(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_TESTNET).equals("1");
    }

    @JavascriptInterface
    public void setAutoTestNet(boolean bTest) {
        if(!initDB()) {
            return;
        }
        mDB.saveItem(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_TESTNET, bTest ? "1" : "0");
    }

    @JavascriptInterface
    public void setEPGInfo(String strName, String strFirst, String strSecond) {
        if(!initDB()) {
            return;
        }
        mDB.saveItem(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_EPG_NAME, strName);
        mDB.saveItem(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_EPG_FIRST, strFirst);
        mDB.saveItem(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_EPG_SECOND, strSecond);
    }

    @JavascriptInterface
    public String getEPGName() {
        if(!initDB()) {
            return "";
        }
        return mDB.getItemByKey(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_EPG_NAME);
    }

    @JavascriptInterface
    public String getFirstEPG() {
        if(!initDB()) {
            return "";
        }
        return mDB.getItemByKey(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_EPG_FIRST);
    }

    @JavascriptInterface
    public String getSecondEPG() {
        if(!initDB()) {
            return "";
        }
        return mDB.getItemByKey(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_EPG_SECOND);
    }

    @JavascriptInterface
    public boolean isKeySelfControl() {
        Log.d(ApkConfig.TAG, "isKeySelfControl:" + mEnableKeySelfControl);
        return mEnableKeySelfControl;
    }

    @JavascriptInterface
    public void setKeySelfControl(boolean bSelf) {
        Log.d(ApkConfig.TAG, "setKeySelfControl:" + bSelf);
        mEnableKeySelfControl = bSelf;
    }

    @JavascriptInterface
    public boolean isBackSelfControl() {
        Log.d(ApkConfig.TAG, "isBackSelfControl:" + mEnableBackSelfControl);
        return mEnableBackSelfControl;
    }

    @JavascriptInterface
    public void setBackSelfControl(boolean bSelf) {
        Log.d(ApkConfig.TAG, "setBackSelfControl:" + bSelf);
        mEnableBackSelfControl = bSelf;
    }

    @JavascriptInterface
    public boolean isEnterSelfControl() {
        Log.d(ApkConfig.TAG, "isEnterSelfControl:" + mEnableEnterSelfControl);
        return mEnableEnterSelfControl;
    }

    @JavascriptInterface
    public void setEnterSelfControl(boolean bSelf) {
        Log.d(ApkConfig.TAG, "setEnterSelfControl:" + bSelf);
        mEnableEnterSelfControl = bSelf;
    }

    @JavascriptInterface
    public boolean isDirectionSelfControl() {
        Log.d(ApkConfig.TAG, "isDirectionSelfControl:" + mEnableDirectionSelfControl);
        return mEnableDirectionSelfControl;
    }

    @JavascriptInterface
    public void setDirectionSelfControl(boolean bSelf) {
        Log.d(ApkConfig.TAG, "setDirectionSelfControl:" + bSelf);
        mEnableDirectionSelfControl = bSelf;
    }

    @JavascriptInterface
    public String getLanguage() {
    	// Maps the service's language code to a locale string, e.g. 3 gives "ja_JP" and any
    	// unlisted code gives "unknow". The value stays empty only when the service is absent or
    	// the call throws, and then the device default locale, such as "en_US", is returned.
    	String strValue = "";
    	try {
    		if (mRemoteService != null) {
				int i = mRemoteService.getBoxLanague();
				switch(i) {
					case 1:
						strValue = "zh_CN";
						break;
					case 2:
						strValue = "zh_TW";
						break;
					case 3:
						strValue = "ja_JP";
						break;
					case 4:
						strValue = "ko_KR";
						break;
					case 5:
						strValue = "en_GB";
						break;
					default:
						strValue = "unknow";
						break;
				}
    		}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    	if (strValue.isEmpty()) {
    		strValue = Locale.getDefault().toString();
    	}
        return strValue;
    }

    @JavascriptInterface
    public void showSettings() {
    	// Posts the settings message with the same non-null Handler requirement as exitApp.
    	log("showSettings", "showSettings");
        Message msg = new Message();
        msg.what = VJMediaMsg.EPG_MSG_SETTINGS;
        getHandler().sendMessage(msg);
    }

    @JavascriptInterface
    public String getUpdateAddress() {
        return mStrUpdateUrl;
    }

    public void setUpdateAddress(String strUrl) {
        mStrUpdateUrl = strUrl;
    }

    /**
     * Set and cleared only by the callbacks below; every other use checks it for null first.
     */
    private ISitvService mRemoteService = null;
    private final ServiceConnection mRemoteConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Wraps the raw binder in the service's proxy; the model is fetched here only to log
            // that the link works.
            mRemoteService = ISitvService.Stub.asInterface(service);

            try {
                Log.d(ApkConfig.TAG, "onServiceConnected:" + mRemoteService.getBoxModel());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // From here on release skips unbinding and getMac and getLanguage use their local
            // fallbacks.
            mRemoteService = null;
            Log.d(ApkConfig.TAG, "onServiceDisconnected");
        }
    };

    @JavascriptInterface
    public boolean callApk(String strApk, String strCls) {
        // The page may open other apps, not this app's own screens.
        if (mMainWnd == null || mMainWnd.getPackageName().equals(strApk))
            return false;

        // Targets the exact package and class given by the page and uses the new-task flag so the
        // launch also works when the Context is not an Activity; a missing activity returns false
        // instead of throwing.
        Intent tIntent = new Intent();
        ComponentName tComp = new ComponentName(strApk, strCls);
        tIntent.setComponent(tComp);
        tIntent.setAction(Intent.ACTION_VIEW);
        tIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mMainWnd.startActivity(tIntent);
        } catch (ActivityNotFoundException e) {
            return false;
        }

        return true;
    }

}
