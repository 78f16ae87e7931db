/*
 * Checks that the default uncaught-exception handler the SDK installs at start logs every crash to
 * the backend, stops crashes whose top stack frame is an SDK class, and passes the others on to
 * the handler that was default before it. A recording handler is installed first so the SDK wraps
 * it. The wrapping handler is then called directly with two crafted throwables, and after settling
 * both crash logs are checked in order. The handler that was default when the test instance was
 * built is put back after each test.
 */
package com.dorbevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.util.List;

/** Job 12: crashes are logged; the SDK's stop there, the app's go on to the previous handler. */
public class CrashTest extends SdkTestCase {

    /**
     * Captured when the instance is built, before the test replaces it, so restoreHandler undoes
     * both the test's replacement and the SDK's.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Written only by the recording handler, so it stays null when a crash is not passed on.
     */
    private Throwable passedOn;

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void sdkCrashesStopAtTheSdkAndAppCrashesGoOn() throws Exception {
        // Must be installed before startApp so that the SDK's handler takes this one as its
        // previous handler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                passedOn = throwable;
            }
        });
        startApp();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        // The top frame names an SDK class, so this crash is logged but must not reach the
        // recording handler.
        handler.uncaughtException(Thread.currentThread(), crash("com.dorbevex.android.internal.Hub", new IllegalStateException("sdk")));
        assertNull(passedOn);
        Throwable appCrash = crash("com.syretia.catalog.MainActivity", new ArithmeticException("app"));
        handler.uncaughtException(Thread.currentThread(), appCrash);
        assertSame(appCrash, passedOn);

        settle();
        List<JSONObject> crashes = backend.logsNamed("FALogNameCrash");
        assertEquals(2, crashes.size());
        // logType 0 marks a crash; EventsTest shows 2 for events and 1 for errors.
        assertEquals(0, crashes.get(0).getInt("logType"));
        assertEquals("java.lang.IllegalStateException", crashes.get(0).getJSONObject("logDetails")
                .getJSONObject("crash").getJSONObject("error").getString("type"));
        assertEquals("java.lang.ArithmeticException", crashes.get(1).getJSONObject("logDetails")
                .getJSONObject("crash").getJSONObject("error").getString("type"));
    }

    private static Throwable crash(String className, Throwable throwable) {
        // With a single frame, the given class is the top frame the handler inspects, whatever
        // stack the throwable was created with.
        throwable.setStackTrace(new StackTraceElement[]{new StackTraceElement(className, "run", "Source.java", 1)});
        return throwable;
    }
}
