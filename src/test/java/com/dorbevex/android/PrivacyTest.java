/*
 * Checks the privacy switches: logs are dropped while collection is off and opting back in is
 * logged, location updates are requested only when both log and location-log collection are
 * allowed, and the consent dialogs store each answer. Dialog answers are given by clicking the
 * latest shown alert and running the main looper. Whether location updates are requested is read
 * from a private location client through reflection.
 */
package com.dorbevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;

import com.dorbevex.android.internal.Hub;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 6: the privacy settings, their dialogs and what follows from them. */
public class PrivacyTest extends SdkTestCase {

    @Test
    public void logsAreCollectedOnlyWhileAuthorizedAndOptingInIsLogged() throws Exception {
        startApp();
        // Defaults after a fresh start: logs and push authorized, location logs not.
        assertTrue(DorbeVex.getCollectLogsAuthorization());
        assertFalse(DorbeVex.getCollectLocationLogsAuthorization());
        assertTrue(DorbeVex.getPushAuthorization());

        DorbeVex.setCollectLogsAuthorization(false);
        // Dropped rather than queued: it is still missing once collection is turned back on.
        DorbeVex.logEvent("WhileOptedOut");
        DorbeVex.setCollectLogsAuthorization(true);
        DorbeVex.logEvent("AfterOptIn");
        settle();

        assertTrue(backend.logsNamed("WhileOptedOut").isEmpty());
        // Turning collection back on adds exactly one opt-in log.
        assertEquals(1, backend.logsNamed("FALogNameUserOptedIn").size());
        assertEquals(1, backend.logsNamed("AfterOptIn").size());
    }

    @Test
    public void locationUpdatesAreRequestedOnlyWhenLocationLogsCanBeCollected() throws Exception {
        startApp();
        DorbeVex.setCollectLogsAuthorization(false);
        DorbeVex.setCollectLocationLogsAuthorization(true);
        // Location logs need both switches, so with log collection off the location client is not
        // connecting.
        assertFalse(DorbeVex.canCollectLocationLogs());
        assertFalse(locationClient().isConnecting());

        DorbeVex.setCollectLogsAuthorization(true);
        assertTrue(DorbeVex.canCollectLocationLogs());
        // Re-enabling logs alone starts the connection, since the location switch was already on.
        assertTrue(locationClient().isConnecting());
    }

    @Test
    public void theDialogsStoreTheAnswers() throws Exception {
        Activity activity = startApp().get();
        DorbeVex.pushAuthorization("Push", "Receive offers?", "Yes", "No", activity);
        // Each prompt is answered twice, no then yes, to show that the later answer replaces the
        // stored one.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(DorbeVex.getPushAuthorization());
        DorbeVex.pushAuthorization("Push", "Receive offers?", "Yes", "No", activity);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(DorbeVex.getPushAuthorization());

        DorbeVex.sendLogAuthorization("Logs", "Share usage?", "Yes", "No", activity);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(DorbeVex.getCollectLogsAuthorization());
        DorbeVex.sendLogAuthorization("Logs", "Share usage?", "Yes", "No", activity);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(DorbeVex.getCollectLogsAuthorization());
    }

    @Test
    public void locationAuthorizationFollowsTheGrantedPermission() throws Exception {
        Activity activity = startApp().get();
        DorbeVex.sendLocationAuthorization("Location", "Use it?", "Yes", "No", activity);
        // With no location permission granted, the dialog call leaves the location switch off.
        assertFalse(DorbeVex.getCollectLocationLogsAuthorization());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The context-only overload sets the switch from the granted permission, without a dialog.
        DorbeVex.sendLocationAuthorization(app);
        assertTrue(DorbeVex.getCollectLocationLogsAuthorization());
    }

    private static void click(int button) {
        // The most recently created dialog is clicked, then the main looper is idled so the posted
        // click handling and dismissal run before the closed check.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private static GoogleApiClient locationClient() throws Exception {
        // Reads the private fields locationRegister and googleApiClient; renaming either breaks
        // this helper.
        Object register = get(Hub.getLogManager(), "locationRegister");
        return (GoogleApiClient) get(register, "googleApiClient");
    }

}
