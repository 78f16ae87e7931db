package com.dorbevex.android.internal.object.campaigns;

import android.location.Location;

import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.object.campaigns.trigger.BooleanLogic;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTrigger;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEventConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerUnlessEvent;
import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base type for server-defined campaigns. Subclasses hold the type-specific contents, and this
 * class holds the common fields and the trigger evaluation. Two campaigns are equal when their
 * server identifiers match.
 */
public class Campaign {
	
	public static final String TAG = Campaign.class.getName();

	// The JSON keys
	public static final String KEY_CAMPAIGN_NAME = "name";
	public static final String KEY_CAMPAIGN_DELAY = "delay";
	public static final String KEY_CAMPAIGN_IDENTIFIER = "identifier";
	public static final String KEY_CAMPAIGN_TYPE = "type";
	public static final String KEY_CAMPAIGN_START_DATE = "start_date";
	public static final String KEY_CAMPAIGN_END_DATE = "end_date";
	public static final String KEY_CAMPAIGN_CONTENTS = "contents";
	public static final String KEY_CAMPAIGN_TRIGGERS_CONF = "triggers_conf";


	// The local database id
	private long databaseId;
	//The id (from the server)
	private String identifier;
	//The name
	private String name;
	//The type
	private Type type;
	//Date
	private Date startDate;
	private Date endDate;
	//Content
	private String content;
	//Trigger conf
	private CampaignTriggerConf triggerConf;
	// The JSON it was parsed from, which is what the database stores
	private String json;

	// True if a trigger is present, false otherwise
	private boolean hasTrigger;
	// True if the campaign has already been displayed, false otherwise
	private boolean isViewed;
	// The delay when the campaign showed.
	private int delay;
	// True if a trigger event has been triggered, false otherwise
	private boolean isTriggered;
	// True if a cancel event has been triggered, false otherwise
	private boolean isCanceled;

	/**
	 * Create a campaign from a type, an id and its content
	 * @param id      The id of the campaign
	 * @param type    The type of the campaign
	 * @param content The content of the campaign
	 * @return The campaign instance or null if the type is not recognized
	 */
	public static Campaign createCampaign(String id, String type, JSONObject content) throws JSONException {
		Campaign campaign = null;

		// Each type accepts several names, compared case-insensitively, so "automated_rich" or
		// "RICH" also yield a rich campaign. A null or unknown type matches nothing.
		if (Type.CLASSIC.matchString(type)) {
			campaign = ClassicCampaign.parse(id, content);
		} else if (Type.EVALUATION.matchString(type)) {
			campaign = EvaluationCampaign.parse(id, content);
		} else if (Type.RICH.matchString(type)) {
			campaign = RichCampaign.parse(id, content);
		} else if(Type.LOCAL_NOTIFICATION.matchString(type)) {
			campaign = LocalNotificationCampaign.parse(id, content);
		} else {
			// An unknown type is logged and returned as null rather than thrown, so callers can
			// skip it and keep the others.
			Ln.e(TAG, "Unknown type : " + type);
		}
		return campaign;
	}
	
	/**
	 * Convert a JSONObject to a list of campaign
	 */
	public static List<Campaign> parseList(JSONObject jsonCampaigns) throws JSONException{
		List<Campaign> campaigns = new ArrayList<Campaign>();
		
		// The keys themselves are not used; only the nested objects are parsed. Campaigns of
		// unknown type are dropped, but a JSONException from any entry aborts the whole list.
		Iterator<String> keys = jsonCampaigns.keys();
		while(keys.hasNext()) {
			String key = keys.next();
			JSONObject campaignJSON = jsonCampaigns.getJSONObject(key);

			Campaign campaign = parse(campaignJSON);
			if(campaign != null) {
				campaigns.add(campaign);
			}
		}
		return campaigns;
	}

	/**
	 * Convert a JSONObject to a Campaign.
	 */
	public static Campaign parse(JSONObject campaignJSON) throws JSONException {
		Campaign campaign = null;

		// Getting the type and the identifier
		final String type = campaignJSON.getString(Campaign.KEY_CAMPAIGN_TYPE);
		// Type, identifier, contents and name are required: the getters throw JSONException when a
		// key is missing.
		final String id = campaignJSON.getString(Campaign.KEY_CAMPAIGN_IDENTIFIER);

		// Getting the content JSON
		final JSONObject content = campaignJSON.getJSONObject(KEY_CAMPAIGN_CONTENTS);

		// The type-specific parse runs before the common fields are read, so an unknown type
		// returns null even when name or dates are missing.
		campaign = Campaign.createCampaign(id, type, content);
		if(campaign == null) {
			return null;
		}

		// Getting common value
		campaign.setName(campaignJSON.getString(Campaign.KEY_CAMPAIGN_NAME));
		campaign.setStartDate(JsonUtils.dateForKey(campaignJSON, KEY_CAMPAIGN_START_DATE));
		campaign.setEndDate(JsonUtils.dateForKey(campaignJSON, KEY_CAMPAIGN_END_DATE));
		// The same contents object handed to the subclass is also kept here in serialized form.
		campaign.setContent(campaignJSON.getJSONObject(KEY_CAMPAIGN_CONTENTS).toString());
		// Delay falls back to 0 when the key is missing or cannot be read as an int.
		campaign.setDelay(campaignJSON.optInt(KEY_CAMPAIGN_DELAY, 0));

		// Parsing the trigger
		boolean hasTrigger = JsonUtils.isValuePresentForKey(campaignJSON, Campaign.KEY_CAMPAIGN_TRIGGERS_CONF);
		if (hasTrigger) {
			// optJSONObject yields null instead of throwing when the value is not an object.
			campaign.setTriggerConf(CampaignTriggerConf.parse(campaignJSON.optJSONObject(Campaign.KEY_CAMPAIGN_TRIGGERS_CONF)));
		}
		// This records only whether the key was present, independently of what
		// CampaignTriggerConf.parse returned.
		campaign.setHasTrigger(hasTrigger);
		campaign.json = campaignJSON.toString();

		return campaign;
	}

	/**
	 * Get all the event from the campaign
	 */
	public List<CampaignTriggerEventConf> getAllTriggerEventConfs() {
		// Flattens the event configurations of every trigger in trigger order, skipping triggers
		// with a null list. The result is empty without a trigger configuration.
		List<CampaignTriggerEventConf> triggerEventConfs = new ArrayList<>();

		if (triggerConf != null) {
			List<CampaignTrigger> triggerList = triggerConf.getCampaignTriggers();
			for (CampaignTrigger campaignTrigger : triggerList) {
				List<CampaignTriggerEventConf> triggerEvents = campaignTrigger.getEventConfs();
				if(triggerEvents != null) {
					triggerEventConfs.addAll(triggerEvents);
				}
			}
		}

		return triggerEventConfs;
	}
	/**
	 * Get all the unless events.
	 */
	public List<CampaignTriggerEvent> getAllUnlessEvents() {
		List<CampaignTriggerEvent> unlessEvents;
		// A missing configuration and a missing unless event both give a fresh empty list.
		if (triggerConf == null) {
			unlessEvents = new ArrayList<>();
		} else {
			CampaignTriggerUnlessEvent campaignTriggerUnlessEvent = triggerConf.getUnlessEvent();
			if (campaignTriggerUnlessEvent == null) {
				unlessEvents = new ArrayList<>();
			} else {
				unlessEvents = campaignTriggerUnlessEvent.getEvents();
			}
		}
		return unlessEvents;
	}
	
	/**
	 * Basically runs through the triggers and returns if the particular
	 * campaign should fire, depending on the serialized triggers and the
	 * triggered event
	 */
	public boolean shouldTrigger(Location oldLocation, int appLaunchCount) {
		// Stays false when there is no configuration or no trigger list.
		boolean shouldTrigger = false;
		
		if(triggerConf != null) {
			List<CampaignTrigger> campaignTriggers = triggerConf.getCampaignTriggers();
			if(campaignTriggers != null) {
				BooleanLogic booleanLogic = triggerConf.getBooleanLogic();
				// A missing combination rule falls back to OR.
				if (booleanLogic == null) booleanLogic = BooleanLogic.OR;

				// The fold starts from the rule's neutral value, so an empty trigger list returns
				// that value. Each trigger result is then combined in list order.
				shouldTrigger = booleanLogic.getNeutral();
				// Areas are computed once, before the loop, and shared by every trigger.
				List<String> matchingAreas = getMatchingGeofencingAreas(oldLocation);
				
				for(CampaignTrigger campaignTrigger : campaignTriggers) {
					boolean isTriggered = campaignTrigger.isTriggered(matchingAreas, appLaunchCount);
					shouldTrigger = booleanLogic.process(shouldTrigger, isTriggered);
				}
			}
		}
		
		return shouldTrigger;
	}
	
	/**
	 * Computes on which geofencing areas we are.
	 */
	public List<String> getMatchingGeofencingAreas(Location oldLocation) {
		// A null location means no area matches and the list stays empty.
		List<String> matchingAreas = new ArrayList<String>();

		// Sanity check
		if(oldLocation == null)
			return matchingAreas;

		// Check the triggers
		List<CampaignGeofencingArea> geofencingAreas = triggerConf.getGeofencingAreas();
		if (oldLocation != null && geofencingAreas != null) {
			for (CampaignGeofencingArea area : geofencingAreas) {
				// distanceTo returns meters, so area radii are compared as meters.
				float distance = oldLocation.distanceTo(area.getLocation());
				// The comparison is strict: a location exactly on the border, such as distance
				// 100.0 with radius 100, does not match.
				if (distance < area.getRadius()) {
					matchingAreas.add(area.getAreaId());
				}
			}
		}
		return matchingAreas;
	}

	/**
	 * Return if the campaign should be canceled.
	 */
	public boolean shouldCancel() {
		boolean shouldCancel = false;

		if (triggerConf != null) {
			CampaignTriggerUnlessEvent unlessEvent = triggerConf.getUnlessEvent();
			if (unlessEvent == null) {
				// Without an unless event nothing cancels the campaign.
				return shouldCancel;
			}

			BooleanLogic unlessEventBooleanLogic = unlessEvent.getBooleanLogic();
			if (unlessEventBooleanLogic == null) {
				// Same default as trigger evaluation: OR when no rule is given.
				unlessEventBooleanLogic = BooleanLogic.OR;
			}

			// A null event list leaves the neutral value as the result.
			shouldCancel = unlessEventBooleanLogic.getNeutral();

			List<CampaignTriggerEvent> unlessEventList = unlessEvent.getEvents();
			if (unlessEventList != null) {
				for (CampaignTriggerEvent campaignTriggerEvent : unlessEventList) {
					boolean unlessEventIsTriggered = campaignTriggerEvent.isUnlessEventTriggered();
					shouldCancel = unlessEventBooleanLogic.process(shouldCancel, unlessEventIsTriggered);
				}
			}

		}
		return shouldCancel;
	}

	/**
	 * Return the geofences linked to the campaign triggers
	 */
	public List<? extends Geofence> getAllGeofences() {
		// If the campaign has no trigger return empty
		if(triggerConf == null) {
			// A new empty list on each call when there are no triggers.
			return new ArrayList<Geofence>();
		}
		// The campaign has triggers, return them
		return triggerConf.getAllGeofences();
	}

	/**
	 * Returns if the campaign is EVERY_TIME
	 */
	public boolean isEveryTime() {
		// If the campaign has no trigger, it's not EVERY_TIME
		if(triggerConf == null) {
			return false;
		}
		// Retrieving if one trigger is EVERY_TIME
		return triggerConf.isEveryTime();
		
	}

	/**
	 * Get the location in area event.
	 */
	public CampaignTriggerEvent getLocationInAreaEvent() {
		if (triggerConf != null) {
			return triggerConf.getLocationInAreaEvent();
		}
		// Null when the campaign has no trigger configuration.
		return null;
	}

	public long getDatabaseId() {
		return databaseId;
	}

	public void setDatabaseId(long databaseId) {
		this.databaseId = databaseId;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public boolean hasTrigger() {
		return hasTrigger;
	}

	public void setHasTrigger(boolean hasTrigger) {
		this.hasTrigger = hasTrigger;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isViewed() {
		return isViewed;
	}

	public void setViewed(boolean isViewed) {
		this.isViewed = isViewed;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public String getJson() {
		return json;
	}

	public CampaignTriggerConf getTriggerConf() {
		return triggerConf;
	}

	public void setTriggerConf(CampaignTriggerConf triggerConf) {
		this.triggerConf = triggerConf;
	}

	public boolean isTriggered() {
		return isTriggered;
	}

	public void setTriggered(boolean isTriggered) {
		this.isTriggered = isTriggered;
	}

	public void setCanceled(boolean isCanceled) {
		this.isCanceled = isCanceled;
	}

	public boolean isCanceled() {
		return isCanceled;
	}

	@Override
	public String toString() {
		return "Campaign{" +
				"databaseId=" + databaseId +
				", identifier='" + identifier + '\'' +
				", name='" + name + '\'' +
				", startDate=" + startDate +
				", endDate=" + endDate +
				", type=" + type +
				", content='" + content + '\'' +
				", isViewed=" + isViewed + '\'' +
				", isTriggered=" + isTriggered + '\'' +
				", isCanceled=" + isCanceled + '\'' +
				", delay=" + delay + '\'' +
				'}';
	}

	@Override
	public boolean equals(Object other) {
		if(this == other) return true;
		if(!(other instanceof Campaign)) return false;

		Campaign that = (Campaign) other;
		// Identity is the server identifier only. databaseId, type and content are ignored, so
		// instances of different subclasses with one identifier are equal. The identifier must be
		// non-null here; every shown parse path sets it from getString.
		return identifier.equals(that.identifier);
	}

	@Override
	public int hashCode() {
		// Must stay consistent with equals, which also uses only the identifier.
		return identifier.hashCode();
	}

	/**
	 * The first string of each constant is its canonical name; later ones are aliases accepted
	 * when parsing.
	 */
	public enum Type {
		CLASSIC("classic"	, "automated_classic"),
		RICH("rich"			, "automated_rich"),
		EVALUATION("evaluation", "automated_evaluation"),
		LOCAL_NOTIFICATION("local_notif");
		
		private String[] values;
		
		private Type(String...values) {
			this.values = values;
		}
		
		boolean matchString(String string) {
			boolean result = false;
			for (String value : values) {
				// Once a value has matched, the result stays true for the remaining values.
				if (result || value.equalsIgnoreCase(string)) {
					result = true;
				}
			}
			return result;
		}
		
		public String getValue() {
			// Always the first string, so a campaign parsed from "automated_classic" reports
			// "classic".
			return this.values[0];
		}
	}
}
