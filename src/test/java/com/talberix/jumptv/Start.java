/*
 * Runs the app interactively under Robolectric: main runs this class through JUnitCore and feeds
 * it standard input. screens is a stack of activity controllers whose top is the foreground. open
 * pushes a new screen; step opens the screens the app asked for and pops a finished top. run
 * alternates 20 ms of real sleep with 20 ms of looper time and calls step after each. press routes
 * a key to the top screen's showing dialog or to the screen itself, and print reports the visible
 * texts. The loop ends when input runs out or the last screen finishes.
 */
package com.talberix.jumptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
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
import java.util.ArrayDeque;
import java.util.Deque;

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
 * remote key named on standard input (BACK, MENU, DPAD_UP, 1, ...) to the foreground screen, or to
 * its showing dialog, and prints the screen again. A screen the app starts comes to the front; when
 * it finishes, the one below comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The stack of open screens; peek is the foreground screen, and push and pop work at the same
     * end.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Toast count at the last print, so each new toast is printed once.
     */
    private int toasts = 0;

    public static void main(String[] args) {
        // The exit code is 0 only when run passed; any exception it throws makes it 1.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Box.setUp();
        // The launch intent for the app's own package; its component names the launcher class,
        // which open loads by name.
        open(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        // Gives start-up work, such as page loads, 3 s before the first print.
        run(3000);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !screens.isEmpty(); line = in.readLine()) {
            String name = line.trim().toUpperCase();
            if (name.isEmpty()) {
                continue;
            }
            // Example: "1" looks up KEYCODE_1 and "menu" looks up KEYCODE_MENU. An unknown name
            // gives KEYCODE_UNKNOWN, which is marked in the output but still sent.
            int keyCode = KeyEvent.keyCodeFromString("KEYCODE_" + name);
            System.out.println("> key " + name + (keyCode == KeyEvent.KEYCODE_UNKNOWN ? " (unknown)" : ""));
            press(keyCode);
            run(1000);
            print();
        }
    }

    /** A screen of the app comes to the front, resumed and visible; the one below it stops. */
    private void open(Intent intent) throws ClassNotFoundException {
        // The screen below is paused before the new one is built and stopped after it is shown,
        // the order in which the platform covers one activity with another.
        ActivityController<? extends Activity> below = screens.peek();
        if (below != null) {
            below.pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // Surfaces are created only after setup has made the window visible.
        Box.createSurfaces(c.get().getWindow().getDecorView());
        if (below != null) {
            below.stop();
        }
        screens.push(c);
    }

    /** Opens the screens the app started and closes a finished one, bringing back the one below. */
    private void step() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        // Drains every queued start request. Only an intent that names a component in this package
        // opens a screen; implicit intents and other packages are just printed.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                open(next);
            } else {
                System.out.println("started: " + next);
            }
        }
        // Only the top is checked, so at most one screen closes per step, and a finished screen
        // lower down waits until it reaches the top.
        ActivityController<? extends Activity> top = screens.peek();
        if (top != null && top.get().isFinishing()) {
            // The finished screen is paused, the one below is restarted and resumed, and only then
            // is the finished one stopped and destroyed, the order used when returning to an
            // activity.
            screens.pop().pause();
            System.out.println("finished: " + top.get().getClass().getSimpleName());
            if (!screens.isEmpty()) {
                screens.peek().restart().resume();
            }
            top.stop().destroy();
        }
    }

    /** The showing dialog of the foreground screen that was shown last, or null. */
    private Dialog dialog() {
        // Walks the shown dialogs in the order they were shown and keeps the last one that is
        // still showing and whose context, unwrapped through ContextWrapper layers, is the top
        // activity. The stack must not be empty.
        Dialog d = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            Context c = shown.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            d = shown.isShowing() && c == screens.peek().get() ? shown : d;
        }
        return d;
    }

    /**
     * Sends a key as the box's window does: to the dialog or the screen, whose web engine offers it to
     * the app first; a direction key that nothing takes moves the focus.
     */
    private void press(int keyCode) {
        Activity a = screens.peek().get();
        Dialog d = dialog();
        WebView web = a.findViewById(R.id.webCtrl);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        // The web engine's key hook is called only when no dialog shows; its result is ignored,
        // and the key is dispatched below either way.
        if (d == null && web != null) {
            shadowOf(web).getWebViewClient().shouldOverrideKeyEvent(web, down);
        }
        boolean taken = d != null ? d.dispatchKeyEvent(down) : a.dispatchKeyEvent(down);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
        // The key-up is sent only if the target survived the key-down, that is, the dialog still
        // shows or the screen isn't finishing.
        if (d != null ? d.isShowing() : !a.isFinishing()) {
            taken |= d != null ? d.dispatchKeyEvent(up) : a.dispatchKeyEvent(up);
        }
        // The DPAD keys map to focus directions; every other key gives 0, which never moves focus.
        int direction = keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View root = (d != null ? d.getWindow() : a.getWindow()).getDecorView(), focus = root.findFocus();
        if (!taken && direction != 0) {
            // With nothing focused, the root asks for focus and so picks a first focusable view;
            // otherwise the search goes from the focused view, and null means there is no
            // neighbour that way.
            View to = focus == null ? root : focus.focusSearch(direction);
            if (to != null) {
                to.requestFocus(direction);
            }
        }
    }

    /** Runs the app for the given time, its clock following the real one. */
    private void run(long ms) throws Exception {
        // Each 20 ms of real sleep is matched by 20 ms of looper time, so delays the app posts
        // follow the wall clock; run(1000) makes 50 passes unless the last screen closes first.
        for (long t = 0; t < ms && !screens.isEmpty(); t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            step();
        }
    }

    private void print() {
        // Prints "exited" once no screen is left; the input loop also stops then.
        if (screens.isEmpty()) {
            System.out.println("exited");
            return;
        }
        Activity a = screens.peek().get();
        WebView web = a.findViewById(R.id.webCtrl);
        System.out.println("screen: " + a.getClass().getSimpleName() + (web == null ? "" : " page: " + web.getUrl())
                + " " + texts(a.getWindow().getDecorView()));
        Dialog d = dialog();
        if (d != null) {
            System.out.println("dialog: " + texts(d.getWindow().getDecorView()));
        }
        Toast toast = ShadowToast.getLatestToast();
        // A toast is printed only if the count grew since the last print and the toast has a view.
        if (ShadowToast.shownToastCount() > toasts && toast.getView() != null) {
            System.out.println("toast: " + texts(toast.getView()));
        }
        toasts = ShadowToast.shownToastCount();
    }

    /** The texts shown in a view, the focused one marked with a star. */
    private static String texts(View v) {
        // A view that is not visible hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            // Example: a focused button labelled OK gives "*[OK] ", and a focused empty field
            // gives "*[] ". An unfocused empty TextView prints nothing.
            return text.length() > 0 || v.isFocused() ? (v.isFocused() ? "*[" : "[") + text + "] " : "";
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
