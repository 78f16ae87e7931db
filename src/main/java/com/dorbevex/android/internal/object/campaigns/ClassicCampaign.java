/*
 * Builds the classic campaign variant from a campaign's "contents" object. Campaign.createCampaign
 * calls parse when the type string matches "classic" or "automated_classic" in any letter case,
 * and Campaign.parse then fills the shared fields such as name, dates, delay and trigger
 * configuration. All four content keys are read with throwing getters, so a missing title, body,
 * dismiss text or buttons array raises JSONException, which propagates out of Campaign.parse and
 * Campaign.parseList.
 */
package com.dorbevex.android.internal.object.campaigns;

import com.dorbevex.android.internal.object.campaigns.content.CampaignButton;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassicCampaign extends Campaign {

	// The JSON keys
	public static final String KEY_MESSAGE_TITLE = "message_title";
	public static final String KEY_MESSAGE_CONTENTS = "message_contents";
	public static final String KEY_DISMISS_BTN = "dismiss_btn";
	public static final String KEY_BUTTONS = "buttons";

	// The title of the notification
	private String title;
	// The text body
	private String text;
	// The dismiss button text
	private String dismissButtonText;
	
	// Buttons
	private List<CampaignButton> campaignButtons;

	/**
	 * Type and identifier are set here because Campaign.parse never sets them itself; the buttons
	 * array is handed whole to CampaignButton.parseList.
	 */
	public static ClassicCampaign parse(String id, JSONObject content) throws JSONException {
		ClassicCampaign classicCampaign = new ClassicCampaign();
		classicCampaign.setType(Type.CLASSIC);
		classicCampaign.setIdentifier(id);
		classicCampaign.setTitle(content.getString(KEY_MESSAGE_TITLE));
		classicCampaign.setText(content.getString(KEY_MESSAGE_CONTENTS));
		classicCampaign.setDismissButtonText(content.getString(KEY_DISMISS_BTN));
		classicCampaign.setCampaignButtons(CampaignButton.parseList(content.getJSONArray(KEY_BUTTONS)));
		return classicCampaign;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getDismissButtonText() {
		return dismissButtonText;
	}

	public void setDismissButtonText(String dismissButtonText) {
		this.dismissButtonText = dismissButtonText;
	}

	public List<CampaignButton> getCampaignButtons() {
		return campaignButtons;
	}

	public void setCampaignButtons(List<CampaignButton> campaignButtons) {
		this.campaignButtons = campaignButtons;
	}
}
