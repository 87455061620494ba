/*
 * Robolectric tests for the player screen as the app starts it: open plays a URL on the main
 * activity's VJPlayer bridge and builds the started player activity from that intent. Streams are
 * served by Box, and play waits until the video plays with its total time shown and the buffering
 * note hidden. State the screen keeps goes through the VJDB bridge's tables, which the tests read
 * and seed through db. A URL_CHANGED broadcast switches the stream in the running screen. Dialogs
 * are found by their exact message and answered by clicking, with the looper idled so the click's
 * work runs.
 */
package com.selsatix.vjmedia.settings;

import static android.os.Looper.getMainLooper;
import static io.vov.vitamio.utils.StringUtils.generateTime;
import static io.vov.vitamio.utils.StringUtils.toMills;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selsatix.vjmedia.R;
import com.selsatix.vjmedia.js.EPGDBInterface;
import com.selsatix.vjmedia.js.EPGPlayerInterface;
import com.talberix.jumptv.Box;
import com.talberix.jumptv.VJTVActivity;

import io.vov.vitamio.widget.VideoView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings package is instrumented so that its clock reads follow Robolectric's fake clock
 * when tests advance it.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(instrumentedPackages = "com.selsatix.vjmedia.settings")
public class VitamioPlayerActivityTest {
    private static final String HOST = "vjms://www.mediahost.example/";
    private static final String VOD = HOST + "vod/film.ts";
    /**
     * The key query parameter is what the main screen later passes to send_play as its second
     * argument.
     */
    private static final String LIVE = HOST + "live/ch1.ts?key=abc";
    /**
     * begin and end span one hour, so the screen's total time reads 1:00:00.
     */
    private static final String PB = HOST + "pb/ch1.ts?begin=20261216T100000&end=20261216T110000&key=abc";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<VJTVActivity> main;
    private EPGDBInterface db;

    @Before
    public void setUp() throws Exception {
        Box.setUp();
        main = Robolectric.buildActivity(VJTVActivity.class).setup();
        // The VJDB bridge gives the tests the same tables the screens read and write.
        db = (EPGDBInterface) shadowOf(main.get().mWebCtrl).getJavascriptInterface("VJDB");
    }

    /** The page plays the URL; the player screen is the one the app starts on it. */
    private vitamioplayerActivity open(String url) {
        ((EPGPlayerInterface) shadowOf(main.get().mWebCtrl).getJavascriptInterface("VJPlayer")).play(url);
        // 50 ms of fake time lets the bridge's posted start of the player screen run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(vitamioplayerActivity.class.getName(), it.getComponent().getClassName());
        // Built from the started intent, so the screen gets the URL exactly as the bridge put it
        // in the extras.
        return Robolectric.buildActivity(vitamioplayerActivity.class, it).setup().get();
    }

    /** Opens the URL and waits till it plays with its buffering done. */
    private vitamioplayerActivity play(String url) {
        vitamioplayerActivity p = open(url);
        // The buffering note must be GONE too, or later time checks would run while the stream is
        // still loading.
        assertTrue(Box.waitFor(() -> video(p).isMediaPlaying() && time(p, R.id.mediacontroller_time_total).length() > 0
                && p.findViewById(R.id.notetext).getVisibility() == View.GONE, 5000));
        // The condition never holds, so this is a fixed 200 ms real-time wait for late reports;
        // its false result is ignored.
        Box.waitFor(() -> false, 200); // lets the stand-in's last reports arrive
        return p;
    }

    private void switchTo(String url) {
        // This is the broadcast the bridge sends when the player screen is visible, so it switches
        // the stream in place.
        app.sendBroadcast(new Intent("com.talberix.URL_CHANGED").putExtra("url", url));
    }

    private static VideoView video(vitamioplayerActivity p) {
        return p.findViewById(R.id.surface_view);
    }

    private static String time(vitamioplayerActivity p, int id) {
        TextView t = p.findViewById(id);
        // An absent view reads as an empty string, so play's length check just waits.
        return t == null ? "" : t.getText().toString();
    }

    /** The dialog now asking the given question. */
    private static AlertDialog asked(String message) {
        // The message must match exactly, and doubles as the assertion text on a 5000 ms timeout.
        assertTrue(message, Box.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && message.equals(
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())), 5000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // The click's handlers post work to the main looper; idling runs it before the test checks
        // the result.
        shadowOf(getMainLooper()).idle();
    }

    /** Back, then OK on the question whether to leave. */
    private static void leave(vitamioplayerActivity p) {
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        click(asked(p.getString(R.string.exit_play)), AlertDialog.BUTTON_POSITIVE);
        assertTrue(p.isFinishing());
    }

    @Test
    public void vodResumesFromItsSavedPositionAndSavesItOnLeaving() throws Exception {
        // Saved positions are stored as URL, "|!|" and milliseconds; this one has a different key
        // from the URL played below.
        db.saveItem("tb_video_path", "path", VOD + "?key=old|!|5000");
        // At 20000 per second the 400000 bytes make a 20 s stream that arrives in chunks.
        Box.serve("www.mediahost.example/vod/film.ts", "rate=20000\n" + " ".repeat(400000)); // buffers in chunks
        vitamioplayerActivity p = play(VOD + "?key=abc");
        // The differing key does not matter: the saved 5000 ms is used, and playback starts at
        // 00:05.
        assertEquals("00:05", time(p, R.id.mediacontroller_time_current));
        assertEquals("Loading.....100%", time(p, R.id.textView1));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500));
        // 5 s plus 3.5 s shows 00:08; the saved value below is that shown time, 8000, not 8500,
        // stored with the new URL.
        assertEquals("00:08", time(p, R.id.mediacontroller_time_current));
        leave(p);
        assertEquals(VOD + "?key=abc|!|8000", db.getItemByKey("tb_video_path", "path"));
    }

    @Test
    public void thePageReadsThePlayerScreensStateAndPosition() {
        EPGPlayerInterface page = (EPGPlayerInterface) shadowOf(main.get().mWebCtrl).getJavascriptInterface("VJPlayer");
        vitamioplayerActivity p = play(VOD + "?key=abc");
        // The bridge reports the player screen's state, not its own engine's, while that screen is
        // open.
        assertTrue(page.isPlaying());
        int at = page.getCurrentPosition();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(page.getCurrentPosition() > at);
        // The bridge's position formats to exactly what the screen shows.
        assertEquals(time(p, R.id.mediacontroller_time_current), generateTime(page.getCurrentPosition()));
        leave(p);
        assertFalse(page.isPlaying());
    }

    @Test
    public void liveStreamMarksItsPageWhichTheMainScreenResumes() {
        String page = "http://tw8055.epgportal.example/live.html";
        // play_url is the page the main screen reloads when it comes back.
        db.saveItem("tab_autoepg", "play_url", page);
        vitamioplayerActivity p = play(LIVE);
        main.pause().stop();
        // Stopping the main screen while the player is up records that a live page and live stream
        // were active, and which stream.
        assertEquals("yes", db.getItemByKey("tab_autoepg", "isLivePage"));
        assertEquals("yes", db.getItemByKey("tab_autoepg", "isLivePlay"));
        assertEquals(LIVE, db.getItemByKey("tab_autoepg", "liveUrl"));
        // HOME: the launcher comes back over the player, which then stops
        WebView web = main.get().mWebCtrl;
        main.restart().start().resume();
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        shadowOf(getMainLooper()).idle();
        // After reloading the page, the main screen replays the live URL by calling send_play with
        // the URL and its key, abc.
        assertEquals("javascript:send_play(\"" + LIVE + "\", \"abc\")", shadowOf(web).getLastLoadedUrl());
        p.finish();
    }

    @Test
    public void playbackSeeksByMovingItsBegin() throws Exception {
        vitamioplayerActivity p = play(PB);
        assertEquals("1:00:00", time(p, R.id.mediacontroller_time_total));
        SeekBar bar = p.findViewById(R.id.mediacontroller_seekbar);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(500);
        // A drag seeks by moving begin rather than seeking in the stream, so the total shrinks to
        // what remains until end.
        l.onStopTrackingTouch(bar);
        // begin=20261216T103000: the stream now runs till end= from the half hour
        assertTrue(Box.waitFor(() -> time(p, R.id.mediacontroller_time_total).equals("30:00"), 5000));
        // RIGHT seeks as a drag does: begin=20261216T103130, and the stream is checked again
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Each RIGHT press moves begin by 90 s: the total falls from 30:00 to 28:30.
        assertTrue(Box.waitFor(() -> time(p, R.id.mediacontroller_time_total).equals("28:30"), 5000));
        // From here the status check for the stream returns 404, so the next seek shows the error
        // dialog with that code.
        Box.serve("www.mediahost.example/pb/ch1.ts.status", "404");
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        click(asked(p.getString(R.string.error_tips, "404")), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void urlChangedSwitchesTheStream() {
        vitamioplayerActivity p = play(VOD + "?key=abc");
        assertEquals("00:20", time(p, R.id.mediacontroller_time_total));
        switchTo(PB);
        // One task is enough to show the note: the switch starts loading at once.
        shadowOf(getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, p.findViewById(R.id.notetext).getVisibility());
        assertTrue(Box.waitFor(() -> time(p, R.id.mediacontroller_time_total).equals("1:00:00")
                && p.findViewById(R.id.notetext).getVisibility() == View.GONE, 5000));
        leave(p);
    }

    @Test
    public void losingTheNetworkPausesAndAsks() {
        vitamioplayerActivity p = play(VOD + "?key=abc");
        // With no active network, the connectivity broadcast makes the screen pause and ask before
        // leaving.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AlertDialog d = asked(p.getString(R.string.network_disconnect));
        assertFalse(video(p).isMediaPlaying());
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(p.isFinishing());
    }

    @Test
    public void bufferingFor40sAsksToGoOnOrLeave() throws Exception {
        vitamioplayerActivity p = play(VOD + "?key=abc");
        switchTo(LIVE);
        // Runs the screen's tasks one at a time: the old stream stops, the new one is prepared, buffers.
        ShadowLooper looper = shadowOf(getMainLooper());
        boolean stopped = false;
        int after = 0;
        // stopped latches once the old stream is seen not playing; after then counts tasks from
        // the moment the new stream plays again, and the loop ends four tasks later or after 5 s
        // of real time.
        for (long end = System.nanoTime() + 5000000000L; after < 4 && System.nanoTime() < end; ) {
            if (looper.isIdle()) {
                Thread.sleep(1);
                continue;
            }
            looper.runOneTask();
            stopped |= !video(p).isMediaPlaying();
            after += stopped && (after > 0 || video(p).isMediaPlaying()) ? 1 : 0;
        }
        // The clock moves 41 s, past the 40 s limit, and the real 2 s sleep lets the screen's
        // check see it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(41));
        Thread.sleep(2000);
        AlertDialog d = asked(p.getString(R.string.load_timeout));
        // The negative button keeps the screen open; the positive one leaves.
        click(d, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(p.isFinishing());
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(p.isFinishing());
    }

    @Test
    public void vjmsErrorShowsItsCodeAnd520EndsWithAToast() throws Exception {
        // A status file with 404 makes the opened stream fail with that code in the error dialog.
        Box.serve("www.mediahost.example/vod/gone.ts.status", "404");
        vitamioplayerActivity p = open(HOST + "vod/gone.ts?key=abc");
        click(asked(p.getString(R.string.error_tips, "404")), AlertDialog.BUTTON_POSITIVE);
        assertTrue(p.isFinishing());
        // A 520 status, reached here by switching, ends playback: the screen finishes and shows a
        // completion toast instead of an error.
        Box.serve("www.mediahost.example/vod/end.ts.status", "520");
        vitamioplayerActivity p2 = play(VOD + "?key=abc");
        switchTo(HOST + "vod/end.ts?key=abc");
        assertTrue(Box.waitFor(p2::isFinishing, 5000));
        TextView t = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals(" Video playback is completed ", t.getText().toString());
    }

    @Test
    public void vodPositionIsKeptAsItsTimesOnlyForItsPathAndNotNearItsEnd() {
        // generateTime drops the part below a second: 999 ms reads 00:00, and hours appear only
        // from 3600000 ms, as 1:00:00.
        assertEquals("00:00", generateTime(999));
        assertEquals("59:59", generateTime(3599999));
        assertEquals("1:00:00", generateTime(3600000));
        assertEquals("10:02:03", generateTime(36123000));
        assertEquals(65000, toMills("01:05"));
        assertEquals(36123000, toMills("10:02:03"));
        // toMills reverses it, 01:05 being 65000 ms and 10:02:03 being 36123000 ms, with an empty
        // string read as 0.
        assertEquals(0, toMills(""));
        // This position belongs to other.ts, so the switch to VOD below must start at 00:00 and
        // not reuse it.
        db.saveItem("tb_video_path", "path", HOST + "vod/other.ts?key=abc|!|5000");
        vitamioplayerActivity p = play(HOST + "vod/other.ts?key=abc");
        switchTo(VOD + "?key=abc");
        assertTrue(Box.waitFor(() -> video(p).isMediaPlaying() && p.findViewById(R.id.notetext).getVisibility() == View.GONE, 5000));
        assertEquals("00:00", time(p, R.id.mediacontroller_time_current));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(17500));
        assertEquals("00:17", time(p, R.id.mediacontroller_time_current));
        leave(p);
        // Leaving at 00:17 of a 00:20 stream saves 0, so the next play of this path starts from
        // the beginning.
        assertEquals(VOD + "?key=abc|!|0", db.getItemByKey("tb_video_path", "path"));
    }
}
