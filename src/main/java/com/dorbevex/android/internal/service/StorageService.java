/*
 * Records analytics logs and sessions in the database on a background worker, and runs campaign
 * triggering for qualifying logs. Callers use the static helpers, which only pack an action and
 * extras into an intent; onHandleIntent unpacks them on the IntentService worker thread and
 * dispatches to private methods of the same name. onCreate must have set up the database and
 * campaign manager first, and every handler shares them. A stored log may reload campaigns, show
 * or mark them viewed, and then notify RequestService. Closing sessions goes back through the same
 * private log path to write an end-session log.
 */
package com.dorbevex.android.internal.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.campaign.CampaignTriggerManager;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.PermissionsUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * IntentService queues intents and handles them one at a time on one worker thread, so the
 * handlers here never run concurrently with each other.
 */
public class StorageService extends IntentService {
    private static final String TAG = StorageService.class.getName();

    /**
     * Each action constant pairs with the extras its static helper writes, and onHandleIntent
     * reads them back under the same keys.
     */
    public final static String ACTION_LOG = "com.dorbevex.internal.storage.LOG";
    public final static String EXTRA_SESSION_LOCAL_ID = "com.dorbevex.internal.storage.SESSION_LOCAL_ID";
    public final static String EXTRA_USER_ID = "com.dorbevex.internal.storage.USER_ID";
    public final static String EXTRA_LOG_DATE = "com.dorbevex.internal.storage.DATE";
    public final static String EXTRA_LOG_TYPE = "com.dorbevex.internal.storage.LOG_TYPE";
    public final static String EXTRA_LOG_NAME = "com.dorbevex.internal.storage.NAME";
    public final static String EXTRA_LOG_DETAILS = "com.dorbevex.internal.storage.DETAILS";

    public final static String ACTION_ADD_SESSION = "com.dorbevex.internal.storage.ADD_SESSION";
    public final static String EXTRA_SESSION_START_DATE = "com.dorbevex.internal.storage.SESSION_START_DATE";

    public final static String ACTION_CLOSE_SESSIONS = "com.dorbevex.internal.storage.CLOSE_SESSIONS";

    public final static String ACTION_UPDATE_USER_ID_FOR_SESSION_LOGS =
            "com.dorbevex.internal.storage.UPDATE_USER_ID_FOR_SESSION_LOGS";

    /**
     * Both fields are assigned in onCreate, which the framework runs before any onHandleIntent
     * call.
     */
    private Database database;
    private CampaignTriggerManager manager;

    /**
     * Compared in isValid against the log's raw data length; a log over the limit is dropped
     * whole, not truncated.
     */
    private static int MAX_LOG_NAME_PLUS_DETAIL_BYTES = 60000;

    public StorageService() {
        super("StorageService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialisation comes first because the next lines read the database and geofence
        // register from Hub.
        DorbeVex.initIfNecessary(getApplicationContext());
        this.database = Hub.getDatabase();
        this.manager = new CampaignTriggerManager(database);
        // Loaded here so the geofencing areas can be registered at start; log reloads the
        // campaigns again before each trigger run.
        this.manager.loadCampaigns();
        Hub.getGeofencingLocationRegister().registerGeofences(manager.getAllGeofencingAreas());
    }

    /**
     * Runs on the caller's thread and stores nothing itself. When details is null the details
     * extra is left out of the intent.
     */
    public static void log(Context context, long sessionLocalId, String userId, long date, int type,
                           String name, Details details) {
        Intent intent = new Intent(context, StorageService.class);
        intent.setAction(ACTION_LOG);
        intent.putExtra(EXTRA_SESSION_LOCAL_ID, sessionLocalId);
        intent.putExtra(EXTRA_LOG_TYPE, type);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_LOG_DATE, date);
        intent.putExtra(EXTRA_LOG_NAME, name);
        if (details != null) {
            String storedDetails = details.forStorage();
            intent.putExtra(EXTRA_LOG_DETAILS, storedDetails);
        }

        context.startService(intent);
    }

    public static void addSession(Context context, long sessionLocalId, long startTime) {
        Intent intent = new Intent(context, StorageService.class);
        intent.setAction(ACTION_ADD_SESSION);
        intent.putExtra(EXTRA_SESSION_LOCAL_ID, sessionLocalId);
        intent.putExtra(EXTRA_SESSION_START_DATE, startTime);

        context.startService(intent);
    }

    public static void closeSessions(Context context) {
        Intent intent = new Intent(context, StorageService.class);
        intent.setAction(ACTION_CLOSE_SESSIONS);

        context.startService(intent);
    }

    public static void updateUserIdForSessionLogs(Context context, long sessionLocalId, String userId) {
        Intent intent = new Intent(context, StorageService.class);
        intent.setAction(ACTION_UPDATE_USER_ID_FOR_SESSION_LOGS);
        intent.putExtra(EXTRA_SESSION_LOCAL_ID, sessionLocalId);
        intent.putExtra(EXTRA_USER_ID, userId);

        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // getExtras is null for a closeSessions intent, which is safe because only the branches
        // whose helpers always add extras dereference it. An unknown action is ignored.
        Bundle extras = intent.getExtras();
        if (ACTION_LOG.equals(action)) {
            long sessionLocalId = extras.getLong(EXTRA_SESSION_LOCAL_ID);
            String userId = extras.getString(EXTRA_USER_ID);
            long date = extras.getLong(EXTRA_LOG_DATE);
            int type = extras.getInt(EXTRA_LOG_TYPE);
            String name = extras.getString(EXTRA_LOG_NAME);
            Details details = Details.buildFromFAJSON(extras.getString(EXTRA_LOG_DETAILS));

            log(sessionLocalId, userId, date, type, name, details);
        } else if (ACTION_ADD_SESSION.equals(action)) {
            long sessionLocalId = extras.getLong(EXTRA_SESSION_LOCAL_ID);
            long startDate = extras.getLong(EXTRA_SESSION_START_DATE);

            this.addSession(sessionLocalId, startDate);
        } else if (ACTION_CLOSE_SESSIONS.equals(action)) {
            this.closeSessions();
        } else if (ACTION_UPDATE_USER_ID_FOR_SESSION_LOGS.equals(action)) {
            long sessionLocalId = extras.getLong(EXTRA_SESSION_LOCAL_ID);
            String userId = extras.getString(EXTRA_USER_ID);

            this.updateUserIdForSessionLogs(sessionLocalId, userId);
        }
    }

    private void log(long sessionLocalId, String userId, long date, int type, String name,
                     Details details) {
        // A session id of -1 means no session: the log is dropped with a warning, with no storage,
        // no campaign work and no RequestService call.
        if (sessionLocalId == -1) {
            Ln.w(TAG, "No session, discarding log \"" + name + "\"");
        } else {
            Log log = new Log();
            log.setType(type);
            log.setName(name);
            log.setDetails(details);
            log.setDate(new Date(date));
            log.setUserId(userId);
            log.setSessionLocalId(sessionLocalId);

            // A log that fails validation is neither stored nor used for campaigns.
            if (isValid(log)) {
                database.insertLog(log);

                // The start-session log also satisfies the trigger condition below, so the launch
                // count and campaign reset happen before campaigns are reloaded for it.
                if ("FALogNameStartSession".equalsIgnoreCase(log.getName())) {
                    Configuration.incrementAppLaunchCount();
                    database.resetCampaignsForNewSession();
                }

                // Campaign triggering runs for non-automatic logs and for a few specific log names
                if (log.getType() != Log.Type.AUTOMATIC ||
                        "FALogNameUserEnteredArea".equalsIgnoreCase(log.getName()) ||
                        "FALogNameUserExitedArea".equalsIgnoreCase(log.getName()) ||
                        "FALogNameStartSession".equalsIgnoreCase(log.getName()) ||
                        "FALogNameDidReceiveTheCampaign".equalsIgnoreCase(log.getName())) {
                    // May be null when no location source yields a value; it is passed to the
                    // manager as is.
                    Location location = getLocation();

                    // Reloaded on every run, after any reset just made through the database. The
                    // triggered list is collected before trigUnlessEventForLog runs, and the
                    // cancelled list after it.
                    manager.loadCampaigns();
                    manager.incrementEventCountForLog(log, location);
                    List<Campaign> campaigns = manager.processTriggeredCampaigns(location);
                    manager.trigUnlessEventForLog(log, location);
                    List<Campaign> immediatelyCanceledCampaigns = manager.processCanceledCampaigns();

                    // Campaigns both triggered and cancelled by this same log are not shown but
                    // marked viewed. The intersection is taken on a copy before removeAll changes
                    // the original list; reversing the order would leave it empty.
                    List<Campaign> shouldBeMarkedAsViewedCampaigns = new ArrayList<>(campaigns);
                    shouldBeMarkedAsViewedCampaigns.retainAll(immediatelyCanceledCampaigns);

                    // Example: triggered [A, B, C] and cancelled [B, D] give [B] to mark as viewed
                    // and [A, C] to display; D is in neither loop.
                    campaigns.removeAll(immediatelyCanceledCampaigns);

                    for (Campaign campaign : campaigns) {
                        CampaignService.displayCampaign(this, campaign.getIdentifier());
                    }

                    for (Campaign campaign : shouldBeMarkedAsViewedCampaigns) {
                        // For every-time campaigns the triggered flag is cleared on the in-memory
                        // object before it is passed to markCampaignAsViewed.
                        if (campaign.isEveryTime()) {
                            campaign.setTriggered(false);
                        }

                        database.markCampaignAsViewed(campaign);
                    }
                }

                // Called for every stored log, whether or not the trigger block ran.
                RequestService.pendingAdded(this, false);
            }
        }
    }



    /**
     * Sources are tried in order: Play Services fused location, GPS last-known with fine
     * permission, then network last-known with coarse permission. The first two fall through on
     * null, but the network result is returned even when null. Without any permission the result
     * is null.
     */
    private Location getLocation() {
        if (this.shouldRequestGooglePlayServiceForLocation()) {
            Location location = findLocationFromGooglePlayServices();
            if (location != null) {
                return location;
            }
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // A SecurityException, such as a permission revoked between the check and the call, falls
        // through to the next source.
        try {
            if (PermissionsUtils.hasFineLocationPermission(this)) {
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    return location;
                }
            }
        }
        catch (SecurityException ignored) {}

        try {
            if (PermissionsUtils.hasCoarseLocationPermission(this)) {
                return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        catch (SecurityException ignored) {}

        return null;
    }

    /**
     * Play Services is tried only when some location permission is granted and the platform is
     * Gingerbread or later.
     */
    private boolean shouldRequestGooglePlayServiceForLocation() {
        return PermissionsUtils.hasGrantedLocationPermission(this)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Returns null when the connection fails or the fused provider has no last location.
     */
    private Location findLocationFromGooglePlayServices() {
        Location location = null;

        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .build();

        // Blocks until connected. This is acceptable only because onHandleIntent runs on the
        // IntentService worker thread. Disconnect is called whether or not the connect succeeded.
        ConnectionResult connectionResult = googleApiClient.blockingConnect();

        if (connectionResult.isSuccess()) {
            location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }
        googleApiClient.disconnect();

        return location;
    }

    /**
     * Only inserts the session row; it writes no start-session log.
     */
    private void addSession(long sessionLocalId, long startDate) {
        Session session = new Session();
        session.setLocalId(sessionLocalId);
        session.setStartDate(new Date(startDate));
        database.insertSession(session);
    }

    /**
     * Only sessions that are not yet closed are processed; null entries are logged and skipped
     * without stopping the loop.
     */
    private void closeSessions() {
        Ln.d(TAG, "Closing all previous sessions");
        List<Session> sessions = database.getSessions();

        for (Session session : sessions) {
            if (session != null) {
                if (!session.isClosed()) {
                    Ln.d(TAG, "closing session : " + session);
                    closeSession(session.getLocalId());
                } else {
                    Ln.d(TAG, "session already closed, do nothing :" + session);
                }
            } else {
                Ln.e(TAG, "Null session");
            }
        }
    }

    private void updateUserIdForSessionLogs(long sessionLocalId, String userId) {
        // The database method takes the user id first and the session id second, the reverse of
        // this method's parameters.
        database.updateLogUserIdForSession(userId, sessionLocalId);
    }

    /**
     * The name check runs first, so an empty name is rejected before its size is measured. With
     * the 60000 limit, a raw length of 60000 passes and 60001 is rejected.
     */
    private static boolean isValid(Log log) {
        String name = log.getName();
        if (TextUtils.isEmpty(name)) {
            Ln.e(TAG,
                    "This log has a null or empty name, " +
                    "this should not happen, this log will not be saved.\nName : " +
                    name
            );
            return false;
        } else if (log.getRawDataLength() > MAX_LOG_NAME_PLUS_DETAIL_BYTES) {
            Ln.e(TAG,
                    "This log is too big, " +
                    "name + details exceed current SDK limit : " + MAX_LOG_NAME_PLUS_DETAIL_BYTES +
                    " Bytes \nName : " + name +
                    "\nDetails : " + log.getDetails());
            return false;
        }
        return true;
    }

    /**
     * The end date and end log are written before the session is marked closed. A result of zero
     * or less is only logged; no exception is raised.
     */
    private void closeSession(long sessionLocalId) {
        updateEndDateAndUpdateLogs(sessionLocalId);

        int result = database.markSessionClosed(sessionLocalId);

        if (result <= 0) {
            Ln.e(TAG, "Failed to close session " + sessionLocalId + " : " + result);
        }
    }

    private void updateEndDateAndUpdateLogs(long sessionLocalId) {
        Session session = database.getSession(sessionLocalId);
        // With no stored session, no end log is written, yet closeSession still calls
        // markSessionClosed afterwards.
        if (session == null) {
            Ln.d(TAG, "update duration/end_date: no session with local id '" + sessionLocalId + "'");
        } else {
            List<Log> logs = database.getLogsForSession(sessionLocalId);

            session.setLogs(logs);

            // A session that already has an end-session log is left as is, so closing it never
            // writes a second one.
            if (!session.hasEndSessionLog()) {
                session.updateEndDate();
                // Closing a session writes a system end log. Not being automatic, it also runs
                // campaign triggering and notifies RequestService. It carries the session's
                // computed end date and no user id.
                log(sessionLocalId, null, session.getEndDate().getTime(), Log.Type.SYSTEM,
                        "FALogNameEndSession", null);
            }
        }
    }

}
