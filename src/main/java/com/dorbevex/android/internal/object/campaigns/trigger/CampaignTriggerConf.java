/*
 * Parses a campaign's trigger configuration: the required every_time flag, the boolean logic and
 * the optional lists of triggers, geofencing areas and unless events. From these it derives all
 * geofences to register, the first IsInArea event among the triggers, and an effective every_time
 * flag. The lists stay null when their keys are absent.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import com.dorbevex.android.internal.network.JsonUtils;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignTriggerConf {
    public static final String KEY_BOOLEAN_LOGIC = "boolean_logic";
    public static final String KEY_TRIGGERS = "triggers";
    public static final String KEY_GEOFENCING_AREAS = "geofencing_areas";
    public static final String KEY_UNLESS_EVENTS = "unless_events";
    public static final String KEY_EVERY_TIME = "every_time";

    public static CampaignTriggerConf parse(JSONObject triggerConf) throws JSONException {
        CampaignTriggerConf triggerConfObject = new CampaignTriggerConf();
        // getBoolean throws when every_time is missing, so it is required.
        triggerConfObject.setEveryTime(triggerConf.getBoolean(KEY_EVERY_TIME));
        // optString returns "" when the key is absent, and fromString then returns null, so
        // booleanLogic may be null after parsing.
        triggerConfObject.setBooleanLogic(BooleanLogic.fromString(triggerConf.optString(KEY_BOOLEAN_LOGIC)));

        if (JsonUtils.isValuePresentForKey(triggerConf, KEY_TRIGGERS)) {
            triggerConfObject.setCampaignTriggers(CampaignTrigger.parseList(triggerConf.getJSONArray(KEY_TRIGGERS)));
        }

        if (JsonUtils.isValuePresentForKey(triggerConf, KEY_GEOFENCING_AREAS)) {
            triggerConfObject.setGeofencingAreas(CampaignGeofencingArea.parseList(triggerConf.getJSONArray(KEY_GEOFENCING_AREAS)));
        }

        if (JsonUtils.isValuePresentForKey(triggerConf, KEY_UNLESS_EVENTS)) {
            triggerConfObject.setUnlessEvent(CampaignTriggerUnlessEvent.parse(triggerConf.getJSONObject(KEY_UNLESS_EVENTS)));
        }

        return triggerConfObject;
    }

    private long databaseId;
    private boolean isEveryTime;
    private BooleanLogic booleanLogic;
    private List<CampaignTrigger> campaignTriggers;
    private List<CampaignGeofencingArea> geofencingAreas;
    private CampaignTriggerUnlessEvent unlessEvent;

    /**
     * Returns a new list with one Geofence per area, or an empty list when no areas were
     * configured.
     */
    public List<Geofence> getAllGeofences() {
        List<Geofence> allGeofences = new ArrayList<>();
        if (geofencingAreas != null) {
            for (CampaignGeofencingArea geofencingArea : geofencingAreas) {
                allGeofences.add(geofencingArea.getGeofence());
            }
        }
        return allGeofences;
    }

    /**
     * Scans the triggers in order and returns the first non-null IsInArea event. The check at the
     * top of the loop stops the scan once one is found.
     */
    public CampaignTriggerEvent getLocationInAreaEvent() {
        CampaignTriggerEvent locationInAreaEvent = null;
        // triggers are optional in the configuration
        if (campaignTriggers == null) {
            return null;
        }
        for (final CampaignTrigger campaignTrigger : campaignTriggers) {
            if (locationInAreaEvent != null) {
                break;
            }
            locationInAreaEvent = campaignTrigger.getLocationInAreaEvent();
        }
        return locationInAreaEvent;
    }

    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    /**
     * every_time is overridden when the only trigger reports hasOnlyAppLaunchCount. For example,
     * every_time true with one such trigger gives false.
     */
    public boolean isEveryTime() {
        return isEveryTime && !hasOnlyAppLaunchCount();
    }

    private boolean hasOnlyAppLaunchCount() {
        return campaignTriggers != null && campaignTriggers.size() == 1 && campaignTriggers.get(0).hasOnlyAppLaunchCount();
    }


    public void setEveryTime(boolean isEveryTime) {
        this.isEveryTime = isEveryTime;
    }

    public BooleanLogic getBooleanLogic() {
        return booleanLogic;
    }

    public void setBooleanLogic(BooleanLogic booleanLogic) {
        this.booleanLogic = booleanLogic;
    }

    public List<CampaignTrigger> getCampaignTriggers() {
        return campaignTriggers;
    }

    public void setCampaignTriggers(List<CampaignTrigger> campaignTriggers) {
        this.campaignTriggers = campaignTriggers;
    }

    public List<CampaignGeofencingArea> getGeofencingAreas() {
        return geofencingAreas;
    }

    public void setGeofencingAreas(List<CampaignGeofencingArea> geofencingAreas) {
        this.geofencingAreas = geofencingAreas;
    }

    public CampaignTriggerUnlessEvent getUnlessEvent() {
        return unlessEvent;
    }

    public void setUnlessEvent(CampaignTriggerUnlessEvent unlessEvent) {
        this.unlessEvent = unlessEvent;
    }
}
