/*
 * Resets the SDK to a process start before each test, starts it as an app would, and drives it
 * until its work is done. startProcess closes any open SDK databases and resets static fields
 * through reflection, because Robolectric gives each test a new application while the SDK's
 * singletons persist. startApp initialises the SDK, brings up an activity and runs the services
 * that started. settle also fires the pending-send alarm, and the get, set and field helpers give
 * tests the same reflective access.
 */
package com.dorbevex.android;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.object.AttributeManager;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.backend.BackendStandIn;
import com.syretia.catalog.host.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Each test gets a new application from Robolectric, while the SDK's singletons live as long as
 * the class loader: they are set back to a process start here. The backend stand-in runs
 * throughout and forgets what it got.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    protected Application app;
    protected BackendStandIn backend;
    /**
     * Every activity from startApp, closed after each test.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();

    @Before
    public void startProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID of "device-1", the key PushTest looks the device up under.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // The attribute manager is null until it has been created, and its database is then
        // skipped.
        Object attributes = get(AttributeManager.class, "attributeManager");
        // Both open databases are closed before the references are cleared, so the next init opens
        // new ones.
        for (Object previous : new Object[]{get(Hub.INSTANCE, "database"), attributes == null ? null : get(attributes, "database")}) {
            if (previous != null) {
                ((Database) previous).close();
            }
        }
        set(Hub.INSTANCE, "init", false);
        set(Hub.INSTANCE, "messageHandler", null);
        set(Configuration.INSTANCE, "init", false);
        set(Configuration.INSTANCE, "urlPack", null);
        set(Configuration.INSTANCE, "packageInfo", null);
        set(Configuration.INSTANCE, "sessionDuration", 120);
        ((List<?>) get(Configuration.INSTANCE, "listeners")).clear();
        set(DorbeVex.class, "initDone", false);
        set(DorbeVex.class, "appContext", null);
        set(RequestService.class, "alarmSet", false);
        set(RequestService.class, "sendPendingLogsIntent", null);
        set(AttributeManager.class, "attributeManager", null);
        Ln.setVerbose(false);
        // The same backend serves every test; each test reads what it received through this field.
        backend = AndroidHost.backend();
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : activities) {
            controller.close();
        }
    }

    /** The SDK started as the app starts it, and an activity in the foreground. */
    protected ActivityController<Activity> startApp() throws Exception {
        DorbeVex.init(app);
        // setup runs the activity through create, start and resume, so the SDK sees the app in the
        // foreground.
        ActivityController<Activity> foreground = Robolectric.buildActivity(Activity.class).setup();
        activities.add(foreground);
        // Runs the services that init and the foreground change started.
        AndroidHost.runStartedServices();
        return foreground;
    }

    /** Runs the started services, then the pending-send alarm and what it starts. */
    protected static void settle() throws Exception {
        AndroidHost.runStartedServices();
        // Services run first so their logs are stored before the alarm sends pending logs.
        AndroidHost.fireAlarms();
    }

    protected static void set(Object target, String name, Object value) throws Exception {
        // A Class target means a static field, so null is passed as the receiver.
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    protected static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // Only fields declared by that exact class are found, not inherited ones; a renamed field
        // throws NoSuchFieldException.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
