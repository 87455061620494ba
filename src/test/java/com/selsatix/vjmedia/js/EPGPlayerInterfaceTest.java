/*
 * Robolectric tests for the VJPlayer JavaScript bridge, taken from the main activity's WebView and
 * called the way its page would call it. Each test opens the activity through open, which resets
 * Box and the static player-visibility flag, then calls bridge methods and lets the main looper
 * run. The looper runs either on fake time (idleFor) or task by task against a real-time deadline
 * (run). What the page receives is read back from the WebView's last loaded URL: note pulls the
 * keyCode out of each injected script into events, and got and last assert on that list. tearDown
 * clears the flag and destroys the activity so no player outlives a test.
 */
package com.selsatix.vjmedia.js;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.selsatix.vjmedia.settings.PlayerInfo;
import com.selsatix.vjmedia.settings.vitamioplayerActivity;
import com.talberix.jumptv.Box;
import com.talberix.jumptv.R;
import com.talberix.jumptv.VJTVActivity;

import io.vov.vitamio.MediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The VJPlayer bridge as the main screen registers it, driven as its page does. */
@RunWith(RobolectricTestRunner.class)
// Instrumented so that the bridge's System.currentTimeMillis follows the fake clock.
@Config(instrumentedPackages = "com.selsatix.vjmedia.js")
public class EPGPlayerInterfaceTest {
    /**
     * Served by Box with a 20000 ms duration, as controlsDriveThePlayer asserts, so waits of 20100
     * ms carry it just past its end.
     */
    private static final String FILM = "http://www.mediahost.example/vod/film.ts";
    private ActivityController<VJTVActivity> ctl;
    private WebView web;
    private EPGPlayerInterface p;
    /** The key codes the page got, in order. */
    private final List<Integer> events = new ArrayList<>();
    /**
     * Last loaded URL already handled by note; it is compared by reference, so only a newly loaded
     * URL object adds an event.
     */
    private String seen;

    private void open(boolean surfaces) throws Exception {
        // Box state is reset before the activity is built, so each test starts from the same
        // served content.
        Box.setUp();
        // With the flag false, playing a vjms URL starts the player screen rather than
        // broadcasting a URL change.
        PlayerInfo.setActivityVisible(false);
        ctl = Robolectric.buildActivity(VJTVActivity.class).setup();
        web = ctl.get().mWebCtrl;
        // Tests that pass false get no surfaces here and create them later themselves, to check
        // that play waits for them.
        if (surfaces) {
            Box.createSurfaces(ctl.get().getWindow().getDecorView());
        }
        // The bridge is the instance the activity registered on its WebView, not a new one, so its
        // state is the page's.
        p = (EPGPlayerInterface) shadowOf(web).getJavascriptInterface("VJPlayer");
    }

    @After
    public void tearDown() {
        PlayerInfo.setActivityVisible(false);
        // ctl stays null if open failed before building the activity.
        if (ctl != null) {
            ctl.pause().stop().destroy();
        }
    }

    /** Runs the main looper task by task, noting what the page gets, until cond holds or ms pass. */
    private boolean run(BooleanSupplier cond, long ms) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The deadline is wall-clock time, not the looper's fake clock, and the 20 ms sleeps give
        // background threads time to post their tasks.
        for (long end = System.nanoTime() + ms * 1000000L;; Thread.sleep(20)) {
            while (!looper.isIdle()) {
                // Tasks run one at a time with note after each, because every loaded URL replaces
                // the previous one and would otherwise be missed.
                looper.runOneTask();
                note();
            }
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.nanoTime() > end) {
                // A timeout returns false rather than failing, so tests can assertFalse that
                // something never happens.
                return false;
            }
        }
    }

    private boolean got(int event, int times) throws InterruptedException {
        // The count must match exactly, so a third 702 would keep got(702, 2) false until the 3000
        // ms run out.
        return run(() -> Collections.frequency(events, event) == times, 3000);
    }

    private void idleFor(long ms) {
        // idleFor advances the fake clock and runs every task due in that span, then notes only
        // once, so only the last URL loaded in the span is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        note();
    }

    private void note() {
        String url = shadowOf(web).getLastLoadedUrl();
        if (url != seen && url != null && url.contains("evtObj.keyCode = ")) {
            // Example: a URL containing "evtObj.keyCode = 702" adds 702.
            events.add(Integer.valueOf(url.replaceAll(".*evtObj.keyCode = (\\d+).*", "$1")));
        }
        seen = url;
    }

    private int last() {
        // An empty list gives 0, so a comparison against any key code simply fails.
        return events.isEmpty() ? 0 : events.get(events.size() - 1);
    }

    private Intent playerScreen() {
        // Started activities are consumed from the queue, and those of other classes are dropped,
        // so a later call sees only newer starts.
        for (Intent it; (it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
            if (vitamioplayerActivity.class.getName().equals(it.getComponent().getClassName())) {
                return it;
            }
        }
        return null;
    }

    private static void assertRect(SurfaceView v, int l, int t, int r, int b) {
        // The four edges are compared as one list, so a failure shows all of them at once.
        assertEquals(Arrays.asList(l, t, r, b), Arrays.asList(v.getLeft(), v.getTop(), v.getRight(), v.getBottom()));
    }

    @Test
    public void vjmsUrlOpensThePlayerScreenOrTellsItTheNewUrl() throws Exception {
        open(true);
        p.play("vjms://set8099.mediahost.example/live/ch1");
        idleFor(100);
        assertEquals("vjms://set8099.mediahost.example/live/ch1", playerScreen().getStringExtra("url"));
        // Once the player screen counts as visible, a second play must not start another screen
        // but broadcast URL_CHANGED carrying the new URL.
        PlayerInfo.setActivityVisible(true);
        p.play("vjms://set8099.mediahost.example/live/ch2");
        idleFor(100);
        assertNull(playerScreen());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent changed = sent.get(sent.size() - 1);
        assertEquals("com.talberix.URL_CHANGED", changed.getAction());
        assertEquals("vjms://set8099.mediahost.example/live/ch2", changed.getStringExtra("url"));
    }

    @Test
    public void pageVideoSendsItsEventsToThePage() throws Exception {
        open(true);
        p.play(FILM);
        assertTrue(got(702, 1));
        // The first play must send exactly 601, 701 and 702 to the page, in that order.
        assertEquals(Arrays.asList(601, 701, 702), events);
        // 20100 ms passes FILM's 20000 ms duration, so the last code is the end code 603.
        idleFor(20100);
        assertEquals(603, last());
        p.play("http://www.mediahost.example/vod/none.mp4");
        assertTrue(run(() -> last() == 610, 3000));

        // the engine's errors: -38 is absorbed, another one ends the duration; a VJMS error stops
        p.play(FILM);
        assertTrue(got(702, 2));
        p.onError(p.mLocalMediaPlayer, -38, 0);
        idleFor(10);
        // After -38 the count of 610 stays at 1, the one from none.mp4, and the duration is kept.
        assertEquals(1, Collections.frequency(events, 610));
        assertEquals(20000, p.getDuration());
        p.onError(p.mLocalMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idleFor(10);
        assertEquals(610, last());
        assertEquals(0, p.getDuration());
        // 520 leaves the player open; 530 is passed to the page and closes it.
        p.onVJMSError(520);
        idleFor(200);
        assertTrue(p.isOpened());
        p.onVJMSError(530);
        idleFor(200);
        assertEquals(530, last());
        assertFalse(p.isOpened());
    }

    @Test
    public void twentySecondsOfBufferingSendThePageBack() throws Exception {
        open(true);
        shadowOf(web).setCanGoBack(true);
        // 3 MB: it plays once a second of it has come, long before the whole has
        Box.serve("www.mediahost.example/vod/big.ts", "rate=100000\n" + " ".repeat(3000000));
        p.play("http://www.mediahost.example/vod/big.ts");
        assertTrue(got(702, 1));
        idleFor(21000);
        assertFalse(run(() -> shadowOf(web).getGoBackInvocations() > 0, 1500));

        p.play(FILM);
        assertTrue(got(702, 2));
        // A buffering start reported by the engine resets the buffer percentage to 0 and starts
        // the wait that, past 20 s, calls goBack once and closes the player.
        p.onInfo(p.mLocalMediaPlayer, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(0, p.getBufferPercentage());
        idleFor(21000);
        assertTrue(run(() -> shadowOf(web).getGoBackInvocations() == 1, 2500));
        assertFalse(p.isOpened());
    }

    @Test
    public void controlsDriveThePlayer() throws Exception {
        open(true);
        // Before any play, the controls change nothing: not paused, duration 0.
        p.pausePlay();
        p.play();
        p.seekTo(1000);
        assertFalse(p.isPaused());
        assertEquals(0, p.getDuration());
        p.play(FILM);
        assertTrue(p.isOpened());
        assertTrue(got(702, 1));
        MediaPlayer mp = p.mLocalMediaPlayer;
        assertEquals(20000, p.getDuration());
        assertEquals(100, p.getBufferPercentage());
        assertTrue(p.isPlaying());

        p.pausePlay();
        assertTrue(p.isPaused());
        assertFalse(p.isPlaying());
        // A seek while paused moves the position to 3000 and stays paused, since the 1000 ms idle
        // does not advance it.
        p.seekTo(3000);
        idleFor(1000);
        assertEquals(3000, p.getCurrentPosition());
        assertTrue(p.isPaused());
        p.pausePlay();
        assertFalse(p.isPaused());
        assertTrue(p.isPlaying());
        p.pausePlay();
        p.play();
        assertFalse(p.isPaused());
        // A seek while playing goes on from 5000, so 1000 ms later the position is 6000.
        p.seekTo(5000);
        idleFor(1000);
        assertEquals(6000, p.getCurrentPosition());
        // A timeout of 1 reads back as 3 while 30 is kept.
        p.setBufferTimeout(1);
        assertEquals(3, p.getBufferTimeout());
        p.setBufferTimeout(30);
        assertEquals(30, p.getBufferTimeout());

        // mp still holds the old player, so the test can check that stop halted it while the
        // bridge reports duration and buffer 0.
        p.stop();
        assertFalse(p.isOpened());
        assertFalse(mp.isPlaying());
        assertEquals(0, p.getDuration());
        assertEquals(0, p.getBufferPercentage());
        p.play(FILM);
        // Playing again after stop sends 601 a second time; close then drops the engine reference.
        assertTrue(got(601, 2));
        p.close();
        assertFalse(p.isOpened());
        assertNull(p.mLocalMediaPlayer);
    }

    @Test
    public void moveAndFullScreenLayTheVideoOut() throws Exception {
        open(true);
        SurfaceView v = ctl.get().findViewById(R.id.videoCtrl);
        // The arguments are x, y, width and height: 100 + 640 = 740 and 50 + 360 = 410 give the
        // right and bottom edges.
        p.move(100, 50, 640, 360);
        idleFor(10);
        assertRect(v, 100, 50, 740, 410);
        p.setFullScreen(true);
        idleFor(10);
        assertRect(v, 0, 0, p.mnScreenX, p.mnScreenY);
        p.setFullScreen(false);
        // The view is laid out elsewhere by hand, so the check below proves that play reapplies
        // the last move rectangle after full screen is left.
        v.layout(0, 0, 1, 1);
        p.play(FILM);
        assertTrue(got(601, 1));
        assertRect(v, 100, 50, 740, 410);
    }

    @Test
    public void leavingWhilePlayingStopsAndComingBackResumes() throws Exception {
        open(true);
        p.play(FILM);
        assertTrue(got(601, 1));
        p.pausePlay();
        // Leaving and coming back while paused keeps the player open and does not restart it, so
        // no second 601 comes within 300 ms.
        ctl.pause().resume();
        assertTrue(p.isOpened());
        assertFalse(run(() -> Collections.frequency(events, 601) > 1, 300));

        p.pausePlay();
        idleFor(5000);
        // no settings over a playing video
        ctl.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        idleFor(10);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Leaving while playing stops and closes the player; resuming reopens it (a second 601)
        // and returns near the 5000 ms position, within 100 ms.
        ctl.pause();
        assertFalse(p.isOpened());
        assertFalse(p.mLocalMediaPlayer.isPlaying());
        ctl.resume();
        assertTrue(got(601, 2));
        idleFor(2000);
        assertEquals(5000, p.mLocalMediaPlayer.getCurrentPosition(), 100);
    }

    @Test
    public void urlsWaitingForTheSurfaceOrTheEndPlayThen() throws Exception {
        open(false);
        p.play(FILM);
        // Without surfaces the URL is held: no 601 within 300 ms and no engine created until the
        // surfaces exist.
        assertFalse(run(() -> events.contains(601), 300));
        assertNull(p.mLocalMediaPlayer);
        Box.createSurfaces(ctl.get().getWindow().getDecorView());
        assertTrue(got(601, 1));

        // The URL queued here plays when FILM ends, in the same screen: no player screen starts
        // and the page never gets the end code 603.
        p.onUrlChanged("http://www.mediahost.example/vod/next.ts");
        idleFor(20100);
        assertNull(playerScreen());
        assertTrue(got(601, 2));
        assertFalse(events.contains(603));
    }
}
