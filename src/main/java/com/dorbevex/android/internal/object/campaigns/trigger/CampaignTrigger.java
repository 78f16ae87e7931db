package com.dorbevex.android.internal.object.campaigns.trigger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One trigger of a campaign: all of its event counts, IsInArea events and app launch count must
 * hold together. How several triggers combine is the configuration's boolean logic.
 */
public class CampaignTrigger {
    public static final String KEY_EVENTS = "events";
    public static final String KEY_APP_LAUNCH_COUNT = "app_launch_count";
    public static final String KEY_APP_LAUNCH_OPERATOR = "app_launch_operator";

    public static List<CampaignTrigger> parseList(JSONArray triggersConf) throws JSONException {
        List<CampaignTrigger> triggers = new ArrayList<>();
        for (int i = 0; i < triggersConf.length(); ++i) {
            triggers.add(parse(triggersConf.getJSONObject(i)));
        }
        return triggers;
    }

    /**
     * Events and the app launch count are both optional; without app_launch_count the launches are
     * not looked at.
     */
    public static CampaignTrigger parse(JSONObject triggerConf) throws JSONException {
        CampaignTrigger trigger = new CampaignTrigger();
        JSONArray events = triggerConf.optJSONArray(KEY_EVENTS);
        if (events != null) {
            trigger.eventConfs = CampaignTriggerEventConf.parseList(events);
        }
        trigger.appLaunchCount = triggerConf.optInt(KEY_APP_LAUNCH_COUNT, -1);
        trigger.appLaunchOperator = Operator.fromString(triggerConf.optString(KEY_APP_LAUNCH_OPERATOR));
        return trigger;
    }

    private List<CampaignTriggerEventConf> eventConfs = new ArrayList<>();
    // -1 when the trigger has no app launch condition
    private int appLaunchCount;
    private Operator appLaunchOperator;

    /**
     * An IsInArea event holds while its area id is among the matching areas; any other event
     * holds once its count is reached.
     */
    public boolean isTriggered(List<String> matchingAreas, int appLaunchCount) {
        boolean triggered = this.appLaunchCount < 0
                || CampaignTriggerEventConf.compare(appLaunchOperator, appLaunchCount, this.appLaunchCount);
        for (CampaignTriggerEventConf eventConf : eventConfs) {
            CampaignTriggerEvent event = eventConf.getEvent();
            triggered &= event.isLocationInAreaEvent() ? matchingAreas.contains(event.getDetail()) : eventConf.isReached();
        }
        return triggered;
    }

    public boolean hasOnlyAppLaunchCount() {
        return appLaunchCount >= 0 && eventConfs.isEmpty();
    }

    public CampaignTriggerEvent getLocationInAreaEvent() {
        for (CampaignTriggerEventConf eventConf : eventConfs) {
            if (eventConf.getEvent().isLocationInAreaEvent()) {
                return eventConf.getEvent();
            }
        }
        return null;
    }

    public List<CampaignTriggerEventConf> getEventConfs() {
        return eventConfs;
    }
}
