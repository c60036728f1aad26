/*
 * Keeps one delayed main-thread callback: Scheduler_10sView restarts the 10-second wait, dropping
 * any pending one first, and Stop_10sView cancels it, so at most one report is pending at a time.
 */
package com.welvolia.inhouseads2;

import android.os.Handler;
import android.os.Looper;

/**
 * Reports videoads_10sview to the plug-in once 10 seconds of an ad have been seen.
 */
public class TimerScheduler {
    private static final long VIEW_10S_MILLIS = 10 * 1000;
    static TimerScheduler s_instance;

    /**
     * Bound to the main looper, so the report runs on the main thread whichever thread schedules
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable view10s = new Runnable() {
        @Override
        public void run() {
            InHouseAdsPlugin.getInstance().OnVideoads_10sview();
        }
    };

    public static TimerScheduler GetTimerScheduler() {
        if (s_instance == null) {
            s_instance = new TimerScheduler();
        }
        return s_instance;
    }

    public void Scheduler_10sView() {
        handler.removeCallbacks(view10s);
        handler.postDelayed(view10s, VIEW_10S_MILLIS);
    }

    public void Stop_10sView() {
        handler.removeCallbacks(view10s);
    }
}
