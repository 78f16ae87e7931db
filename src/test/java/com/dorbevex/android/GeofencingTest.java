package com.dorbevex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;

import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.syretia.catalog.host.AndroidHost;

import org.junit.Test;

import java.util.ArrayList;

/** Job 10: geofence transitions and location updates. */
public class GeofencingTest extends SdkTestCase {

    @Test
    public void enteringAnAreaIsLoggedAndFiresTheCampaignOfThatArea() throws Exception {
        startApp();
        settle();
        Geofence store = new Geofence.Builder().setRequestId("store")
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setCircularRegion(48.8566, 2.3522, 200).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) store));
        Intent transition = FaSdkReceiver.getBroadCastIntent(app, FaSdkReceiver.ACTION_GEOFENCING)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
        app.sendBroadcast(transition);
        AndroidHost.runStartedServices();

        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals("com.syretia.catalog.RICH_CAMPAIGN_VIEW", shown.getAction());
        assertEquals("store-visit", shown.getStringExtra(DorbeVex.EXTRA_FA_CAMPAIGN_ID));
        settle();
        assertEquals("store", EventsTest.only(backend.logsNamed("FALogNameUserEnteredArea")).getString("logDetails"));
    }

    @Test
    public void locationUpdatesInTheForegroundAreLoggedWhenAllowed() throws Exception {
        startApp();
        Location location = new Location("fused");
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        Hub.getLogManager().locationUpdate(location);
        DorbeVex.setCollectLocationLogsAuthorization(true);
        Hub.getLogManager().locationUpdate(location);
        settle();

        assertEquals("48.85,2.35", EventsTest.only(backend.logsNamed("FALogNameLocation")).getString("logDetails"));
    }
}
