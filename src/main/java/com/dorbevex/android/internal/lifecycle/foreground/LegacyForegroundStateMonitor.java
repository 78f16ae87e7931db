/*
 * Polls on the main thread whether this process is in the foreground and reports each change to
 * the ForegroundStateMonitor base, which holds the last known state and the listener. start posts
 * the first check; each run reposts itself with a one-second delay, so the checks repeat every
 * second after start.
 */
package com.dorbevex.android.internal.lifecycle.foreground;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * {@link ForegroundStateMonitor} for systems without ActivityLifecycleCallbacks (below API 14):
 * it asks ActivityManager every second whether this app's process is in the foreground.
 */
public class LegacyForegroundStateMonitor extends ForegroundStateMonitor implements Runnable {

    private static final long CHECK_INTERVAL = 1000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LegacyForegroundStateMonitor(Context context, ForegroundStateListener listener) {
        super(listener);
        // Only the application context is kept, so the repeating check holds no activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void start() {
        handler.post(this);
    }

    @Override
    public void run() {
        boolean foreground = isProcessInForeground();
        // Only a change is reported; an unchanged state between checks calls nothing.
        if (foreground != isForeground()) {
            foregroundStateChanged(foreground);
        }
        handler.postDelayed(this, CHECK_INTERVAL);
    }

    private boolean isProcessInForeground() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == android.os.Process.myPid()) {
                    // The first entry with this process's id decides; a null list or no matching
                    // entry counts as background.
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }
}
