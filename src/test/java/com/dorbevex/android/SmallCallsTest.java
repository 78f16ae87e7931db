/*
 * Checks that getDeviceId and getGcmSenderId answer after startApp, and that SDK debug lines
 * appear only once verbose mode is switched on after start.
 */
package com.dorbevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Job 15: the device id, the GCM sender id and verbose logging. */
public class SmallCallsTest extends SdkTestCase {

    @Test
    public void smallCallsAnswerFromTheDeviceAndSettings() throws Exception {
        DorbeVex.setVerbose(true);
        startApp();
        assertEquals("device-1", DorbeVex.getDeviceId());
        assertEquals("YOUR_GCM_SENDER_ID", DorbeVex.getGcmSenderId());
        // The test expects no debug lines here even though setVerbose(true) ran before startApp;
        // it relies on the setting made after start, at 24.
        assertFalse(hasDebugLines());

        DorbeVex.setVerbose(true);
        DorbeVex.logEvent("Verbose");
        assertTrue(hasDebugLines());
    }

    /**
     * Scans every entry Robolectric's ShadowLog captured and returns true on the first DEBUG entry
     * whose tag starts with "com.dorbevex"; it returns false when there is none or the log is
     * empty.
     */
    private static boolean hasDebugLines() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.DEBUG && item.tag.startsWith("com.dorbevex")) {
                return true;
            }
        }
        return false;
    }
}
