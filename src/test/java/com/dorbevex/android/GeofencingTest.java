/*
 * Checks the location features: a geofence enter broadcast is logged and opens the campaign tied
 * to that area, a last known location inside an area satisfies an IsInArea trigger, and location
 * updates are logged only once location logs are authorized. Transitions are fed in as the
 * broadcast the SDK's receiver gets, and campaigns are checked through the activity intent they
 * start. Each test runs the started services before looking at activities, and settles before
 * reading the backend.
 */
package com.dorbevex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.syretia.catalog.host.AndroidHost;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;

/** Job 10: geofence transitions and location updates. */
public class GeofencingTest extends SdkTestCase {

    @Test
    public void enteringAnAreaIsLoggedAndFiresTheCampaignOfThatArea() throws Exception {
        startApp();
        settle();
        // An enter-only circular area of 200 m that never expires, serialized the same way Play
        // services fills the geofence_list extra.
        Geofence store = new Geofence.Builder().setRequestId("store")
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setCircularRegion(48.8566, 2.3522, 200).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) store));
        // The receiver's own broadcast intent, carrying the transition type and geofence list
        // extras of a real geofencing event.
        Intent transition = FaSdkReceiver.getBroadCastIntent(app, FaSdkReceiver.ACTION_GEOFENCING)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
        app.sendBroadcast(transition);
        // The receiver hands the work to a started service, which must run before the campaign
        // activity has started.
        AndroidHost.runStartedServices();

        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals("com.syretia.catalog.RICH_CAMPAIGN_VIEW", shown.getAction());
        // The started campaign is the one bound to the area id "store".
        assertEquals("store-visit", shown.getStringExtra(DorbeVex.EXTRA_FA_CAMPAIGN_ID));
        settle();
        // The detail of the area log is the area id.
        assertEquals("store", EventsTest.only(backend.logsNamed("FALogNameUserEnteredArea")).getString("logDetails"));
    }

    @Test
    public void withTheLocationPermissionTheLastKnownFixFeedsAnIsInAreaTrigger() throws Exception {
        // Both permissions are granted before start, so the SDK may read the last known location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The position is about 13 m from the area centre (0.0001° of latitude ≈ 11 m, 0.0001° of
        // longitude ≈ 7 m at this latitude), well inside the 200 m radius.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8567);
        fix.setLongitude(2.3523);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        startApp();
        // The only trigger needs the OpenDeals event (type 2) and IsInArea "store" (type 3)
        // together, so logging OpenDeals fires the campaign only if the last known position is
        // inside the area.
        CampaignsTest.store(new JSONObject(CampaignsTest.base("in-store", "rich")).put("contents", new JSONObject()
                .put("inapp_content_url", "https://shop.example/in-store").put("inapp_content_title", "In store"))
                .put("triggers_conf", new JSONObject("{\"every_time\":false,"
                        + "\"geofencing_areas\":[{\"area_id\":\"store\",\"latitude\":48.8566,\"longitude\":2.3522,\"radius\":200}],"
                        + "\"triggers\":[{\"events\":[{\"type\":2,\"name\":\"OpenDeals\"},"
                        + "{\"type\":3,\"name\":\"IsInArea\",\"detail_string\":\"store\"}]}]}")));
        DorbeVex.logEvent("OpenDeals");
        AndroidHost.runStartedServices();

        assertEquals("in-store", shadowOf(app).getNextStartedActivity().getStringExtra(DorbeVex.EXTRA_FA_CAMPAIGN_ID));
        settle();
        // Triggering a campaign does not stop the event itself from being logged once.
        assertEquals(1, backend.logsNamed("OpenDeals").size());
    }

    @Test
    public void locationUpdatesInTheForegroundAreLoggedWhenAllowed() throws Exception {
        startApp();
        Location location = new Location("fused");
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        // Location log collection starts unauthorized, so this first update must leave no log;
        // only the update after authorizing produces the single log.
        Hub.getLogManager().locationUpdate(location);
        DorbeVex.setCollectLocationLogsAuthorization(true);
        Hub.getLogManager().locationUpdate(location);
        settle();

        // The detail is latitude and longitude joined by a comma.
        assertEquals("48.85,2.35", EventsTest.only(backend.logsNamed("FALogNameLocation")).getString("logDetails"));
    }
}
