/*
 * Checks what logEvent and logError deliver: the log type, details, date format and session id,
 * names cut to 254 characters, blank names dropped, and nothing sent before init. Each test calls
 * the SDK, then settle runs the queued services and the send alarm, and the backend's received
 * logs are looked up by name. The only helper is shared with the other test classes to require
 * exactly one matching log.
 */
package com.dorbevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.syretia.catalog.host.AndroidHost;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.List;

/** Job 2: events and errors reach the backend in a session that has its id. */
public class EventsTest extends SdkTestCase {

    @Test
    public void eventsAndErrorsWithTheirDetailsReachTheBackend() throws Exception {
        startApp();
        DorbeVex.logEvent("OpenCatalog");
        DorbeVex.logEvent("Search", "shoes");
        DorbeVex.logError("PaymentFailed", Collections.singletonMap("code", 42));
        settle();

        JSONObject plain = only(backend.logsNamed("OpenCatalog"));
        assertEquals(2, plain.getInt("logType"));
        assertTrue(!plain.has("logDetails"));
        // A four-digit year, three-digit milliseconds and a numeric zone offset such as +0100 are
        // required.
        assertTrue(plain.getString("logDate").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4}"));
        // The session id must be one the backend has already received, so a session reaches the
        // backend no later than its logs.
        assertTrue(backend.sessions.containsKey(plain.getString("sessionId")));
        assertEquals("shoes", only(backend.logsNamed("Search")).getString("logDetails"));
        JSONObject error = only(backend.logsNamed("PaymentFailed"));
        assertEquals(1, error.getInt("logType"));
        assertEquals(42, error.getJSONObject("logDetails").getInt("code"));
    }

    @Test
    public void tooLongNamesAreCutAndEmptyNamesDropped() throws Exception {
        startApp();
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            name.append('n');
        }
        DorbeVex.logEvent(name.toString());
        DorbeVex.logEvent("  ");
        DorbeVex.logEvent("Marker");
        settle();

        // The 300-character name arrives as exactly its first 254 characters, and only once.
        assertEquals(1, backend.logsNamed(name.substring(0, 254)).size());
        for (JSONObject log : backend.logs) {
            // The "  " event must not appear, since no received name is blank after trimming.
            assertTrue(log.getString("logName").trim().length() > 0);
        }
    }

    @Test
    public void nothingIsSentBeforeInit() throws Exception {
        DorbeVex.logEvent("OpenCatalog");
        DorbeVex.setCurrentIdentifier("user-1");
        // Before init, no service is even started, so running services afterwards sends no
        // request.
        assertNull(shadowOf(app).peekNextStartedService());
        AndroidHost.runStartedServices();
        assertTrue(backend.requests.isEmpty());
    }

    static JSONObject only(List<JSONObject> logs) {
        // The list is the failure message, so a wrong count shows what actually arrived.
        assertEquals(logs.toString(), 1, logs.size());
        return logs.get(0);
    }
}
