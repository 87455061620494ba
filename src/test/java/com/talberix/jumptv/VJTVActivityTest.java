/*
 * Tests VJTVActivity under Robolectric, with Box serving the data and acting as the web engine.
 * Each test resets the served data, stores a MAC, starts the activity, and then waits on the URLs
 * the engine was asked to load, on log lines, on dialogs and on activity starts. The VJPlayer,
 * VJBrowser and VJDB bridges are read from the WebView's shadow, so tests can call them as page
 * scripts would. Network changes are simulated by replacing the active network and broadcasting
 * the connectivity action. Keys either pass through the engine's key hook (offer) or are
 * dispatched to the activity (press); keys handed to the page are read back from the javascript:
 * URL the app loads.
 */
package com.talberix.jumptv;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.fonsview.sitv.ISitvService;
import com.selsatix.vjmedia.config.ApkConfig;
import com.selsatix.vjmedia.js.EPGBrowserInterface;
import com.selsatix.vjmedia.js.EPGDBInterface;
import com.selsatix.vjmedia.js.EPGPlayerInterface;
import com.selsatix.vjmedia.settings.vitamioplayerActivity;
import com.selsatix.vjmedia.update.VersionUpdate;

import java.io.File;
import java.security.Permission;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VJTVActivityTest {
    /**
     * MAC is stored without separators. FIRST and SECOND are the two EPG addresses of the served
     * list's first entry, in that order. NOTFOUND is the page loaded when no EPG can be opened.
     */
    private static final String MAC = "0011aabbccdd", FIRST = "http://tw8055.epgportal.example",
            SECOND = "http://tw8055.mediahost.example", NOTFOUND = "file:///android_asset/notfound.png";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<VJTVActivity> ctl;
    private VJTVActivity act;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        Box.setUp();
        // Stored before any start, so every EPG URL the app opens ends in "?mac=" + MAC.
        new EPGDBInterface(app).saveItem(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_MAC, MAC);
    }

    private void start(Intent intent) {
        // Runs the lifecycle up to visible and passes the intent as given, null included, then
        // caches the activity and its webCtrl WebView.
        ctl = Robolectric.buildActivity(VJTVActivity.class, intent).create().start().postCreate(null).resume().visible();
        act = ctl.get();
        web = act.findViewById(R.id.webCtrl);
    }

    private String url() {
        // The last URL through Box.Engine, javascript: ones included.
        return shadowOf(web).getLastLoadedUrl();
    }

    private void waitUrl(String u) {
        // Waits up to 10 s; on failure the message shows the last URL instead.
        assertTrue(url(), Box.waitFor(() -> u.equals(url()), 10000));
    }

    private EPGBrowserInterface browser() {
        return (EPGBrowserInterface) shadowOf(web).getJavascriptInterface("VJBrowser");
    }

    private EPGDBInterface db() {
        return (EPGDBInterface) shadowOf(web).getJavascriptInterface("VJDB");
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static long logs(String prefix) {
        // Counts every log line since the test began whose message starts with the prefix.
        return ShadowLog.getLogs().stream().filter(l -> l.msg != null && l.msg.startsWith(prefix)).count();
    }

    private void waitLogs(String prefix, long n) {
        // Waits for at least n lines, then requires exactly n, so a line that has arrived by then
        // beyond n fails the test.
        assertTrue(prefix, Box.waitFor(() -> logs(prefix) >= n, 10000));
        assertEquals(prefix, n, logs(prefix));
    }

    /** The alert dialogs ever shown with this message, and how many of them show now. */
    private int[] alerts(int msg) {
        // n[0] counts matching alerts ever shown and n[1] those showing now; messages are compared
        // against the string resource's text.
        int[] n = new int[2];
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && app.getString(msg).equals(shadowOf((AlertDialog) d).getMessage())) {
                n[0]++;
                n[1] += d.isShowing() ? 1 : 0;
            }
        }
        return n;
    }

    private Intent started() {
        Intent[] i = new Intent[1];
        // Waits up to 10 s and consumes the request it finds; on timeout it returns null, and
        // callers that read its component then throw.
        Box.waitFor(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
        return i[0];
    }

    private void net(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type leaves no active network; any other type makes a connected network of
        // that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling after the broadcast delivers it to the app's receivers on the main looper.
        idle(0);
    }

    /** The web engine offers a remote key to the app; true when the app takes it from the page. */
    private boolean offer(int code) {
        // true means the app keeps the key from the page.
        return shadowOf(web).getWebViewClient().shouldOverrideKeyEvent(web, new KeyEvent(ACTION_DOWN, code));
    }

    private boolean press(int code) {
        // Returns whether the activity took the key-down; the key-up is always sent after it.
        boolean b = act.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, code));
        act.dispatchKeyEvent(new KeyEvent(ACTION_UP, code));
        return b;
    }

    /** The DOM key code of the last key event the page got. */
    private int pageKey() {
        // Example: a URL "javascript:...keyCode = 53..." gives 53. A last URL without that form is
        // left unchanged by replaceFirst and makes parseInt throw.
        return Integer.parseInt(url().replaceFirst("^javascript:.*keyCode = (\\d+).*", "$1"));
    }

    private static void epg(String name, String first, String second) {
        // Stores a server the way the settings do, ahead of a start.
        new EPGBrowserInterface(RuntimeEnvironment.getApplication(), null, null).setEPGInfo(name, first, second);
    }

    @Test
    public void startsFullScreenWithBridgesLoadingAndUpdateCheck() throws Exception {
        // A served version entry that makes the app start VersionUpdate during this start.
        Box.serve("www.mediahost.example/8099/version.json", "[{\"verCode\":\"11\",\"verName\":\"1.0.11\","
                + "\"apkname\":\"jumptv.apk\",\"updateinfo\":\"New\"}]");
        start(null);
        int flags = act.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
                && (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(shadowOf(web).getJavascriptInterface("VJPlayer") instanceof EPGPlayerInterface);
        assertNotNull(browser());
        assertNotNull(db());
        // With a null intent the activity is in live mode; the "vod" params extra turns it off
        // further down.
        assertTrue(act.isLiveEPG());
        waitUrl(FIRST + "?mac=" + MAC);
        // A progress dialog was shown at some point during start-up.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertEquals(VersionUpdate.class.getName(), started().getComponent().getClassName());
        ctl.pause().stop().destroy();
        start(new Intent().putExtra("params", "vod"));
        assertFalse(act.isLiveEPG());
    }

    @Test
    public void firstStartStoresServerListsFirstEntryAndOpensItsFirstEPG() {
        start(null);
        waitUrl(FIRST + "?mac=" + MAC);
        // On a first start, the list's first entry is stored, and its first EPG is the page that
        // opened.
        assertEquals("JumpTV", browser().getEPGName());
        assertEquals(FIRST, browser().getFirstEPG());
        assertEquals(SECOND, browser().getSecondEPG());
    }

    // An empty list, then no list
    @Test
    public void emptyOrFailedServerListShowsNotFoundAndNetworkDialog() throws Exception {
        // Wi-Fi keeps the mobile-network warning out of the dialog counts.
        net(ConnectivityManager.TYPE_WIFI);
        Box.serve("set8099.mediahost.example/index.xml", "<epg-list></epg-list>");
        start(null);
        waitUrl(NOTFOUND);
        // An empty list gives the not-found page and one not-valid alert showing.
        assertEquals(1, alerts(R.string.net_set_notvalid)[1]);
        ctl.pause().stop().destroy();
        // With the file gone, the list request fails; the second start shows its own alert, and
        // two count as showing.
        new File(Box.www, "set8099.mediahost.example/index.xml").delete();
        start(null);
        waitUrl(NOTFOUND);
        assertEquals(2, alerts(R.string.net_set_notvalid)[1]);
        // Nothing was stored, so the first EPG stays empty.
        assertEquals("", browser().getFirstEPG());
    }

    @Test
    public void storedEPGOpensWithMacWithoutAskingTheServerList() {
        epg("JumpTV Reserve", SECOND, FIRST);
        start(null);
        waitUrl(SECOND + "?mac=" + MAC);
        // Waits for the page's response log, then idles briefly so that any extra open attempt
        // would show in the counts below.
        waitLogs("EPG code:200", 1);
        idle(100);
        assertEquals(1, logs("Open First EPG="));
        // A stored EPG opens without querying the server list.
        assertEquals(0, logs("Query server"));
        assertEquals(SECOND + "?mac=" + MAC, url());
        // the page's links: another site stays shut, the other EPG opens
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/");
        // A link to another host leaves the page as it was, while a link into the other EPG loads.
        assertEquals(SECOND + "?mac=" + MAC, url());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, FIRST + "/tv.html");
        assertEquals(FIRST + "/tv.html", url());
    }

    // Three tries of the first EPG, then the second (the default one), then not-found
    @Test
    public void invalidEPGIsRetriedThenSecondThenNotFound() {
        // Wi-Fi, so no warning dialog adds to the alert counts.
        net(ConnectivityManager.TYPE_WIFI);
        // A first EPG whose path fails, and an empty second EPG.
        epg("JumpTV", FIRST + "/gone", "");
        start(null);
        // After the failed tries the app falls back to SECOND even though the stored second EPG is
        // empty.
        waitUrl(SECOND + "?mac=" + MAC);
        waitLogs("EPG code:200", 1);
        assertEquals(3, logs("Open First EPG="));
        // The fallback succeeded, so no not-valid alert was ever shown.
        assertEquals(0, alerts(R.string.net_set_notvalid)[0]);
        // Removing SECOND's page makes the fallback fail on the next reload as well.
        new File(Box.www, "tw8055.mediahost.example/index.html").delete();
        idle(1000);
        press(KEYCODE_BACK); // no history: the EPG reloads
        waitUrl(NOTFOUND);
        // The counts are cumulative over the test: the reload adds three more first-EPG tries to
        // the earlier three.
        assertEquals(6, logs("Open First EPG="));
        assertEquals(4, logs("Load Second EPG"));
        // Only when both EPGs fail does one not-valid alert show.
        assertEquals(1, alerts(R.string.net_set_notvalid)[1]);
    }

    @Test
    public void noNetworkShowsNotFoundAndItsReturnReloads() {
        // With no network at start, the not-found page loads.
        net(-1);
        start(null);
        waitUrl(NOTFOUND);
        net(ConnectivityManager.TYPE_WIFI);
        waitUrl(FIRST + "?mac=" + MAC);
        net(-1);
        // Losing the network switches to the not-found page within net's idle, with no waiting.
        assertEquals(NOTFOUND, url());
        assertEquals(1, alerts(R.string.net_set_notvalid)[1]);
        net(ConnectivityManager.TYPE_WIFI);
        waitUrl(FIRST + "?mac=" + MAC);
        // Wi-Fi never triggers the mobile-network warning.
        assertEquals(0, alerts(R.string.network_type_msg)[0]);
    }

    // A mobile network is warned of once, on a first start too
    @Test
    public void notWifiIsWarnedOfOnce() {
        start(null);
        waitUrl(FIRST + "?mac=" + MAC);
        // Starting without any net call uses the environment's default active network, which is
        // warned of once, and that warning is still showing.
        assertArrayEquals(new int[] {1, 1}, alerts(R.string.network_type_msg));
        net(-1);
        net(ConnectivityManager.TYPE_MOBILE);
        waitUrl(FIRST + "?mac=" + MAC);
        // Dropping the network and then switching to mobile shows no further warning.
        assertEquals(1, alerts(R.string.network_type_msg)[0]);
    }

    @Test
    public void backKeyGoesBackGivesThePageItsKeyReloadsOrExits() {
        start(null);
        waitUrl(FIRST + "?mac=" + MAC);
        idle(1000);
        // One history entry, so back can go back.
        shadowOf(web).pushEntryToHistory(FIRST + "/tv.html");
        web.loadUrl(FIRST + "/vod.html");
        shadowOf(web).pushEntryToHistory(url());
        // Back with history calls goBack once and is taken.
        assertTrue(press(KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // Each wait of 1 s keeps the next press from being ignored as too soon.
        idle(1000);
        browser().setBackSelfControl(true);
        press(KEYCODE_BACK);
        // When the page controls back, the key goes to the page as DOM key 8.
        assertEquals(8, pageKey());
        idle(1000);
        browser().setBackSelfControl(false);
        press(KEYCODE_BACK);
        // With control returned to the app, this back reloads the EPG start page.
        assertEquals(FIRST + "?mac=" + MAC, url());
        // The login page address is stored where the app looks for it; back pressed on that page
        // finishes the activity.
        db().saveItem("tab_autoepg", "login_url", FIRST + "/login.html");
        web.loadUrl(FIRST + "/login.html");
        idle(1000);
        press(KEYCODE_BACK);
        assertTrue(act.isFinishing());
    }

    // Before any page has loaded
    @Test
    public void backKeyBeforeAnyPage() {
        // Only create, start and resume run, and no page is loaded.
        act = Robolectric.buildActivity(VJTVActivity.class).create().start().resume().get();
        web = act.findViewById(R.id.webCtrl);
        assertNull(web.getUrl());
        // Back is still taken when the WebView has no URL.
        assertTrue(press(KEYCODE_BACK));
    }

    private String toast() {
        // Reads the message view of the latest toast's own view; null when no toast was shown.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    // Presses on other pages 1 s apart at least; on the start and not-found pages a second
    // press within 2 s exits (the app reads the real clock there)
    @Test
    public void backKeyTiming() throws Exception {
        net(ConnectivityManager.TYPE_WIFI);
        start(null);
        waitUrl(FIRST + "?mac=" + MAC);
        idle(1000);
        // Three history entries, so several back presses can each go back.
        for (String u : new String[] {"a", "b", "c"}) {
            shadowOf(web).pushEntryToHistory(u);
        }
        press(KEYCODE_BACK);
        idle(900);
        // This press comes 900 ms after the previous one and is ignored, so goBack ran once.
        press(KEYCODE_BACK);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        idle(1000);
        press(KEYCODE_BACK);
        // After 1 s a press is accepted again.
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        web.loadUrl(FIRST + "?mac=" + MAC);
        press(KEYCODE_BACK);
        // On the start page, the first press only shows the exit toast.
        assertEquals(app.getString(R.string.ui_click_more_exit), toast());
        // Real time must pass, because the app measures this interval with the real clock.
        Thread.sleep(2100);
        press(KEYCODE_BACK);
        // A press more than 2 s after the last one shows the toast again and does not exit.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(act.isFinishing());
        net(-1); // the not-found page takes the second press too
        assertEquals(NOTFOUND, url());
        // This press comes within 2 s of the one on the start page, so the activity finishes
        // without going back.
        press(KEYCODE_BACK);
        assertTrue(act.isFinishing());
        assertEquals(2, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void remoteKeysReachThePageAndMenuOpensSettings() {
        start(null);
        waitUrl(FIRST + "?mac=" + MAC);
        // Digit 5 goes to the page as DOM key 53.
        assertFalse(offer(KEYCODE_5));
        assertEquals(53, pageKey());
        // A key dispatched to the activity reaches the page too: media stop arrives as 178.
        press(KEYCODE_MEDIA_STOP);
        assertEquals(178, pageKey());
        press(KEYCODE_MENU);
        // MENU starts the settings screen.
        assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());
    }

    // The key map and the self-control flags
    @Test
    public void keyMapAndSelfControlFlags() {
        start(null);
        waitUrl(FIRST + "?mac=" + MAC);
        // Pairs of a remote key and the DOM key code the page gets for it.
        int[][] map = {{KEYCODE_0, 48}, {KEYCODE_9, 57}, {KEYCODE_PAGE_UP, 33}, {KEYCODE_PAGE_DOWN, 34},
                {KEYCODE_MEDIA_PLAY_PAUSE, 179}, {KEYCODE_DPAD_LEFT, 37}, {KEYCODE_DPAD_UP, 38},
                {KEYCODE_DPAD_RIGHT, 39}, {KEYCODE_DPAD_DOWN, 40}, {KEYCODE_DPAD_CENTER, 41}, {KEYCODE_F1, 112}};
        for (int[] m : map) {
            assertFalse(offer(m[0]));
            assertEquals(m[1], pageKey());
        }
        String before = url();
        // A key outside the map is neither taken nor sent, so the URL doesn't change.
        assertFalse(offer(KEYCODE_A));
        assertEquals(before, url());
        browser().setDirectionSelfControl(true);
        // Direction self-control keeps direction keys from the page while digits still pass.
        assertTrue(offer(KEYCODE_DPAD_UP));
        assertFalse(offer(KEYCODE_7));
        browser().setKeySelfControl(true);
        assertTrue(offer(KEYCODE_7));
        // With key self-control on, centre and F1 still pass, until enter self-control takes the
        // centre key.
        assertFalse(offer(KEYCODE_DPAD_CENTER));
        assertFalse(offer(KEYCODE_F1));
        browser().setEnterSelfControl(true);
        assertTrue(offer(KEYCODE_DPAD_CENTER));
        // Play/pause dispatched to the activity is taken and still reaches the page as 179.
        assertTrue(press(KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals(179, pageKey());
    }

    private void click(int button) {
        // Clicks a button of the latest alert, then idles so its handler runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(0);
    }

    @Test
    public void pageAlertConfirmAndPromptShowAsDialogsAndAnswer() {
        start(null);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // A receiver that ignores results, so the test reads each outcome from the JsResult
        // itself.
        JsResult.ResultReceiver page = r -> { };
        JsResult alert = new JsResult(page), no = new JsResult(page), yes = new JsResult(page);
        assertTrue(chrome.onJsAlert(web, url(), "Hello", alert));
        assertEquals("Hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The alert is confirmed as soon as it shows, without any click.
        assertTrue(alert.getResult());
        assertTrue(chrome.onJsConfirm(web, url(), "Sure?", no));
        assertEquals("Sure?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(AlertDialog.BUTTON_NEGATIVE);
        // Negative on the confirm dialog cancels and positive confirms.
        assertTrue(shadowOf(no).wasCancelled());
        chrome.onJsConfirm(web, url(), "Sure?", yes);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(yes.getResult());
        JsPromptResult prompt = new JsPromptResult(page);
        assertTrue(chrome.onJsPrompt(web, url(), "Name?", "abc", prompt));
        // The prompt's view is an edit field prefilled with the default text; the text in it when
        // OK is clicked becomes the result.
        EditText et = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("abc", et.getText().toString());
        et.setText("xyz");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("xyz", prompt.getStringResult());
        chrome.onJsPrompt(web, url(), "Name?", "", prompt = new JsPromptResult(page));
        // Back on the prompt cancels it.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        idle(0);
        assertTrue(shadowOf(prompt).wasCancelled());
    }

    @Test
    public void pageFullScreenVideoShowsOverThePageAndHides() {
        start(null);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        View video = new View(act), full = act.findViewById(R.id.fullscreen), root = act.findViewById(R.id.root);
        boolean[] hidden = {false};
        // The callback records that the app asked the page's video to close.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(full, video.getParent());
        assertEquals(View.VISIBLE, full.getVisibility());
        // The video goes into the fullscreen container, which shows, while the root turns
        // invisible.
        assertEquals(View.INVISIBLE, root.getVisibility());
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        // Hiding removes the video, collapses the container and shows the root again.
        assertEquals(View.GONE, full.getVisibility());
        assertEquals(View.VISIBLE, root.getVisibility());
    }

    @Test
    public void downloadLinkOpensTheUpdateScreen() {
        start(null);
        String apk = "http://www.mediahost.example/8099/jumptv.apk";
        // The listener starts VersionUpdate with the download URL and its last path segment as the
        // file name.
        shadowOf(web).getDownloadListener().onDownloadStart(apk, "", "", "application/vnd.android.package-archive", 1);
        Intent i = started();
        assertEquals(VersionUpdate.class.getName(), i.getComponent().getClassName());
        assertEquals(apk, i.getStringExtra(app.getString(R.string.update_url)));
        assertEquals("jumptv.apk", i.getStringExtra(app.getString(R.string.update_name)));
    }

    @Test
    public void returningFromThePlayerReopensThePageAndResumesLivePlay() {
        start(null);
        waitUrl(FIRST + "?mac=" + MAC);
        String page = FIRST + "/vod.html", live = FIRST + "/live.html", stream = "vjms://tw8055.mediahost.example/live?key=k1";
        web.loadUrl(page);
        ctl.pause().stop();
        // A blank page while stopped; resuming must bring back the page that was open before.
        web.loadUrl("about:blank"); // the engine dropped the page while hidden
        ctl.restart().start().resume();
        assertEquals(page, url());
        // After the return, the key "url" is empty.
        assertEquals("", db().getItemByKey("tab_autoepg", "url"));
        web.loadUrl(live);
        // The live page's address is stored as the page to play from, and the player is started
        // with the stream.
        db().saveItem("tab_autoepg", "play_url", live);
        ((EPGPlayerInterface) shadowOf(web).getJavascriptInterface("VJPlayer")).play(stream);
        idle(100);
        Intent player = started();
        assertEquals(vitamioplayerActivity.class.getName(), player.getComponent().getClassName());
        // The player screen gets the stream in its "url" extra.
        assertEquals(stream, player.getStringExtra("url"));
        ctl.pause().stop();
        // what the player screen marks when it plays a live stream
        db().saveItem("tab_autoepg", "isLivePage", "yes");
        db().saveItem("tab_autoepg", "isLivePlay", "yes");
        db().saveItem("tab_autoepg", "liveUrl", stream);
        // With the live markers set, resuming sends the stream to the page: send_play gets the
        // stream and its key parameter, "k1" from "key=k1", and the markers are cleared.
        ctl.restart().start().resume();
        idle(0);
        assertEquals("javascript:send_play(\"" + stream + "\", \"k1\")", url());
        assertEquals("", db().getItemByKey("tab_autoepg", "liveUrl"));
        assertEquals("", db().getItemByKey("tab_autoepg", "isLivePage"));
    }

    @Test
    public void vjBrowserAnswersThePage() {
        // A box service answering with a MAC that has colons; it replaces Box's service for the
        // same intent.
        ISitvService.Stub box = new ISitvService.Stub() {
            public String getBoxMac() {
                return "00:11:22:33:44:55";
            }

            public int getBoxLanague() {
                return 3;
            }

            public String getBoxModel() {
                return "box";
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.fonsview.sitv.ISitvService")
                .setPackage("com.fonsview.sitv"), new ComponentName("com.fonsview.sitv", "Box"), box);
        start(null);
        EPGBrowserInterface b = browser();
        assertTrue(b.getAPKString().startsWith("jumptv_"));
        assertEquals("1.0.10", b.getAPKVersion());
        assertEquals(35, b.getAndroidSDK());
        assertEquals("ja_JP", b.getLanguage());
        // A stored MAC wins over the service's.
        assertEquals(MAC, b.getMac());
        db().saveItem(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_MAC, "");
        // With the stored MAC emptied, the service's MAC is returned without colons and stored
        // again.
        assertEquals("001122334455", b.getMac());
        assertEquals("001122334455", db().getItemByKey(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_MAC));
        b.setValue("k", "v");
        assertEquals("v", b.getValue("k"));
        // setValue writes to the shared preferences named by the config.
        assertEquals("v", app.getSharedPreferences(ApkConfig.SHARED_NAME, 0).getString("k", null));
        b.setUser("bob");
        assertEquals("bob", b.getUser());
        assertFalse(b.isAutoStartAtBoot());
        b.setAutoStartAtBoot(true);
        assertTrue(b.isAutoStartAtBoot());
        b.setAutoTestNet(true);
        assertTrue(b.isAutoTestNet());
        b.setAutoTestNet(false);
        assertFalse(b.isAutoTestNet());
        assertEquals("http://www.mediahost.example/8099/version.json", b.getUpdateAddress());
        // Starting an activity in another package succeeds, while a screen of this app itself is
        // refused.
        assertTrue(b.callApk("com.other", "com.other.Main"));
        assertEquals("com.other.Main", started().getComponent().getClassName());
        assertFalse(b.callApk(app.getPackageName(), ItemDetailActivity.class.getName()));
        // Activity checking makes the start of an unknown activity fail, so callApk answers false.
        shadowOf(app).checkActivities(true);
        assertFalse(b.callApk("com.none", "com.none.Main"));
        b.showSettings();
        assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());
        b.exitApp();
        idle(0);
        // exitApp finishes the activity once the looper idles.
        assertTrue(act.isFinishing());
    }

    @Test
    public void vjdbKeepsTablesOfKeyValueItems() {
        start(null);
        EPGDBInterface d = db();
        // Saving an existing key overwrites it, so fav still holds two items with a = "3".
        assertTrue(d.saveItem("fav", "a", "1"));
        d.saveItem("fav", "b", "2");
        // The new String copies show that table names are matched by value, not by identity.
        d.saveItem(new String("hist"), "a", "x");
        d.saveItem("hist", "b", "y");
        d.saveItem(new String("fav"), "a", "3");
        assertEquals(2, d.getCount("fav"));
        assertEquals("3", d.getItemByKey("fav", "a"));
        assertEquals("x", d.getItemByKey("hist", "a"));
        // A missing key gives an empty string.
        assertEquals("", d.getItemByKey("fav", "c"));
        assertTrue(d.isExist("hist", "b"));
        assertFalse(d.isExist("fav", "c"));
        // getItem counts from 0 in saving order: index 1 of hist is "y", and index 2, past the
        // end, gives an empty string.
        assertEquals("y", d.getItem("hist", 1));
        assertEquals("", d.getItem("hist", 2));
        assertEquals(0, d.getCount("none"));
        ctl.pause().stop().destroy();
        start(null);
        // Items outlive the activity, because a new start reads the same store.
        assertEquals("2", db().getItemByKey("fav", "b"));
        EPGDBInterface again = new EPGDBInterface(app); // the app started anew on its file
        again.saveItem("late", "k", "v");
        assertEquals("v", again.getItemByKey("late", "k"));
    }

    @Test
    public void crashIsLoggedAndTheLauncherRestartsASecondLater() {
        // The default handler in place once the app has set up, taken before the crash is
        // simulated.
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        // Refuses exit by throwing, so the handler's exit can be observed; every other permission
        // is allowed, including removing this manager in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission p) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            h.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            fail("no exit");
        } catch (SecurityException e) {
            // the exit, refused
        } finally {
            System.setSecurityManager(null);
        }
        // The crash message is logged exactly once.
        assertEquals(1, logs("boom"));
        ShadowAlarmManager.ScheduledAlarm a = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, a.type);
        // A one-off RTC alarm about 1 s ahead, within 200 ms, that starts VJTVActivity again.
        assertEquals(System.currentTimeMillis() + 1000, a.triggerAtTime, 200);
        assertEquals(VJTVActivity.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.availMem = 12345;
        mi.lowMemory = true;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        // Both low-memory callbacks log their own line plus a memory line, which gives two memory
        // lines.
        app.onLowMemory();
        app.onTrimMemory(Application.TRIM_MEMORY_COMPLETE);
        assertEquals(1, logs("============onLowMemory"));
        assertEquals(1, logs("============onTrimMemory=level:80"));
        assertEquals(2, logs("Memory available:12345 low:true heap max:" + Runtime.getRuntime().maxMemory() + " total:"));
        idle(600000);
        // Ten minutes of looper time add two more memory lines.
        assertEquals(4, logs("Memory available:12345"));
    }
}
