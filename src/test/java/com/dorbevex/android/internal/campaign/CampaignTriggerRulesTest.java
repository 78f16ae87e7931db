/*
 * Tests campaign triggering against a real Database and a CampaignTriggerManager built on it. Each
 * test stores campaigns parsed from JSON, feeds type-2 logs through the manager and compares the
 * identifiers of the campaigns it reports as triggered. logAndTrigger replays the per-log steps:
 * loading campaigns, counting the event and processing triggers. The unless, session reset, view
 * and launch-count steps are called directly where a test needs them.
 */
package com.dorbevex.android.internal.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.dorbevex.android.SdkTestCase;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.storage.Database;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The rules campaign triggering rests on, through CampaignTriggerManager and the database. */
public class CampaignTriggerRulesTest extends SdkTestCase {

    private Database database;
    private CampaignTriggerManager manager;

    /**
     * Each test gets a new Database and a manager over it, after Configuration is set up with the
     * test app.
     */
    @Before
    public void openStore() {
        Configuration.init(app);
        database = new Database(app);
        manager = new CampaignTriggerManager(database);
    }

    @Test
    public void countsAreComparedUnderEachOperator() throws Exception {
        store("ge2", "{\"every_time\":false,\"triggers\":[{\"events\":[" + event("Tap", 2, ">=") + "]}]}");
        store("gt2", "{\"every_time\":false,\"triggers\":[{\"events\":[" + event("Tap", 2, ">") + "]}]}");
        store("eq2", "{\"every_time\":false,\"triggers\":[{\"events\":[" + event("Tap", 2, "=") + "]}]}");
        store("le1", "{\"every_time\":false,\"triggers\":[{\"events\":[" + event("Tap", 1, "<=") + "]}]}");
        store("lt1", "{\"every_time\":false,\"triggers\":[{\"events\":[" + event("Tap", 1, "<") + "]}]}");
        // After one Open log the Tap count is 0, so only le1 (0 <= 1) and lt1 (0 < 1) hold; the
        // identifiers come back in the order the campaigns were stored.
        assertEquals("[le1, lt1]", logAndTrigger("Open").toString());
        logAndTrigger("Tap");
        // The Tap at 140 makes the count 1, where le1 would still hold but has already fired once;
        // this second Tap makes it 2, meeting ge2 (2 >= 2) and eq2 (2 = 2) but not gt2.
        assertEquals("[ge2, eq2]", logAndTrigger("Tap").toString());
        // At count 3 only gt2 (3 > 2) is new; ge2 still holds but, not being every_time, does not
        // fire a second time.
        assertEquals("[gt2]", logAndTrigger("Tap").toString());
    }

    @Test
    public void triggersCombineUnderAndOrOr() throws Exception {
        store("or", "{\"every_time\":false,\"boolean_logic\":\"or\",\"triggers\":[{\"events\":[" + event("A", 1, ">=")
                + "]},{\"events\":[" + event("B", 1, ">=") + "]}]}");
        store("and", "{\"every_time\":false,\"boolean_logic\":\"and\",\"triggers\":[{\"events\":[" + event("A", 1, ">=")
                + "]},{\"events\":[" + event("B", 1, ">=") + "]}]}");
        // After one A log, the or campaign needs only one of its two trigger groups, while and
        // waits for B as well.
        assertEquals("[or]", logAndTrigger("A").toString());
        // The B log completes the and campaign; or, already fired and not every_time, stays out.
        assertEquals("[and]", logAndTrigger("B").toString());
    }

    @Test
    public void anUnlessEventCancelsTheCampaign() throws Exception {
        store("unless", "{\"every_time\":false,\"triggers\":[{\"events\":[" + event("A", 2, ">=") + "]}],"
                + "\"unless_events\":{\"events\":[{\"type\":2,\"name\":\"Buy\"}]}}");
        logAndTrigger("A");
        // There is one A log so far, below the count of 2; the Buy log matches the unless event,
        // and processing cancellations reports this one campaign.
        manager.trigUnlessEventForLog(log("Buy"), null);
        assertEquals(1, manager.processCanceledCampaigns().size());
        // The second A log would reach the count of 2, yet the canceled campaign does not fire and
        // stays marked canceled in the database.
        assertTrue(logAndTrigger("A").isEmpty());
        assertTrue(database.getCampaign("unless").isCanceled());
    }

    @Test
    public void anEveryTimeCampaignFiresAgainAndAnotherOnlyOnce() throws Exception {
        store("every", "{\"every_time\":true,\"triggers\":[{\"events\":[" + event("A", 1, ">=") + "]}]}");
        store("once", "{\"every_time\":false,\"triggers\":[{\"events\":[" + event("A", 1, ">=") + "]}]}");
        assertEquals("[every, once]", logAndTrigger("A").toString());
        for (String id : new String[]{"every", "once"}) {
            Campaign shown = database.getCampaign(id);
            // Both stored campaigns are set back to not triggered and saved as viewed before the
            // next A log.
            shown.setTriggered(false);
            database.markCampaignAsViewed(shown);
        }
        // The two campaigns differ only in every_time, and only the every_time one fires on the
        // second A.
        assertEquals("[every]", logAndTrigger("A").toString());
    }

    @Test
    public void countsStartAgainWithEachSession() throws Exception {
        store("twice", "{\"every_time\":false,\"triggers\":[{\"events\":[" + event("A", 2, ">=") + "]}]}");
        logAndTrigger("A");
        // Resetting for a new session drops the A count from 1 back to 0, so the next A makes only
        // 1 and the one after reaches 2.
        database.resetCampaignsForNewSession();
        assertTrue(logAndTrigger("A").isEmpty());
        assertEquals("[twice]", logAndTrigger("A").toString());
    }

    @Test
    public void theAppLaunchCountTriggers() throws Exception {
        store("third-launch", "{\"every_time\":true,\"triggers\":[{\"app_launch_count\":3}]}");
        // Though the JSON says every_time true, the test expects the stored campaign not to be
        // every-time when its only trigger is a launch count.
        assertFalse(database.getCampaign("third-launch").isEveryTime());
        Configuration.incrementAppLaunchCount();
        Configuration.incrementAppLaunchCount();
        // Two increments fall short and no log fires the campaign; after the third, any log, here
        // A, fires it.
        assertTrue(logAndTrigger("A").isEmpty());
        Configuration.incrementAppLaunchCount();
        assertEquals("[third-launch]", logAndTrigger("A").toString());
    }

    @Test
    public void isInAreaHoldsOnlyInsideTheArea() throws Exception {
        // The only trigger group needs both a Tap count of at least 1 and a type-3 IsInArea
        // condition naming the campaign's "store" area, a 200 m circle around the given point.
        store("in-store", "{\"every_time\":false,"
                + "\"geofencing_areas\":[{\"area_id\":\"store\",\"latitude\":48.8566,\"longitude\":2.3522,\"radius\":200}],"
                + "\"triggers\":[{\"events\":[" + event("Tap", 1, ">=") + ",{\"type\":3,\"name\":\"IsInArea\",\"detail_string\":\"store\"}]}]}");
        manager.loadCampaigns();
        // Loading the stored campaign makes its one area known to the manager.
        assertEquals(1, manager.getAllGeofencingAreas().size());
        // This point is about 0.043° of latitude and 0.148° of longitude from the centre, several
        // kilometres and far outside 200 m, so the Tap count is met but the area condition is not.
        Location away = location(48.9, 2.5);
        manager.incrementEventCountForLog(log("Tap"), away);
        assertTrue(manager.processTriggeredCampaigns(away).isEmpty());

        // Offsets of 0.0004° of latitude (about 44 m) and 0.0003° of longitude (about 22 m here)
        // put this point some 50 m from the centre, inside the 200 m radius.
        Location inside = location(48.8570, 2.3525);
        manager.incrementEventCountForLog(log("Tap"), inside);
        assertEquals(1, manager.processTriggeredCampaigns(inside).size());
    }

    /** What StorageService does for each stored log, the unless part aside. */
    private List<String> logAndTrigger(String name) {
        // Reloads before each log, since tests change campaigns in the database between calls.
        manager.loadCampaigns();
        // No location is passed; the area test calls the manager itself with positions.
        manager.incrementEventCountForLog(log(name), null);
        List<String> ids = new ArrayList<>();
        for (Campaign campaign : manager.processTriggeredCampaigns(null)) {
            ids.add(campaign.getIdentifier());
        }
        return ids;
    }

    /**
     * Wraps the trigger config in a local-notification campaign with empty contents and a date
     * window, parses it with Campaign.parse and stores it under id, which is also its name.
     */
    private void store(String id, String triggersConf) throws Exception {
        JSONObject json = new JSONObject().put("identifier", id).put("type", "local_notif").put("name", id)
                .put("start_date", 0).put("end_date", 4102444800L).put("contents", new JSONObject())
                .put("triggers_conf", new JSONObject(triggersConf));
        database.insertCampaign(Campaign.parse(json));
    }

    /**
     * Builds a type-2 event condition as JSON text; name and operator are pasted in unescaped, so
     * they must not contain quotes or backslashes.
     */
    private static String event(String name, int count, String operator) {
        return "{\"type\":2,\"name\":\"" + name + "\",\"count\":" + count + ",\"operator\":\"" + operator + "\"}";
    }

    /**
     * Builds a type-2 log named as given, dated now, with details built from null, the type the
     * conditions from event match.
     */
    private static Log log(String name) {
        Log log = new Log();
        log.setType(2);
        log.setName(name);
        log.setDate(new Date());
        log.setDetails(Details.buildFromFAJSON(null));
        return log;
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
