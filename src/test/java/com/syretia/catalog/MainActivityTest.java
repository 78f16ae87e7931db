package com.syretia.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.SdkTestCase;
import com.syretia.catalog.host.AndroidHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class MainActivityTest extends SdkTestCase {

    private static final String START_PAGE = "file:///android_asset/www/index.html";

    @Test
    public void phoneStartsInPortraitWithTheStartPageAndTheSdk() throws Exception {
        // Location permissions are granted before the activity is set up, so they are in place
        // while its start-up code runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
            // Robolectric's WebView shadow records the last URL handed to the view.
            assertEquals(START_PAGE, shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());

            DorbeVex.logEvent("OpenCatalog");
            settle();
            assertFalse(backend.logsNamed("OpenCatalog").isEmpty());
            // Besides the logged event, a start-session log must have arrived, showing the SDK
            // opened a session for the activity.
            assertFalse(backend.logsNamed("FALogNameStartSession").isEmpty());
        }
    }

    /**
     * The sw600dp qualifier gives a smallest screen width of 600 dp, where the activity is
     * expected to ask for sensor landscape.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletStartsInSensorLandscape() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, controller.get().getRequestedOrientation());
            assertEquals(START_PAGE, shadowOf((WebView) controller.get().findViewById(100)).getLastLoadedUrl());
        }
    }
}
