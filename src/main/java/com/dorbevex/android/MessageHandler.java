package com.dorbevex.android;

import android.content.Context;

import java.util.Map;

/**
 * Handles clicks on push and in-app messages.
 */
public interface MessageHandler {

	/**
	 * Receives the push message's key-value map when the push is clicked.
	 */
	void onPushMessageClicked(Context context, Map<String, String> map);

	/**
	 * Also receives the URL of the in-app message that was clicked.
	 */
	void onInAppMessageClicked(Context context, String url, Map<String, String> map);
}
