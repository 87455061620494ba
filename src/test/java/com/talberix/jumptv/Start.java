package com.talberix.jumptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: plays the box's part. It starts the operator servers' stand-in, launches the
 * launcher activity that the manifest names, and prints what the screen shows; then it sends each
 * remote key named on standard input (BACK, MENU, DPAD_UP, 1, ...) and prints the screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Box.setUp();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).create();
        Activity activity = controller.get();
        WebView web = activity.findViewById(R.id.webCtrl);
        // The box's web engine: each page it is given loads.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        controller.start().postCreate(null).resume().visible();
        Box.createSurfaces(activity.getWindow().getDecorView());
        run(3000);
        print(activity);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String name = line.trim().toUpperCase();
            if (name.isEmpty()) {
                continue;
            }
            int keyCode = KeyEvent.keyCodeFromString("KEYCODE_" + name);
            System.out.println("> key " + name + (keyCode == KeyEvent.KEYCODE_UNKNOWN ? " (unknown)" : ""));
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            // The web engine offers each key to the app before the page.
            shadowOf(web).getWebViewClient().shouldOverrideKeyEvent(web, down);
            activity.dispatchKeyEvent(down);
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            run(1000);
            print(activity);
        }
    }

    /** Runs the app for the given time, its clock following the real one. */
    private static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static void print(Activity activity) {
        WebView web = activity.findViewById(R.id.webCtrl);
        System.out.println("page: " + (web == null ? "-" : shadowOf(web).getLastLoadedUrl()));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                System.out.println("dialog: " + texts(d.getWindow().getDecorView()));
            }
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast.getView() != null) {
            System.out.println("toast: " + texts(toast.getView()));
        }
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("started: " + next);
        }
        if (activity.isFinishing()) {
            System.out.println("finished");
        }
    }

    private static String texts(View v) {
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            return v.isShown() && text.length() > 0 ? "[" + text + "] " : "";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
