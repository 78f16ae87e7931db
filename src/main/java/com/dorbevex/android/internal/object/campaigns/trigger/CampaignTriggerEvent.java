/*
 * Represents one event condition of a campaign trigger and checks incoming logs against it.
 * parseList marks whole lists as unless events, and isTriggeredByLog compares a log's name, type
 * and detail with this event. For ordinary events, matching also checks the owning campaign's
 * IsInArea event against the given location. That check happens only after setCampaign has been
 * called.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import android.location.Location;
import android.text.TextUtils;

import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.campaigns.Campaign;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignTriggerEvent {

    public static final String EVENT_NAME_ENTER_AREA = "EnterArea";
    public static final String EVENT_NAME_EXIT_AREA = "ExitArea";
    public static final String EVENT_NAME_IS_IN_AREA = "IsInArea";

    public static final String KEY_TYPE = "type";
    public static final String KEY_NAME = "name";
    public static final String KEY_DETAIL_STRING = "detail_string";
    public static final String KEY_DETAIL_HASH = "detail_hash";

    public static List<CampaignTriggerEvent> parseList(JSONArray eventsConf, boolean isUnlessEvent) throws JSONException {
        List<CampaignTriggerEvent> events = new ArrayList<>();
        for (int i = 0; i < eventsConf.length(); ++i) {
            CampaignTriggerEvent trigger = parse(eventsConf.getJSONObject(i));
            trigger.setUnlessEvent(isUnlessEvent);
            events.add(trigger);
        }
        return events;
    }

    public static CampaignTriggerEvent parse(JSONObject eventConf) throws JSONException {
        CampaignTriggerEvent eventObject = new CampaignTriggerEvent();
        eventObject.setType(eventConf.getInt(KEY_TYPE));
        eventObject.setName(eventConf.getString(KEY_NAME));
        // optString stores "" for a missing detail, which isTriggeredByLog treats as matching any
        // log detail.
        eventObject.setDetail(eventConf.optString(KEY_DETAIL_STRING));
        eventObject.setHash(eventConf.optString(KEY_DETAIL_HASH));

        return eventObject;
    }

    private long databaseId;

    private int type;
    private String name;
    private String detail;
    private String hash;
    private boolean isUnlessEvent;
    /**
     * Only read and written through its accessors here. Matching does not change it.
     */
    private boolean isUnlessEventTriggered;
    private Campaign campaign;

    /**
     * Enter and exit area events match only automatic logs with those fixed names whose detail
     * equals this detail. Only other events are checked against the IsInArea condition.
     */
    public boolean isTriggeredByLog(Log log, Location location) {
        boolean triggered = false;
        // With name "EnterArea" and detail "A", an automatic log named FALogNameUserEnteredArea
        // with data "a" matches. Here detail must equal the data, so an empty detail matches only
        // empty data.
        if (name.equalsIgnoreCase(EVENT_NAME_ENTER_AREA) && "FALogNameUserEnteredArea".equalsIgnoreCase(log.getName()) && Log.Type.AUTOMATIC == log.getType()) {
            triggered = log.getDetails().getData().equalsIgnoreCase(detail);
        } else if (name.equalsIgnoreCase(EVENT_NAME_EXIT_AREA) && "FALogNameUserExitedArea".equalsIgnoreCase(log.getName()) && Log.Type.AUTOMATIC == log.getType()) {
            triggered = log.getDetails().getData().equalsIgnoreCase(detail);
        } else if (name.equalsIgnoreCase(log.getName()) && type == log.getType() && (TextUtils.isEmpty(detail) || detail.equalsIgnoreCase(log.getDetails().getData()))) {
            triggered = !isDisabledByLocationInAreaEvent(location);
        }
        return triggered;
    }

    public boolean isLocationInAreaEvent() {
        // Unlike the name checks in isTriggeredByLog, this comparison is case-sensitive.
        return EVENT_NAME_IS_IN_AREA.equals(name);
    }

    /**
     * An event is disabled only when the campaign has an IsInArea event and that event's detail,
     * an area id, is not among the areas matching the location. Without a campaign or an IsInArea
     * event, nothing is disabled.
     */
    private boolean isDisabledByLocationInAreaEvent(Location lastLocation) {
        boolean disabled = false;
        if (campaign != null) {
            final CampaignTriggerEvent locationInAreaEvent = campaign.getLocationInAreaEvent();
            if (locationInAreaEvent != null) {
                disabled = !campaign.getMatchingGeofencingAreas(lastLocation).contains(locationInAreaEvent.getDetail());
            }
        }
        return disabled;
    }

    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public boolean isUnlessEvent() {
        return isUnlessEvent;
    }

    public void setUnlessEvent(boolean unlessEvent) {
        isUnlessEvent = unlessEvent;
    }

    public boolean isUnlessEventTriggered() {
        return isUnlessEventTriggered;
    }

    public void setUnlessEventTriggered(boolean unlessEventTriggered) {
        isUnlessEventTriggered = unlessEventTriggered;
    }

    public Campaign getCampaign() {
        return campaign;
    }

    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }
}
