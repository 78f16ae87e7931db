/*
 * Keeps the SDK's process-wide settings: a first context and a private preference file hold the
 * consent flags, device token, user id and launch count, while endpoint URLs, package info and
 * screen idiom are built lazily and cached in memory. Init must run before any preference or
 * context read. The logs and location-logs flags jointly decide whether location logs may be
 * collected, and registered listeners hear only when that combined value flips. Changes to push
 * consent or to the device token mark the token as not yet sent and ask the request service to
 * sync it.
 */
package com.dorbevex.android.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.PrefsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Single enum constant used as a singleton; every static accessor reads or writes INSTANCE's
 * fields.
 */
public enum Configuration {

    INSTANCE;

    private static final String TAG = Configuration.class.getName();
    /**
     * Set once by init; a later init with another context is ignored, so the first context and
     * preference file stay in use.
     */
    private boolean init = false;
    private Context context;

    private static final String PREFS_NAME = "dorbevex_preferences";

    private static final String SETTING_COLLECT_LOGS_AUTHORIZATION = "collect_logs_authorization";
    private static final String SETTING_COLLECT_LOCATION_LOGS_AUTHORIZATION = "collect_location_logs_authorization";
    private static final String SETTING_PUSH_AUTHORIZATION = "push_authorization";
    private static final String SETTING_DEVICE_TOKEN = "device_token";
    private static final String SETTING_DEVICE_TOKEN_VERSION = "device_token_version";
    private static final String SETTING_DEVICE_TOKEN_SENT = "device_token_sent";
    private static final String SETTING_APP_LAUNCH_COUNT = "app_launch_count";
    private static final String SETTING_DEVICE_TOKEN_LAST_UPLOAD = "device_token_last_upload";

    private static final String CUSTOMER_ID = "customer_id";

    private static final String IDIOM_PHONE = "phone";
    private static final String IDIOM_TABLET = "tablet";

    public static final int getRequestTimeout() { return DorbeVexSettings.REQUEST_TIMEOUT; }
    public static final int getRequestRetryCount() { return DorbeVexSettings.REQUEST_RETRY_VALUE; }

    private String dorbeVexId;
    private String interfaceIdiom;

    private SharedPreferences settings;

    public interface ConfigurationChangeListener {
        void onCanCollectLocationLogsChanged(boolean canCollectLocationLogs);
    }

    /**
     * Seconds of background time a session may last; starts at the settings default and is not
     * persisted, so it resets on each process start.
     */
    private int sessionDuration = DorbeVexSettings.DEFAULT_SESSION_DURATION;
    private UrlPack urlPack;
    /**
     * Cached by getPackageInfo; stays null if loading failed, so the next call retries.
     */
    private PackageInfo packageInfo = null;

    /**
     * Iterated directly by triggerOnCanCollectLocationLogsChanged, so listeners should not add or
     * remove listeners from inside their callback.
     */
    private final List<ConfigurationChangeListener> listeners = new ArrayList<ConfigurationChangeListener>();

    /**
     * Until this runs, settings and context are null and every preference, device or package
     * getter fails with a NullPointerException.
     */
    public static void init(Context context) {

        if(!INSTANCE.init) {

            INSTANCE.context = context;

            INSTANCE.settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            INSTANCE.init = true;

        }
    }

    /**
     * The URL getters lock on the Configuration class, so the pack is built at most once;
     * templates are returned with any %s placeholder still unfilled.
     */
    synchronized public static String getSubdomainUrl() {
        INSTANCE.initUrlPack();
        return INSTANCE.urlPack.serviceDomain;
    }

    synchronized public static String getSessionIdUrl() {
        INSTANCE.initUrlPack();
        return INSTANCE.urlPack.sessionId;
    }

    synchronized public static String getSendLogsUrl() {
        INSTANCE.initUrlPack();
        return INSTANCE.urlPack.sendLog;
    }

    synchronized public static String getUploadAttributeUrl() {
        INSTANCE.initUrlPack();
        return INSTANCE.urlPack.attribute;
    }

    synchronized public static String getCampaignsUrl() {
        INSTANCE.initUrlPack();
        return INSTANCE.urlPack.campaigns;
    }

    synchronized public static String getNotificationsUrl() {
        INSTANCE.initUrlPack();
        return INSTANCE.urlPack.notifications;
    }

    synchronized public static void setDorbeVexId(String faid) {
        INSTANCE.dorbeVexId = faid;
    }

    synchronized public static String getDorbeVexId() {
        return INSTANCE.dorbeVexId;
    }

    public static String getGcmSenderId() {
        return DorbeVexSettings.GCM_SENDER_ID;
    }

    public void addListener(ConfigurationChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConfigurationChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only the two buttons change the stored flag; closing the dialog any other way leaves the
     * previous choice in place. The same pattern is used for log and push consent below.
     */
    public static void sendLocationAuthorization(String locationDialogTitle, String locationDialogMessage, String locationDialogPositiveButton, String locationDialogNegativeButton, Activity currentActivity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE :
                        setCollectLocationLogsAuthorization(false);
                        break;
                    case DialogInterface.BUTTON_POSITIVE :
                        setCollectLocationLogsAuthorization(true);
                        break;
                }
            }
        };
        builder.setTitle(locationDialogTitle);
        builder.setMessage(locationDialogMessage);
        builder.setPositiveButton(locationDialogPositiveButton, onClickListener);
        builder.setNegativeButton(locationDialogNegativeButton, onClickListener);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static void sendLogAuthorization(String logDialogTitle, String logDialogMessage, String logDialogPositiveButton, String logDialogNegativeButton, Activity currentActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE :
                        setCollectLogsAuthorization(false);
                        break;
                    case DialogInterface.BUTTON_POSITIVE :
                        setCollectLogsAuthorization(true);
                        break;
                }
            }
        };

        builder.setTitle(logDialogTitle);
        builder.setMessage(logDialogMessage);
        builder.setPositiveButton(logDialogPositiveButton, onClickListener);
        builder.setNegativeButton(logDialogNegativeButton, onClickListener);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static void pushAuthorization(String pushDialogTitle, String pushDialogMessage, String pushDialogPositiveButton, String pushDialogNegativeButton, Activity currentActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE :
                        setPushAuthorization(false);
                        break;
                    case DialogInterface.BUTTON_POSITIVE :
                        setPushAuthorization(true);
                        break;
                }
            }
        };

        builder.setTitle(pushDialogTitle);
        builder.setMessage(pushDialogMessage);
        builder.setPositiveButton(pushDialogPositiveButton, onClickListener);
        builder.setNegativeButton(pushDialogNegativeButton, onClickListener);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static boolean isApplicationInDebug() {
        // Reads the FLAG_DEBUGGABLE bit of the app's own ApplicationInfo, so it follows the
        // android:debuggable setting of the built package.
        return ( 0 != ( INSTANCE.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) ) ;
    }

    public static float getSessionTimeout() {
        // Same value as getMaximumBackgroundTimeWithinSession, in seconds, widened from int to
        // float.
        return Configuration.getMaximumBackgroundTimeWithinSession();
    }

    public static String getSdkVersion() {
        return "3.3.0-SNAPSHOT";
    }

    public static String getSdkPlatform() {
        return DorbeVexSettings.DORBEVEX_SDK_PLATFORM;
    }

    /**
     * Offset from UTC in seconds at the current instant, daylight saving included: a zone two
     * hours ahead gives 7200000 ms, returned as 7200.
     */
    public static int getTimezone() {
        TimeZone tz     = TimeZone.getDefault();
        Date now        = new Date();
        return tz.getOffset(now.getTime()) / 1000;
    }

    public static int getMaximumBackgroundTimeWithinSession() {
        return INSTANCE.sessionDuration;
    }

    public static void setMaximumBackgroundTimeWithinSession(int sessionTimeInSeconds) {
        INSTANCE.sessionDuration = sessionTimeInSeconds;
    }

    public static String getUserId() {
        return INSTANCE.settings.getString(CUSTOMER_ID, null);
    }

    public static void saveUserId(String UserId) {
        // Passing null removes the stored id, so getUserId returns null afterwards.
        INSTANCE.savePreference(CUSTOMER_ID, UserId);
    }

    public static boolean getCollectLogsAuthorization() {
        return INSTANCE.settings.getBoolean(SETTING_COLLECT_LOGS_AUTHORIZATION, DorbeVexSettings.DEFAULT_COLLECT_LOGS_AUTHORIZATION);
    }

    /**
     * Location-log capability is the AND of both flags, so changing this one can flip it: with
     * location consent on, turning logs from true to false moves canCollectLocationLogs from true
     * to false and listeners receive false. An opt-in or opt-out entry is logged either way, which
     * requires Hub to be initialized.
     */
    public static void setCollectLogsAuthorization(boolean value) {
        boolean oldCanCollectLocationLogs = canCollectLocationLogs();
        INSTANCE.savePreference(SETTING_COLLECT_LOGS_AUTHORIZATION, value);
        boolean newCanCollectLocationLogs = canCollectLocationLogs();
        if(oldCanCollectLocationLogs != newCanCollectLocationLogs) {
            triggerOnCanCollectLocationLogsChanged(newCanCollectLocationLogs);
        }
        String name = (value ? "FALogNameUserOptedIn" : "FALogNameUserOptedOut");
        Hub.getLogManager().log(Log.Type.AUTOMATIC, name);
    }

    public static boolean getCollectLocationLogsAuthorization() {
        return INSTANCE.settings.getBoolean(SETTING_COLLECT_LOCATION_LOGS_AUTHORIZATION, DorbeVexSettings.DEFAULT_COLLECT_LOCATION_LOGS_AUTHORIZATION);
    }

    /**
     * Listeners fire only if the combined capability changes; with general log consent off,
     * toggling this flag notifies nobody.
     */
    public static void setCollectLocationLogsAuthorization(boolean value) {
        boolean oldCanCollectLocationLogs = canCollectLocationLogs();
        INSTANCE.savePreference(SETTING_COLLECT_LOCATION_LOGS_AUTHORIZATION, value);
        boolean newCanCollectLocationLogs = canCollectLocationLogs();

        if(oldCanCollectLocationLogs != newCanCollectLocationLogs) {
            triggerOnCanCollectLocationLogsChanged(newCanCollectLocationLogs);
        }
    }

    private static void triggerOnCanCollectLocationLogsChanged(boolean canCollectLogs) {

        for(ConfigurationChangeListener listener: INSTANCE.listeners) {
            listener.onCanCollectLocationLogsChanged(canCollectLogs);
        }

    }

    public static boolean canCollectLocationLogs() {

        return getCollectLogsAuthorization() && getCollectLocationLogsAuthorization();

    }

    public static boolean canCollectLogs() {
        return getCollectLogsAuthorization();
    }

    public static boolean getPushAuthorization() {
        return INSTANCE.settings.getBoolean(SETTING_PUSH_AUTHORIZATION, DorbeVexSettings.DEFAULT_PUSH_AUTHORIZATION);
    }

    @SuppressLint("CommitPrefEdits")
    public static void setPushAuthorization(boolean value) {
        // Nothing is written or synced when the value is unchanged; on a change the sent flag is
        // cleared so the sync posts the token again with the new consent.
        boolean oldValue = INSTANCE.settings.getBoolean(SETTING_PUSH_AUTHORIZATION, DorbeVexSettings.DEFAULT_PUSH_AUTHORIZATION);
        if(oldValue != value) {
            SharedPreferences.Editor editor = INSTANCE.settings.edit();
            editor.putBoolean(SETTING_PUSH_AUTHORIZATION, value);
            editor.putBoolean(SETTING_DEVICE_TOKEN_SENT, false);
            PrefsUtils.commitOrApply(editor);
            RequestService.syncPushToken(INSTANCE.context);
        }
    }

    @SuppressLint("CommitPrefEdits")
    synchronized public static String getDeviceToken() {

        // Integer.MIN_VALUE marks no stored build, which never equals a real build number or the
        // -1 fallback, so a missing entry also clears the token entries. Example: token saved
        // under build 41 and app updated to 42, so the token, its build and sent flag are removed
        // and null is returned.
        int storedBuildNumber = INSTANCE.settings.getInt(SETTING_DEVICE_TOKEN_VERSION, Integer.MIN_VALUE);
        int currentBuildNumber = getBuildNumber();
        if(storedBuildNumber != currentBuildNumber) {
            Ln.d(TAG, "Build number changes (previous : " + storedBuildNumber + " - current : " + currentBuildNumber + ")");
            SharedPreferences.Editor editor = INSTANCE.settings.edit();
            editor.remove(SETTING_DEVICE_TOKEN);
            editor.remove(SETTING_DEVICE_TOKEN_VERSION);
            editor.remove(SETTING_DEVICE_TOKEN_SENT);
            PrefsUtils.commitOrApply(editor);
        }

        return INSTANCE.settings.getString(SETTING_DEVICE_TOKEN, null);
    }

    synchronized public static boolean isDeviceTokenSent() {

        return INSTANCE.settings.getBoolean(SETTING_DEVICE_TOKEN_SENT, false);

    }

    synchronized public static void setDeviceTokenSent(boolean value) {
        INSTANCE.savePreference(SETTING_DEVICE_TOKEN_SENT, value);
    }

    @SuppressLint("CommitPrefEdits")
    synchronized public static void setDeviceToken(String token) {
        // A missing upload time reads as 0, so the first non-null token always passes the age
        // check.
        String oldDeviceToken = INSTANCE.settings.getString(SETTING_DEVICE_TOKEN, null);
        long lastUploadTimestamp = INSTANCE.settings.getLong(SETTING_DEVICE_TOKEN_LAST_UPLOAD, 0);
        long currentTimestamp = System.currentTimeMillis();

        // A null token is never stored. A non-null token is rewritten and synced when it differs
        // from the stored one or when more than 3600000 ms passed since the last upload: same
        // token at last upload plus 3600001 ms rewrites, at plus 1000 ms it does nothing.
        if((token != null && !token.equals(oldDeviceToken)) ||
                (token != null && oldDeviceToken == null) ||
                (token != null && currentTimestamp > (lastUploadTimestamp + 3600000)) // 1h
                ) {
            SharedPreferences.Editor editor = INSTANCE.settings.edit();
            editor.putString(SETTING_DEVICE_TOKEN, token);
            // Records the build the token belongs to, so getDeviceToken drops it after an app
            // update.
            editor.putInt(SETTING_DEVICE_TOKEN_VERSION, getBuildNumber());
            editor.putLong(SETTING_DEVICE_TOKEN_LAST_UPLOAD, currentTimestamp);
            editor.putBoolean(SETTING_DEVICE_TOKEN_SENT, false);
            PrefsUtils.commitOrApply(editor);
            RequestService.syncPushToken(INSTANCE.context);
        }
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(INSTANCE.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceType() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOs() {
        return Build.VERSION.RELEASE;
    }

    public static String getLang() {
        return INSTANCE.context.getResources().getConfiguration().locale.toString();
    }

    public static String getMcc() {
        // Mobile country code from the resource configuration; yields "0" when the configuration
        // has none, as does getMnc for the network code.
        return Integer.toString(INSTANCE.context.getResources().getConfiguration().mcc);
    }

    public static String getMnc() {
        return Integer.toString(INSTANCE.context.getResources().getConfiguration().mnc);
    }

    /**
     * True if any listed path exists on the device; any error while probing gives false.
     */
    public static boolean isJailbroken() {
        boolean result = false;
        try {
            String listOfRootedFiles[] = new String[]{"/system/bin/su","/system/xbin/su","/sbin/su","/system/su","/system/bin/.ext/.su","/system/usr/we-need-root/su-backup","/system/xbin/mu","/system/app/Superuser.apk"};
            for (int i = 0; i < listOfRootedFiles.length; i++) {
                result = result || new File(listOfRootedFiles[i]).exists();
            }
        } catch(Throwable t) {
            return false;
        }
        return result;
    }

    public static String getBundleId() {
        return INSTANCE.context.getPackageName();
    }

    public static String getBundleVersionName() {
        PackageInfo pi = INSTANCE.getPackageInfo();
        return pi != null ? pi.versionName : null;
    }

    public static int getBuildNumber() {
        PackageInfo pi = INSTANCE.getPackageInfo();
        // -1 when package info could not be loaded.
        return pi != null ? pi.versionCode : -1;
    }

    /**
     * Computed on first call and kept for the life of the process.
     */
    public static String getInterfaceIdiom() {
        if(INSTANCE.interfaceIdiom != null) {
            return INSTANCE.interfaceIdiom;
        }

        INSTANCE.interfaceIdiom = INSTANCE.determineInterfaceIdiom();
        return INSTANCE.interfaceIdiom;
    }

    public static int getAppLaunchCount() {
        return INSTANCE.settings.getInt(SETTING_APP_LAUNCH_COUNT, 0);
    }

    public static void incrementAppLaunchCount() {
        int launchCount = getAppLaunchCount();
        INSTANCE.savePreference(SETTING_APP_LAUNCH_COUNT, launchCount + 1);
    }

    /**
     * Builds the pack on first use only; callers hold the class lock through the synchronized URL
     * getters.
     */
    private void initUrlPack() {

        if(INSTANCE.urlPack == null) {
            INSTANCE.urlPack = this.getUrls();
        }

    }

    private UrlPack getUrls() {

        UrlPack urlPack = new UrlPack();
        // prod urls
        String testPlatform = getTestPlatformUrl();
        // The test-platform meta-data is read once here, so changing it later in the process has
        // no effect on the cached URLs.
        urlPack.serviceDomain = url(testPlatform, DorbeVexSettings.SERVICE_DOMAIN_PROD);
        urlPack.sessionId = url(testPlatform, DorbeVexSettings.SERVICE_ID_PROD);
        urlPack.sendLog = url(testPlatform, DorbeVexSettings.SEND_LOGS_PROD);
        urlPack.campaigns = url(testPlatform, DorbeVexSettings.CAMPAIGNS_PROD);
        urlPack.notifications = url(testPlatform, DorbeVexSettings.NOTIFICATION_PROD);
        urlPack.attribute = url(testPlatform, DorbeVexSettings.SEND_ATTRIBUTE_PROD);


        return urlPack;
    }

    /**
     * With the app's meta-data URL_BUILD_PACK_TEST_PLATFORM, a base URL such as
     * http://127.0.0.1:8931, every endpoint moves there with its prod host as the first part of
     * the path: https://%s.analytics-sdk.example/api/logs becomes
     * http://127.0.0.1:8931/%s.analytics-sdk.example/api/logs. Without it the prod URL stays.
     */
    private static String url(String testPlatform, String prodUrl) {
        return testPlatform == null ? prodUrl : prodUrl.replaceFirst("^https://", testPlatform + "/");
    }

    private String getTestPlatformUrl() {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Returns null when the app has no meta-data bundle or no such key, which keeps prod
            // URLs.
            return metaData == null ? null : metaData.getString(DorbeVexSettings.URL_BUILD_PACK_TEST_PLATFORM);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private synchronized PackageInfo getPackageInfo() {
        if(packageInfo == null) {
            packageInfo = loadPackageInfo();
        }
        return packageInfo;
    }

    private PackageInfo loadPackageInfo() {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Ln.e(TAG, "cannot load version name", e);
        }
        return pi;
    }

    private String determineInterfaceIdiom() {
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Physical size in inches from pixels over dots per inch on each axis. Example: 1080
            // by 1920 pixels at 480 dpi gives 2.25 by 4 inches, a diagonal of about 4.59, so
            // phone; 1600 by 2560 at 320 dpi gives 5 by 8, about 9.43, so tablet.
            float screenWidth = dm.widthPixels / dm.xdpi;
            float screenHeight = dm.heightPixels / dm.ydpi;

            double measuredSize = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));

            // high probability of a tablet users if more than 6in
            if (measuredSize >= 6) {
                return IDIOM_TABLET;
            }

        }
        catch(Exception e) {
            // Any failure reading display metrics falls through to the phone idiom.
            Ln.e(TAG, "An issue occured when determining idioms", e);
        }

        // probably a telephone if less than 6in
        return IDIOM_PHONE;
    }

    @SuppressLint("CommitPrefEdits")
    private void savePreference(String key, String value) {

        // Each save commits a single key through its own editor; a null string removes the key
        // rather than storing null.
        SharedPreferences.Editor editor = settings.edit();

        if(value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }

        PrefsUtils.commitOrApply(editor);

    }

    @SuppressLint("CommitPrefEdits")
    private void savePreference(String key, boolean value) {

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);

        PrefsUtils.commitOrApply(editor);

    }

    @SuppressLint("CommitPrefEdits")
    private void savePreference(String key, int value) {

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);

        PrefsUtils.commitOrApply(editor);

    }

    @SuppressLint("CommitPrefEdits")
    private void deletePreference(String key) {

        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);

        PrefsUtils.commitOrApply(editor);

    }



    /**
     * Resolved endpoint URLs, filled once by getUrls and read by the synchronized URL getters.
     */
    private static class UrlPack {

        public String serviceDomain;
        public String sessionId;
        public String sendLog;
        public String campaigns;
        public String notifications;
        public String attribute;

    }

}
