package com.dorbevex.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.utils.InstallationChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.PermissionsUtils;

import java.util.Map;

/**
 * API entry point for DorbeVex android library.
 */
public class DorbeVex {
	/** A string key used for DorbeVex open information in an intent */
	public static final String EXTRA_FA_SECTION = "EXTRA_FA_SECTION";
	/** A string key used for DorbeVex open url information in an intent */
	public static final String EXTRA_FA_URL = "EXTRA_FA_URL";
	/** A string key used for DorbeVex open title information in an intent */
	public static final String EXTRA_FA_TITLE = "EXTRA_FA_TITLE";
	/**
	 * A string key used for DorbeVex open customParams information in an
	 * intent
	 */
	public static final String EXTRA_FA_CUSTOM_PARAMS = "EXTRA_FA_CUSTOM_PARAMS";
	/** A string key used for DorbeVex open campaignId information in an intent */
	public final static String EXTRA_FA_CAMPAIGN_ID = "com.dorbevex.internal.CAMPAIGN_ID";

	private static final String TAG = DorbeVex.class.getName();

	/**
	 * Volatile so that a thread other than the initializing one sees the flag. It becomes true
	 * only after Hub.init returns without throwing.
	 */
	private volatile static boolean initDone = false;

	/**
	 * Holds the application context rather than the caller's, so no Activity is kept alive by this
	 * static field.
	 */
	private static Context appContext;

	/**
	 * Initialize the DorbeVex library instance with an application's context.
	 * The FAID is read from the manifest meta-data.
	 * <p>
	 * <code> public class MyApplication extends Application {  
	 *   &#064;Override public void onCreate() {  
	 *       super.onCreate();
	 *       // Init the library with your context
	 *       DorbeVex.init(getApplicationContext()); 
	 *       }  
	 *   }</code>
	 * </p>
	 * 
	 * @param context
	 */
	public static void init(Context context) {
		String faid = loadFaid(context);
		// Without a FAID the SDK stays uninitialized, and every gated call only logs an error. A
		// null context also ends here, because loadFaid swallows the exception and returns null.
		if (faid == null) {
			String manifestText = "  <meta-data android:name=\"FAID\" android:value=\"MY_FAID_VALUE\" />";
			Ln.e(TAG,
					"Please insert this line in your manifest inside application tag : " + manifestText);
		} else {
			initSdk(context, faid);
		}
	}

	/**
	 * Deprecated, use {@link #init(Context)} instead, which loads the FAID
	 * from the manifest.
	 * 
	 * @param context
	 * @param faid
	 */
	@Deprecated
	public static void init(Context context, String faid) {
		// In debug builds, log the SDK configuration checks
		if (Configuration.isApplicationInDebug()) {
			InstallationChecker.showSDKConfigurationInLog(context);
		}
		// Unlike init(Context), this path throws IllegalArgumentException for a null context.
		initSdk(context, faid);
	}

	/**
	 * Calls real inits.
	 * 
	 * @param context
	 * @param faid
	 */
	private static void initSdk(Context context, String faid) {
		Ln.d(TAG, "init(" + context + ")");

		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}

		appContext = context.getApplicationContext();


		// Any failure in Hub.init is logged and swallowed, leaving initDone false so that
		// initIfNecessary can try again.
		try {
			Hub.init(appContext, faid);
			initDone = true;
		} catch (Throwable e) {
			Ln.e(TAG, "Dorbevex init() fails");
		}
	}

	/**
	 * To call if you don't know if DorbeVex is initialized for the moment
	 * 
	 * @param context
	 */
	public static void initIfNecessary(Context context) {
		// This check and the init that follows are not atomic. Two threads may both run init.
		if (!initDone) {
			try {
				init(context);
			} catch (Throwable e) {
				Ln.e(TAG, "Dorbevex init() fails", e);
			}
		}
	}

	/**
	 * You can use this method to identify all DorbeVex logs to a specific
	 * device.
	 * 
	 * @return a String that identifies one specific device
	 */
	public static String getDeviceId() {
		return Configuration.getDeviceId();
	}

	/**
	 * Register your device for GCM in the DorbeVex back end
	 */
	public static void registerGcm() {
		// Not gated by isInitialized. Before init, appContext is still null.
		RequestService.registerGcm(appContext);
	}

	/**
	 * Retrieve the sender id used to send gcm messages
	 * 
	 * @return the GCM sender id
	 */
	public static String getGcmSenderId() {
		return Configuration.getGcmSenderId();
	}

	/**
	 * verbose
	 * 
	 * @param enabled
	 */
	public static void setVerbose(boolean enabled) {
		if (isInitialized()) {
			Ln.setVerbose(enabled);
		}
	}

	/**
	 * set a maximum duration in second for the background time between two
	 * session
	 * 
	 * @param seconds
	 */
	public static void setMaximumBackgroundTimeWithinSession(int seconds) {
		if (isInitialized()) {
			Configuration.setMaximumBackgroundTimeWithinSession(seconds);
		}
	}

	/**
	 * Get the current user identifier
	 * 
	 * @return the current user identifier
	 */
	public static String getCurrentIdentifier() {
		return !isInitialized() ? null : Configuration.getUserId();
	}

	/**
	 * Save and set a user identifier for this device.
	 * 
	 * @param userId
	 *            string that identifies one of your users
	 */
	public static void setCurrentIdentifier(String userId) {
		if (isInitialized()) {
			Configuration.saveUserId(userId);
			// The id is both saved in Configuration and set on the log manager. The attribute
			// checks read it back from the log manager.
			Hub.getLogManager().setUserId(userId);
		}
	}

	/**
	 * Reset the current user identifier
	 */
	public static void unsetCurrentIdentifier() {
		// After this, attribute changes are rejected until a new identifier is set.
		setCurrentIdentifier(null);
	}

	/**
	 * Utility method to check UserAttributeValues and associated key
	 * 
	 * @param key
	 *            to check
	 * @param value
	 *            to check
	 * @return <code>true</code> if pair is valid, <code>false</code> otherwise
	 */
	private static boolean validateUserAttributeChange(String key, String value) {

		boolean isValid = false;

		// Attribute changes need an identified user. A non-empty key and value alone are not
		// enough.
		if (Hub.getLogManager().getUserId() == null) {
			Ln.e(TAG,
							"ERROR: Current session is not identified, you should first call 'setCurrentIdentifier(String currentUser);' before changing it's attributes");
		} else if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
			isValid = true;
		} else {
			Ln.e(TAG,
					"ERROR: Key or value is null or empty, this should not happen, this log will not be saved. \nKey : "
							+ key + "\nValue : " + value);
		}

		return isValid;
	}

	/**
	 * Add a value to a custom attribute associated with the user
	 * identifier.
	 * 
	 * @param key
	 * @param value
	 */
	public static void addUserAttribute(String key, String value) {
		if (isInitialized()) {
			if (validateUserAttributeChange(key, value)) {
				Hub.getLogManager().log(Log.Type.SYSTEM,
						"FALogNameAddUserAttribute",
						new Details(key, value));
			}
		}
	}

	/**
	 * Removes a value from a given attribute.
	 * 
	 * @param key
	 * @param value
	 */
	public static void removeUserAttribute(String key, String value) {
		if (isInitialized()) {
			if (validateUserAttributeChange(key, value)) {
				Hub.getLogManager().log(Log.Type.SYSTEM,
						"FALogNameRemoveUserAttribute",
						new Details(key, value));
			}
		}
	}

	/**
	 * Set the value for the given key
	 * 
	 * @param key
	 * @param value
	 *            is what you want associate to the current user (ex boolean
	 *            "true", date, string,..)
	 */
	public static void setUserAttribute(String key, String value) {
		if (isInitialized()) {
			if (validateUserAttributeChange(key, value)) {
				Hub.getLogManager().log(Log.Type.SYSTEM,
						"FALogNameSetUserAttribute",
						new Details(key, value));
			}
		}
	}

	/**
	 * Set the exact age of the current user
	 * 
	 * @param age
	 */
	public static void setUserAge(int age) {
		// A range of 0 means the exact age. For example, 30 is stored as "30 0".
		setUserAgeRange(age, 0);
	}

	/**
	 * Set the age of the current user along with a range; the range is
	 * stored as given and not checked
	 * 
	 * @param age
	 * @param range
	 */
	public static void setUserAgeRange(int age, int range) {
		if (isInitialized()) {
			if (age >= 0 && range >= 0) {
				// Age and range are joined by one space. For example, age 30 with range 5 gives
				// "30 5", stored under FAUserAttributeAgeRange.
				String value = age + " " + range;
				// Also needs an identified user, because the value passes through
				// setUserAttribute's checks.
				setUserAttribute("FAUserAttributeAgeRange",
						value);
			} else {
				Ln.e(TAG,
						"ERROR: Age or range is negative, this should not happen, this log  will not be saved. \nAge : "
								+ age + "\nRange : " + range);
			}
		}
	}

	/**
	 * Log an event
	 * 
	 * @param name
	 *            The name of your app event
	 */
	public static void logEvent(String name) {
		log(Log.Type.CUSTOM, name, null);
	}

	/**
	 * Log an event
	 * 
	 * @param name
	 *            The name of your app event
	 * @param details
	 *            The details of your app event
	 */
	public static void logEvent(String name, String details) {
		log(Log.Type.CUSTOM, name, new Details(details));
	}

	/**
	 * Log an event
	 * 
	 * @param name
	 *            The name of your app event
	 * @param details
	 *            The details of your app event
	 */
	public static void logEvent(String name, Map<String, ?> details) {
		log(Log.Type.CUSTOM, name, new Details(details));
	}

	/**
	 * Log an error
	 * 
	 * @param name
	 *            The name of your app error
	 */
	public static void logError(String name) {
		log(Log.Type.ERROR, name, null);
	}

	/**
	 * Log an error
	 * 
	 * @param name
	 *            The name of your app error
	 * @param details
	 *            The details of your app error
	 */
	public static void logError(String name, String details) {
		log(Log.Type.ERROR, name, new Details(details));
	}

	/**
	 * Log an error
	 * 
	 * @param name
	 *            The name of your app error
	 * @param details
	 *            The details of your app error
	 */
	public static void logError(String name, Map<String, ?> details) {
		log(Log.Type.ERROR, name, new Details(details));
	}

	/**
	 * Get the permission's value which is used when sending logs
	 */
	public static boolean getCollectLogsAuthorization() {
		// These authorization accessors skip the initialization check and go straight to
		// Configuration.
		return Configuration.getCollectLogsAuthorization();
	}

	/**
	 * Set the permission's value which is used when sending logs
	 * 
	 * @param authorized
	 */
	public static void setCollectLogsAuthorization(boolean authorized) {
		Configuration.setCollectLogsAuthorization(authorized);
	}

	/**
	 * Get the permission value which is used when sending location's device in
	 * logs
	 */
	public static boolean getCollectLocationLogsAuthorization() {
		return Configuration.getCollectLocationLogsAuthorization();
	}

	/**
	 * Set the permission value which is used when sending location's device in
	 * logs
	 * 
	 * @param authorized
	 */
	public static void setCollectLocationLogsAuthorization(boolean authorized) {
		Configuration.setCollectLocationLogsAuthorization(authorized);
	}

	/**
	 * Get the effective permission to send location in logs
	 */
	public static boolean canCollectLocationLogs() {
		return Configuration.canCollectLocationLogs();
	}

	/**
	 * Get the effective permission to send or not logs
	 */
	public static boolean canCollectLogs() {
		return Configuration.canCollectLogs();
	}

	/**
	 * Get the permission's value which is used when sending push notification
	 */
	public static boolean getPushAuthorization() {
		return Configuration.getPushAuthorization();
	}

	/**
	 * Set the permission value which is used when sending push notification
	 * 
	 * @param authorized
	 */
	public static void setPushAuthorization(boolean authorized) {
		Configuration.setPushAuthorization(authorized);
	}

	/**
	 * This method is useful to ask push permission to the user on the fly
	 * 
	 * @param title
	 *            title of the alertDialog
	 * @param message
	 *            message for the alertDialog
	 * @param positiveButtonTitle
	 * @param negativeButtonTitle
	 * @param activity
	 */
	public static void pushAuthorization(String title,
			String message, String positiveButtonTitle,
			String negativeButtonTitle, Activity activity) {
		if (isInitialized()) {
			Configuration.pushAuthorization(title, message,
					positiveButtonTitle,negativeButtonTitle, activity);
		}
	}

	/**
	 * This method is useful to ask log permission to the user on the fly
	 * 
	 * @param title
	 *            title of the alertDialog
	 * @param message
	 *            message for the alertDialog
	 * @param positiveButtonTitle
	 * @param negativeButtonTitle
	 * @param activity
	 */
	public static void sendLogAuthorization(String title,
			String message, String positiveButtonTitle,
			String negativeButtonTitle, Activity activity) {
		if (isInitialized()) {
			Configuration.sendLogAuthorization(title, message,
					positiveButtonTitle, negativeButtonTitle, activity);
		}
	}

	/**
	 * Sets the location log permission from the location permission granted
	 * to the activity; the dialog texts are not used
	 * 
	 * @param title
	 * @param message
	 * @param positiveButtonTitle
	 * @param negativeButtonTitle
	 * @param activity
	 */
	public static void sendLocationAuthorization(String title,
			String message, String positiveButtonTitle,
			String negativeButtonTitle, Activity activity) {
		// The dialog texts are ignored. Only whether the activity holds location permission is
		// stored.
		if (isInitialized()) {
			Configuration
					.setCollectLocationLogsAuthorization(PermissionsUtils
							.hasGrantedLocationPermission(activity));
		}
	}

	/**
	 * Sets the location log permission from the location permission granted
	 * to the context
	 * 
	 * @param context
	 */
	public static void sendLocationAuthorization(Context context) {
		if (isInitialized()) {
			Configuration
					.setCollectLocationLogsAuthorization(PermissionsUtils
							.hasGrantedLocationPermission(context));
		}
	}

	/**
	 * Checks that the library was initialized and logs an error otherwise
	 * 
	 * @return true if initialized
	 */
	private final static boolean isInitialized() {
		// This logs on every gated call made before init, so repeated calls repeat the error.
		if (!initDone) {
			Ln.e(TAG, "DorbeVex has not been initialized !");
		}
		return initDone;
	}

	/**
	 * Sets the {@link MessageHandler} used to handle push and in-app click
	 * actions.
	 * 
	 * @param messageHandler
	 */
	public static void setMessageHandler(MessageHandler messageHandler) {
		// Not gated by isInitialized, so a handler can be set before init.
		Hub.INSTANCE.setMessageHandler(messageHandler);
	}

	/**
	 * Loads FAID from Manifest metadata FAID or from string resources.
	 * 
	 * @param context
	 * 
	 * @return the FAID, or null if none is found
	 */
	private static String loadFaid(Context context) {

		// A missing metaData bundle causes an exception here, which is caught so that the string
		// resource is tried next.
		try {
			// Load ApplicationInfo containing metadatas (in Manifest)
			ApplicationInfo applicationInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);

			String retrievedFaid = applicationInfo.metaData
					.getString("FAID");

			// A blank value counts as missing and falls through to the resource lookup.
			if (retrievedFaid != null && retrievedFaid.trim().length() > 0) {
				return retrievedFaid;
			}
		} catch (Exception e) {
			// Continue with the string resource if the meta-data is missing
		}

		try {
			// getIdentifier returns 0 when no "faid" string exists. getString(0) then throws, and
			// the catch below maps that to null.
			int id = context.getResources().getIdentifier(
					"faid", "string",
					context.getPackageName());

			String retrievedFaid = context.getString(id);

			if (retrievedFaid != null && retrievedFaid.trim().length() > 0) {
				return retrievedFaid;
			}
		} catch (Exception e) {
			// No FAID found as string resource
		}

		// return null if no non-empty faid is found
		return null;
	}

	/**
	 * Calls LogManager to log events and errors.
	 * 
	 * @param logCode
	 * @param name
	 * @param details
	 */
	private static void log(int logCode, String name, Details details) {
		if (isInitialized()) {
			// Validate and correct name if necessary
			name = EventNameValidator.validateEventName(name);

			if (name == null) {
				Ln.e(TAG, "Cannot log null as name; logging skipped " + name);
			} else {
				// Only logEvent(String) and logError(String) reach this branch. The other
				// overloads always wrap details, even when null.
				if (details == null) {
					Hub.getLogManager().log(logCode, name);
				} else {
					Hub.getLogManager().log(logCode, name, details);
				}
			}
		}
	}
}
