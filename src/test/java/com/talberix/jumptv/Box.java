/*
 * Simulates the set-top box for Robolectric tests. setUp copies stubs/www into a fresh temporary
 * directory, starts OperatorServer on that copy, and registers SitvService as the service bound
 * for the system-service intent. serve then writes into the same copy, so a test calls setUp first
 * and changes server data after it. Engine replaces WebView page loading: it fires the load
 * callbacks, fetches the page through its URL, and invokes the annotated bridge methods its
 * scripts name. waitFor drives the main looper against real time, and createSurfaces fires surface
 * callbacks across a view tree.
 */
package com.talberix.jumptv;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fonsview.sitv.SitvService;
import com.talberix.jumptv.stub.OperatorServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the box's part for the app under Robolectric: the operator's servers (stubs/), the box's
 * system service, the web engine, and the display that creates the video surfaces.
 */
public class Box {
    /**
     * The box's web engine (robolectric.properties applies it): a page loads, reporting started and
     * finished, and its scripts' calls of the bridges run (Name.method("text", location.href), the
     * one form the stand-in pages use); a javascript: URL runs in the page, which stays the engine's
     * URL. The last URL given, script or page, stays readable for the tests.
     */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        /**
         * Each match is either one script body, reached lazily across newlines along with the text
         * before it, or, once no script tag is left, all remaining text. replaceAll("$1") keeps
         * only the bodies, because the second branch leaves the group empty. Example:
         * "<p>a</p><script>V.f(\"x\")</script><p>b</p>" becomes "V.f(\"x\")".
         */
        private static final Pattern SCRIPT = Pattern.compile("(?s).*?<script>(.*?)</script>|.+");
        /**
         * The groups are the bridge name, the method name, and the raw argument text up to the
         * first closing parenthesis, so an argument holding ")" is cut off there.
         */
        private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\(([^)]*)\\)");
        /**
         * An argument is either a double-quoted literal, kept without its quotes in group 1, or
         * the token location.href, for which group 1 is null.
         */
        private static final Pattern ARG = Pattern.compile("\"([^\"]*)\"|location\\.href");
        /**
         * URL of the latest loadUrl call, javascript: ones included; null before the first call.
         */
        private String last;

        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            last = url;
            if (!url.startsWith("javascript:")) {
                performSuccessfulPageLoadClientCallbacks();
                super.loadUrl(url, headers);
                runScripts(url);
            }
        }

        private void runScripts(String url) {
            String html;
            // Any read failure, such as an unknown host or a missing file, skips the scripts
            // without raising an error.
            try (InputStream in = new URL(url).openStream()) {
                html = new String(in.readAllBytes(), "UTF-8");
            } catch (IOException e) {
                return;
            }
            Matcher call = CALL.matcher(SCRIPT.matcher(html).replaceAll("$1"));
            while (call.find()) {
                // The object registered under that name, or null, in which case this call invokes
                // nothing.
                Object bridge = getJavascriptInterface(call.group(1));
                List<String> args = new ArrayList<>();
                Matcher arg = ARG.matcher(call.group(3));
                while (arg.find()) {
                    args.add(arg.group(1) != null ? arg.group(1) : url);
                }
                // Every public method with that name, that many parameters and the bridge
                // annotation is invoked, so overloads of the same arity all run; the arguments are
                // always Strings.
                for (Method m : bridge == null ? new Method[0] : bridge.getClass().getMethods()) {
                    if (m.getName().equals(call.group(2)) && m.getParameterCount() == args.size()
                            && m.isAnnotationPresent(JavascriptInterface.class)) {
                        try {
                            m.invoke(bridge, args.toArray());
                        } catch (ReflectiveOperationException e) {
                            // Wrapped so that an exception thrown inside a bridge fails the test
                            // instead of being dropped.
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }

        @Override
        public String getLastLoadedUrl() {
            return last;
        }
    }

    /** The operator servers' data: a fresh copy of stubs/www that a test may change. */
    public static File www;

    /**
     * Each call makes a new temporary copy, so changes a test makes through serve or by deleting
     * files never reach stubs/www or later tests. Files.walk lists a directory before its
     * contents, so each directory exists before its files are copied into it. The walk's root
     * relativizes to an empty path and resolves to www itself, which already exists; that is why
     * REPLACE_EXISTING is needed.
     */
    public static void setUp() throws IOException {
        www = Files.createTempDirectory("www").toFile();
        Path from = Paths.get("stubs/www");
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Files.copy(p, www.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Started only after the copy is complete and pointed at the copy, so later serve calls
        // change what it answers.
        OperatorServer.start(www);
        Intent intent = new Intent("com.fonsview.sitv.ISitvService").setPackage("com.fonsview.sitv");
        // From here on, any bindService with this action and package connects to a new SitvService
        // under that component name.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.fonsview.sitv", "com.fonsview.sitv.SitvService"), new SitvService());
    }

    /** Writes a data file of the operator servers, e.g. "www.mediahost.example/8099/version.json". */
    public static void serve(String path, String content) throws IOException {
        // The path is relative to www and may name directories that don't exist yet; mkdirs
        // creates them, and the write overwrites any existing content.
        File f = new File(www, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
    }

    /** Runs the main looper until the condition holds, for at most the given real time. */
    public static boolean waitFor(BooleanSupplier condition, long ms) {
        // The deadline uses the monotonic clock, with ms converted to nanoseconds: 5000 ms becomes
        // 5,000,000,000 ns.
        long end = System.nanoTime() + ms * 1000000L;
        while (true) {
            // Queued main-looper work runs before each check, so results that background threads
            // posted get handled. A condition that already holds returns true even when ms is 0.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Checked after the condition, so one last check happens past the deadline before the
            // method gives up.
            if (System.nanoTime() > end) {
                return false;
            }
            try {
                // A real sleep gives background threads, such as HTTP fetches, time to run between
                // 20 ms polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if it had timed out.
                return false;
            }
        }
    }

    /** What the display does once a screen shows: it creates the surfaces of its SurfaceViews. */
    public static void createSurfaces(View v) {
        // Each callback registered on the SurfaceView's fake holder gets surfaceCreated with the
        // view's own holder. Groups are walked depth-first in child order, and other views are
        // ignored.
        if (v instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) v).getHolder();
            for (SurfaceHolder.Callback cb : shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks()) {
                cb.surfaceCreated(holder);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                createSurfaces(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
