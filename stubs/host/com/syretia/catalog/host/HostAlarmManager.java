/*
 * Part of the app's Android host: Robolectric's AlarmManager, with cancel(null) as Android does it.
 * Below API 24 (N) as the app's target, Android logs the call and goes on; from 24 on it throws.
 * Robolectric throws whatever the target once any alarm is set.
 */
package com.syretia.catalog.host;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

@Implements(AlarmManager.class)
public class HostAlarmManager extends ShadowAlarmManager {

    @Implementation
    @Override
    protected void cancel(PendingIntent operation) {
        if (operation == null) {
            String message = "cancel() called with a null PendingIntent";
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
                throw new NullPointerException(message);
            }
            Log.e("AlarmManager", message);
            return;
        }
        super.cancel(operation);
    }
}
