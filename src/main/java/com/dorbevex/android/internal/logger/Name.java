package com.dorbevex.android.internal.logger;

/**
 * LogName
 * <ul>
 * <li>SYSTEM_* : name logged to be able to compute infos from our side
 * (analytics, ...).</li>
 * <li>AUTO_* : names logged to trigger campaign.</li>
 * <li>ERROR_* : name logged in case of crashes / memory warnings / ...</li>
 * </ul>
 */
public class Name
{
	// ---------------------------------------------------
	// SYSTEM NAMES
	// ---------------------------------------------------

	/**
	 * Logged when a session starts
	 */
	public static final String	SYSTEM_START_SESSION								= "FALogNameStartSession";

	/**
	 * Logged when a session ends
	 */
	public static final String	SYSTEM_END_SESSION									= "FALogNameEndSession";

	/**
	 * Associated to {@link #SYSTEM_END_SESSION}, holds the duration of a session
	 */
	public static final String	SYSTEM_DURATION_SESSION								= "FALogNameSessionDuration";

	/**
	 * Undocumented SYSTEM_ names; like the others, their values use the "FALogName" prefix.
	 */
	public static final String	SYSTEM_SET_USER_ATTRIBUTE							= "FALogNameSetUserAttribute";

	/**
	 * Its value uses the "FAUserAttribute" prefix rather than "FALogName"; keep it exactly as is.
	 */
	public static final String	SYSTEM_SET_USER_ATTRIBUTE_AGE_RANGE					= "FAUserAttributeAgeRange";

	public static final String	SYSTEM_REMOVE_USER_ATTRIBUTE						= "FALogNameRemoveUserAttribute";

	public static final String	SYSTEM_ADD_USER_ATTRIBUTE							= "FALogNameAddUserAttribute";

	// ---------------------------------------------------
	// AUTO NAMES
	// ---------------------------------------------------

	/**
	 * Logged when your application enter in background
	 */
	public static final String	AUTO_ENTER_BACKGROUND								= "FALogNameEnterBackground";

	/**
	 * Logged when your application enter in foreground
	 */
	public static final String	AUTO_ENTER_FOREGROUND								= "FALogNameEnterForeground";

	/**
	 * Logged when a new location is detected in the foreground.
	 */
	public static final String	AUTO_LOCATION										= "FALogNameLocation";

	/**
	 * Logged when the app is opened from a push message
	 */
	public static final String	AUTO_OPEN_FROM_NOTIFICATION							= "FALogNameApplicationOpenedFromPushMessage";

	// ---------------------------------------------------
	// ERROR NAMES
	// ---------------------------------------------------

	public static final String	ERROR_CRASH											= "FALogNameCrash";

	public static final String	ERROR_MEMORY_WARNING								= "FALogNameMemoryWarning";

	/**
	 * Despite the AUTO_ prefix, this and the names below sit in the error group; the prefix is
	 * what the class comment groups by.
	 */
	public static final String	AUTO_APP_CRASH										= "FALogNameApplicationCrashed";

	public static final String	AUTO_CONNECTION_TYPE								= "FALogNameConnectionType";

	public static final String	AUTO_CONNECTION_STATUS								= "FALogNameConnectionStatus";

	public static final String	AUTO_APP_TERMINATED									= "FALogNameApplicationTerminated";

	// ---------------------------------------------------
	// CAMPAIGN NAMES
	// ---------------------------------------------------

	/**
	 * Logged when a trigger of a campaign is reached
	 */
	public static final String	AUTO_TRIGGER_REACHED								= "FALogNameTriggersReached";

	/**
	 * Logged when a anti-trigger of a campaign is reached
	 */
	public static final String	AUTO_UNLESS_CONDITION_REACHED						= "FALogNameUnlessConditionsReached";

	/**
	 * Names with abbreviated constants (DISMIS, CONVER, REGIS) map to full words in their values;
	 * go by the value string.
	 */
	public static final String	AUTO_USER_ENTERED_AREA								= "FALogNameUserEnteredArea";

	public static final String	AUTO_DID_RECEIVE_CAMPAIGN							= "FALogNameDidReceiveTheCampaign";

	public static final String	AUTO_DISPLAYED_RICH_CAMPAIGN						= "FALogNameDisplayedConversationRichCampaign";

	public static final String	AUTO_DISMIS_CONVER_CAMPAIGN_POS						= "FALogNameDismissedConversationCampaignPos";

	public static final String	AUTO_DISMIS_CONVER_CAMPAIGN_NEG						= "FALogNameDismissedConversationCampaignNeg";

	public static final String	AUTO_DISMIS_CONVER_CAMPAIGN_GLOBAL					= "FALogNameDismissedConversationCampaignGlobal";

	public static final String	AUTO_DISMIS_CLASSIC_CAMPAIGN						= "FALogNameDismissedClassicCampaign";

	public static final String	AUTO_USER_EXITED_AREA								= "FALogNameUserExitedArea";

	public static final String	AUTO_TRY_REGIS_REMOTE								= "FALogNameTriedRegistrationForRemoteNotificationThroughSDK";

	public static final String	AUTO_RECEIVE_REMOTE_NOTIFICATION					= "FALogNameReceivedRemoteNotification";

	public static final String	AUTO_USER_OPTED_OUT									= "FALogNameUserOptedOut";

	public static final String	AUTO_USER_OPTED_IN									= "FALogNameUserOptedIn";

}
