package com.talberix.jumptv;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.fonsview.sitv.SitvService;
import com.talberix.jumptv.stub.OperatorServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays the box's part for the app under Robolectric: the operator's servers (stubs/), the box's
 * system service, and the display that creates the video surfaces.
 */
public class Box {
    /** The operator servers' data: a fresh copy of stubs/www that a test may change. */
    public static File www;

    public static void setUp() throws IOException {
        www = Files.createTempDirectory("www").toFile();
        Path from = Paths.get("stubs/www");
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Files.copy(p, www.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        OperatorServer.start(www);
        Intent intent = new Intent("com.fonsview.sitv.ISitvService").setPackage("com.fonsview.sitv");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.fonsview.sitv", "com.fonsview.sitv.SitvService"), new SitvService());
    }

    /** Writes a data file of the operator servers, e.g. "www.mediahost.example/8099/version.json". */
    public static void serve(String path, String content) throws IOException {
        File f = new File(www, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
    }

    /** Runs the main looper until the condition holds, for at most the given real time. */
    public static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.nanoTime() + ms * 1000000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.nanoTime() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** What the display does once a screen shows: it creates the surfaces of its SurfaceViews. */
    public static void createSurfaces(View v) {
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
