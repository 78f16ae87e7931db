/*
 * Sends connectivity broadcasts while the app runs and checks the scheduled alarms and the
 * connection logs. The first change leaves exactly one alarm scheduled; after the active network
 * is removed, the next broadcast leaves none. Once Wi-Fi is connected again and settle has run,
 * the second and third connection status logs carry "none" and "Wifi".
 */
package com.dorbevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.syretia.catalog.host.AndroidHost;

import org.junit.Test;

/** Job 11: connectivity changes. */
public class ConnectivityTest extends SdkTestCase {

    @Test
    public void aChangeInTheForegroundIsLoggedAndALostNetworkCancelsThePendingSend() throws Exception {
        startApp();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AndroidHost.runStartedServices();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // Setting a null active network info is what the code under test sees as no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AndroidHost.runStartedServices();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                        android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        android.net.NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        // Indexes 1 and 2 are the logs from the lost and the restored network; index 0 is the
        // earlier change.
        assertEquals("none", backend.logsNamed("FALogNameConnectionStatus").get(1).getString("logDetails"));
        assertEquals("Wifi", backend.logsNamed("FALogNameConnectionStatus").get(2).getString("logDetails"));
    }
}
