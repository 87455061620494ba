/*
 * Robolectric tests for the update check the main activity runs at start: Box serves a
 * version.json, and a higher verCode makes the app start the VersionUpdate screen with title, URL,
 * file name and force flag as extras keyed by string resources. start builds a fresh main activity
 * for each served JSON, and started drains the started-activity queue for the screen wanted. The
 * tests then build VersionUpdate from that intent and answer its dialog. installs checks the
 * download landed in the external files directory byte for byte and that a package-install view
 * intent was started.
 */
package com.selsatix.vjmedia.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talberix.jumptv.Box;
import com.talberix.jumptv.R;
import com.talberix.jumptv.VJTVActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {
    /**
     * apkname values without a scheme are appended to this path to form the download URL.
     */
    private static final String HOST = "http://www.mediahost.example/8099/";
    private final Application app = RuntimeEnvironment.getApplication();
    private VJTVActivity main;

    /** Starts the app with the given version.json; the update screen's intent, or null. */
    private Intent start(String json, long ms) throws Exception {
        // Box is reset before every start, so one test can serve several version.json files in
        // turn.
        Box.setUp();
        Box.serve("www.mediahost.example/8099/version.json", json);
        main = Robolectric.buildActivity(VJTVActivity.class).setup().get();
        return started(VersionUpdate.class.getName(), ms);
    }

    /** Waits for a started screen of the given class (or any with null), skipping others. */
    private Intent started(String cls, long ms) {
        // The array lets the lambda hand back the intent it found.
        Intent[] found = {null};
        Box.waitFor(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                // The component check guards against implicit intents such as the installer's,
                // which a null cls accepts as the first started screen.
                if (cls == null || i.getComponent() != null && cls.equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, ms);
        return found[0];
    }

    private String extra(Intent i, int key) {
        // Extras are keyed by string resources, not by literals.
        return i.getStringExtra(app.getString(key));
    }

    private String ver(String code, String apk, String more) {
        // Example: ver("11", "jumptv.apk", "") gives
        // [{"verCode":"11","verName":"1.0.11","apkname":"jumptv.apk","updateinfo":"Faster."}];
        // more must begin with a comma, since it is appended inside the object.
        return "[{\"verCode\":\"" + code + "\",\"verName\":\"1.0." + code + "\",\"apkname\":\"" + apk
                + "\",\"updateinfo\":\"Faster.\"" + more + "}]";
    }

    /** Waits for the installer's intent and checks the file it is handed. */
    private void installs(VersionUpdate update, String name) throws Exception {
        Intent inst = started(null, 10000);
        File file = new File(update.getExternalFilesDir(null), name);
        assertEquals(Intent.ACTION_VIEW, inst.getAction());
        assertEquals(Uri.fromFile(file), inst.getData());
        assertEquals("application/vnd.android.package-archive", inst.getType());
        // The downloaded file must equal the served apk byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(Box.www, "www.mediahost.example/8099/jumptv.apk").toPath()),
                Files.readAllBytes(file.toPath()));
        assertTrue(update.isFinishing());
    }

    @Test
    public void newerVersionAsksDownloadsAndInstalls() throws Exception {
        Intent i = start(ver("11", "jumptv.apk", ""), 10000);
        // The title joins the version name and the update info, and asks to update.
        assertEquals("New version: 1.0.11\nFaster.\nUpdate now?", extra(i, R.string.update_title));
        assertEquals(HOST + "jumptv.apk", extra(i, R.string.update_url));
        assertEquals("jumptv.apk", extra(i, R.string.update_name));
        // With no forceUpdate in the JSON the flag is false; the default of true makes a missing
        // extra fail.
        assertFalse(i.getBooleanExtra(app.getString(R.string.update_force), true));
        VersionUpdate update = Robolectric.buildActivity(VersionUpdate.class, i).setup().get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version: 1.0.11\nFaster.\nUpdate now?", shadowOf(d).getMessage().toString());
        assertEquals("Update", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        installs(update, "jumptv.apk");
        assertEquals("Downloading… 100%", ((TextView) update.findViewById(R.id.title)).getText().toString());
        assertEquals(100, ((ProgressBar) update.findViewById(R.id.progressBar1)).getProgress());
    }

    @Test
    public void downloadLinkOpensUpdateAtOnce() throws Exception {
        start(ver("10", "jumptv.apk", ""), 0);
        WebView web = main.findViewById(R.id.webCtrl);
        // A download started from the page opens the update screen directly, without a title, so
        // there is no question and the download goes ahead.
        shadowOf(web).getDownloadListener().onDownloadStart(HOST + "jumptv.apk", "", "", "", 77);
        Intent i = started(VersionUpdate.class.getName(), 2000);
        assertEquals(HOST + "jumptv.apk", extra(i, R.string.update_url));
        assertEquals("jumptv.apk", extra(i, R.string.update_name));
        assertNull(extra(i, R.string.update_title));
        installs(Robolectric.buildActivity(VersionUpdate.class, i).setup().get(), "jumptv.apk");
    }

    @Test
    public void sameOrLowerVersionStartsNothing() throws Exception {
        // Neither 10 nor 9 starts the update screen, while 11 and 12 do.
        assertNull(start(ver("10", "jumptv.apk", ""), 2000));
        assertNull(start(ver("9", "jumptv.apk", ""), 2000));
    }

    @Test
    public void forcedOffersNoLaterAbsoluteApkName() throws Exception {
        // An apkname with a scheme is used whole as the URL; the file name is its last path
        // segment.
        Intent i = start(ver("12", "http://tw8055.mediahost.example/apps/new.apk", ",\"forceUpdate\":\"1\""), 10000);
        assertEquals("http://tw8055.mediahost.example/apps/new.apk", extra(i, R.string.update_url));
        assertEquals("new.apk", extra(i, R.string.update_name));
        assertTrue(i.getBooleanExtra(app.getString(R.string.update_force), false));
        Robolectric.buildActivity(VersionUpdate.class, i).setup();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Forced: no Later button shown and the dialog cannot be cancelled.
        assertNotEquals(View.VISIBLE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(d).isCancelable());
        // Not forced: Later closes the screen.
        i = start(ver("12", "jumptv.apk", ",\"forceUpdate\":\"0\""), 10000);
        assertFalse(i.getBooleanExtra(app.getString(R.string.update_force), true));
        VersionUpdate update = Robolectric.buildActivity(VersionUpdate.class, i).setup().get();
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Later", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Box.waitFor(update::isFinishing, 1000));
        // A secure address is taken whole too.
        i = start(ver("12", "https://tw8055.mediahost.example/apps/new.apk", ""), 10000);
        assertEquals("https://tw8055.mediahost.example/apps/new.apk", extra(i, R.string.update_url));
        assertEquals("new.apk", extra(i, R.string.update_name));
    }

    @Test
    public void failedDownloadSaysSoAndCloses() throws Exception {
        // missing.apk is never served, so the download fails: a toast, the screen finishes, and no
        // installer starts.
        Intent i = start(ver("11", "missing.apk", ""), 10000);
        VersionUpdate update = Robolectric.buildActivity(VersionUpdate.class, i).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Box.waitFor(update::isFinishing, 10000));
        assertEquals("The download failed.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
