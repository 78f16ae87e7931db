/*
 * Builds and holds the SDK's long-lived services once per process: database, log manager,
 * foreground monitor, crash handler, geofencing register and campaign helpers. Init wires them in
 * order, setting up Configuration and the SDK id, loading the log manager before the foreground
 * monitor whose callback feeds it session state, chaining the crash handler ahead of the previous
 * default handler, then closing leftover sessions and replaying pending requests. The init flag is
 * set last, so most getters throw a not-initialized exception until every service exists.
 */
package com.dorbevex.android.internal;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;

import com.dorbevex.android.DorbeVexException;
import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.campaign.CancellableHandler;
import com.dorbevex.android.internal.crash.CrashHandler;
import com.dorbevex.android.internal.lifecycle.foreground.ForegroundStateMonitor;
import com.dorbevex.android.internal.location.GeofencingLocationRegister;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.push.DefaultMessageHandler;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import java.util.HashMap;
import java.util.Map;

public enum Hub {

    INSTANCE;

    private static final String TAG = Hub.class.getName();
    private boolean init = false;
    private CrashHandler crashHandler;
    private Database database;
    private LogManager logManager;
    private ForegroundStateMonitor foregroundStateMonitor;
    private GeofencingLocationRegister geofencingLocationRegister;
    private MessageHandler messageHandler;
    private CancellableHandler campaignHandler;
    /**
     * Holds an empty map even before init, and init replaces it with a fresh one.
     */
    private Map<String, PendingIntent> campaignPendingIntents = new HashMap<String, PendingIntent>();

    public static void init(Context context, String faid) {

        // Requires the Application object itself; an Activity or null context is rejected with
        // IllegalArgumentException.
        if(context == null || !(context instanceof Application)) {
            throw new IllegalArgumentException("Context passed to Hub.init() is not an Application one :" + context);
        }

        // A repeated call does nothing, so a different faid passed later does not replace the
        // stored id.
        if(INSTANCE.init) {
            Ln.d(TAG, "Hub.init was true, do nothing");
        } else {

            INSTANCE.database = new Database(context);

            Configuration.init(context);

            Configuration.setDorbeVexId(faid);

            INSTANCE.logManager = new LogManager(context);
            INSTANCE.logManager.load();

            INSTANCE.foregroundStateMonitor = ForegroundStateMonitor.choose(context, new ForegroundStateMonitor.ForegroundStateListener() {

                @Override
                public void foregroundStateChanged(boolean isApplicationInForeground) {
                    INSTANCE.logManager.setSessionForeground(isApplicationInForeground);
                }

            }, true);

            // Keeps the previous default handler so the crash handler can be given the one it
            // replaces.
            Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
            INSTANCE.crashHandler = new CrashHandler(oldHandler, context);
            Thread.setDefaultUncaughtExceptionHandler(INSTANCE.crashHandler);

            // flush current session if any
            INSTANCE.logManager.closeSessions();

            RequestService.executePendingActions(context);

            INSTANCE.geofencingLocationRegister = new GeofencingLocationRegister(context);

            INSTANCE.campaignHandler = new CancellableHandler();

            INSTANCE.campaignPendingIntents = new HashMap<String, PendingIntent>();

            // Set only after every service exists, so getters that check it never hand out a
            // partly built service.
            INSTANCE.init = true;

        }
    }

    public static Database getDatabase() {
        if(!INSTANCE.init) {
            throw DorbeVexException.newNotInitializedInstance();
        }
        return INSTANCE.database;
    }

    public static ForegroundStateMonitor getForegroundStateMonitor() {
        if(!INSTANCE.init) {
            throw DorbeVexException.newNotInitializedInstance();
        }

        return INSTANCE.foregroundStateMonitor;
    }

    public static LogManager getLogManager() {
        if(!INSTANCE.init) {
            throw DorbeVexException.newNotInitializedInstance();
        }
        return INSTANCE.logManager;
    }

    public static GeofencingLocationRegister getGeofencingLocationRegister() {
        if(!INSTANCE.init) {
            throw DorbeVexException.newNotInitializedInstance();
        }
        return INSTANCE.geofencingLocationRegister;
    }

    public static MessageHandler getMessageHandler() {
        if(!INSTANCE.init) {
            throw DorbeVexException.newNotInitializedInstance();
        }

        // Falls back to a default handler when none was set, including after a null was set.
        if(INSTANCE.messageHandler == null) {
            INSTANCE.messageHandler = new DefaultMessageHandler();
        }

        return INSTANCE.messageHandler;
    }

    public void setMessageHandler(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    /**
     * Not guarded by the init check: returns null before init.
     */
    public static CancellableHandler getCampaignHandler() {
        return INSTANCE.campaignHandler;
    }

    public static Map<String, PendingIntent> getCampaignPendingIntents() {
        return INSTANCE.campaignPendingIntents;
    }

}
