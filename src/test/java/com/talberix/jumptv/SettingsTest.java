/*
 * Tests the settings screens under Robolectric. Each test resets the box with Box.setUp, then
 * drives SettingsActivity and ItemDetailActivity by clicking buttons and answering dialogs, and
 * checks both the text on screen and the values stored through EPGDBInterface. The helpers idle
 * the main looper after every click or dialog press, so the dialogs and activity starts those
 * actions cause exist before the assertions run. Server list fetches finish off the main thread
 * and are awaited with Box.waitFor. The dialog helpers always act on the latest shown dialog, so
 * the order of steps matters.
 */
package com.talberix.jumptv;

import static com.selsatix.vjmedia.config.ApkConfig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.selsatix.settings.dummy.ServerList;
import com.selsatix.vjmedia.js.EPGBrowserInterface;
import com.selsatix.vjmedia.js.EPGDBInterface;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, started as the MENU key starts it, and the pages it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Address of the server list; its entries come from set8099.mediahost.example/index.xml in
     * Box.www, the file the third test parses directly.
     */
    private static final String LIST = "http://set8099.mediahost.example";
    /**
     * The two EPG addresses; the list's two entries hold them in opposite orders.
     */
    private static final String EPG = "http://tw8055.epgportal.example", HOST = "http://tw8055.mediahost.example";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Expected shown() text for the list's first and second entries, joined by "|" just as shown()
     * joins the three info fields; the second entry swaps HOST and EPG.
     */
    private final String first = svr("|", "JumpTV", EPG, HOST), second = svr("|", "JumpTV Reserve", HOST, EPG);
    /**
     * A separate interface on the same application, used to preset values before a screen starts
     * and to read what the screens stored.
     */
    private EPGDBInterface db;

    @Before
    public void setUp() throws Exception {
        Box.setUp();
        db = new EPGDBInterface(app);
    }

    @Test
    public void serverIsChosenFromTheListBehindThePassword() {
        // Stores a current server the way the settings do, so the server page can show it as
        // current.
        new EPGBrowserInterface(app, null, null).setEPGInfo("Old", "http://old1.example", "http://old2.example");
        SettingsActivity s = start();
        // Both an empty password and a wrong one give the same alert and start nothing; each pass
        // reuses the same settings screen, which stays open.
        for (String pwd : new String[] {"", "010306"}) {
            click(s, R.id.buttonServer);
            answer(pwd);
            assertEquals("Wrong password.", alert());
            // getNextStartedActivity consumes the request, so a null here means this press started
            // nothing.
            assertNull(shadowOf(app).getNextStartedActivity());
        }
        assertFalse(s.isFinishing());
        // serverPage opens a new settings screen and uses the accepted password.
        ItemDetailActivity d = serverPage();
        // The current-server field separates the parts with CRLF and ends with one, unlike the "|"
        // form that shown() builds.
        assertEquals(svr("\r\n", "Old", "http://old1.example", "http://old2.example") + "\r\n", text(d, R.id.textCurServer));
        click(d, R.id.buttonSettings);
        // The address field is still empty here, so the button asks for an address instead of
        // fetching anything.
        assertEquals("Enter the server list address.", alert());
        openList(d, LIST);
        assertEquals(first, shown(d));
        click(d, R.id.buttonNext);
        assertEquals(second, shown(d));
        // Saving the second entry stores its first EPG, which is HOST, and refreshes the
        // current-server text only after the alert is dismissed.
        click(d, R.id.buttonSave);
        assertEquals("The server was saved.", alert());
        press(android.R.id.button1);
        assertEquals(svr("\r\n", "JumpTV Reserve", HOST, EPG) + "\r\n", text(d, R.id.textCurServer));
        assertEquals(HOST, db.getItemByKey(SELF_SAVEDUSER, SELF_EPG_FIRST));
    }

    @Test
    public void listStopsAtBothEndsAndAMissingListIsReported() {
        ItemDetailActivity d = serverPage();
        openList(d, LIST);
        // Previous on the first entry stays on it, and Next past the last entry stays on the
        // second.
        click(d, R.id.buttonPrevious);
        assertEquals(first, shown(d));
        click(d, R.id.buttonNext);
        click(d, R.id.buttonNext);
        assertEquals(second, shown(d));
        click(d, R.id.buttonPrevious);
        assertEquals(first, shown(d));
        click(d, R.id.buttonNext);
        click(d, R.id.buttonNext);
        // From the first entry, Next twice lands on the second, so the saved name is the second
        // entry's.
        click(d, R.id.buttonSave);
        assertEquals("JumpTV Reserve", db.getItemByKey(SELF_SAVEDUSER, SELF_EPG_NAME));

        // A fresh server page, whose address points to a path that serves no list.
        d = serverPage();
        ((TextView) d.findViewById(R.id.edit)).setText(LIST + "/none/");
        click(d, R.id.buttonSettings);
        // Waits for both the dialog type and its message, because the fetch ends asynchronously
        // and an older dialog may still be the latest one.
        assertTrue(Box.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "No server list was found.".equals(alert()), 5000));
        press(android.R.id.button1);
        // A failed fetch keeps the server saved earlier, both on screen and in storage.
        assertEquals(svr("\r\n", "JumpTV Reserve", HOST, EPG) + "\r\n", text(d, R.id.textCurServer));
        assertEquals("JumpTV Reserve", db.getItemByKey(SELF_SAVEDUSER, SELF_EPG_NAME));
    }

    @Test
    public void listPageOpenedAloneSavesAndOneLeftEarlyShowsNoLateAnswer() throws Exception {
        // Parses the served file directly; the first getNextItem call yields the list's first
        // entry.
        ServerList sl = new ServerList(new FileInputStream(new File(Box.www, "set8099.mediahost.example/index.xml")));
        assertEquals("JumpTV", sl.getNextItem().strServerName);
        // Item 6 with the list address loads the list without going through the server page.
        ItemDetailActivity d = list(LIST).get();
        assertTrue(Box.waitFor(() -> !text(d, R.id.textInfo1).isEmpty(), 5000));
        click(d, R.id.buttonSave);
        press(android.R.id.button1);
        // Saving from this page also fills the current-server field with the first entry.
        assertEquals(svr("\r\n", "JumpTV", EPG, HOST) + "\r\n", text(d, R.id.textCurServer));
        // The list request ends after the page has gone.
        ActivityController<ItemDetailActivity> c = list("");
        // The fragment is taken while the page is alive; the callbacks below are then called on it
        // after the page is destroyed.
        ServerListFragment f = (ServerListFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.settings_detail_container);
        c.pause().stop().destroy();
        int shown = ShadowDialog.getShownDialogs().size();
        // A success and a failure delivered late must not show any dialog, so the count of shown
        // dialogs stays the same.
        f.ServerReqSucceed(sl);
        f.ServerReqFailed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void clearingTheUserAsksClearsAndCloses() {
        db.saveItem(SELF_SAVEDUSER, SELF_SAVEDUSER, "alice");
        CookieManager.getInstance().setCookie("http://tw8055.epgportal.example", "sid=1");
        SettingsActivity s = start();
        // The first press cancels, so the stored user stays; the second confirms.
        click(s, R.id.buttonUser);
        press(R.id.btn_cancel);
        assertEquals("alice", db.getItemByKey(SELF_SAVEDUSER, SELF_SAVEDUSER));
        click(s, R.id.buttonUser);
        press(R.id.btn_ok);
        assertEquals("", db.getItemByKey(SELF_SAVEDUSER, SELF_SAVEDUSER));
        // Confirming also removes the EPG host's cookie.
        assertNull(CookieManager.getInstance().getCookie("http://tw8055.epgportal.example"));
        assertEquals("The user was cleared.", alert());
        // The settings screen finishes only after the confirmation alert is dismissed.
        assertFalse(s.isFinishing());
        press(android.R.id.button1);
        assertTrue(s.isFinishing());
    }

    @Test
    public void versionAndUserPagesShowTheirFacts() {
        db.saveItem(SELF_SAVEDUSER, SELF_MAC, "0011aabbccdd");
        db.saveItem(SELF_SAVEDUSER, SELF_SAVEDUSER, "alice");
        CookieManager.getInstance().setCookie("http://tw8055.epgportal.example", "sid=1");
        // The version button starts ItemDetailActivity for item "3".
        click(start(), R.id.buttonVersion);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("3", i.getStringExtra("item_id"));
        ItemDetailActivity d = detail(i);
        // Each text is its label resource followed by the value: the app version, then the MAC
        // stored above.
        assertEquals(app.getString(R.string.version_ver) + "1.0.10", text(d, R.id.textVersion));
        assertEquals(app.getString(R.string.version_mac) + "0011aabbccdd", text(d, R.id.version_mac));
        // Item "2" is the user page, opened directly; its clear button empties the label, the
        // stored user and the EPG cookie in one click.
        d = detail(new Intent(app, ItemDetailActivity.class).putExtra("item_id", "2"));
        assertEquals("alice", text(d, R.id.textView1));
        click(d, R.id.buttonClear);
        assertEquals("", text(d, R.id.textView1));
        assertEquals("", db.getItemByKey(SELF_SAVEDUSER, SELF_SAVEDUSER));
        assertNull(CookieManager.getInstance().getCookie("http://tw8055.epgportal.example"));
    }

    @Test
    public void autostartButtonTogglesAndTellsTheStoredState() {
        // With "1" stored, the button reads on; each click flips the stored value between "1" and
        // "0" and rewrites the label to match.
        db.saveItem(SELF_SAVEDUSER, SELF_STARTATBOOT, "1");
        TextView b = start().findViewById(R.id.buttonAutostart);
        assertEquals("Start at boot: on (turn off)", b.getText().toString());
        b.performClick();
        assertEquals("0", db.getItemByKey(SELF_SAVEDUSER, SELF_STARTATBOOT));
        assertEquals("Start at boot: off (turn on)", b.getText().toString());
        b.performClick();
        assertEquals("1", db.getItemByKey(SELF_SAVEDUSER, SELF_STARTATBOOT));
        assertEquals("Start at boot: on (turn off)", b.getText().toString());
    }

    /** As VJTVActivity's MENU key starts it. */
    private SettingsActivity start() {
        // setup runs create through resume and visible, so the buttons can be clicked at once.
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
    }

    private ItemDetailActivity detail(Intent i) {
        // The idle after setup lets work posted during creation run before the caller reads the
        // screen.
        ItemDetailActivity d = Robolectric.buildActivity(ItemDetailActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    /** The list page opened on its own (item 6). */
    private ActivityController<ItemDetailActivity> list(String url) {
        // The address is passed under the extra named by the open_url string resource.
        return Robolectric.buildActivity(ItemDetailActivity.class, new Intent(app, ItemDetailActivity.class)
                .putExtra("item_id", "6").putExtra(app.getString(R.string.open_url), url)).setup();
    }

    /** The server page, behind the right password. */
    private ItemDetailActivity serverPage() {
        // A new settings screen each time; "010305" is the accepted password, while "010306" in
        // the first test is refused.
        click(start(), R.id.buttonServer);
        answer("010305");
        Intent i = shadowOf(app).getNextStartedActivity();
        // The server page is item "1".
        assertEquals("1", i.getStringExtra("item_id"));
        return detail(i);
    }

    private void openList(ItemDetailActivity d, String url) {
        ((TextView) d.findViewById(R.id.edit)).setText(url);
        click(d, R.id.buttonSettings);
        // Waits until the fragment's first info field exists and is filled, which shows the list
        // has loaded, for at most 5 s.
        assertTrue(Box.waitFor(() -> d.findViewById(R.id.textInfo1) != null && !text(d, R.id.textInfo1).isEmpty(), 5000));
    }

    /** A server's name, first and second EPG as the pages write them. */
    private String svr(String sep, String name, String first, String second) {
        // Example: svr("|", n, a, b) gives name label + n + "|" + first label + a + "|" + second
        // label + b, which matches shown() when sep is "|".
        return app.getString(R.string.server_svr_name) + name + sep + app.getString(R.string.server_svr_first) + first + sep
                + app.getString(R.string.server_svr_second) + second;
    }

    private String shown(Activity a) {
        return text(a, R.id.textInfo1) + "|" + text(a, R.id.textInfo2) + "|" + text(a, R.id.textInfo3);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        // Idling after the click runs the handlers' posted work, so any dialog or activity start
        // it causes already exists afterwards.
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types in the latest CustomDialog and clicks OK. */
    private static void answer(String text) {
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edit)).setText(text);
        // The latest dialog must be the custom dialog that has both the edit field and btn_ok.
        press(R.id.btn_ok);
    }

    private static void press(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Fails if the pressed button left the dialog open.
        assertFalse(d.isShowing());
    }

    private static String alert() {
        // The cast fails when the latest dialog isn't an AlertDialog.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }
}
