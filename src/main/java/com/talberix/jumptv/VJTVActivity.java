/*
 * Hosts a full-screen TV portal: a WebView shows a remote EPG page, and three Java objects are
 * exposed to its scripts as VJBrowser, VJPlayer and VJDB. Start-up first finds an EPG address,
 * either stored or fetched with a ServerInfoReq. It then loads that page and checks it on a worker
 * thread, retrying and falling back to a second EPG and finally to a local not-found image.
 * Remote-control keys become synthetic DOM keydown events, and the script objects report back
 * through TVHandler messages. The current page and live-play state are kept in the EPGDB table
 * TAB_AUTOEPG, so onStop and onResume can restore the page after the player screen.
 */
package com.talberix.jumptv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatix.config.Config;
import com.selsatix.config.KeyCodeExchange;
import com.selsatix.settings.ServerInfoReq;
import com.selsatix.settings.dummy.ServerList;
import com.selsatix.vjmedia.config.ApkConfig;
import com.selsatix.vjmedia.js.EPGBrowserInterface;
import com.selsatix.vjmedia.js.EPGDBInterface;
import com.selsatix.vjmedia.js.EPGPlayerInterface;
import com.selsatix.vjmedia.settings.DataManager;
import com.selsatix.vjmedia.settings.PlayerInfo;
import com.selsatix.vjmedia.update.VersionDetection;
import com.selsatix.vjmedia.update.VersionUpdate;
import com.selsatix.vjmedia.util.NetworkState;
import com.selsatix.vjmedia.util.SystemInfo;
import com.selsatix.vjmedia.util.VJMediaMsg;

import io.vov.vitamio.utils.Logger;

import java.lang.reflect.Field;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class VJTVActivity extends Activity implements ServerInfoReq.ServerReqCallback {

	private final static String TAG = VJTVActivity.class.getSimpleName();
	public WebView mWebCtrl;
	private VersionDetection mVersionDetection = null;
	private EPGBrowserInterface mEPGBrowser = null;
	private EPGPlayerInterface mEPGPlayer = null;
	private EPGDBInterface mEPGDB = null;
	private SurfaceView mVideoView;
	private Handler mHandler;
	/**
	 * Set to true once loadEPG or openSecondEPG has started loading an EPG page; the network
	 * receiver reads it to choose between a first load and a recovery.
	 */
	private boolean mLoadEPG = false;
	/**
	 * Wall-clock time of the last counted Back press on the start or not-found page; onKeyDown
	 * measures the 2000 ms exit window from it.
	 */
	private long mLastBackKeyEventTime = 0;
	/**
	 * Counts Back presses within that window: the first press sets it and shows the toast, and a
	 * later press with a count above zero exits.
	 */
	private long mBackKeyEventCount = 0;
	private boolean mbLiveEPG = true;
	/**
	 * Lets the non-Wi-Fi warning appear at most once per activity instance.
	 */
	private boolean isFirstShow = true;
	/**
	 * Uses the elapsedRealtime clock, not wall time, to ignore repeated Back presses on inner
	 * pages that come within one second.
	 */
	private long lastKeyEventTime = 0;

	// MyWebChromeClient客户端类对象所全屏状态时需要使用的视图和布局
	private View mCustomView = null;
	private FrameLayout mFullscreenContainer;
	private FrameLayout mContentView;
	/**
	 * Holds the last network tip dialog so onLoadResource does not stack a new one over one that
	 * is still showing.
	 */
	private Dialog mNetTipDialog = null;

	private ProgressDialog mLoadingBar;
	/**
	 * Failure counters for the background EPG checks. A counter above 2, meaning three failures in
	 * a row, moves on to the next fallback.
	 */
	private int m_nFirstEPGLoadNum = 0;
	private int m_nSecondEPGLoadNum = 0;
	
	/**
	 * Key names in the TAB_AUTOEPG table of EPGDB, shared between this activity, its lifecycle
	 * restore logic and the page scripts.
	 */
	private static final String START_URL = "start_url";
	private static final String LOGIN_PAGE = "login_url";
	private static final String IS_LIVE_PLAY = "isLivePlay";
	private static final String IS_LIVE_PAGE = "isLivePage";
	private static final String PLAY_URL = "play_url";
	private static final String TAB_AUTOEPG = "tab_autoepg";
	private static final String LIVE_URL = "liveUrl";
	private static final String PAGE_URL = "url";
	/**
	 * Written by the WebViewClient on page start and finish, and polled by resumePlayHandler
	 * before it calls into the page.
	 */
	protected boolean isPageFinished;

	protected boolean isLiveEPG() {
		return mbLiveEPG;
	}

	protected void setLiveEPG(boolean bLive) {
		mbLiveEPG = bLive;
	}

	/**
	 * Only applies when the launching intent carries no data URI. An extra "params" equal to
	 * "vod", in any case, switches to VOD mode; otherwise the live default stays.
	 */
	protected void getExtraData() {

		Intent i = getIntent();
		Uri ui = i.getData();
		if ((ui == null) || (ui.toString().length() == 0)) {
			if (i != null) {
				Bundle bd = i.getExtras();
				if (bd != null) {
					String strParam = bd.getString("params");
					if (strParam != null) {
						if (strParam.equalsIgnoreCase("vod") == true) {
							setLiveEPG(false);
						}
					}
				}
			}
		}
	}

	/**
	 * Makes the WebView visible and starts the connectivity check, which leads to loadEPG. It runs
	 * at creation and again after a server list arrives.
	 */
	protected void checkMode() {
		mWebCtrl.setVisibility(View.VISIBLE);
		checkEPGLoad();
	}

	/**
	 * Configures the WebView and binds the script interfaces. It must run after initView, which
	 * creates mEPGBrowser, mEPGPlayer and mEPGDB; otherwise null objects would be bound.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void initWeb() {

		mWebCtrl = findViewById(R.id.webCtrl);
		mWebCtrl.setBackgroundColor(getResources().getColor(
				android.R.color.transparent)); // 设置背景色
		mWebCtrl.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		WebSettings settings = mWebCtrl.getSettings();

		// The app cache goes under external storage when it is mounted, otherwise under the system
		// root directory.
		settings.setAppCacheEnabled(true);

		String path = "";

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			path = Environment.getExternalStorageDirectory() + "/letv/";
		} else {
			path = Environment.getRootDirectory()
					.getAbsolutePath() + "/" + "letv" + "/";
		}

		settings.setAppCachePath(path);
		// 1024 * 1024 * 100 = 104,857,600 bytes, so the cache limit is 100 MB.
		settings.setAppCacheMaxSize(1024 * 1024 * 100);

		settings.setJavaScriptEnabled(true);
		settings.setPluginsEnabled(true);

		settings.setSaveFormData(false);
		settings.setSavePassword(false);

		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		// Maps screen density to a default zoom: high gives FAR, medium gives MEDIUM, low gives
		// CLOSE, and any other density falls to FAR and is logged.
		int nDensity = getResources().getDisplayMetrics().densityDpi;
		ZoomDensity zoomDensity = ZoomDensity.MEDIUM;
		switch (nDensity) {
		case DisplayMetrics.DENSITY_HIGH:
			zoomDensity = ZoomDensity.FAR;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			zoomDensity = ZoomDensity.MEDIUM;
			break;
		case DisplayMetrics.DENSITY_LOW:
			zoomDensity = ZoomDensity.CLOSE;
			break;
		default:
			zoomDensity = ZoomDensity.FAR;
			Log.d("VJMedia", "screen density: not defined " + nDensity);
			break;
		}

		settings.setDefaultZoom(zoomDensity);

		settings.setBuiltInZoomControls(false);
		// The names given here are the globals the page script uses to reach the browser, player
		// and database objects.
		mWebCtrl.addJavascriptInterface(mEPGBrowser, "VJBrowser");
		mWebCtrl.addJavascriptInterface(mEPGPlayer, "VJPlayer");
		mWebCtrl.addJavascriptInterface(mEPGDB, "VJDB");

		mWebCtrl.requestFocus();

		DataManager.initSharedConfig(this);
		DataManager.initSelfConfig(this);

		// 设置Web视图
		mWebCtrl.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only the shown page's host, the EPGs' and the update host's open here, where the
				// page gets the script bridges.
				String host = Uri.parse(url).getHost();
				for (String strTrusted : new String[] {view.getUrl(), mEPGBrowser.getFirstEPG(),
						mEPGBrowser.getSecondEPG(), mEPGBrowser.getUpdateAddress()}) {
					if (host != null && strTrusted != null && host.equals(Uri.parse(strTrusted).getHost())) {
						view.loadUrl(url);
						break;
					}
				}
				// Always returns true, so the WebView never navigates by itself. A matching host
				// is loaded explicitly with loadUrl, and any other link is dropped.
				return true;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The spinner is skipped for the not-found image so that the offline fallback does
				// not show a loading dialog. It is drawn at 0.7 alpha with a 0.2 dim behind it.
				if(mLoadingBar != null && !url.endsWith("notfound.png")) {
					mLoadingBar.show();
					WindowManager.LayoutParams lp = mLoadingBar.getWindow()
							.getAttributes();
					lp.alpha = 0.7f;
					lp.dimAmount = 0.2f;
					mLoadingBar.getWindow().setAttributes(lp);
				}
				super.onPageStarted(view, url, favicon);
				isPageFinished = false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if(mLoadingBar != null) {
					mLoadingBar.dismiss();
				}
				super.onPageFinished(view, url);
				isPageFinished = true;
			}

			// parserWebKey always forwards a mapped key to the page first. The WebView's own
			// handling is then suppressed when the page claims keys, or claims direction keys for
			// a D-pad event.
			@Override
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
				Log.d("VJMedia", "keyevent:" + event.getKeyCode());
				boolean bOvr = parserWebKey(event.getKeyCode(), event);
				if (bOvr == true) {
					if ((mEPGBrowser != null)
							&& (mEPGBrowser.isKeySelfControl())) {
						return true;
					}
				}

				if (KeyCodeExchange.isDirectionKey(event.getKeyCode())) {
					if ((mEPGBrowser != null)
							&& (mEPGBrowser.isDirectionSelfControl())) {
						return true;
					}
				}

				return super.shouldOverrideKeyEvent(view, event);
			}

			// Fall back to the not-found page when the network is gone.
			@Override
			public void onLoadResource(WebView view, String url) {
				if (NetworkState.isNetworkAvailable(getBaseContext())) {
					super.onLoadResource(view, url);
				} else {
					// The not-found check stops the fallback image's own resource load from
					// re-triggering the fallback. The dialog check stops a second tip dialog while
					// one is already showing.
					if (!url.endsWith("notfound.png") && (mNetTipDialog == null || !mNetTipDialog.isShowing())) {
						openNotFoundEPG();
						showNetTipDialog();
					}
				}
			}

			// Any load error replaces the page with the not-found image and offers the network
			// settings.
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				openNotFoundEPG();
				showNetTipDialog();
			}
		});

		// 设置Web视图
		mWebCtrl.setWebChromeClient(new MyWebChromeClient());
		mWebCtrl.setDownloadListener(new WebViewDownLoadListener());
	}

	/**
	 * Builds the network tip dialog. The positive button opens wireless settings, and the dialog
	 * can only be closed by a button or Back, not by touching outside it.
	 */
	private void showNetTipDialog() {
		String strTitle = getString(R.string.net_set_title);
		String strMsg = getString(R.string.net_set_notvalid);
		String strSet = getString(R.string.net_set_btn_set);
		String strCancel = getString(R.string.net_set_btn_cancel);
		Dialog d = new AlertDialog.Builder(this).setTitle(strTitle)
				.setMessage(strMsg)
				.setPositiveButton(strSet, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent;
						// Above GINGERBREAD_MR1 the public wireless-settings action is used. Older
						// systems get an explicit component in the settings package.
						if (SystemInfo.getPhoneAndroidSDK() > Build.VERSION_CODES.GINGERBREAD_MR1) {
							intent = new Intent(
									Settings.ACTION_WIRELESS_SETTINGS);
						} else {
							intent = new Intent();
							ComponentName component = new ComponentName(
									"com.android.settings",
									"com.android.settings.WirelessSettings");
							intent.setComponent(component);
							intent.setAction(Intent.ACTION_VIEW);
						}
						startActivity(intent);
					}
				}).setNegativeButton(strCancel, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		d.setCanceledOnTouchOutside(false);
		d.show();
		mNetTipDialog = d;
	}

	/**
	 * When connected, warns once on a non-Wi-Fi link and then loads the EPG. When not connected,
	 * it only shows the not-found image, without the tip dialog.
	 */
	private void checkEPGLoad() {
		if (NetworkState.isNetworkConnected(this)) {
			// Warn once when the network is not Wi-Fi
			if (NetworkState.getNetworkType(this) != ConnectivityManager.TYPE_WIFI && isFirstShow) {
				Dialog d = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.mb_tip))
						.setMessage(R.string.network_type_msg)
						.setPositiveButton(R.string.dlg_btn_ok,
								new OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.setOnDismissListener(new OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								isFirstShow = false;
							}
						}).create();
				d.setCanceledOnTouchOutside(false);
				d.show();
				// Cleared at once as well as in the dismiss listener, so a repeat call before the
				// dialog closes does not show a second warning.
				isFirstShow = false;
			}
			loadEPG();
		} else {
			openNotFoundEPG();
		}
	}

	/**
	 * Without a first-EPG address, it asks the server list service; ServerReqSucceed later stores
	 * the addresses and re-enters here through checkMode. With an address, it loads the page and
	 * starts the background validity check.
	 */
	private void loadEPG() {
		String strURL = mEPGBrowser.getFirstEPG();
		Log.d("VJTV", "getFirstEPG=" + strURL);
		if ((strURL == null) || (strURL.isEmpty())) {
			// Begin to query server address.
			Log.d("VJMedia", "Query server for EPGs");
			ServerInfoReq sir = new ServerInfoReq(
					"http://set8099.mediahost.example", this);
			sir.startReq();
		} else {
			String strMac = mEPGBrowser.getMac();
			if ((strMac != null) && (strMac.length() > 0)) {
				// The MAC becomes the only query parameter, so a MAC of M turns the address into
				// the address followed by "?mac=M".
				strURL += "?mac=" + strMac;
			}
			Log.d("VJMedia", "Open First EPG=" + strURL);
			mWebCtrl.loadUrl(strURL);
			// The check runs beside the page load and may later trigger a reload or the second EPG
			// through mHandler.
			checkFirstEPGValid();
			mLoadEPG = true;
			if(mLoadingBar != null) {
				mLoadingBar.show();
				WindowManager.LayoutParams lp = mLoadingBar.getWindow()
						.getAttributes();
				lp.alpha = 0.7f;
				lp.dimAmount = 0.2f;
				mLoadingBar.getWindow().setAttributes(lp);
			}
		}
	}

	/**
	 * Probes the first EPG off the main thread, because checkEPGValid blocks. Trace of three
	 * failures: the count goes 1 and reloads, then 2 and reloads, then 3, which is above 2 and
	 * opens the second EPG.
	 */
	private void checkFirstEPGValid() {
		new Thread() {
			@Override
			public void run() {
				String strURL = mEPGBrowser.getFirstEPG();
				if ((strURL == null) || (strURL.isEmpty())) {
					strURL = "http://tw8055.epgportal.example";
					Log.d("JumpTV", "First EPG use default!");
				}
				if (!checkEPGValid(strURL)) {
					// Retry the first EPG, then fall back to the second one.
					Log.d("JumpTV", "First EPG is not valid");
					m_nFirstEPGLoadNum++;
					if (m_nFirstEPGLoadNum > 2) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								openSecondEPG();
							}
						});
					} else {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								Log.d("JumpTV", "Try to load First EPG again");
								loadEPG();
							}
						});
					}
				} else {
					// A successful probe resets only the first counter, so a later failure of the
					// first EPG again gets its full set of retries.
					m_nFirstEPGLoadNum = 0;
				}
			}
		}.start();
	}

	/**
	 * Same retry pattern for the second EPG. After its third failure the not-found image and the
	 * tip dialog are shown, and no further retry is scheduled.
	 */
	private void checkSecondEPGValid() {
		new Thread() {
			@Override
			public void run() {
				String strURL = mEPGBrowser.getSecondEPG();
				if ((strURL == null) || (strURL.isEmpty())) {
					strURL = "http://tw8055.mediahost.example";
					Log.d("JumpTV", "Second EPG use default!");
				}
				if (!checkEPGValid(strURL)) {
					Log.d("JumpTV", "Second EPG is not valid");
					m_nSecondEPGLoadNum++;
					if (m_nSecondEPGLoadNum > 2) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								openNotFoundEPG();
								showNetTipDialog();
							}
						});
					} else {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								Log.d("JumpTV", "Try to load Second EPG again");
								openSecondEPG();
							}
						});
					}
				} else {
					// Success here resets both counters, so the next load cycle starts fresh for
					// both EPGs.
					m_nSecondEPGLoadNum = 0;
					m_nFirstEPGLoadNum = 0;
				}
			}
		}.start();
	}

	/**
	 * Blocking HTTP GET that counts as valid only on status 200. Redirect results, other codes, a
	 * missing response or any exception all give false. Must not run on the main thread.
	 */
	private boolean checkEPGValid(String httpUrl) {
		boolean bValid = false;
		try {
			HttpClient client = new DefaultHttpClient();
			// Only the connect timeout is set, to 20000 ms; no read timeout is set here.
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 20000);
			HttpResponse response = null;
			try {
				response = client.execute(new HttpGet(httpUrl));
			} catch (Exception e) {
				Log.d("JumpTV", e.toString());
			}
			if (response != null) {
				int nCode = response.getStatusLine().getStatusCode();
				Log.d("JumpTV", "EPG code:" + nCode);
				if (nCode == 200) {
					bValid = true;
				}
			}
			// Shutting down the connection manager releases the client's connections after each
			// probe, because a new client is made on every call.
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
			Log.e("JumpTV", "checkEPGValid catch exception:" + e.getMessage());
		}
		return bValid;
	}

	/**
	 * Loads the second EPG, or the built-in default when none is stored, adds the MAC query the
	 * same way as loadEPG, and starts its background probe.
	 */
	public void openSecondEPG() {
		String strURL = mEPGBrowser.getSecondEPG();
		if ((strURL == null) || (strURL.isEmpty())) {
			strURL = "http://tw8055.mediahost.example";
			Log.d("JumpTV", "Open Second EPG use default");
		}
		String strMac = mEPGBrowser.getMac();
		if ((strMac != null) && (strMac.length() > 0)) {
			strURL += "?mac=" + strMac;
		}
		mWebCtrl.loadUrl(strURL);
		Log.d("JumpTV", "Load Second EPG");
		checkSecondEPGValid();
		mLoadEPG = true;
	}

	/**
	 * Loads the bundled fallback image. Several callbacks detect it by the "notfound.png" suffix
	 * to avoid loops and to recognise the offline state.
	 */
	private void openNotFoundEPG() {
		mWebCtrl.loadUrl("file:///android_asset/notfound.png");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_vjtv);
		// The handler is created first because VersionDetection, the script interfaces and the
		// background checks all post through it. initView must precede initWeb, and checkMode
		// comes last so loading starts only once everything is bound.
		mHandler = new TVHandler();
		mVersionDetection = new VersionDetection(getBaseContext(),
				"http://www.mediahost.example/8099/version.json", getPackageName(), mHandler);
		mVersionDetection.checkUpdate();
		initView();
		initWeb();
		getExtraData();
		checkMode();
	}

	/**
	 * Listens for connectivity changes. It is registered at the end of initView and unregistered
	 * in onDestroy.
	 */
	protected void registerReciever() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(netStateReceiver, intentFilter);
	}

	protected void unregisterReciever() {
		if (netStateReceiver != null) {
			unregisterReceiver(netStateReceiver);
		}
	}

	/**
	 * monitor network
	 */
	private final BroadcastReceiver netStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the main thread, since the receiver is registered without a scheduler. It
			// acts only while PlayerInfo's activity-visible flag is false, and onResume sets that
			// flag to false.
			String action = intent.getAction();

			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				if (PlayerInfo.getActivityVisible() == false) {
					if (NetworkState.isNetworkAvailable(getBaseContext())) {
						// If no EPG load was ever started, the network's return triggers the first
						// one, posted through mHandler.
						if (!isEPGLoaded()) {
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									loadEPG();
								}
							});
						} else {
							// If the EPG was loaded but the not-found image is showing, going back
							// restores the previous page; with no history, the EPG start sequence
							// runs again.
							if (mWebCtrl.getUrl() != null
									&& mWebCtrl.getUrl().endsWith(
											"notfound.png")) {
								if (mWebCtrl.canGoBack()) {
									Logger.d(TAG, "canGoBack");
									mWebCtrl.goBack();
								} else {
									Logger.d(TAG, "checkEPGLoad");
									checkEPGLoad();
								}
							}
						}
					} else {
						openNotFoundEPG();
						showNetTipDialog();
					}
				}

			}

		}

	};

	/**
	 * Returning false means no options menu is shown. The Menu key is handled in onKeyDown
	 * instead.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings:
			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);
			break;
		case R.id.menu_exit:
			finish();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Creates the three script interfaces and publishes them through Config and the ApkConfig
	 * static fields. mEPGDB must exist before mEPGBrowser, which receives it.
	 */
	public void initView() {
		mEPGDB = new EPGDBInterface(getBaseContext());
		mEPGBrowser = new EPGBrowserInterface(this, mHandler, mEPGDB);
		mEPGBrowser.setUpdateAddress("http://www.mediahost.example/8099/version.json");
		Config.setBrowserInterface(mEPGBrowser);

		// The player gets the full panel size. The status bar height is read through reflection on
		// the internal dimen resource and added to the display height; any failure leaves the
		// height as reported.
		int nScreenX = getWindowManager().getDefaultDisplay().getWidth();
		int nScreenY = getWindowManager().getDefaultDisplay().getHeight();
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			int y = getResources().getDimensionPixelSize(x);
			Log.d("JumpTV", "nScreenY:" + nScreenY + " height:" + y);
			nScreenY += y;
		} catch (Throwable e) {
			Logger.e(TAG, e.getMessage(), e);
		}
		mVideoView = findViewById(R.id.videoCtrl);
		mContentView = findViewById(R.id.root);
		mFullscreenContainer = findViewById(R.id.fullscreen);
		mEPGPlayer = new EPGPlayerInterface(this, mVideoView, null, mHandler,
				nScreenX, nScreenY);
		mEPGPlayer.setUseLocalPlayer(true);

		mLoadingBar = new ProgressDialog(this);
		String strTitle = getString(R.string.ui_loading);
		String strWait = getString(R.string.ui_wait);
		mLoadingBar.setTitle(strTitle);
		mLoadingBar.setMessage(strWait);
		mLoadingBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Each time the loading dialog appears, its message is reset to the standard wait text.
		mLoadingBar.setOnShowListener(new OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				mLoadingBar.setMessage(getString(R.string.ui_wait));
			}
		});

		ApkConfig.epgBrowserInterface = mEPGBrowser;
		ApkConfig.epgPlayerInterface = mEPGPlayer;
		ApkConfig.epgdbInterface = mEPGDB;

		// Registered here, not in onResume, so the receiver lives from creation until onDestroy.
		registerReciever();
	}

	@Override
	protected void onPause() {

		super.onPause();
		mWebCtrl.onPause();
		if (mEPGPlayer != null) {
			mEPGPlayer.onPause();
		}
	}

	/**
	 * Stops playback only if the player reports it is open. It is used before leaving a page so
	 * audio does not continue behind the previous page.
	 */
	protected void checkPlayerStop() {
		if (mEPGPlayer != null) {
			if (mEPGPlayer.isOpened()) {
				Log.d("VJMedia", "UI Stop Player");
				mEPGPlayer.stop();
			}
		}
	}

	/**
	 * Shows a long custom toast with 24sp text near the bottom, used as the press-again-to-exit
	 * hint.
	 */
	@SuppressLint("InflateParams") 
	private void initToast(String strMsg) {
		LayoutInflater layoutInflater = getLayoutInflater();
		View toastRoot = layoutInflater.inflate(R.layout.custom_toast, null);
		TextView message = toastRoot.findViewById(R.id.message);
		message.setText(strMsg);
		message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		Toast toastStart = new Toast(VJTVActivity.this);
		toastStart.setGravity(Gravity.BOTTOM, 0, 10);
		toastStart.setDuration(Toast.LENGTH_LONG);
		toastStart.setView(toastRoot);
		toastStart.show();
	}

	/**
	 * Back is always consumed, because bContinue is set false up front, so the default finish
	 * never runs from it. Other keys reach super unless the page claims them.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bContinue = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			bContinue = false;
			String indexUrl = mEPGDB
					.getItemByKey(TAB_AUTOEPG, START_URL);
			// On the start page or the not-found page, two presses within 2000 ms exit. The first
			// press, or any press after the window, sets the count to 1, shows the hint and
			// records the time; a second press inside the window finishes.
			if ((indexUrl != null && indexUrl.equals(mWebCtrl.getUrl())) || (mWebCtrl.getUrl() != null && mWebCtrl.getUrl().endsWith("notfound.png"))) {// 首页或无网络页面：2秒内连按两次退出
				if (System.currentTimeMillis() - mLastBackKeyEventTime < 2000) {
					if (mBackKeyEventCount > 0) {
						mBackKeyEventCount = 0;
						finish();
					} else {
						mBackKeyEventCount++;
						Log.d("VJMedia", "back count:" + mBackKeyEventCount
								+ " to show dialog");
						String strMore = getString(R.string.ui_click_more_exit);
						initToast(strMore);
						mLastBackKeyEventTime = System.currentTimeMillis();
						bContinue = false;
					}
				} else {
					mBackKeyEventCount = 1;
					initToast(getString(R.string.ui_click_more_exit));
					bContinue = false;
					mLastBackKeyEventTime = System.currentTimeMillis();
				}
			} else {// 其他页面
				// On inner pages a Back press less than 1000 ms after the previous one is
				// swallowed. The timestamp is still refreshed, so continuous pressing stays
				// suppressed.
				if (SystemClock.elapsedRealtime() - lastKeyEventTime < 1000) {//1s内重复退出视为误操作
					lastKeyEventTime = SystemClock.elapsedRealtime();
					return true;
				}
				lastKeyEventTime = SystemClock.elapsedRealtime();
				String loginPage = mEPGDB
						.getItemByKey(TAB_AUTOEPG, LOGIN_PAGE);
				// The stored login page exits the app directly instead of navigating back.
				if(loginPage != null && loginPage.equals(mWebCtrl.getUrl())) {//当前H5为登录页面，退出应用。
					finish();
					return true;
				} else if (mEPGBrowser != null
						&& mEPGBrowser.isBackSelfControl() == true) {
					boolean bSKey = parserWebKey(event.getKeyCode(), event);
					if (bSKey == true) {
						bContinue = false;
					}
				} else if (mWebCtrl.canGoBack()) {// 返回上一个页面
					checkPlayerStop();
					mWebCtrl.goBack();
					bContinue = false;
				} else {//重新加载首页
					checkEPGLoad();
				}
			}
		} else {
			// Stop and play/pause are always forwarded to the page, but they are consumed only
			// when the page claims key control.
			if (((keyCode == KeyEvent.KEYCODE_MEDIA_STOP) || (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
					&& (parserWebKey(event.getKeyCode(), event) == true)) {
				if ((mEPGBrowser != null)
						&& (mEPGBrowser.isKeySelfControl() == true)) {
					bContinue = false;
				}
			} else {
				// Menu opens settings through the browser interface, and the key then still
				// reaches the default handling.
				if ((keyCode == KeyEvent.KEYCODE_MENU) && (mEPGBrowser != null)) {
					mEPGBrowser.showSettings();
				}
			}
		}

		if (bContinue) {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Converts an Android key code to the code sent to the page. The exchange table is tried
	 * first, and the switch only covers keys it maps to 0. The return value tells callers whether
	 * the page claims the key.
	 */
	protected boolean parserWebKey(int keyCode, KeyEvent event) {
		int nSendKey = KeyCodeExchange.getExchangeCode(keyCode);
		boolean bSend = KeyCodeExchange.isCodeSend(keyCode);
		if (nSendKey == 0) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				nSendKey = 37;
				bSend = true;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				nSendKey = 39;
				bSend = true;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				nSendKey = 38;
				bSend = true;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				nSendKey = 40;
				bSend = true;
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// Center is always sent to the page, but it is only claimed when the page asks for
				// enter control.
				nSendKey = 41;
				if ((mEPGBrowser != null)
						&& (mEPGBrowser.isEnterSelfControl() == true)) {
					bSend = true;
				} else {
					bSend = false;
				}
				break;
			// Back gets code 8 but is never claimed from this table, so onKeyDown's own back logic
			// decides.
			case KeyEvent.KEYCODE_BACK:
				nSendKey = 8;
				bSend = false;
				break;
			case KeyEvent.KEYCODE_ESCAPE:
				nSendKey = 27;
				break;
			case KeyEvent.KEYCODE_F1:
				nSendKey = 112;
				break;
			case KeyEvent.KEYCODE_F2:
				nSendKey = 113;
				break;
			case KeyEvent.KEYCODE_F3:
				nSendKey = 114;
				break;
			case KeyEvent.KEYCODE_F4:
				nSendKey = 115;
				break;
			default:
				bSend = false;
				break;
			}
		}

		// Only key-down events are sent, so one press does not fire two page events.
		if ((nSendKey != 0) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			sendKeyToWeb(nSendKey);
		}

		return bSend;
	}

	/**
	 * Injects a javascript: URL that creates a document event, initialises it as a bubbling,
	 * cancelable "keydown", sets its keyCode and dispatches it on the document. For example, nSend
	 * 37 arrives with keyCode 37.
	 */
	protected void sendKeyToWeb(int nSend) {
		String script = "javascript:document.dispatchEvent(evtObj = document.createEvent(\"Events\"), "
				+ "evtObj.initEvent(\"keydown\", true, true), evtObj.keyCode = "
				+ nSend + ", evtObj )";
		mWebCtrl.loadUrl(script);
	}

	/**
	 * Re-binds the shared browser interface from Config to this activity's handler and database.
	 * It then restores the page saved in onStop and, after a visit to the player screen, reopens
	 * the live page and re-issues the live play.
	 */
	@Override
	protected void onResume() {
		Logger.d(TAG, "=========onResume============");
		mWebCtrl.onResume();
		if (mEPGDB == null) {
			mEPGDB = new EPGDBInterface(getBaseContext());
		}
		// Clearing this flag turns the network receiver's handling on.
		PlayerInfo.setActivityVisible(false);
		mEPGBrowser = Config.getBrowserInterface();
		mEPGBrowser.setUpdateAddress("http://www.mediahost.example/8099/version.json");
		mEPGBrowser.setHandler(mHandler);
		mEPGBrowser.setEPGDB(mEPGDB);
		
		//从视频播放界面退出恢复H5页面
		String url = mEPGDB.getItemByKey(TAB_AUTOEPG, PAGE_URL);
		// The saved page is restored only when it differs from the current one and the network is
		// up. It is then blanked so it is restored once only.
		if(url != null && !"".equals(url) && !url.equals(mWebCtrl.getUrl()) && NetworkState.isNetworkAvailable(getBaseContext())) {
			mWebCtrl.loadUrl(url);
			mEPGDB.saveItem(TAB_AUTOEPG, PAGE_URL, "");
		}
		super.onResume();
		// The "yes" flag means the player screen was entered from a live page. It is cleared first
		// so the restore happens once.
		String isLivePage = mEPGDB.getItemByKey(TAB_AUTOEPG, IS_LIVE_PAGE);//已进入视频播放界面
		if (isLivePage != null && "yes".equals(isLivePage)) {
			mEPGDB.saveItem(TAB_AUTOEPG, IS_LIVE_PAGE, ""); //恢复H5播放页面
			String livePageUrl = mEPGDB.getItemByKey(TAB_AUTOEPG, PLAY_URL);
			if(livePageUrl != null && !"".equals(livePageUrl)) {
				mWebCtrl.loadUrl(livePageUrl);
			}
			String isLivePlay = mEPGDB.getItemByKey(TAB_AUTOEPG, IS_LIVE_PLAY);
			String liveUrl = mEPGDB.getItemByKey(TAB_AUTOEPG, LIVE_URL);
			// Playback is resumed only when live play was active and the saved stream address
			// contains "?key=", which resumePlayHandler needs to extract the key.
			if(isLivePlay != null && "yes".equals(isLivePlay) && liveUrl != null && !"".equals(liveUrl) && liveUrl.indexOf("?key=") != -1) {
				mLoadingBar.setMessage(getString(R.string.re_open_video));
				resumePlayHandler.sendEmptyMessage(1);
			}
		}
		if (mEPGPlayer != null) {
			mEPGPlayer.onResume();
		}
	}
	
	// Resumes live playback once the page has finished loading, polling every second.
	@SuppressLint("HandlerLeak") 
	private Handler resumePlayHandler = new Handler() {
        @Override 
        public void handleMessage(Message msg) { 
    		// Removing pending messages first keeps at most one poll in the queue. If the page is
    		// not finished yet, the check is reposted after 1000 ms.
    		resumePlayHandler.removeMessages(1);
        	if(isPageFinished) {
        		String liveUrl = mEPGDB.getItemByKey(TAB_AUTOEPG, LIVE_URL);
        		// The offset 5 is the length of "?key=", so a stream address ending in "?key=K"
        		// yields K. Both entries are then cleared so the call is made once.
        		String key = liveUrl.substring(liveUrl.indexOf("?key=") + 5);
        		Logger.d(TAG, "javascript:send_play()");
        		mWebCtrl.loadUrl("javascript:send_play(\"" + liveUrl + "\", \"" + key + "\")");
        		mEPGDB.saveItem(TAB_AUTOEPG, IS_LIVE_PLAY, "");
        		mEPGDB.saveItem(TAB_AUTOEPG, LIVE_URL, "");
        	} else {
        		resumePlayHandler.sendEmptyMessageDelayed(1, 1000);
        	}
        }
    };
    
    /**
     * Saves the current page so onResume can bring it back after another screen, such as the
     * player, has covered this one.
     */
    @Override
	protected void onStop() {
		if (mEPGDB != null && mWebCtrl != null){//记录退出播放界面前的H5页面
			mEPGDB.saveItem(TAB_AUTOEPG, PAGE_URL, mWebCtrl.getUrl());
		}
		super.onStop();
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Teardown: the receiver is removed first so no callback touches the WebView during it, the
	 * player is stopped and dropped, and the saved page is blanked so a fresh start does not
	 * restore it.
	 */
	@Override
	protected void onDestroy() {
		Logger.d(TAG, "onDestroy");
		unregisterReciever();
		stopPlayer();

		if (mEPGDB != null && mWebCtrl != null){
			mEPGDB.saveItem(TAB_AUTOEPG, PAGE_URL, "");//清空记录
		}
		if (mWebCtrl != null){
			mWebCtrl.clearHistory();
		}
		if (mEPGBrowser != null) {
			mEPGBrowser.release();
		}
		if(mLoadingBar != null) {
			mLoadingBar.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Stops and closes the player and then drops it. Later null checks, such as in onPause and
	 * TVHandler, then skip it.
	 */
	protected void stopPlayer() {
		if (mEPGPlayer != null) {
			mEPGPlayer.stop();
			mEPGPlayer.close();
			mEPGPlayer = null;
		}
	}

	/**
	 * Posted through mHandler, whose looper is the main thread's, so the WebView and dialog are
	 * touched on that thread whatever thread reports the failure.
	 */
	@Override
	public void ServerReqFailed() {
		Log.d("JumpTV", "ServerReqFailed to open not found epg");
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				openNotFoundEPG();
				showNetTipDialog();
			}
		});
	}

	public boolean isEPGLoaded() {
		return this.mLoadEPG;
	}

	@Override
	public void ServerReqSucceed(ServerList sl) {
		Log.d("JumpTV", "ServerReqSucceed ");
		// An empty server list is handled as a failed request.
		if (sl.size() == 0) // Empty server list
		{
			ServerReqFailed();
		} else {
			ServerList.ServerInfo si = sl
					.getFirstItem();
			Log.d("JumpTV", "ServerReqSucceed server: " + si.strServerName
					+ " first:" + si.strFirstEPG + " second:"
					+ si.strSecondEPG);
			mEPGBrowser.setEPGInfo(si.strServerName, si.strFirstEPG,
					si.strSecondEPG);
			// Only the first server entry is used. Re-running checkMode on the main thread now
			// finds a first-EPG address and loads it.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					checkMode();
				}
			});
		}
	}

	/**
	 * Main-thread dispatcher for messages from the script interfaces, the player and
	 * VersionDetection, all of which were given mHandler.
	 */
	private class TVHandler extends Handler {
		@SuppressLint("HandlerLeak") 
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VJMediaMsg.PLAYER_MSG_ACTION: {
				if (mEPGPlayer != null) {
					mEPGPlayer.doAction(msg.arg1);
				}
			}
				break;
			// arg1 is sent to the page unchanged as a keydown keyCode.
			case VJMediaMsg.PLAYER_MSG_JS: { // key to forward to the page
				switch (msg.arg1) {
				default: {
					sendKeyToWeb(msg.arg1);
				}
					break;
				}
			}
				break;
			// Starts the update screen in a new task, passing title, file path, file name and
			// force flag under extra keys taken from string resources.
			case VJMediaMsg.UPDATE_MSG_ASK: {
				Intent intent = new Intent(VJTVActivity.this,
						VersionUpdate.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(
						getResources().getString(R.string.update_title),
						mVersionDetection.getTitle());
				intent.putExtra(getResources().getString(R.string.update_url),
						mVersionDetection.getFilePath());
				intent.putExtra(getResources().getString(R.string.update_name),
						mVersionDetection.getFileName());
				intent.putExtra(
						getResources().getString(R.string.update_force),
						mVersionDetection.isForceUpdate());
				startActivity(intent);
			}
				break;
			case VJMediaMsg.EPG_MSG_EXIT: {
				Log.d("JumpTV", "receive exit!!");
				VJTVActivity.this.finish();
			}
				break;
			// Settings requests are ignored while the player is playing.
			case VJMediaMsg.EPG_MSG_SETTINGS: {
				if (mEPGPlayer != null && mEPGPlayer.isPlaying()) {//播放时不进入系统设置
				} else {
					Logger.d(TAG, "EPG_MSG_SETTINGS====");
					Intent intent = new Intent(VJTVActivity.this,
							SettingsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
				break;
			// A buffering timeout stops the player and returns to the previous page; with no
			// history nothing happens.
			case VJMediaMsg.EPG_MSG_BUFFER_TIMEOUT: // go back
				if (mWebCtrl.canGoBack()) {// 返回上一个页面
					checkPlayerStop();
					mWebCtrl.goBack();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Treats every WebView download as an update. The file name is the text after the last slash,
	 * and an address with no slash after position 0 is ignored.
	 */
	private class WebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			int nSplit = url.lastIndexOf("/");
			if (nSplit > 0) {
				String fileName = url.substring(nSplit + 1);
				Logger.d(TAG, "download start:" + url + " file:" + fileName);
				Intent intent = new Intent(VJTVActivity.this,
						VersionUpdate.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(getResources().getString(R.string.update_url),
						url);
				intent.putExtra(getResources().getString(R.string.update_name),
						fileName);
				startActivity(intent);
			}
		}

	}

	/**
	 * Shows script alert, confirm and prompt calls as native dialogs and moves HTML fullscreen
	 * views into mFullscreenContainer.
	 */
	private class MyWebChromeClient extends WebChromeClient {
		private int mOriginalOrientation = Configuration.ORIENTATION_PORTRAIT;
		private CustomViewCallback mCustomViewCallback;

		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			return super.onCreateWindow(view, isDialog, isUserGesture,
					resultMsg);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			Log.d("JumpTV", "onJsAlert:" + message);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					view.getContext());
			String strTitle = getString(R.string.dlg_alert_title);
			String strOK = getString(R.string.dlg_btn_ok);
			builder.setTitle(strTitle).setMessage(message)
					.setPositiveButton(strOK, null);
			builder.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					Log.v("onJsAlert", "keyCode==" + keyCode + "event="
							+ event);
					return false;
				}
			});
			builder.setCancelable(false);
			final AlertDialog dialog = builder.create();
			dialog.show();
			// The alert is confirmed as soon as it is shown, so the script continues without
			// waiting for the user.
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url,
				String message, JsResult result) {
			return super.onJsBeforeUnload(view, url, message, result);
		}

		/**
		 * Each way the dialog can close resolves the JsResult: OK confirms, and both Cancel and a
		 * cancel event cancel.
		 */
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					view.getContext());
			String strTitle = getString(R.string.dlg_confirm_title);
			String strOK = getString(R.string.dlg_btn_ok);
			String strCancel = getString(R.string.dlg_btn_cancel);
			builder.setTitle(strTitle)
					.setMessage(message)
					.setPositiveButton(strOK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							})
					.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									result.cancel();
								}
							});
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			});
			builder.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					Log.v("onJsConfirm", "keyCode==" + keyCode + "event="
							+ event);
					return false;
				}
			});

			final AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		}

		/**
		 * Returns the edited text on OK. Cancel is placed on the neutral button, and any cancel
		 * event also cancels.
		 */
		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					view.getContext());
			String strTitle = getString(R.string.dlg_prompt_title);
			String strOK = getString(R.string.dlg_btn_ok);
			String strCancel = getString(R.string.dlg_btn_cancel);
			builder.setTitle(strTitle).setMessage(message);
			final EditText et = new EditText(view.getContext());
			et.setSingleLine();
			et.setText(defaultValue);
			builder.setView(et);
			builder.setPositiveButton(strOK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.confirm(et.getText()
									.toString());
						}
					})
					.setNeutralButton(strCancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									result.cancel();
								}
							});
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			});
			builder.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					Log.v("onJsPrompt", "keyCode==" + keyCode + "event="
							+ event);
					return false;
				}
			});

			final AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Only one custom view at a time is allowed. A second request is refused by at once
			// calling the new callback's onCustomViewHidden.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}

			// The fullscreen switch only happens on ICE_CREAM_SANDWICH and later, as reported by
			// the browser interface.
			if (mEPGBrowser != null && mEPGBrowser.getAndroidSDK() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				Log.d("JumpTV", "onShowCustomView getAndroidSDK>=14");
				mFullscreenContainer.addView(view);
				mCustomView = view;
				mCustomViewCallback = callback;
				mOriginalOrientation = VJTVActivity.this
						.getRequestedOrientation();
				mContentView.setVisibility(View.INVISIBLE);
				mFullscreenContainer.setVisibility(View.VISIBLE);
				mFullscreenContainer.bringToFront();
				setRequestedOrientation(mOriginalOrientation);
			}

		}

		/**
		 * The content view is made visible again even when no custom view is active. Exceptions
		 * from the callback are ignored so the layout restore still completes.
		 */
		@Override
		public void onHideCustomView() {
			mContentView.setVisibility(View.VISIBLE);
			if (mCustomView == null) {
				return;
			}
			mCustomView.setVisibility(View.GONE);
			mFullscreenContainer.removeView(mCustomView);
			mCustomView = null;
			mFullscreenContainer.setVisibility(View.GONE);
			try {
				mCustomViewCallback.onCustomViewHidden();
			} catch (Exception e) {
				// ignored
			}
			setRequestedOrientation(mOriginalOrientation);
		}
	}

}
