/*
 * The app's start on this machine: Robolectric is its Android host. Run with
 *   mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 * It opens MainActivity as the launcher would, with the backend stand-in running, and prints what
 * the app shows and what reached the backend.
 */
package com.syretia.catalog.host;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.dorbevex.backend.BackendStandIn;
import com.syretia.catalog.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        BackendStandIn backend = AndroidHost.backend();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            AndroidHost.runStartedServices();
            AndroidHost.fireAlarms();
            MainActivity activity = controller.get();
            System.out.println("Page loaded:   " + shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
            System.out.println("Orientation:   " + activity.getRequestedOrientation()
                    + (activity.getRequestedOrientation() == 1 ? " (portrait)" : " (sensor landscape)"));
            System.out.println("Backend got:");
            for (String request : backend.requests) {
                System.out.println("  " + request);
            }
            for (org.json.JSONObject log : backend.logs) {
                System.out.println("  log " + log.getString("logName") + " in " + log.getString("sessionId"));
            }
        }
    }
}
