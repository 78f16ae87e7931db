/*
 * Builds rich campaigns, reached from Campaign.createCampaign when the type matches "rich" or
 * "automated_rich". parse requires the URL and title keys and throws otherwise, reads the optional
 * auto display flag with a default of true, and copies the optional inapp_parameters object into
 * customParameters. The two suffix constants are appended to the app's package name to form the
 * strings returned by the getIntentTargetHandler methods.
 */
package com.dorbevex.android.internal.object.campaigns;

import android.content.Context;

import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.utils.Ln;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RichCampaign extends Campaign {

	public static final String TAG = RichCampaign.class.getName();

	// The JSON keys
	public static final String KEY_INAPP_CONTENT_URL        = "inapp_content_url";
	public static final String KEY_INAPP_CONTENT_TITLE      = "inapp_content_title";
	public static final String KEY_INAPP_CONTENT_AUTO_DISPLAY = "inapp_content_auto_display";

	// The url of the rich campaign
	private String url;
	// The title of the rich campaign
	private String title;
	// the auto display boolean
	private boolean isAutoDisplay;
	// the custom parameters
	private HashMap<String, String> customParameters;

	/**
	 * The map is created here so getCustomParameters returns a non-null map even for instances not
	 * built by parse; parse then replaces it with its own map.
	 */
	public RichCampaign() {
		this.customParameters = new HashMap<String, String>();
	}

	public static final String RICH_CAMPAIGN_DISPLAY_SUFFIX = ".RICH_CAMPAIGN_VIEW";
	public static final String BROADCAST_RICH_CAMPAIGNS_ACTION_SUFFIX = ".BROADCAST_RICH_CAMPAIGNS_ACTION";
	
	public static RichCampaign parse(String id, JSONObject content) throws JSONException {
		RichCampaign richCampaign = new RichCampaign();
		richCampaign.setIdentifier(id);
		richCampaign.setType(Type.RICH);
		richCampaign.setUrl(content.getString(KEY_INAPP_CONTENT_URL));
		richCampaign.setTitle(content.getString(KEY_INAPP_CONTENT_TITLE));

		// Auto display is optional
        if (JsonUtils.isValuePresentForKey(content, KEY_INAPP_CONTENT_AUTO_DISPLAY)) {
            // When the key is present its value must be readable as a boolean, otherwise
            // JSONException aborts parsing of the whole campaign.
            richCampaign.setAutoDisplay(content.getBoolean(KEY_INAPP_CONTENT_AUTO_DISPLAY));
        } else {
            // by default the value is true
            richCampaign.setAutoDisplay(true);
        }

        // custom inapp parameters
        richCampaign.customParameters = parseInAppParams(content);
		return richCampaign;
	}

	/**
	 * An entry whose value cannot be read as a string is logged and skipped while the other
	 * entries are kept; but if inapp_parameters is present and is not an object, getJSONObject
	 * throws and the exception leaves parse. An absent key yields an empty map.
	 */
	private static HashMap<String, String> parseInAppParams(JSONObject content) throws JSONException {
		HashMap<String, String> map = new HashMap<String, String>();
		if(JsonUtils.isValuePresentForKey(content, "inapp_parameters")) {
			JSONObject inAppParams = content.getJSONObject("inapp_parameters");

			if(inAppParams != null) {
				Iterator<String> keys = inAppParams.keys();

				while(keys.hasNext()) {
					try {
						String key = keys.next();
						// Parse the value
						String value = inAppParams.getString(key);
						map.put(key, value);
					} catch(JSONException e) {
						Ln.e(TAG, "Cannot parse campaign inapp parameters", e);
					}
				}
			}
		}
		return map;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isAutoDisplay() {
		return isAutoDisplay;
	}

	public void setAutoDisplay(boolean autoDisplay) {
		isAutoDisplay = autoDisplay;
	}

	/**
	 * For example, a package named com.example.app gives "com.example.app.RICH_CAMPAIGN_VIEW".
	 */
	public String getIntentTargetHandlerForDisplay(Context context) {
		return context.getPackageName() + RICH_CAMPAIGN_DISPLAY_SUFFIX;
	}

	/**
	 * Same package-prefix scheme as the display handler, using the broadcast suffix instead.
	 */
	public String getIntentTargetHandlerForBroadcast(Context context) {
		return context.getPackageName() + BROADCAST_RICH_CAMPAIGNS_ACTION_SUFFIX;
	}

    /**
     * Returns the field itself, so changes a caller makes to the map are seen by this campaign.
     */
    public HashMap<String, String> getCustomParameters() {
        return customParameters;
    }
}
