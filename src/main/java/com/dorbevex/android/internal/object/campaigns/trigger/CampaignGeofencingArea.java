/*
 * Holds one circular geofencing area read from JSON and converts it into a Play Services Geofence
 * for registration or into an Android Location for distance checks. parse and parseList build
 * instances from the configuration. databaseId is separate from the JSON fields and is set only
 * through its setter.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import android.location.Location;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignGeofencingArea {

    public static final String KEY_AREA_ID = "area_id";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_RADIUS = "radius";

    /**
     * The area id becomes the request id, so a geofence transition can be traced back to its area.
     * Both enter and exit transitions are watched, and the geofence never expires. The radius is
     * given in meters, as the Geofence API expects.
     */
    public Geofence getGeofence() {
        return new Geofence.Builder()
                .setRequestId(areaId)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    public Location getLocation() {
        // The provider name is only a label. Only latitude and longitude are set, so this Location
        // carries no accuracy, time or altitude.
        Location geofencingAreaLocation = new Location(CampaignGeofencingArea.class.getSimpleName());
        geofencingAreaLocation.setLatitude(latitude);
        geofencingAreaLocation.setLongitude(longitude);
        return geofencingAreaLocation;
    }

    public static List<CampaignGeofencingArea> parseList(JSONArray geofencingAreasConf) throws JSONException {
        List<CampaignGeofencingArea> geofencingAreas = new ArrayList<>();
        for (int i = 0; i < geofencingAreasConf.length(); ++i) {
            CampaignGeofencingArea geofencingArea = parse(geofencingAreasConf.getJSONObject(i));
            geofencingAreas.add(geofencingArea);
        }
        return geofencingAreas;
    }

    /**
     * All four keys are required, and a missing or non-numeric value throws. getInt truncates a
     * fractional radius, so 150.7 becomes 150.
     */
    public static CampaignGeofencingArea parse(JSONObject triggerConf) throws JSONException {
        CampaignGeofencingArea geofencingArea = new CampaignGeofencingArea();
        geofencingArea.setAreaId(triggerConf.getString(KEY_AREA_ID));
        geofencingArea.setLatitude(triggerConf.getDouble(KEY_LATITUDE));
        geofencingArea.setLongitude(triggerConf.getDouble(KEY_LONGITUDE));
        geofencingArea.setRadius(triggerConf.getInt(KEY_RADIUS));

        return geofencingArea;
    }

    /**
     * parse does not fill this, so it stays 0 until setDatabaseId is called.
     */
    private long databaseId;

    private String areaId;
    private double latitude;
    private double longitude;
    private int radius;

    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

}
