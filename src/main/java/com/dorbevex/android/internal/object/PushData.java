/*
 * Parses an incoming push payload into a PushData value. The message, sound, badge and buttons
 * come from the root aps object; the identifier, url, custom parameters and force-display flag
 * come from a nested FA block. parse is the only code here that reads JSON; the setters just store
 * what it extracts. Absent fields keep their defaults: -1 for the badge, empty strings for message
 * and sound, and null for the identifier, custom parameters and buttons when their blocks are
 * missing.
 */
package com.dorbevex.android.internal.object;

import android.text.TextUtils;

import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.object.campaigns.content.CampaignButton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Class used to create Push object
 */
public class PushData {

    public static final String KEY_BUTTONS = "buttons";
    public static final String ALERT_KEY = "alert";
    public static final String SOUND_KEY = "sound";
    public static final String SOUND_DEFAULT_VALUE = "default";
    public static final String BADGE_KEY = "badge";
    public static final String ROOT_KEY = "aps";
    public static final String OTHER_KEY = "other";
    public static final String FA_KEY = "FA";
    /**
     * These single-letter keys are read only inside the FA block; there, i is required and d must
     * be an integer.
     */
    public static final String IDENTIFIER_KEY = "i";
    public static final String SECTION_KEY = "s";
    public static final String URL_KEY = "u";
    public static final String CUSTOM_PARAMS_KEY = "c";
    public static final String CUSTOM_PARAMS_KEY_KEY = "k";
    public static final String CUSTOM_PARAMS_VALUE_KEY = "v";
    public static final String SHOULD_FORCE_DISPLAY_WHEN_FOREGROUND_KEY = "d";

    private String identifier;
    private String message;
    private String sound;
    /**
     * Set to -1 by parse when the payload carries no badge.
     */
    private int badge;
    private String url;
    /**
     * Null when the FA block has no c array, and an empty map when the array exists but no entry
     * has both k and v.
     */
    private Map<String, String> customParams;
    private boolean shouldForceDisplayWhenForeground;

    private List<CampaignButton> buttons;

    /**
     * Method use to parse a push object
     * @param jsonObject
     * @return return the pushdata object parsed
     * @throws JSONException
     */
    public static PushData parse(JSONObject jsonObject) throws JSONException {
        PushData pushData = new PushData();

        // Throws JSONException when aps is missing, so every parsed payload must carry it.
        JSONObject pushJsonObject = jsonObject.getJSONObject(ROOT_KEY);

        // set the message
        pushData.setMessage(pushJsonObject.optString(ALERT_KEY));

        // optString returns an empty string, not null, for an absent key; the message and url are
        // read the same way.
        pushData.setSound(pushJsonObject.optString(SOUND_KEY));

        pushData.setBadge(pushJsonObject.optInt(BADGE_KEY, -1));

        // The FA block is nested under other. When either level is absent, the identifier, url,
        // custom parameters and force-display flag keep their defaults.
        if (JsonUtils.isValuePresentForKey(pushJsonObject, OTHER_KEY)) {
            JSONObject otherJsonObject = pushJsonObject.getJSONObject(OTHER_KEY);
            if (JsonUtils.isValuePresentForKey(otherJsonObject, FA_KEY)) {
                JSONObject faJsonObject = otherJsonObject.getJSONObject(FA_KEY);

                JSONArray customParamsJsonArray = faJsonObject.optJSONArray(CUSTOM_PARAMS_KEY);
                if (customParamsJsonArray != null) {
                    Map<String, String> customParams = new HashMap<>();
                    // Each array element must be a JSON object, or getJSONObject throws. Entries
                    // lacking k or v are skipped, and a repeated k keeps the last value:
                    // [{k:a,v:1},{k:a,v:2}] gives a=2.
                    for (int i = 0; i < customParamsJsonArray.length(); i++){
                        JSONObject customParamJsonObject = customParamsJsonArray.getJSONObject(i);
                        if (JsonUtils.isValuePresentForKey(customParamJsonObject, CUSTOM_PARAMS_KEY_KEY) &&
                                JsonUtils.isValuePresentForKey(customParamJsonObject, CUSTOM_PARAMS_VALUE_KEY)) {
                            String key = customParamJsonObject.getString(CUSTOM_PARAMS_KEY_KEY);
                            String value = customParamJsonObject.getString(CUSTOM_PARAMS_VALUE_KEY);
                            customParams.put(key, value);
                        }
                    }
                    pushData.setCustomParams(customParams);
                }

                // Unlike url, the identifier and the d flag are mandatory once the FA block
                // exists; getString and getInt throw JSONException when they are missing.
                pushData.setIdentifier(faJsonObject.getString(IDENTIFIER_KEY));
                pushData.setUrl(faJsonObject.optString(URL_KEY));
                // Only exactly 1 enables forced display; 0, 2 or any other integer leaves it
                // false.
                pushData.setShouldForceDisplayWhenForeground(1 == faJsonObject.getInt(SHOULD_FORCE_DISPLAY_WHEN_FOREGROUND_KEY));
            }
        }

        // Buttons are read from aps itself, not from the FA block, so they are parsed even when FA
        // is absent.
        if(JsonUtils.isValuePresentForKey(pushJsonObject, KEY_BUTTONS)) {
            JSONArray jsonArray = pushJsonObject.getJSONArray(KEY_BUTTONS);
            pushData.setButtons(CampaignButton.parseList(jsonArray));
        }

        return pushData;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getHashCode(){
        // A payload without the FA block has no identifier; its notification id is then 0.
        return this.identifier == null ? 0 : this.identifier.hashCode();
    }

    /**
     * TextUtils.isEmpty treats both null and the empty string as empty. So neither a missing FA
     * block (url stays null) nor a missing u key (url becomes "") counts as having a url.
     */
    public boolean hasUrl(){
        return !TextUtils.isEmpty(this.url);
    }


    public Map<String, String> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, String> customParams) {
        this.customParams = customParams;
    }

    public boolean isShouldForceDisplayWhenForeground() {
        return shouldForceDisplayWhenForeground;
    }

    public void setShouldForceDisplayWhenForeground(boolean shouldForceDisplayWhenForeground) {
        this.shouldForceDisplayWhenForeground = shouldForceDisplayWhenForeground;
    }

    public List<CampaignButton> getButtons() {
        return buttons;
    }

    public void setButtons(List<CampaignButton> buttons) {
        this.buttons = buttons;
    }

    @Override
    public String toString() {
        return "PushData{" +
                "identifier='" + identifier + '\'' +
                ", message='" + message + '\'' +
                ", sound=" + sound +
                ", badge=" + badge +
                ", url='" + url + '\'' +
                ", customParams=" + customParams +
                ", shouldForceDisplayWhenForeground=" + shouldForceDisplayWhenForeground +
                '}';
    }
}
