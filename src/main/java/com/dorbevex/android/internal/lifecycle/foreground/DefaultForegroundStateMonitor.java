package com.dorbevex.android.internal.lifecycle.foreground;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dorbevex.android.internal.utils.Ln;

/**
 * <p>
 * {@link ForegroundStateMonitor} which counts started activities to know whether the app is in foreground.
 * </p>
 * It relies on {@code ActivityLifecycleCallbacks}, which is only available on API 14 and further.
 */
@TargetApi(14)
public class DefaultForegroundStateMonitor extends ForegroundStateMonitor implements Application.ActivityLifecycleCallbacks {
    /**
     * Started activities are counted between onStart and onStop, so the app counts as foreground
     * while any activity is visible.
     */
    private static final String TAG = Application.ActivityLifecycleCallbacks.class.getName();
    private Context context;
    private int activityCount = 0;

    /**
     * Constructor.
     *
     * @param context  the context to use
     * @param listener the listener to call when foreground state changes.
     */
    public DefaultForegroundStateMonitor(Context context, ForegroundStateListener listener) {
        super(listener);
        this.context = context;
    }

    @Override
    public void start() {
        Application application = (Application) context.getApplicationContext();
        // Calling start() twice registers these callbacks twice and each event is then counted
        // twice.
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityCount++;
        Ln.d(TAG, "onActivityStarted(" + activity + ") : " + activityCount);
        // Only the 0 to 1 transition reports foreground. When switching from activity A to B, B
        // starts before A stops, so the count goes 1, 2, 1 and no background event fires.
        if (activityCount == 1) {
            foregroundStateChanged(true);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activityCount--;
        Ln.d(TAG, "onActivityStopped(" + activity + ") : " + activityCount);
        // Only the 1 to 0 transition reports background.
        if (activityCount == 0) {
            foregroundStateChanged(false);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
