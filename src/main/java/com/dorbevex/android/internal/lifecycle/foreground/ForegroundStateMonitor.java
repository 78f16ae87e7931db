package com.dorbevex.android.internal.lifecycle.foreground;

import android.content.Context;
import android.os.Build;

import com.dorbevex.android.internal.utils.Ln;

/**
 * Abstract class for a foreground monitoring. It will allow you to monitor your app's state in foreground
 * or background.
 */
public abstract class ForegroundStateMonitor {

    /**
     * Holds the last reported state and notifies a single listener on each reported change.
     */
    private static final String TAG = ForegroundStateMonitor.class.getName();
    /**
     * False until the first change is reported.
     */
    private boolean foregroundState;
    private ForegroundStateListener listener;

    /**
     * Interface which can be used to be notified when the foreground state of the application changes.
     */
    public interface ForegroundStateListener {
        /**
         * Called when the foreground state changes.
         *
         * @param foregroundState the current foreground state of the application.
         */
        void foregroundStateChanged(boolean foregroundState);
    }

    /**
     * Constructor.
     *
     * @param listener the listener to call when foreground state changes.
     */
    public ForegroundStateMonitor(ForegroundStateListener listener) {
        // The listener is called on every reported change, so it must not be null.
        this.listener = listener;
    }

    /**
     * Method called when the foreground state change.
     *
     * @param foregroundState the new foreground state.
     */
    protected void foregroundStateChanged(boolean foregroundState) {
        // The state is stored before the listener runs, so isForeground() already returns the new
        // value inside the callback.
        this.foregroundState = foregroundState;
        listener.foregroundStateChanged(foregroundState);
    }

    /**
     * @return the current foreground state.
     */
    public boolean isForeground() {
        return foregroundState;
    }

    /**
     * Choose the right {@link ForegroundStateMonitor} implementation according to Android current version.
     *
     * @param context      a context.
     * @param listener     the listener which will be called when foreground state change.
     * @param startMonitor whether the chosen monitor is started right away.
     * @return an instance of {@link ForegroundStateMonitor} according to Android current version.
     */
    public static ForegroundStateMonitor choose(Context context, ForegroundStateListener listener, boolean startMonitor) {
        ForegroundStateMonitor monitor;
        // API 14 is the first level with ActivityLifecycleCallbacks, which the default monitor
        // depends on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            monitor = new DefaultForegroundStateMonitor(context, listener);
        } else {
            Ln.d(TAG, "Android version < 4.0 do not accept ActivityLifecycleCallbacks, use the legacy monitor instead");
            monitor = new LegacyForegroundStateMonitor(context, listener);
        }
        // When startMonitor is false, the caller must call start() or the state never changes from
        // false.
        if(startMonitor) {
            monitor.start();
        }
        return monitor;
    }

    /**
     * Start the monitor.
     */
    public abstract void start();
}
