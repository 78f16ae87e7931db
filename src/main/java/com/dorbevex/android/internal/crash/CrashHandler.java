package com.dorbevex.android.internal.crash;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * An UncaughtExceptionHandler implementation used to catch DorbeVex SDK exception ans send a log message to the server.
 * </p>
 * If the crash was caught by DorbeVex (related to a SDK class), the crash is not passed to the previous handler.
 * Else, this crash is consider as a client crash: the DorbeVex SDK logs it and passes it to the previous handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Maps a throwable to the previous handler or swallows it, depending on whether an SDK class
     * appears in its stack trace.
     */
    private static final String TAG = CrashHandler.class.getName();
    private Thread.UncaughtExceptionHandler previousHandler;
    private Context context;

    /**
     * Constructor.
     *
     * @param previousHandler the previous handler that will be called in case of client crash.
     * @param context         the context to use to add log message in app
     */
    public CrashHandler(Thread.UncaughtExceptionHandler previousHandler, Context context) {
        this.context = context;
        this.previousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Logging comes first so the crash is recorded whether or not the previous handler is
        // called afterwards.
        Ln.e(TAG, "New crash detected", ex);
        logThrowable(thread, ex);

        //If the crash is intern to the SDK do not call previous handler, otherwise it is a client crash.
        boolean isSdkCrash = false;

        //Get all elements from the stack trace
        if (ex.getStackTrace() != null) {
            // Only the thrown exception's own frames are inspected, not those of its causes. A
            // single frame under com.dorbevex.android is enough to set the flag.
            for (StackTraceElement stackTraceElement : ex.getStackTrace()) {
                //If a element call the com.dorbevex namespace.
                if (stackTraceElement.getClassName() != null && stackTraceElement.getClassName().startsWith("com.dorbevex.android")) {
                    isSdkCrash = true;
                }
            }
        }
        //If not called by SDK intern, call the previous handler
        if (!isSdkCrash && previousHandler != null) {
            // With a null previous handler, client crashes are logged but not passed on.
            previousHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Add an log message
     *
     * @param thread
     * @param ex
     */
    private void logThrowable(Thread thread, Throwable ex) {
        // Only JSONException is caught here; anything else thrown while building or logging the
        // report escapes from the crash handler itself.
        try {
            JSONObject crashJson = getCrashDetail(thread, ex);
            Details details = new Details(crashJson);
            Hub.getLogManager().log(com.dorbevex.android.internal.object.Log.Type.SYSTEM, "FALogNameCrash", details);
        } catch (JSONException e) {
            Ln.e(TAG, "Cannot compile crash information", e);
        }
    }

    /**
     * Generate a JSONObject with all details about the crash.
     * @param thread
     * @param ex
     * @return
     * @throws JSONException
     */
    private JSONObject getCrashDetail(Thread thread, Throwable ex) throws JSONException {
        JSONObject crash = new JSONObject();

        JSONObject reportJSONObject = new JSONObject();
        reportJSONObject.put("type", "standard");
        reportJSONObject.put("process_name", getProcessName());
        // The report timestamp is the time the handler runs, not the time of the throw.
        reportJSONObject.put("timestamp", getTimeStamp());
        crash.put("report", reportJSONObject);

        JSONObject crashJSONObject = new JSONObject();
        // Holds the message followed by the full stack trace, so the same crash text appears in
        // the report.
        crashJSONObject.put("diagnosis", getDiagnosis(ex));
        JSONObject errorJSONObject = new JSONObject();
        errorJSONObject.put("type", ex.getClass().getName());
        crashJSONObject.put("error", errorJSONObject);
        crash.put("crash", crashJSONObject);

        JSONObject system = new JSONObject();
        system.put("jailbroken", Configuration.isJailbroken());
        system.put("process_name", getProcessName());
        // Values come from the Java runtime heap, in bytes, not from device RAM.
        system.put("memory", getMemoryUsage());
        system.put("system_name", "Android");
        system.put("process_id", android.os.Process.myPid());
        system.put("machine", Build.DEVICE);
        system.put("os_version", Build.VERSION.RELEASE);
        system.put("model", Build.MODEL);
        system.put("cpu_arch", Build.CPU_ABI);
        // Build.DISPLAY is sent under the kernel_version key.
        system.put("kernel_version", Build.DISPLAY);
        system.put("boot_time", getBootTime());
        crash.put("system", system);

        return crash;
    }

    /**
     * @return the current process name.
     */
    private String getProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : manager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        // Returns an empty string when no running process matches this pid.
        return "";
    }

    /**
     * @return the current timestamp.
     */
    private String getTimeStamp() {
        return DateUtils.convertDateTimeToString(new Date());
    }

    /**
     * @param ex the exception
     * @return the diagnosis of an exception
     */
    private String getDiagnosis(Throwable ex) {
        // A null message is concatenated as the text "null", so the separator is always present.
        return ex.getMessage() + " - " + Log.getStackTraceString(ex);
    }

    /**
     * @return a JSONObject containing free, usable and size memory.
     * @throws JSONException
     */
    private JSONObject getMemoryUsage() throws JSONException {
        Runtime runtime = Runtime.getRuntime();
        JSONObject memory = new JSONObject();
        memory.put("free", runtime.freeMemory());
        memory.put("usable", runtime.totalMemory());
        memory.put("size", runtime.maxMemory());
        return memory;
    }

    /**
     * @return the device bootTime
     */
    private String getBootTime() {
        // Boot time is derived from wall-clock time minus time since boot. For example, 1,000,000
        // ms now minus 400,000 ms elapsed gives 600,000 ms. Changing the system clock shifts the
        // result.
        Date bootTime = new Date(System.currentTimeMillis() - SystemClock.elapsedRealtime());

        return DateUtils.convertDateTimeToString(bootTime);
    }
}
