package com.dorbevex.android.internal.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.network.NetworkUtils;
import com.dorbevex.android.internal.network.RequestManager;
import com.dorbevex.android.internal.object.Attribute;
import com.dorbevex.android.internal.object.AttributeManager;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.ApiVersionChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.PrefsUtils;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * This IntentService allows sending any request to the DorbeVex API.
 * No request is made on the UI thread.
 */
public class RequestService extends IntentService {

    private static final String TAG = RequestService.class.getName();

    public static final String ACTION_EXECUTE_PENDING_ACTIONS = "com.dorbevex.internal.request.EXECUTE_PENDING_ACTIONS";
    public static final String ACTION_PENDING_ADDED = "com.dorbevex.internal.request.PENDING_ADDED";
    public static final String ACTION_LOAD_CAMPAIGNS = "com.dorbevex.internal.request.LOAD_CAMPAIGNS";
    public static final String ACTION_SYNC_PUSH_TOKEN = "com.dorbevex.internal.request.SYNC_PUSH_TOKEN";
    public static final String ACTION_REGISTER_GCM = "com.dorbevex.internal.request.REGISTER_GCM";
    private static final String ACTION_FORCE_UPLOAD_ATTRIBUTE = "com.dorbevex.attribute.upload";

    public static final String EXTRA_ASAP = "com.dorbevex.internal.request.ASAP";
    public static final String EXTRA_DISPLAY_CAMPAIGN_IF_ANY = "com.dorbevex.internal.request.DISPLAY_CAMPAIGN_IF_ANY";

    // Units : bytes
    private static final int MAX_NB_OF_BYTES_TO_SEND_ON_EACH_REQUEST = 65000;
    // Units : messages
    private static final int MAX_NB_OF_LOGS_TO_SEND_ON_EACH_REQUEST = 100;
    // Units : sessions
    private static final int MAX_NB_OF_QUEUED_SESSIONS_BEFORE_FETCHING_DOMAIN_AGAIN = 3;

    /**
     * Milliseconds between two pending runs.
     */
    private static final int EXECUTE_PENDING_INTERVAL = 10000;
    /**
     * Milliseconds.
     */
    private static final int MIN_TIME_IN_MILLIS_BEFORE_FETCHING_DOMAIN_AGAIN = 30000;

    // Preferences
    private static final String PREFS_NAME = "dorbevex_pending";
    private static final String PREFS_GCM_REQUESTED = "com.dorbevex.prefs.GCM_REQUESTED";
    private static final String PREFS_LOAD_CAMPAIGNS_REQUESTED =
            "com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUESTED";
    private static final String PREFS_DOMAIN_URL = "com.dorbevex.prefs.DOMAIN_URL";
    private static final String PREFS_DOMAIN_URL_TIME = "com.dorbevex.prefs.DOMAIN_URL_TIME";
    private static final String PREFS_LAST_PENDING_EXECUTION_TIME =
            "com.dorbevex.prefs.PREFS_LAST_PENDING_EXECUTION_TIME";

    /**
     * Static so the flag survives between service instances, since an IntentService may be
     * destroyed and recreated between intents. True means an alarm has been scheduled and
     * executePendingActions has not yet run.
     */
    private static boolean alarmSet = false;
    /**
     * One cached PendingIntent per process, so set and cancel both use the same instance.
     */
    private static PendingIntent sendPendingLogsIntent = null;

    /**
     * Accessed only from onHandleIntent's single worker thread, so these fields are not locked;
     * Configuration is shared, so it is locked where read.
     */
    private String pendingPushToken;
    private boolean pendingPushAuthorized;
    private Database database;
    private RequestManager requestManager;
    private SharedPreferences prefs;

    public RequestService() {
        super("RequestService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Begin necessary preliminary processes
        DorbeVex.initIfNecessary(getApplicationContext());

        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        database = Hub.getDatabase();

        requestManager = new RequestManager();
    }

    public static void pendingAdded(Context context, boolean mustAlert) {
        Intent intent = new Intent(context, RequestService.class);
        intent.setAction(RequestService.ACTION_PENDING_ADDED);
        intent.putExtra(RequestService.EXTRA_ASAP, mustAlert);
        context.startService(intent);
    }

    public static void executePendingActions(Context context) {
        Intent intent = new Intent(context, RequestService.class);
        intent.setAction(RequestService.ACTION_EXECUTE_PENDING_ACTIONS);
        context.startService(intent);
    }

    public static void loadCampaigns(Context context, boolean displayCampaignIfAny) {
        Intent intent = new Intent(context, RequestService.class);
        intent.setAction(RequestService.ACTION_LOAD_CAMPAIGNS);
        intent.putExtra(RequestService.EXTRA_DISPLAY_CAMPAIGN_IF_ANY, displayCampaignIfAny);
        context.startService(intent);
    }

    public static void syncPushToken(Context context) {
        Intent intent = new Intent(context, RequestService.class);
        intent.setAction(RequestService.ACTION_SYNC_PUSH_TOKEN);
        context.startService(intent);
    }

    public static void executeUploadAttributesRequest(Context context) {
        Intent intent = new Intent(context, RequestService.class);
        intent.setAction(RequestService.ACTION_FORCE_UPLOAD_ATTRIBUTE);
        context.startService(intent);
    }

    public static void registerGcm(Context context) {
        Intent intent = new Intent(context, RequestService.class);
        intent.setAction(RequestService.ACTION_REGISTER_GCM);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Begin necessary preliminary processes
        DorbeVex.initIfNecessary(getApplicationContext());

        String action = intent.getAction();
        Bundle extras = intent.getExtras();

        boolean result = true;
        if (ACTION_PENDING_ADDED.equals(action)) {
            boolean asap = extras.getBoolean(EXTRA_ASAP);
            pendingAdded(asap);
        } else if (ACTION_EXECUTE_PENDING_ACTIONS.equals(action)) {
            executePendingActions();
        } else if (ACTION_LOAD_CAMPAIGNS.equals(action)) {
            boolean displayCampaignIfAny = extras.getBoolean(EXTRA_DISPLAY_CAMPAIGN_IF_ANY);
            result = loadCampaigns(displayCampaignIfAny);
        } else if (ACTION_SYNC_PUSH_TOKEN.equals(action)) {
            result = syncPushToken();
        } else if (ACTION_REGISTER_GCM.equals(action)) {
            result = registerGcm();
        } else if (ACTION_FORCE_UPLOAD_ATTRIBUTE.equals(action)) {
            result = uploadAttribute();
        }

        // Only the direct actions report failure here. pendingAdded and executePendingActions
        // leave result true because they schedule their own alarm.
        if (!result) {
            enablePendingAlarm();
        }
    }

    private void pendingAdded(boolean asap) {
        // Nothing is done without internet connectivity
        if (isConnectivityAvailable()) {
            // asap = As soon as possible
            if (asap) {
                // Send logs as soon as possible
                cancelExecutePendingActionsAlarm(this);
                // Any scheduled alarm is cancelled first so it does not trigger a second run right
                // after this one.
                executePendingActions();
            } else {
                // Send logs after a some time to avoid to send a request after each log added
                enablePendingAlarm();
            }
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void executePendingActions() {
        Ln.d(TAG, "executePendingActions()");

        // Cleared before anything else so that a failure later in this same run can schedule a new
        // alarm; while alarmSet is true, enablePendingAlarm does nothing.
        alarmSet = false;
        // Memorize the last pending execution
        PrefsUtils.commitOrApply(prefs.edit()
                .putLong(PREFS_LAST_PENDING_EXECUTION_TIME, System.currentTimeMillis()));

        boolean somePendingActionsRemaining = false;
        boolean canExecute = true;
        if (!isConnectivityAvailable()) {
            Ln.d(TAG, "Cannot execute pending actions, no connectivity");
        } else {
            if (!loadDomainUrl(true)) {
                Ln.d(TAG, "Cannot execute pending actions, no valid domain URL");
                // No more valid domain URL
                somePendingActionsRemaining = true;
                canExecute = false;
            }

            if (canExecute) {
                // Register to GCM if needed
                somePendingActionsRemaining |= !registerPendingGcm();

                // Sync push token if needed
                somePendingActionsRemaining |= !syncPushToken();

                // Load sessionIds if needed
                somePendingActionsRemaining |= !loadSessionIds();

                // Send logs if needed
                somePendingActionsRemaining |= !sendSomePendingLogs();
                
                // Load campaigns if needed
                somePendingActionsRemaining |= !loadPendingCampaigns();
            }

            // If something went wrong, postpone the treatment to a further time
            if (somePendingActionsRemaining) {
                enablePendingAlarm();
            }
        }
    }

    /**
     * Fetches a subdomain url if needed.
     *
     * @param checkForTime : if true, the url is also fetched again when many closed sessions are
     *                     queued and the last fetching is older than a certain time.
     * @return true if there is finally a valid subdomain url
     */
    @SuppressLint("CommitPrefEdits")
    private boolean loadDomainUrl(boolean checkForTime) {
        boolean result;
        String domainUrl = prefs.getString(PREFS_DOMAIN_URL, null);
        boolean firstFetching = domainUrl == null;
        long now = System.currentTimeMillis();
        boolean manyClosedSessions = !firstFetching && checkForTime
                && database.countClosedSessions() > MAX_NB_OF_QUEUED_SESSIONS_BEFORE_FETCHING_DOMAIN_AGAIN;
        long lastFetchingTime = prefs.getLong(PREFS_DOMAIN_URL_TIME, 0);
        boolean enoughTimeSinceLastFetching = now - lastFetchingTime > MIN_TIME_IN_MILLIS_BEFORE_FETCHING_DOMAIN_AGAIN;
        // && binds tighter than ||, so this reads firstFetching || (manyClosedSessions && enough
        // time). For example, 4 closed sessions (more than 3) with the last fetch 31 s ago
        // triggers a refetch; 3 closed sessions never do.
        if (firstFetching || manyClosedSessions && enoughTimeSinceLastFetching) {
            URL url = getUrl(Configuration.getSubdomainUrl());
            String dorbeVexId = Configuration.getDorbeVexId();
            domainUrl = requestManager.getUrlSubdomain(dorbeVexId, url);
            SharedPreferences.Editor editor = prefs.edit();
            // Both keys are removed together, so the next call sees a null URL and treats it as a
            // first fetch.
            if (TextUtils.isEmpty(domainUrl)) {
                editor.remove(PREFS_DOMAIN_URL);
                editor.remove(PREFS_DOMAIN_URL_TIME);
                result = false;
            } else {
                editor.putString(PREFS_DOMAIN_URL, domainUrl);
                editor.putLong(PREFS_DOMAIN_URL_TIME, now);
                result = true;
            }
            PrefsUtils.commitOrApply(editor);
        } else {
            result = true;
        }

        return result;
    }

    private boolean loadSessionIds() {
        boolean result = true;
        List<Session> sessionsWithoutSessionId = database.getSessionsWithoutSessionId();
        for (Session session : sessionsWithoutSessionId) {
            String sessionId = getNewSessionId();
            if (sessionId != null) {
                // A session whose ID request failed keeps no session ID and is picked up again on
                // the next run.
                database.setSessionId(session.getLocalId(), sessionId);
            } else {
                // Continue to set sessionIds if possible, but flag this failure
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns a sessionId (generated by the DorbeVex API).
     *
     * @return a sessionId or null, if the DorbeVex API returns an error
     */
    private String getNewSessionId() {
        String dorbeVexId = Configuration.getDorbeVexId();
        URL url = getUrl(Configuration.getSessionIdUrl());
        String jsonConfiguration = RequestManager.getJsonConfiguration();
        return requestManager.getSessionId(dorbeVexId, url, jsonConfiguration);
    }

    private boolean isPendingPushToken(String pushToken, boolean pushAuthorized) {
        // pushToken is non-null here; syncPushToken returns before reaching this when the token is
        // null.
        return pendingPushToken != null && pushToken.equals(pendingPushToken) && pushAuthorized == pendingPushAuthorized;
    }

    private void setPendingPushToken(String pushToken, boolean pushAuthorized) {
        pendingPushToken = pushToken;
        pendingPushAuthorized = pushAuthorized;
    }

    private void cancelPendingPushToken(String pushToken, boolean pushAuthorized) {
        if (isPendingPushToken(pushToken, pushAuthorized)) {
            pendingPushToken = null;
        }
    }

    private boolean syncPushToken() {
        boolean result = true;
        String pushToken;
        boolean pushAuthorized;
        // The sent flag, token and authorization are read under the same lock so they form one
        // consistent snapshot.
        synchronized (Configuration.class) {
            if (Configuration.isDeviceTokenSent()) {
                // Nothing to do
                return true;
            }

            pushToken = Configuration.getDeviceToken();
            if (pushToken == null) {
                // The push token is not generated yet
                return true;
            }
            pushAuthorized = Configuration.getPushAuthorization();
        }

        if (!isPendingPushToken(pushToken, pushAuthorized)) {
            result = sendPushTokenNow(pushToken, pushAuthorized);
        } // else is already pending : nothing to do

        return result;
    }

    private boolean sendPushTokenNow(String pushToken, boolean pushAuthorized) {
        String dorbeVexId = Configuration.getDorbeVexId();
        String deviceId = Configuration.getDeviceId();
        String bundleId = Configuration.getBundleId();
        URL url = getUrl(Configuration.getNotificationsUrl());

        // Marked pending before the request and cleared after it, so a failed pair is sent
        // again on the next sync.
        setPendingPushToken(pushToken, pushAuthorized);

        boolean result;
        boolean sent = requestManager.sendNotificationToken(dorbeVexId, url, deviceId, pushToken, bundleId, pushAuthorized);
        cancelPendingPushToken(pushToken, pushAuthorized);
        if (sent) {
            synchronized (Configuration.class) {
                // The token or authorization may have changed during the request. The sent flag is
                // set only if the pair just sent is still current, so a newer pair is still synced
                // later.
                if (pushToken.equals(Configuration.getDeviceToken())
                        && pushAuthorized == Configuration.getPushAuthorization()) {
                    Configuration.setDeviceTokenSent(true);
                }
            }
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    private boolean loadPendingCampaigns() {
        boolean result;
        if (!prefs.getBoolean(PREFS_LOAD_CAMPAIGNS_REQUESTED, false)) {
            result = true;
        } else {
            result = loadCampaigns(false);
        }

        return result;
    }

    @SuppressLint("CommitPrefEdits")
    private boolean loadCampaigns(boolean displayCampaignIfAny) {
        boolean result;
        // FROYO is API level 8; below it, loading is skipped and treated as done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // Campaigns are only handled on API 8 and above

            // Memorize the pending flag
            PrefsUtils.commitOrApply(prefs.edit().putBoolean(PREFS_LOAD_CAMPAIGNS_REQUESTED, true));

            if (!loadDomainUrl(false)) {
                result = false;
            } else {
                // Returns null in case of network error
                List<Campaign> campaigns = getCampaigns();
                // Cleared as soon as a request was made, whatever it returned. A null result from
                // a network error is therefore not retried through this flag.
                PrefsUtils.commitOrApply(prefs.edit().putBoolean(PREFS_LOAD_CAMPAIGNS_REQUESTED, false));
                if (campaigns == null) {
                    result = true;
                    Ln.d(TAG, "No Campaigns returned by API");
                } else {
                    // Check for each stored Campaign if there are not in the response (which means
                    // the Campaign has been deleted) in order to mark them as viewed
                    List<Campaign> currentCampaigns = database.getCurrentCampaigns();
                    for (Campaign currentCampaign : currentCampaigns) {
                        // contains relies on Campaign.equals to match stored campaigns with
                        // returned ones.
                        if (!campaigns.contains(currentCampaign)) {
                            currentCampaign.setViewed(true);
                            database.updateCampaign(currentCampaign);
                            database.deleteCampaignTriggers(currentCampaign);
                        }
                    }

                    for (Campaign campaign : campaigns) {
                        try {
                            // A negative insert result and a constraint exception are both treated
                            // as an existing campaign; the loop goes on with the next one.
                            if (database.insertCampaign(campaign) < 0) {
                                // The campaign already exists, nothing was inserted in the database
                                Log.d(TAG, "Campaign already exists in db : "
                                        + campaign.getIdentifier());
                            }
                        } catch (SQLiteConstraintException e) {
                            Ln.d(TAG, "Campaign already exists in db : "
                                    + campaign.getIdentifier());
                        }
                    }
                    if (displayCampaignIfAny) {
                        Ln.d(TAG, "notify campaigns updated");
                        CampaignService.campaignsUpdated(this);
                    }
                    result = true;
                }
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Returns the current campaigns for that user.
     *
     * @return null in case of network error, the list of campaigns else
     */
    private List<Campaign> getCampaigns() {
        String dorbeVexId = Configuration.getDorbeVexId();
        String deviceId = Configuration.getDeviceId();
        String lang = Configuration.getLang();
        String bundleId = Configuration.getBundleId();
        URL url = getUrl(Configuration.getCampaignsUrl());

        // Send the request
        return requestManager.getCampaigns(dorbeVexId, url, deviceId, lang, bundleId);
    }

    /**
     * Sends some logs.
     *
     * @return true if there is no log left
     */
    private boolean sendSomePendingLogs() {
        String dorbeVexId = Configuration.getDorbeVexId();
        URL url = getUrl(Configuration.getSendLogsUrl());

        // All data to send
        List<Session> sessions = new ArrayList<>();
        // All data we could get from the DB
        List<Session> databaseSessions = database.getSessions();

        // A false result means some logs were held back by the limits. It stays false after a
        // successful send, so the pending alarm is rescheduled for the rest.
        boolean result = prepareForSending(databaseSessions, sessions);

        // Send the request
        if (!requestManager.sendLogsToServer(dorbeVexId, url, sessions)) {
            // An error has occurred, nothing better to do
            result = false;
        } else {
            // The logs have been sent to the API
            // Mark them as sent in the DB
            for (Session session : sessions) {
                // Only the logs kept by prepareForSending are in each session, so only logs
                // actually sent are marked.
                for (com.dorbevex.android.internal.object.Log log : session.getNotSentLogs()) {
                    database.markLogSent(log);
                }
            }

            // Send attributes only if there is Logs sent successfully
            uploadAttribute();

            // Runs after marking, so closed sessions whose logs have all been sent are removed.
            deleteAllSentAndClosedSessions();
        }
        return result;
    }

    /**
     * Uploads the attribute changes queued in the database and removes them once the backend took
     * them.
     *
     * @return true if nothing is left to upload
     */
    private boolean uploadAttribute() {
        if (!loadDomainUrl(false)) {
            return false;
        }
        List<Attribute> attributes = database.getAttributes();
        URL url = getUrl(Configuration.getUploadAttributeUrl());
        String sort = AttributeManager.init(this).getSor();
        boolean result = requestManager.upload(Configuration.getDorbeVexId(), sort, url, attributes);
        if (result) {
            database.deleteOldestAttributes(attributes.size());
        }
        return result;
    }

    /**
     * Prepare the session list to send from the databaseSessions
     * This method will filter and remove the sessions that are over the limit for sending logs at one time
     *
     * @param databaseSessions List of all the sessions stored in the SQLite DB
     * @param sessions         The list of sessions to send
     * @return true if all the logs have been filtered and ready to send
     */
    private boolean prepareForSending(List<Session> databaseSessions, List<Session> sessions) {
        int maxNumberOfLogsLeft = RequestService.MAX_NB_OF_LOGS_TO_SEND_ON_EACH_REQUEST;

        boolean result = true;
        boolean stopProcessing = false;
        boolean sending = false;
        for (Session session : databaseSessions) {
            // Measured before this session is added to sessions; the bytes of the current session
            // are counted separately through sessionSize.
            int totalSessionSize = RequestManager.getSessionsByteSize(sessions);

            // Get all logs in the session (with a limit, to prevent having too many Log objects)
            // There are maxNumberOfLogsLeft Logs to retrieve from the DB
            // Try to get one more Log, in order to know if we exceed the maximum limit
            List<com.dorbevex.android.internal.object.Log> logs = database.getNotSentLogsForSession(session.getLocalId(),
                    maxNumberOfLogsLeft + 1);

            // Fetching one more log than allowed tells whether logs remain. For example, with 100
            // allowed, 101 returned means the extra one is dropped and result becomes false.
            if (logs.size() > maxNumberOfLogsLeft) {
                // If maximum limit reached, then we won't send all the Logs for that session
                logs.remove(logs.size() - 1);
                result = false;
            }

            // Only the logs to send are kept in the session
            List<com.dorbevex.android.internal.object.Log> sessionLogs = new ArrayList<>();
            // Replaces the session's logs with the list filled below, so getSessionByteSize
            // measures only the logs accepted so far.
            session.setLogs(sessionLogs);

            // Prepare the session with its logs to send
            for (com.dorbevex.android.internal.object.Log log : logs) {
                int sessionSize = RequestManager.getSessionByteSize(session);
                // Don't exceed the maximum expected size of data to send
                boolean sendingWillBeTooBig = maxNumberOfLogsLeft <= 0 || totalSessionSize
                        + sessionSize > MAX_NB_OF_BYTES_TO_SEND_ON_EACH_REQUEST;
                if (sendingWillBeTooBig && sending) {
                    // We have some data to send, let's do that first
                    result = false;
                    stopProcessing = true;
                    break;
                }
                sessionLogs.add(log);
                sending = true;
                maxNumberOfLogsLeft--;
            }

            // If there is some logs to send for this session
            if (!sessionLogs.isEmpty()) {
                sessions.add(session);
            }

            if (stopProcessing) {
                // We have some data to send, let's do that first
                break;
            }
        }
        Ln.d(TAG, "Found sessions to send : " + sessions);
        return result;
    }

    /**
     * Deletes all sent and closed sessions.
     */
    private void deleteAllSentAndClosedSessions() {
        List<Session> sessions = database.getSessions();
        for (Session session : sessions) {
            if (session.isClosed()) {
                session.setLogs(database.getLogsForSession(session.getLocalId()));
                // Sessions that never had any logs are kept.
                if (session.getNotSentLogs().size() == 0 && session.getLogs().size() > 0) {
                    // The session doesn't have unsent Log and it has logs
                    // Obviously, those logs have been sent
                    database.deleteSessionAndLogs(session);
                    Ln.d(TAG, "Deleted session and logs : " + session);
                }
            }
        }
    }

    private boolean isConnectivityAvailable() {
        return NetworkUtils.isActiveNetworkAvailable(this);
    }

    /**
     * Returns the URL of the implied host.
     *
     * @param urlString : the complete URL (the part of the URL that contains the host is a
     *                  formatted string)
     * @return an URL instance that represents the implied host
     */
    private URL getUrl(String urlString) {
        String domainUrl = prefs.getString(PREFS_DOMAIN_URL, null);
        // Every endpoint pattern gets the stored domain substituted in, which is why loadDomainUrl
        // must succeed before any request. With no stored domain, String.format inserts the text
        // "null".
        String formattedUrl = String.format(urlString, domainUrl);
        URL url;
        try {
            url = new URL(formattedUrl);
        } catch (MalformedURLException e) {
            Ln.e(TAG, "Cannot generate url", e);
            url = null;
        }
        return url;
    }

    private boolean registerPendingGcm() {
        boolean result;
        if (!prefs.getBoolean(PREFS_GCM_REQUESTED, false)) {
            result = true;
        } else {
            // Force to execute it, because it has been flagged as "pending"
            result = registerGcm();
        }
        return result;
    }

    @SuppressLint("CommitPrefEdits")
    private boolean registerGcm() {
        boolean result = false;
        // Remember for further connection
        PrefsUtils.commitOrApply(prefs.edit().putBoolean(PREFS_GCM_REQUESTED, true));

        if (loadDomainUrl(false)) {
            String registrationId = retrieveToken(Configuration.getGcmSenderId());
            if (registrationId != null) {
                Configuration.setDeviceToken(registrationId);
                // All has been done, nothing more to keep in SharedPreferences
                PrefsUtils.commitOrApply(prefs.edit().putBoolean(PREFS_GCM_REQUESTED, false));
            }
            // True whenever a domain URL is available, even without a token. In that case the
            // requested flag stays set, so registration is attempted again on the next pending
            // run.
            result = true;
        }

        return result;
    }

    private String retrieveToken(String senderId) {
        String token = null;
        // Use Google Play services to retrieve the push token
        if (ApiVersionChecker.checkPlayServices(this)) {
            try {
                InstanceID instanceID = InstanceID.getInstance(this);
                token = instanceID.getToken(senderId, "GCM");
                // A blank token is treated the same as no token.
                if (token == null || token.trim().length() == 0) {
                    token = null;
                }
            } catch (IOException e) {
                Ln.e(TAG, "Cannot retrieve registration Id", e);
            }
        } else {
            Ln.d(TAG, "Google PlayServices not available");
        }
        return token;
    }

    /**
     * Sets an alarm to trigger an {@link RequestService#ACTION_EXECUTE_PENDING_ACTIONS}.
     */
    private void enablePendingAlarm() {
        if (!alarmSet) {
            int delay;
            alarmSet = true;
            long lastSending = prefs.getLong(PREFS_LAST_PENDING_EXECUTION_TIME, 0);
            // 0 is the preference default, which means no pending run has been recorded yet.
            if (lastSending == 0) {
                // No need to wait, execute now
                delay = 0;
            } else {
                long now = System.currentTimeMillis();
                // Time left until 10 s have passed since the last run. For example, last run at
                // 1,000 and now 4,000 gives 1,000 + 10,000 - 4,000 = 7,000 ms; a run more than 10
                // s ago gives a negative delay, which setExecutePendingActionsAlarm raises to 0.
                delay = (int) (lastSending + EXECUTE_PENDING_INTERVAL - now);

            }
            setExecutePendingActionsAlarm(delay);
        }
    }

    private void setExecutePendingActionsAlarm(int delay) {
        // Keeps a past due time at now, so the alarm fires right away.
        if (delay < 0) {
            delay = 0;
        }
        Ln.d(TAG, "Set an 'execute pending actions' alarm with a delay of " + delay
                + "ms");
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getExecutePendingActionsIntent(this);
        long targetAlarm = System.currentTimeMillis() + delay;
        alarm.set(AlarmManager.RTC_WAKEUP, targetAlarm, pendingIntent);
    }

    public static void cancelExecutePendingActionsAlarm(Context context) {
        // Remove an existing alarm
        Ln.d(TAG, "Cancel any 'execute pending actions' alarm");
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getExecutePendingActionsIntent(context);
        alarm.cancel(pendingIntent);
    }

    private static PendingIntent getExecutePendingActionsIntent(Context context) {
        if (sendPendingLogsIntent == null) {
            Intent intent = new Intent(context, RequestService.class);
            intent.setAction(ACTION_EXECUTE_PENDING_ACTIONS);
            // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before creating this
            // one; because of the cache, that happens only on the first call in a process.
            sendPendingLogsIntent = PendingIntent.getService(context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return sendPendingLogsIntent;
    }

}
