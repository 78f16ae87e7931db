/*
 * Keeps the geofences registered with Location Services in step with the list a caller passes,
 * remembering the request ids last registered in SharedPreferences. registerGeofences compares the
 * new list with the stored ids, removes ids no longer present, adds new geofences with a
 * PendingIntent that broadcasts ACTION_GEOFENCING to FaSdkReceiver, and stores the new id list.
 * forgetRegisteredGeofences, called by FaSdkReceiver on boot, clears the stored ids. Without
 * Google Play services the constructor leaves all fields null and both public methods return
 * without acting.
 */
package com.dorbevex.android.internal.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.utils.ApiVersionChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.PermissionsUtils;
import com.dorbevex.android.internal.utils.PrefsUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeofencingLocationRegister {
    private static final String TAG = GeofencingLocationRegister.class.getName();

    /**
     * Registered ids live in one preference value as a comma-joined string, so an id that itself
     * contains a comma would be read back as several ids.
     */
    private static final String PREFS_NAME = "dorbevex_geofencing";
    private static final String KEY_LOADED_GEOFENCES = "LOADED_GEOFENCES";
    private static final String KEY_SEPARATOR = ",";

    private final Context context;
    private final GoogleApiClient googleApiClient;
    private final SharedPreferences prefs;

    /**
     * The client connects here only if fine location permission is already held; nothing else in
     * this class calls connect, so without the permission at this moment registerGeofences stays
     * inactive for this instance.
     */
    public GeofencingLocationRegister(Context context) {
        if (!ApiVersionChecker.supportGooglePlayService()) {
            googleApiClient = null;
            prefs = null;
            this.context = null;
        } else {
            this.context = context;

            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            /*
            * Create a new location client, with callbacks that only log
            * the connection state.
            */
            GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    Ln.d(TAG, "GeofencingLocationClient is connected");
                }

                @Override
                public void onConnectionSuspended(int i) {
                    Ln.d(TAG, "GeofencingLocationClient is temporarily disconnected");
                }
            };
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
                /*
                 * Called by Location Services if the attempt to
                 * Location Services fails.
                 */
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    Ln.e(TAG, "GeofencingLocationClient connection failed " + connectionResult);
                }
            };
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .build();
            if (PermissionsUtils.hasFineLocationPermission(context)) {
                googleApiClient.connect();
            }
        }
    }

    /**
     * Connecting is asynchronous, so a call made before onConnected has fired finds the client not
     * connected, and registerGeofences then neither registers nor stores anything.
     */
    private boolean shouldRegisterForGeofence() {
        return ApiVersionChecker.supportGooglePlayService() && googleApiClient != null &&
                googleApiClient.isConnected() && PermissionsUtils.hasFineLocationPermission(context);
    }

    /**
     * Works on request ids only: with stored ids [a, b] and input geofences with ids [b, c], c is
     * added, a is removed, b is left alone, and [b, c] is stored. A geofence whose id is already
     * stored is not sent again even if its other settings changed.
     */
    public void registerGeofences(List<Geofence> geofences) {
        if (shouldRegisterForGeofence()) {
            List<String> loadedGeofenceRequestIds = loadGeofenceRequestIds();
            List<String> geofenceRequestIds = new ArrayList<>();
            List<Geofence> geofencesToAdd = new ArrayList<>();

            for (Geofence geofence : geofences) {
                String requestId = geofence.getRequestId();
                geofenceRequestIds.add(requestId);
                if (!loadedGeofenceRequestIds.contains(requestId)) {
                    geofencesToAdd.add(geofence);
                }
            }

            List<String> geofenceRequestIdsToRemove = new ArrayList<>();
            for (String requestId : loadedGeofenceRequestIds) {
                if (!geofenceRequestIds.contains(requestId)) {
                    geofenceRequestIdsToRemove.add(requestId);
                }
            }

            if (!geofencesToAdd.isEmpty() || !geofenceRequestIdsToRemove.isEmpty()) {
                Intent intent = FaSdkReceiver.getBroadCastIntent(context, FaSdkReceiver.ACTION_GEOFENCING);
                /*
                 * PendingIntent broadcast to FaSdkReceiver by Location Services
                 * when a geofence transition occurs.
                 */
                PendingIntent broadcastIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                if (!geofenceRequestIdsToRemove.isEmpty()) {
                    // The result of the removal is neither awaited nor checked.
                    LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofenceRequestIdsToRemove);
                }
                if (!geofencesToAdd.isEmpty()) {
                    // The ids are stored only once Location Services has added the geofences, so
                    // after a failed add they are all added again on the next call.
                    LocationServices.GeofencingApi.addGeofences(googleApiClient, geofencesToAdd, broadcastIntent)
                            .setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status status) {
                                    if (status.isSuccess()) {
                                        saveGeofenceRequestIds(geofenceRequestIds);
                                    }
                                }
                            });
                    // Returning here leaves the id list to be saved only by the callback above.
                    return;
                }
            }
            // Without geofences to add, the full input list is stored at once, without waiting
            // for the remove results.
            saveGeofenceRequestIds(geofenceRequestIds);
        }
    }

    /**
     * Called after a reboot, which clears every registered geofence: with no id stored, the next
     * call adds them all again.
     */
    @SuppressLint("CommitPrefEdits")
    public void forgetRegisteredGeofences() {
        // prefs is null only without Google Play services, where nothing was ever stored.
        if (prefs != null) {
            PrefsUtils.commitOrApply(prefs.edit().remove(KEY_LOADED_GEOFENCES));
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void saveGeofenceRequestIds(List<String> geofenceRequestIds) {
        String data = TextUtils.join(KEY_SEPARATOR, geofenceRequestIds);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_LOADED_GEOFENCES, data);
        PrefsUtils.commitOrApply(editor);
    }

    private List<String> loadGeofenceRequestIds() {
        List<String> geofenceRequestIds = new ArrayList<>();
        // No value means nothing was saved yet or it was cleared after boot; the empty list then
        // makes every input geofence count as new.
        String data = prefs.getString(KEY_LOADED_GEOFENCES, null);
        if (data != null) {
            geofenceRequestIds.addAll(Arrays.asList(data.split(KEY_SEPARATOR)));
        }
        return geofenceRequestIds;
    }
}
