/*
 * Checks the profile attribute queue from end to end: actions are queued through AttributeManager,
 * validateAttributes is called, the started services are run, and then the fake backend's received
 * attributes and the database queue are inspected. Each sent attribute must carry the same sort,
 * customer id and customer id type. The first test expects every action to arrive once and the
 * queue to empty; the second changes the configured id so the backend refuses the upload and the
 * entry stays queued.
 */
package com.dorbevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.object.AttributeManager;
import com.syretia.catalog.host.AndroidHost;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** Job 5: profile attributes are queued, uploaded, and leave the queue once the backend took them. */
public class AttributesTest extends SdkTestCase {

    @Test
    public void queuedAttributesReachTheBackendAndLeaveTheQueue() throws Exception {
        startApp();
        settle();
        AttributeManager attributes = AttributeManager.init(app);
        attributes.setString("plan", "free");
        // Seven calls yield six sent entries, and only "gold" arrives for "plan", so a second set
        // on the same key replaces the first rather than being sent as well.
        attributes.setString("plan", "gold");
        attributes.setInt("visits", 3);
        attributes.add("tags", "shoes");
        attributes.remove("tags", "hats");
        attributes.delete("city");
        attributes.empty("wishlist");
        attributes.validateAttributes(app);
        AndroidHost.runStartedServices();

        Map<String, JSONObject> sent = new HashMap<>();
        for (JSONObject attribute : backend.attributes) {
            // optString gives an empty text when action_type is absent, so plain sets and the
            // delete are keyed like "plan/", while set operations are keyed like "tags/set_add".
            sent.put(attribute.getString("attribute_key") + "/" + attribute.optString("action_type"), attribute);
            assertEquals("SOR-SDK_android_com.syretia.catalog", attribute.getString("sort"));
            assertEquals("device-1", attribute.getString("customer_id"));
            assertEquals("device_id", attribute.getString("customer_id_type"));
        }
        assertEquals(6, backend.attributes.size());
        assertEquals("gold", sent.get("plan/").getString("attribute_value"));
        // get rather than getString, so the value must arrive as the number 3, not as text.
        assertEquals(3, sent.get("visits/").get("attribute_value"));
        assertEquals("shoes", sent.get("tags/set_add").getString("attribute_value"));
        assertEquals("hats", sent.get("tags/set_remove").getString("attribute_value"));
        // A delete is sent as a plain entry whose value is the word "delete".
        assertEquals("delete", sent.get("city/").getString("attribute_value"));
        // An empty action carries no value at all.
        assertFalse(sent.get("wishlist/set_empty").has("attribute_value"));
        assertTrue(Hub.getDatabase().getAttributes().isEmpty());
    }

    @Test
    public void attributesStayQueuedWhenTheBackendRefusesThem() throws Exception {
        startApp();
        settle();
        // With this id the backend refuses the upload, so nothing is recorded as sent and the
        // single queued attribute is still in the database afterwards.
        Configuration.setDorbeVexId("unknown-app");
        AttributeManager attributes = AttributeManager.init(app);
        attributes.setEmail("alice@example.com");
        attributes.validateAttributes(app);
        AndroidHost.runStartedServices();

        assertTrue(backend.attributes.isEmpty());
        assertEquals(1, Hub.getDatabase().getAttributes().size());
    }
}
