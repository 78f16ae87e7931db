/*
 * Turns Log, Session and Attribute objects into org.json values and reads small values back out of
 * JSON. Session lists go through sessionsToJSON, then sessionToJSON, then logsToJSON, and each log
 * ends in logToJSON. Log dates are formatted as strings by DateUtils.DateFormatter. A
 * JSONException is logged or printed and is not rethrown, so a caller may get a partly filled
 * object.
 */
package com.dorbevex.android.internal.network;

import com.dorbevex.android.internal.object.Attribute;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils
{
	private static final String	TAG	= JsonUtils.class.getName();

	// Log JSON
	static JSONObject logToJSON(Log log)
	{
		JSONObject json = new JSONObject();

		// Keys are added in order, so a failure keeps the keys already put and skips the rest,
		// including the name.
		try
		{
			json.put(Constants.JSON_LOG_DATE, getDateAndTimezone(log.getDate()));
			json.put(Constants.JSON_LOG_TYPE, log.getType());
			json.put(Constants.JSON_LOG_USER_ID, log.getUserId());
			// Details are optional; with no details the "logDetails" key is left out rather than
			// written as null.
			if (log.getDetails() != null)
			{
				json.put(Constants.JSON_LOG_DETAILS, log.getDetails().forRequest());
			}
			json.put(Constants.JSON_LOG_NAME, log.getName());
		}
		catch (JSONException e)
		{
			Ln.e(TAG, "Cannot create JSON of FALog", e);
		}

		return json;
	}

	// Session JSON
	static JSONObject sessionToJSON(Session session)
	{
		JSONObject json = new JSONObject();

		try
		{
			json.put(Constants.JSON_LOG_SESSION_ID, session.getSessionId());
			// Only the logs the session reports as not yet sent go into the "logs" array.
			json.put(Constants.JSON_LOG_LOGS, logsToJSON(session.getNotSentLogs()));
		}
		catch (JSONException e)
		{
			Ln.e(TAG, "Cannot create JSON of FASession", e);
		}

		return json;
	}

	static JSONArray logsToJSON(List<Log> logs)
	{
		JSONArray array = new JSONArray();
		for (Log log : logs)
		{
			array.put(logToJSON(log));
		}
		return array;
	}

	static JSONArray sessionsToJSON(List<Session> sessions)
	{
		JSONArray array = new JSONArray();
		for (Session session : sessions)
		{
			array.put(sessionToJSON(session));
		}
		return array;
	}

	static JSONArray toJson(List<Attribute> attributes)
	{
		JSONArray ja = new JSONArray();

		for (Attribute attribute : attributes)
		{
			// The try sits inside the loop, so one attribute that fails is skipped while the
			// others are still added.
			try
			{
				JSONObject jo = new JSONObject();

				jo.put(Constants.JSON_ATTRIBUTE_CUSTOMER_ID, attribute.getCustomerId());
				jo.put(Constants.JSON_ATTRIBUTE_CUSTOMER_ID_TYPE, attribute.getCustomerIdType());
				jo.put(Constants.JSON_ATTRIBUTE_KEY, attribute.getAttributeKey());

				// handle null
				if (attribute.getAttributeValue() != null)
				{
					jo.put(Constants.JSON_ATTRIBUTE_VALUE, attribute.getAttributeValue());
				}

				if (attribute.hasActionType())
				{
					jo.put(Constants.JSON_ATTRIBUTE_ACTION_TYPE, attribute.getActionType());
				}

				// The object is appended only after all its puts succeed, so no half-built
				// attribute reaches the array.
				ja.put(jo);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return ja;
	}

	static String getDateAndTimezone(Date date)
	{
		return DateUtils.DateFormatter.format(date);
	}

	/**
	 * Json Utils
	 */

	public static boolean isValuePresentForKey(JSONObject jObj, String key)
	{
		boolean valuePresent = false;

		try
		{
			// A value counts as present only if the key exists, is not JSON null, and its string
			// form is non-empty: "" gives false, while the number 0 prints as "0" and gives true.
			if (jObj.has(key) && !jObj.isNull(key) && jObj.get(key).toString().length() > 0)
			{
				valuePresent = true;
			}
		}
		catch (JSONException j)
		{
			// do nothing
		}

		return valuePresent;
	}

	public static Date dateForKey(JSONObject json, String key) throws JSONException
	{
		long seconds = json.getLong(key);
		// The JSON holds whole seconds; multiplying by 1000 gives milliseconds, so 1500 becomes
		// 1,500,000 ms. Because seconds is a long, the product is computed in long arithmetic.
		return new Date(1000 * seconds);
	}
}
