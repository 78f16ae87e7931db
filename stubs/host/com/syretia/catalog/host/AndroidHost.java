/*
 * Stand-in for the part of Android that Robolectric, the app's host here, does not do by itself:
 * it runs each service the app started with its intent, one at a time as Android would (an
 * IntentService's onHandleIntent on a worker thread, while the main looper goes on running),
 * delivers the alarms the app set, and starts the backend stand-in at the address the app's
 * meta-data URL_BUILD_PACK_TEST_PLATFORM names.
 */
package com.syretia.catalog.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.dorbevex.backend.BackendStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class AndroidHost {

    private static final String RUNNING_BACKEND = BackendStandIn.class.getName();

    private static BackendStandIn backend;
    private static Runnable stopBackend;

    private AndroidHost() {
    }

    /**
     * The backend stand-in, started on first use and kept for the whole run; what it got before
     * is forgotten.
     */
    public static synchronized BackendStandIn backend() throws Exception {
        // Each Robolectric sandbox has its own classes: one that starts its stand-in stops the
        // stand-in of another, which holds the port, through the system properties they share.
        Object running = System.getProperties().get(RUNNING_BACKEND);
        if (backend == null || running != stopBackend) {
            if (running != null) {
                ((Runnable) running).run();
            }
            Application app = RuntimeEnvironment.getApplication();
            String base = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("URL_BUILD_PACK_TEST_PLATFORM");
            backend = new BackendStandIn(Uri.parse(base).getPort(), "stubs/backend/campaigns.json");
            stopBackend = backend::stop;
            System.getProperties().put(RUNNING_BACKEND, stopBackend);
        }
        backend.clear();
        return backend;
    }

    /**
     * Runs the main looper's due tasks and the started services until neither has anything left.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                IntentServiceController<IntentService> service = Robolectric.buildIntentService((Class<IntentService>) serviceClass, intent).create();
                handleOnWorkerThread(service.get(), intent);
                service.destroy();
            } else {
                Robolectric.buildService((Class<Service>) serviceClass, intent).create().startCommand(0, 1).destroy();
            }
        }
    }

    /**
     * Runs onHandleIntent on a thread of its own, as Android does, and the main looper's tasks
     * meanwhile, so that what the service waits for from the main thread arrives. What the service
     * throws is thrown here.
     */
    private static void handleOnWorkerThread(final IntentService service, final Intent intent) throws Exception {
        final Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        final Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    onHandleIntent.invoke(service, intent);
                } catch (InvocationTargetException e) {
                    failure[0] = e.getCause();
                } catch (IllegalAccessException e) {
                    failure[0] = e;
                }
            }
        }, "IntentService[" + service.getClass().getSimpleName() + "]");
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(5);
        }
        if (failure[0] instanceof Exception) {
            throw (Exception) failure[0];
        } else if (failure[0] != null) {
            throw (Error) failure[0];
        }
    }

    /**
     * Delivers every alarm set, in time order, as if its time had come, then runs what they
     * started.
     */
    public static void fireAlarms() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm;
        while ((alarm = alarms.getNextScheduledAlarm()) != null) {
            PendingIntent operation = alarm.operation;
            operation.send();
            runStartedServices();
        }
    }
}
