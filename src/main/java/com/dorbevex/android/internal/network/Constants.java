/*
 * Collects the string constants this package uses as keys when building and reading JSON. FAID is
 * defined once and reused as JSON_FAID, so both names always carry the same text.
 */
package com.dorbevex.android.internal.network;

class Constants
{
	public static final String	FAID							= "FAID";

	/**
	 * JSON keys
	 */
	public static final String	JSON_DEVICE_MODEL				= "deviceModel";
	public static final String	JSON_JAILBROKEN					= "jailbroken";
	public static final String	JSON_OS							= "OS";
	public static final String	JSON_MCC						= "MCC";
	public static final String	JSON_MNC						= "MNC";
	public static final String	JSON_TIMEZONE					= "timezone";
	public static final String	JSON_DEVICE_TYPE				= "deviceType";

	public static final String	JSON_DEVICE_TOKEN				= "deviceToken";

	public static final String	JSON_SDK_PLATFORM				= "sdkPlatform";
	public static final String	JSON_INTERFACE_IDIOM			= "interfaceIdiom";

	public static final String	JSON_DEVICE_ID					= "deviceId";
	public static final String	JSON_SDK_VERSION				= "sdkVersion";
	public static final String	JSON_BUNDLE_ID					= "bundleId";
	public static final String	JSON_BUNDLE_VERSION				= "bundleVersion";
	public static final String	JSON_BUILD_NUMBER				= "buildNumber";

	/**
	 * Aliases FAID rather than repeating the literal, so changing FAID changes this key too.
	 */
	public static final String	JSON_FAID						= FAID;
	public static final String	JSON_SESSION_DATA				= "sessionData";
	/**
	 * Same text as JSON_LOG_SESSION_ID; both produce the key "sessionId", so editing one alone
	 * makes them diverge.
	 */
	public static final String	JSON_SESSION_ID					= "sessionId";
	public static final String	JSON_ACCEPT_ALERT				= "acceptAlert";
	public static final String	JSON_ACCEPT_SOUND				= "acceptSound";
	public static final String	JSON_ACCEPT_BADGE				= "acceptBadge";
	public static final String	JSON_SESSION_TIMEOUT			= "sessionTimeout";
	public static final String	JSON_LANG						= "lang";

	/**
	 * Attribute keys; JsonUtils.toJson writes customer id, id type, attribute key, value and
	 * action type with these.
	 */
	public static final String	JSON_API_KEY					= "api_key";
	public static final String	JSON_KEY_ATTRIBUTE				= "customer_attribute_values";
	public static final String	JSON_ATTRIBUTE_CUSTOMER_ID		= "customer_id";

	public static final String	JSON_ATTRIBUTE_CUSTOMER_ID_TYPE	= "customer_id_type";
	public static final String	JSON_SERVICE_DOMAIN				= "service_domain";
	public static final String	JSON_ATTRIBUTE_KEY				= "attribute_key";
	public static final String	JSON_ATTRIBUTE_VALUE			= "attribute_value";
	public static final String	JSON_KEY_ATTRIBUTE_SORT			= "sort";
	public static final String	JSON_ATTRIBUTE_ACTION_TYPE		= "action_type";

	/**
	 * Log upload keys: JsonUtils.sessionToJSON puts the session id and a "logs" array, and
	 * logToJSON fills each log entry with the date, type, user id, details and name keys.
	 */
	public static final String	JSON_LOG_SESSIONS				= "sessions";
	public static final String	JSON_LOG_LOGS					= "logs";
	public static final String	JSON_LOG_SESSION_ID				= "sessionId";
	public static final String	JSON_LOG_NAME					= "logName";
	public static final String	JSON_LOG_DATE					= "logDate";
	public static final String	JSON_LOG_TYPE					= "logType";
	public static final String	JSON_LOG_USER_ID				= "logUserId";
	public static final String	JSON_LOG_DETAILS				= "logDetails";
	public static final String	JSON_RESULT						= "result";
	public static final String	JSON_SUCCESS					= "success";
}
