/*
 * Checks sessions and sending: the foreground opens a session and the background ends it, the
 * legacy monitor follows process importance, and each send pass is capped and removes closed
 * sessions once all their logs are sent. Session and log rows are written straight into the SDK
 * database, then a send pass is run directly and its alarm fired afterwards. Results are read both
 * from the backend and from the database.
 */
package com.dorbevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.lifecycle.foreground.ForegroundStateMonitor;
import com.dorbevex.android.internal.lifecycle.foreground.LegacyForegroundStateMonitor;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.storage.Database;
import com.syretia.catalog.host.AndroidHost;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Job 3: sessions follow the foreground, and the rules that sending rests on. */
public class SessionsTest extends SdkTestCase {

    @Test
    public void foregroundOpensASessionAndBackgroundClosesItAfterTheTimeout() throws Exception {
        ActivityController<Activity> foreground = startApp();
        settle();
        // The start-session and enter-foreground logs carry the same session id.
        String sessionId = EventsTest.only(backend.logsNamed("FALogNameStartSession")).getString("sessionId");
        assertEquals(sessionId, EventsTest.only(backend.logsNamed("FALogNameEnterForeground")).getString("sessionId"));

        // Going to the background ends the session once the services and the alarm have run,
        // without waiting in real time.
        foreground.pause().stop();
        AndroidHost.runStartedServices();
        settle();

        assertEquals(sessionId, EventsTest.only(backend.logsNamed("FALogNameEnterBackground")).getString("sessionId"));
        assertEquals(sessionId, EventsTest.only(backend.logsNamed("FALogNameEndSession")).getString("sessionId"));
        // An ended and sent session is deleted locally.
        assertTrue(Hub.getDatabase().getSessions().isEmpty());
        DorbeVex.logEvent("AfterTheSession");
        settle();
        // An event logged with no open session is never sent.
        assertTrue(backend.logsNamed("AfterTheSession").isEmpty());
    }

    @Test
    public void theLegacyMonitorFollowsTheProcessImportance() {
        final List<Boolean> changes = new ArrayList<>();
        ActivityManager activities = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        // The process starts in the foreground, so the first poll reports true.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(activities).setProcesses(Collections.singletonList(process));
        new LegacyForegroundStateMonitor(app, new ForegroundStateMonitor.ForegroundStateListener() {
            @Override
            public void foregroundStateChanged(boolean foregroundState) {
                changes.add(foregroundState);
            }
        }).start();
        // The first poll runs now; after the switch to cached, three seconds of idling let a later
        // poll see the background. Only changes are reported, so exactly [true, false].
        shadowOf(Looper.getMainLooper()).idle();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList(true, false), changes);
    }

    @Test
    public void logsAreSentPerSessionUpToTheLimitAndSentClosedSessionsAreDeleted() throws Exception {
        startApp();
        settle();
        Database database = Hub.getDatabase();
        // The only session at this point is the open one from startApp.
        long openSession = database.getSessions().get(0).getLocalId();
        Session closed = new Session();
        // A second, already closed session is given a local id different from the open one's.
        closed.setLocalId(openSession - 1000);
        closed.setStartDate(new Date());
        database.insertSession(closed);
        database.markSessionClosed(closed.getLocalId());
        // The first 30 logs go to the closed session and the other 100 to the open one, 130 in
        // all.
        for (int i = 0; i < 130; i++) {
            Log log = new Log();
            log.setSessionLocalId(i < 30 ? closed.getLocalId() : openSession);
            log.setType(2);
            log.setName("Bulk" + i);
            log.setDate(new Date());
            database.insertLog(log);
        }
        // The limit caps the result: all 30 of the closed session, and 10 of the open session's
        // 100.
        assertEquals(30, database.getNotSentLogsForSession(closed.getLocalId(), 100).size());
        assertEquals(10, database.getNotSentLogsForSession(openSession, 10).size());

        // Cleared so that only this pass's logs are counted.
        backend.clear();
        RequestService.executePendingActions(app);
        AndroidHost.runStartedServices();

        // One pass sends 100 logs: all 30 of the closed session and 70 of the open one, leaving 30
        // unsent.
        assertEquals(100, backend.logs.size());
        assertEquals(30, database.getNotSentLogsForSession(openSession, 200).size());
        List<Session> left = database.getSessions();
        // The closed session, now fully sent, is deleted; the open one stays.
        assertEquals(1, left.size());
        assertEquals(openSession, left.get(0).getLocalId());

        // The alarm set by the pass sends the remaining 30, for 130 in all, and keeps the open
        // session.
        AndroidHost.fireAlarms();
        assertEquals(130, backend.logs.size());
        assertEquals(1, database.getSessions().size());
    }
}
