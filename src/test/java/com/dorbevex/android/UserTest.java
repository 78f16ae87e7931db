package com.dorbevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** Job 4: the user id on logs and sessions, and the user attribute calls. */
public class UserTest extends SdkTestCase {

    @Test
    public void identifyingRewritesTheOpenSessionAndAnotherUserStartsANewOne() throws Exception {
        startApp();
        DorbeVex.logEvent("BeforeLogin");
        DorbeVex.setCurrentIdentifier("alice");
        DorbeVex.logEvent("AfterLogin");
        DorbeVex.setCurrentIdentifier("bob");
        DorbeVex.logEvent("AfterSwitch");
        settle();

        assertEquals("bob", DorbeVex.getCurrentIdentifier());
        JSONObject before = EventsTest.only(backend.logsNamed("BeforeLogin"));
        JSONObject after = EventsTest.only(backend.logsNamed("AfterLogin"));
        JSONObject switched = EventsTest.only(backend.logsNamed("AfterSwitch"));
        assertEquals("alice", before.getString("logUserId"));
        assertEquals("alice", after.getString("logUserId"));
        // The log made before setCurrentIdentifier("alice") still carries "alice" and shares a
        // session with the later one, so identifying the first user relabels the open session
        // rather than starting another.
        assertEquals(before.getString("sessionId"), after.getString("sessionId"));
        assertEquals("bob", switched.getString("logUserId"));
        // Switching from alice to bob must move later logs to a different session id.
        assertNotEquals(after.getString("sessionId"), switched.getString("sessionId"));
    }

    @Test
    public void attributesAreLoggedOnlyForAnIdentifiedUser() throws Exception {
        startApp();
        DorbeVex.setUserAttribute("plan", "free");
        DorbeVex.setCurrentIdentifier("alice");
        DorbeVex.setUserAttribute("plan", "gold");
        DorbeVex.addUserAttribute("tags", "shoes");
        DorbeVex.removeUserAttribute("tags", "hats");
        DorbeVex.setUserAgeRange(30, 5);
        DorbeVex.unsetCurrentIdentifier();
        DorbeVex.setUserAge(40);
        settle();

        // The first set-attribute log received must hold "gold": the "free" set made before any
        // identifier existed produced no log.
        assertEquals("gold", EventsTest.only(backend.logsNamed("FALogNameSetUserAttribute").subList(0, 1))
                .getJSONObject("logDetails").getString("plan"));
        // Exactly two set-attribute logs arrive, "gold" and the age range; setUserAge(40) after
        // unsetCurrentIdentifier adds none.
        assertEquals(2, backend.logsNamed("FALogNameSetUserAttribute").size());
        // The age range is recorded as its two numbers joined by a space, in the order passed, "30
        // 5", even though the first exceeds the second.
        assertEquals("30 5", backend.logsNamed("FALogNameSetUserAttribute").get(1)
                .getJSONObject("logDetails").getString("FAUserAttributeAgeRange"));
        assertEquals("shoes", EventsTest.only(backend.logsNamed("FALogNameAddUserAttribute")).getJSONObject("logDetails").getString("tags"));
        // A remove log still arrives for "hats", although "tags" was only ever given "shoes"; its
        // logType is expected to be 0.
        assertEquals(0, EventsTest.only(backend.logsNamed("FALogNameRemoveUserAttribute")).getInt("logType"));
        assertTrue(DorbeVex.getCurrentIdentifier() == null);
    }
}
