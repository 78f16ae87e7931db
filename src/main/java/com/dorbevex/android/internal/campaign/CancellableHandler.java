package com.dorbevex.android.internal.campaign;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs campaign displays on the main thread after their delay. A display posted under a campaign
 * id can be cancelled by that id until it runs; the runnable drops its own reference when it
 * runs.
 */
public class CancellableHandler extends Handler {

    private final Map<String, Runnable> delayed = new HashMap<>();

    public CancellableHandler() {
        super(Looper.getMainLooper());
    }

    public synchronized void postCancellableDelayed(Runnable runnable, long delayMillis, String id) {
        cancelDelayed(id);
        delayed.put(id, runnable);
        postDelayed(runnable, delayMillis);
    }

    public synchronized void cancelDelayed(String id) {
        Runnable runnable = delayed.remove(id);
        if (runnable != null) {
            removeCallbacks(runnable);
        }
    }

    public synchronized void removeReference(String id) {
        delayed.remove(id);
    }
}
