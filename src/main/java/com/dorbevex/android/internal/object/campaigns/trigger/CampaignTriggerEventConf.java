package com.dorbevex.android.internal.object.campaigns.trigger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event of a trigger with the count it must reach under an operator, and the count reached so
 * far in the session. The event's keys and the two below share one JSON object.
 */
public class CampaignTriggerEventConf {
    public static final String KEY_COUNT = "count";
    public static final String KEY_OPERATOR = "operator";

    public static List<CampaignTriggerEventConf> parseList(JSONArray eventConfs) throws JSONException {
        List<CampaignTriggerEventConf> confs = new ArrayList<>();
        for (int i = 0; i < eventConfs.length(); ++i) {
            confs.add(parse(eventConfs.getJSONObject(i)));
        }
        return confs;
    }

    /**
     * count defaults to 1 and the operator to ">=", so a bare event is reached the first time it
     * is logged.
     */
    public static CampaignTriggerEventConf parse(JSONObject eventConf) throws JSONException {
        CampaignTriggerEventConf conf = new CampaignTriggerEventConf();
        conf.event = CampaignTriggerEvent.parse(eventConf);
        conf.count = eventConf.optInt(KEY_COUNT, 1);
        conf.operator = Operator.fromString(eventConf.optString(KEY_OPERATOR));
        return conf;
    }

    /**
     * For example value 3 under ">=" with target 2 holds, under "<" it does not.
     */
    static boolean compare(Operator operator, int value, int target) {
        switch (operator) {
            case LESSER_THAN:
                return value <= target;
            case STRICT_LESSER_THAN:
                return value < target;
            case STRICT_GREATER_THAN:
                return value > target;
            case EQUAL:
                return value == target;
            case GREATER_THAN:
            default:
                return value >= target;
        }
    }

    private CampaignTriggerEvent event;
    private int count;
    private Operator operator;
    private int currentCount;

    public boolean isReached() {
        return compare(operator, currentCount, count);
    }

    public void incrementCurrentCount() {
        currentCount++;
    }

    public CampaignTriggerEvent getEvent() {
        return event;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }
}
