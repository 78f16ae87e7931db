/*
 * Wraps a local notification campaign: parse, reached for type "local_notif", reads none of the
 * content's keys and keeps the whole contents object serialized as a string in pushJsonData, so
 * any content shape is accepted.
 */
package com.dorbevex.android.internal.object.campaigns;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationCampaign extends Campaign {

	private String pushJsonData;

	public static Campaign parse(String id, JSONObject content) throws JSONException {
		LocalNotificationCampaign localNotificationCampaign = new LocalNotificationCampaign();
		localNotificationCampaign.setType(Type.LOCAL_NOTIFICATION);
		localNotificationCampaign.setIdentifier(id);
		localNotificationCampaign.setPushJsonData(content.toString());
		return localNotificationCampaign;
	}

	public String getPushJsonData() {
		return pushJsonData;
	}

	public void setPushJsonData(String pushJsonData) {
		this.pushJsonData = pushJsonData;
	}
}
