/*
 * Application class that logs memory figures every five minutes and also whenever the system
 * reports low memory, trims memory or terminates. The handler re-queues its own message after each
 * log, so the first delayed message sent from onCreate keeps the cycle going. onCreate also
 * installs a default uncaught exception handler that logs the error, schedules VJTVActivity to
 * start again about one second later through AlarmManager, and ends the process.
 */
package com.talberix.jumptv;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import io.vov.vitamio.utils.Logger;

public class TVApplication extends Application {
    private final static String TAG = TVApplication.class.getSimpleName();

    /**
     * Created without a Looper, so it binds to the thread that builds the Application, which is
     * the main thread. The message code is never read.
     */
    @SuppressLint("HandlerLeak")
    private final Handler showMemHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showMemInfo();
            // 300000 ms is five minutes. Re-sending here keeps one pending message, so the cycle
            // never stops or doubles.
            showMemHandler.sendEmptyMessageDelayed(1, 300000L);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "============onCreate===========");
        showMemHandler.sendEmptyMessageDelayed(1, 300000L);
        Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable ex) {
                        Logger.e(TAG, "*******uncaughtException*********");
                        Logger.e(TAG, ex.getMessage(), ex);
                        Intent intent = new Intent(getApplicationContext(), VJTVActivity.class);
                        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same
                        // request code before this one is made.
                        PendingIntent restartIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                                intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        //退出程序
                        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        // RTC uses wall-clock time and does not wake a sleeping device.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent); // 1秒钟后重启应用
                        System.exit(0);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
    }

    @Override
    public void onLowMemory() {
        Logger.d(TAG, "============onLowMemory===========");
        // Requests a garbage collection before logging, so the heap figures can show memory just
        // freed.
        System.gc();
        showMemInfo();
        super.onLowMemory();
    }


    @Override
    public void onTrimMemory(int level) {
        Logger.d(TAG, "============onTrimMemory=level:" + level + "===========");
        System.gc();
        showMemInfo();
        super.onTrimMemory(level);
    }

    @Override
    public void onTerminate() {
        Logger.d(TAG, "============onTerminate===========");
        showMemInfo();
        super.onTerminate();
    }

    /**
     * availMem and lowMemory come from the system. Max, total and free describe this process's
     * Java heap. All figures are in bytes.
     */
    private void showMemInfo() {
        Runtime rt = Runtime.getRuntime();
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        Logger.d(TAG, "Memory available:" + mi.availMem + " low:" + mi.lowMemory
                + " heap max:" + rt.maxMemory() + " total:" + rt.totalMemory() + " free:" + rt.freeMemory());
    }

}
