/*
 * Opens dorbevex.db at version 1 and creates its four tables on first use; every method opens the
 * database itself through getReadableDatabase or getWritableDatabase, so callers hold no handle.
 * Sessions are keyed by a local id the caller assigns, and logs point to them by that id until
 * deleteSessionAndLogs removes both. A campaign row is rebuilt on each read by parsing its json
 * column and laying the saved flags and counts over it, so each query returns new objects and only
 * updateCampaign carries changes back. Attribute changes form a queue read oldest first and
 * trimmed from the front.
 */
package com.dorbevex.android.internal.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dorbevex.android.internal.object.Attribute;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEventConf;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's SQLite store: sessions and their logs until they are sent, campaigns with their
 * trigger state, and attribute changes until they are uploaded. A campaign is kept as the JSON it
 * was parsed from; its trigger state (event counts and unless events reached, in the order of
 * getAllTriggerEventConfs and getAllUnlessEvents) in columns of its own.
 */
public class Database extends SQLiteOpenHelper {

    private static final String NAME = "dorbevex.db";
    private static final int VERSION = 1;

    private static final String SESSIONS = "sessions";
    private static final String LOGS = "logs";
    private static final String CAMPAIGNS = "campaigns";
    private static final String ATTRIBUTES = "attributes";

    /**
     * Campaigns neither viewed nor out of their dates; every-time campaigns stay current once
     * viewed, so that they can fire again.
     */
    private static final String CURRENT_CAMPAIGNS = "(viewed = 0 OR every_time = 1) AND start_date <= ? AND end_date >= ?";

    public Database(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // local_id has no autoincrement: insertSession stores the id the Session already has, and
        // session_id stays NULL until setSessionId fills it in.
        db.execSQL("CREATE TABLE sessions (local_id INTEGER PRIMARY KEY, session_id TEXT, start_date INTEGER,"
                + " closed INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE logs (id INTEGER PRIMARY KEY AUTOINCREMENT, session_local_id INTEGER NOT NULL,"
                + " type INTEGER, date INTEGER, name TEXT, details TEXT, user_id TEXT, sent INTEGER NOT NULL DEFAULT 0)");
        // identifier is UNIQUE, so a second insert of the same campaign fails; event_counts and
        // unless_reached hold the comma-joined values written by campaignState.
        db.execSQL("CREATE TABLE campaigns (id INTEGER PRIMARY KEY AUTOINCREMENT, identifier TEXT NOT NULL UNIQUE,"
                + " json TEXT NOT NULL, has_trigger INTEGER, every_time INTEGER, start_date INTEGER, end_date INTEGER,"
                + " viewed INTEGER NOT NULL DEFAULT 0, triggered INTEGER NOT NULL DEFAULT 0,"
                + " canceled INTEGER NOT NULL DEFAULT 0, event_counts TEXT, unless_reached TEXT)");
        db.execSQL("CREATE TABLE attributes (id INTEGER PRIMARY KEY AUTOINCREMENT, customer_id TEXT,"
                + " customer_id_type TEXT, attribute_key TEXT, attribute_value TEXT, action_type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---------------------------------------------------
    // SESSIONS
    // ---------------------------------------------------

    public void insertSession(Session session) {
        ContentValues values = new ContentValues();
        values.put("local_id", session.getLocalId());
        values.put("start_date", session.getStartDate().getTime());
        getWritableDatabase().insert(SESSIONS, null, values);
    }

    /**
     * The session without its logs, or null.
     */
    public Session getSession(long localId) {
        // local_id is the primary key, so the list holds at most one session.
        List<Session> sessions = querySessions("local_id = ?", String.valueOf(localId));
        return sessions.isEmpty() ? null : sessions.get(0);
    }

    public List<Session> getSessions() {
        // With no selection and no arguments the query returns every session.
        return querySessions(null);
    }

    public List<Session> getSessionsWithoutSessionId() {
        // The sessions that setSessionId has not yet given a session id.
        return querySessions("session_id IS NULL");
    }

    public void setSessionId(long localId, String sessionId) {
        ContentValues values = new ContentValues();
        values.put("session_id", sessionId);
        getWritableDatabase().update(SESSIONS, values, "local_id = ?", new String[]{String.valueOf(localId)});
    }

    /**
     * @return the number of sessions changed: 1, or 0 when there is no such session
     */
    public int markSessionClosed(long localId) {
        ContentValues values = new ContentValues();
        values.put("closed", 1);
        return getWritableDatabase().update(SESSIONS, values, "local_id = ?", new String[]{String.valueOf(localId)});
    }

    public int countClosedSessions() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), SESSIONS, "closed = 1");
    }

    public void deleteSessionAndLogs(Session session) {
        String[] args = {String.valueOf(session.getLocalId())};
        SQLiteDatabase db = getWritableDatabase();
        db.delete(LOGS, "session_local_id = ?", args);
        db.delete(SESSIONS, "local_id = ?", args);
    }

    private List<Session> querySessions(String selection, String... args) {
        List<Session> sessions = new ArrayList<>();
        // Rows come in local_id order; the cursor is closed in finally even when a column lookup
        // throws.
        Cursor cursor = getReadableDatabase().query(SESSIONS, null, selection, args, null, null, "local_id");
        try {
            while (cursor.moveToNext()) {
                Session session = new Session();
                session.setLocalId(cursor.getLong(cursor.getColumnIndexOrThrow("local_id")));
                session.setSessionId(cursor.getString(cursor.getColumnIndexOrThrow("session_id")));
                session.setStartDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("start_date"))));
                // closed is stored as 0 or 1; any other value reads as false.
                session.setClosed(cursor.getInt(cursor.getColumnIndexOrThrow("closed")) == 1);
                sessions.add(session);
            }
        } finally {
            cursor.close();
        }
        return sessions;
    }

    // ---------------------------------------------------
    // LOGS
    // ---------------------------------------------------

    /**
     * Details without content are not stored, so the log is read back without details to send.
     */
    public long insertLog(Log log) {
        ContentValues values = new ContentValues();
        values.put("session_local_id", log.getSessionLocalId());
        values.put("type", log.getType());
        values.put("date", log.getDate().getTime());
        values.put("name", log.getName());
        Details details = log.getDetails();
        values.put("details", details == null || details.forRequest() == null ? null : details.forStorage());
        values.put("user_id", log.getUserId());
        values.put("sent", log.isSent() ? 1 : 0);
        long id = getWritableDatabase().insert(LOGS, null, values);
        // The row id is set on the log so that markLogSent can find this row later;
        // SQLiteDatabase.insert gives -1 when the insert fails.
        log.setDatabaseId(id);
        return id;
    }

    public List<Log> getLogsForSession(long sessionLocalId) {
        return queryLogs("session_local_id = ?", null, String.valueOf(sessionLocalId));
    }

    public List<Log> getNotSentLogsForSession(long sessionLocalId, int limit) {
        // The limit goes to SQL as text; with ordering by id, a limit of 50 returns the 50 oldest
        // unsent logs of the session, or fewer.
        return queryLogs("session_local_id = ? AND sent = 0", String.valueOf(limit), String.valueOf(sessionLocalId));
    }

    public void markLogSent(Log log) {
        ContentValues values = new ContentValues();
        values.put("sent", 1);
        // Matches the row by the database id that insertLog or queryLogs set, then mirrors the
        // change on the object.
        getWritableDatabase().update(LOGS, values, "id = ?", new String[]{String.valueOf(log.getDatabaseId())});
        log.setSent(true);
    }

    public void updateLogUserIdForSession(String userId, long sessionLocalId) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        // Rewrites user_id on all of the session's logs, those already sent included.
        getWritableDatabase().update(LOGS, values, "session_local_id = ?", new String[]{String.valueOf(sessionLocalId)});
    }

    private List<Log> queryLogs(String selection, String limit, String... args) {
        List<Log> logs = new ArrayList<>();
        // A null limit, as from getLogsForSession, returns every matching row; ordering by the
        // autoincrement id gives insertion order.
        Cursor cursor = getReadableDatabase().query(LOGS, null, selection, args, null, null, "id", limit);
        try {
            while (cursor.moveToNext()) {
                Log log = new Log();
                log.setDatabaseId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                log.setSessionLocalId(cursor.getLong(cursor.getColumnIndexOrThrow("session_local_id")));
                log.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
                log.setDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("date"))));
                log.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                log.setDetails(Details.buildFromFAJSON(cursor.getString(cursor.getColumnIndexOrThrow("details"))));
                log.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
                log.setSent(cursor.getInt(cursor.getColumnIndexOrThrow("sent")) == 1);
                logs.add(log);
            }
        } finally {
            cursor.close();
        }
        return logs;
    }

    // ---------------------------------------------------
    // CAMPAIGNS
    // ---------------------------------------------------

    /**
     * @return the new row id, or -1 when a campaign with this identifier is already stored
     */
    public long insertCampaign(Campaign campaign) {
        // Starts from the state columns so a new row carries the campaign's current flags and
        // counts; the columns added below are never changed by updateCampaign.
        ContentValues values = campaignState(campaign);
        values.put("identifier", campaign.getIdentifier());
        values.put("json", campaign.getJson());
        values.put("has_trigger", campaign.hasTrigger() ? 1 : 0);
        values.put("every_time", campaign.isEveryTime() ? 1 : 0);
        // Dates are stored as milliseconds since the epoch, the same unit getCurrentCampaigns
        // compares them with.
        values.put("start_date", campaign.getStartDate().getTime());
        values.put("end_date", campaign.getEndDate().getTime());
        long id = getWritableDatabase().insert(CAMPAIGNS, null, values);
        // SQLiteDatabase.insert returns -1 when the row breaks the UNIQUE identifier, and the
        // campaign then keeps the database id it had.
        if (id >= 0) {
            campaign.setDatabaseId(id);
        }
        return id;
    }

    public Campaign getCampaign(String identifier) {
        List<Campaign> campaigns = queryCampaigns("identifier = ?", identifier);
        return campaigns.isEmpty() ? null : campaigns.get(0);
    }

    public Campaign getCampaign(long databaseId) {
        List<Campaign> campaigns = queryCampaigns("id = ?", String.valueOf(databaseId));
        return campaigns.isEmpty() ? null : campaigns.get(0);
    }

    public List<Campaign> getCurrentCampaigns() {
        // now fills both placeholders of CURRENT_CAMPAIGNS, and both bounds are inclusive: with
        // start 100 and end 200, a now of 200 still counts and 201 does not.
        String now = String.valueOf(System.currentTimeMillis());
        return queryCampaigns(CURRENT_CAMPAIGNS, now, now);
    }

    /**
     * @param withTrigger true for the current campaigns that wait for a trigger, false for those
     *                    that show as soon as they arrive
     */
    public List<Campaign> getCurrentCampaigns(boolean withTrigger) {
        String now = String.valueOf(System.currentTimeMillis());
        // The third placeholder is has_trigger; CampaignTriggerManager loads the true side.
        return queryCampaigns(CURRENT_CAMPAIGNS + " AND has_trigger = ?", now, now, withTrigger ? "1" : "0");
    }

    public void updateCampaign(Campaign campaign) {
        // Only the state columns change; json, dates, has_trigger and every_time keep what
        // insertCampaign wrote. Rows are matched by identifier, so the campaign's database id need
        // not be set.
        getWritableDatabase().update(CAMPAIGNS, campaignState(campaign), "identifier = ?",
                new String[]{campaign.getIdentifier()});
    }

    public void markCampaignAsViewed(Campaign campaign) {
        // Once viewed, a campaign that is not every-time drops out of every current-campaign
        // query.
        campaign.setViewed(true);
        updateCampaign(campaign);
    }

    /**
     * For a campaign the backend no longer has: its trigger configuration and state are dropped,
     * so it neither fires nor registers areas again.
     */
    public void deleteCampaignTriggers(Campaign campaign) {
        try {
            JSONObject json = new JSONObject(campaign.getJson());
            // Only the stored row changes; the Campaign object passed in keeps its triggers. With
            // has_trigger at 0, a current campaign now comes back from getCurrentCampaigns(false)
            // rather than from getCurrentCampaigns(true).
            json.remove(Campaign.KEY_CAMPAIGN_TRIGGERS_CONF);
            ContentValues values = new ContentValues();
            values.put("json", json.toString());
            values.put("has_trigger", 0);
            values.put("every_time", 0);
            values.putNull("event_counts");
            values.putNull("unless_reached");
            getWritableDatabase().update(CAMPAIGNS, values, "identifier = ?", new String[]{campaign.getIdentifier()});
        } catch (JSONException e) {
            throw new IllegalStateException("Stored campaign is not JSON: " + campaign.getIdentifier(), e);
        }
    }

    /**
     * Trigger state starts again with each session: counts, unless events, triggered and canceled.
     */
    public void resetCampaignsForNewSession() {
        ContentValues values = new ContentValues();
        values.put("triggered", 0);
        values.put("canceled", 0);
        values.putNull("event_counts");
        values.putNull("unless_reached");
        // A null where clause updates every row, and viewed is left as it is. The NULL lists read
        // back through split as empty, so every event count starts again at 0, as when freshly
        // parsed.
        getWritableDatabase().update(CAMPAIGNS, values, null, null);
    }

    private static ContentValues campaignState(Campaign campaign) {
        // Values are saved by position: three event configurations at 2, 0 and 1 give "2,0,1", and
        // two unless events of which only the first is reached give "1,0". queryCampaigns restores
        // them in the same order of getAllTriggerEventConfs and getAllUnlessEvents.
        List<Integer> counts = new ArrayList<>();
        for (CampaignTriggerEventConf eventConf : campaign.getAllTriggerEventConfs()) {
            counts.add(eventConf.getCurrentCount());
        }
        List<Integer> reached = new ArrayList<>();
        for (CampaignTriggerEvent unlessEvent : campaign.getAllUnlessEvents()) {
            reached.add(unlessEvent.isUnlessEventTriggered() ? 1 : 0);
        }
        ContentValues values = new ContentValues();
        values.put("viewed", campaign.isViewed() ? 1 : 0);
        values.put("triggered", campaign.isTriggered() ? 1 : 0);
        values.put("canceled", campaign.isCanceled() ? 1 : 0);
        // An empty list joins to empty text, which split reads back as no values.
        values.put("event_counts", TextUtils.join(",", counts));
        values.put("unless_reached", TextUtils.join(",", reached));
        return values;
    }

    private List<Campaign> queryCampaigns(String selection, String... args) {
        List<Campaign> campaigns = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(CAMPAIGNS, null, selection, args, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                // Each row is parsed again from its JSON, so repeated queries return separate
                // objects.
                Campaign campaign = Campaign.parse(new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("json"))));
                campaign.setDatabaseId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                campaign.setViewed(cursor.getInt(cursor.getColumnIndexOrThrow("viewed")) == 1);
                campaign.setTriggered(cursor.getInt(cursor.getColumnIndexOrThrow("triggered")) == 1);
                campaign.setCanceled(cursor.getInt(cursor.getColumnIndexOrThrow("canceled")) == 1);
                String[] counts = split(cursor.getString(cursor.getColumnIndexOrThrow("event_counts")));
                List<CampaignTriggerEventConf> eventConfs = campaign.getAllTriggerEventConfs();
                // Both bounds guard the loop, so a saved list longer or shorter than the parsed
                // configurations sets only the positions they share.
                for (int i = 0; i < counts.length && i < eventConfs.size(); i++) {
                    eventConfs.get(i).setCurrentCount(Integer.parseInt(counts[i]));
                }
                String[] reached = split(cursor.getString(cursor.getColumnIndexOrThrow("unless_reached")));
                List<CampaignTriggerEvent> unlessEvents = campaign.getAllUnlessEvents();
                for (int i = 0; i < reached.length && i < unlessEvents.size(); i++) {
                    // Only "1" marks an unless event as reached.
                    unlessEvents.get(i).setUnlessEventTriggered("1".equals(reached[i]));
                }
                campaigns.add(campaign);
            }
        } catch (JSONException e) {
            // A JSON failure on any row stops the whole query; the cursor is still closed in
            // finally.
            throw new IllegalStateException("Stored campaign is not JSON", e);
        } finally {
            cursor.close();
        }
        return campaigns;
    }

    private static String[] split(String joined) {
        // TextUtils.isEmpty covers both a NULL column and empty text.
        return TextUtils.isEmpty(joined) ? new String[0] : joined.split(",");
    }

    // ---------------------------------------------------
    // ATTRIBUTES
    // ---------------------------------------------------

    /**
     * The value is kept as JSON, so numbers and booleans are read back as such.
     */
    public void save(Attribute attribute) {
        ContentValues values = new ContentValues();
        values.put("customer_id", attribute.getCustomerId());
        values.put("customer_id_type", attribute.getCustomerIdType());
        values.put("attribute_key", attribute.getAttributeKey());
        Object value = attribute.getAttributeValue();
        // The value is wrapped in a one-element JSON array, so 5 is stored as [5] and true as
        // [true], and getAttributes reads element 0 back with its type. A null value stays SQL
        // NULL.
        values.put("attribute_value", value == null ? null : new JSONArray().put(value).toString());
        values.put("action_type", attribute.getActionType());
        getWritableDatabase().insert(ATTRIBUTES, null, values);
    }

    public void deleteAttribute(String key) {
        // Removes every queued change for the key, whatever its customer id or action.
        getWritableDatabase().delete(ATTRIBUTES, "attribute_key = ?", new String[]{key});
    }

    /**
     * The queued attribute changes, oldest first.
     */
    public List<Attribute> getAttributes() {
        List<Attribute> attributes = new ArrayList<>();
        // Ordering by id gives insertion order, which deleteOldestAttributes relies on.
        Cursor cursor = getReadableDatabase().query(ATTRIBUTES, null, null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                Attribute attribute = new Attribute(cursor.getString(cursor.getColumnIndexOrThrow("customer_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("customer_id_type")));
                attribute.setAttributeKey(cursor.getString(cursor.getColumnIndexOrThrow("attribute_key")));
                String value = cursor.getString(cursor.getColumnIndexOrThrow("attribute_value"));
                attribute.setAttributeValue(value == null ? null : new JSONArray(value).get(0));
                attribute.setActionType(cursor.getString(cursor.getColumnIndexOrThrow("action_type")));
                attributes.add(attribute);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Stored attribute value is not JSON", e);
        } finally {
            cursor.close();
        }
        return attributes;
    }

    /**
     * Removes the oldest count attribute changes, those that getAttributes gave for an upload.
     */
    public void deleteOldestAttributes(int count) {
        // With ids 4 to 7 queued and a count of 2, ids 4 and 5 are removed; changes saved after
        // the read have higher ids and stay queued.
        getWritableDatabase().execSQL("DELETE FROM attributes WHERE id IN (SELECT id FROM attributes ORDER BY id LIMIT ?)",
                new Object[]{count});
    }
}
