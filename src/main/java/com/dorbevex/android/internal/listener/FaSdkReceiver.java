/*
 * Dispatches broadcasts by their action: session closing, connectivity changes, geofence
 * transitions, three kinds of notification action and device boot, each handed to a Hub manager,
 * PushManager or RequestService. onReceive calls DorbeVex.initIfNecessary with the application
 * context before any branch, so every Hub getter below runs after that call. getBroadCastIntent
 * builds the explicit intents that target this receiver, such as the one
 * GeofencingLocationRegister wraps in a PendingIntent for geofence transitions. An action matching
 * no branch is ignored.
 */
package com.dorbevex.android.internal.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.network.NetworkUtils;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.push.PushManager;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.utils.ApiVersionChecker;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

/**
 * Broadcast receiver implementation to listen network state change, sessions, notifications, geofencing events and reboots.
 */
public class FaSdkReceiver extends BroadcastReceiver {
    public static final String ACTION_SESSION = "com.dorbevex.android.session";
    public static final String ACTION_NETWORK = ConnectivityManager.CONNECTIVITY_ACTION;

    public static final String ACTION_NOTIFICATION = "com.dorbevex.android.notification.content";
    public static final String ACTION_NOTIFICATION_BUTTON = "com.dorbevex.android.notification.button";
    public static final String ACTION_LOCAL_NOTIFICATION = "com.dorbevex.android.notification.locale";

    public static final String ACTION_GEOFENCING = "com.dorbevex.android.geofencing";

    @Override
    public void onReceive(Context context, Intent intent) {
        DorbeVex.initIfNecessary(context.getApplicationContext());
        String action = intent.getAction();
        // Custom and network actions are compared case-insensitively, while the boot action uses
        // exact equals. A null action matches no branch, because equalsIgnoreCase and equals both
        // return false for null.
        if (ACTION_SESSION.equalsIgnoreCase(action)) {
            Hub.getLogManager().closeSessions();
        } else if (ACTION_NETWORK.equalsIgnoreCase(action)) {
            onConnectivityChanged(context);
        } else if (ACTION_GEOFENCING.equalsIgnoreCase(action)) {
            processGeofencing(intent);
        } else if (ACTION_NOTIFICATION.equalsIgnoreCase(action)) {
            PushManager.processNotificationContentAction(context, intent);
        } else if (ACTION_NOTIFICATION_BUTTON.equalsIgnoreCase(action)) {
            PushManager.processNotificationButtonAction(context, intent);
        } else if (ACTION_LOCAL_NOTIFICATION.equalsIgnoreCase(action)) {
            PushManager.processLocalNotification(context, intent);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // A reboot clears every geofence that Location Services held.
            Hub.getGeofencingLocationRegister().forgetRegisteredGeofences();
        }
    }

    /**
     * The intent names this class as its component, so only this receiver gets it; the action
     * passed in selects the branch taken in onReceive.
     */
    public static Intent getBroadCastIntent(Context context, String action) {
        Intent intent = new Intent(context, FaSdkReceiver.class);
        intent.setAction(action);
        return intent;
    }

    //Process the GeofencingEvent and, if the transition is a GEOFENCE_ENTER or GEOFENCE_EXIT, log the request id
    //of each triggering geofence. Events with an error are ignored.
    private void processGeofencing(Intent intent) {
        // Without Google Play services the geofencing API is not touched and the broadcast is
        // dropped; a null event is skipped as well.
        if (ApiVersionChecker.supportGooglePlayService()) {
            GeofencingEvent geofenceEvent = GeofencingEvent.fromIntent(intent);
            if (geofenceEvent != null && !geofenceEvent.hasError()) {
                int transition = geofenceEvent.getGeofenceTransition();
                if (transition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                        transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    List<Geofence> geofenceList = geofenceEvent.getTriggeringGeofences();
                    for (Geofence geofence : geofenceList) {
                        // The name depends only on the event's transition, so all geofences of one
                        // event share it; an EXIT event logs FALogNameUserExitedArea once for each
                        // of its geofences.
                        String logName = Geofence.GEOFENCE_TRANSITION_ENTER == transition ? "FALogNameUserEnteredArea" : "FALogNameUserExitedArea";
                        // Each triggering geofence gives one log entry that carries its request id.
                        Hub.getLogManager().log(Log.Type.AUTOMATIC, logName, new Details(geofence.getRequestId()));
                    }
                }
            }
        }
    }

    /**
     * The network type is read once and serves both the foreground-only status log and the choice
     * below.
     */
    private void onConnectivityChanged(final Context context) {
        String networkType = NetworkUtils.getNetworkType(context);
        //Only log if the application is in foreground
        if (Hub.getForegroundStateMonitor().isForeground()) {
            Hub.getLogManager().log(Log.Type.AUTOMATIC, "FALogNameConnectionStatus", new Details(networkType));
        }
        // A null type or "none" counts as offline and cancels the pending-actions alarm; any other
        // value starts execution of pending requests, so queued work runs once a connection
        // returns.
        if (networkType != null && !"none".equals(networkType)) {
            RequestService.executePendingActions(context);
        } else {
            RequestService.cancelExecutePendingActionsAlarm(context);
        }
    }
}
