/*
 * Parses one unless block of a campaign's configuration into the logic that combines its events
 * and the events themselves; either key may be absent.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The events that cancel a campaign, combined by their own boolean logic.
 */
public class CampaignTriggerUnlessEvent {
    public static final String KEY_BOOLEAN_LOGIC = "boolean_logic";
    public static final String KEY_EVENTS = "events";

    /**
     * Without boolean_logic the logic stays null, which Campaign reads as OR.
     */
    public static CampaignTriggerUnlessEvent parse(JSONObject unlessConf) throws JSONException {
        CampaignTriggerUnlessEvent unlessEvent = new CampaignTriggerUnlessEvent();
        unlessEvent.booleanLogic = BooleanLogic.fromString(unlessConf.optString(KEY_BOOLEAN_LOGIC));
        JSONArray events = unlessConf.optJSONArray(KEY_EVENTS);
        if (events != null) {
            // Without an events array the list stays the empty one set on the field, so a missing
            // key gives an empty list rather than null.
            unlessEvent.events = CampaignTriggerEvent.parseList(events, true);
        }
        return unlessEvent;
    }

    private BooleanLogic booleanLogic;
    private List<CampaignTriggerEvent> events = new ArrayList<>();

    public BooleanLogic getBooleanLogic() {
        return booleanLogic;
    }

    public List<CampaignTriggerEvent> getEvents() {
        return events;
    }
}
