package com.dorbevex.android.internal.object;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 *
 * Class used to create logs.
 * <p>A log is determined by a {@link #type}, a {@link #date}, a {@link #name} and some {@link #details}.
 */
public class Log {

    private long databaseId;
    private long sessionLocalId;
    private int type;
    private Date date;
    private String name;
    private Details details;
    private String userId;
    private boolean sent;

    static public Log createLog(String name, long timestampSeconds) {
        Log log = new Log();
        log.setName(name);
        // The input is in seconds and Date expects milliseconds: 2 s becomes 2000 ms.
        log.setDate(new Date(timestampSeconds * 1000));
        return log;
    }

    public boolean isEnterForeground() {
        // Log names are matched exactly and case-sensitively.
        return "FALogNameEnterForeground".equals(name);
    }

    public boolean isEnterBackground() {
        return "FALogNameEnterBackground".equals(name);
    }

    public boolean isEndSession() {
        return "FALogNameEndSession".equals(name);
    }

    public boolean isSessionDuration() {
        return "FALogNameSessionDuration".equals(name);
    }

    public int getRawDataLength() {
        // Details with no content contribute -1. For example, the name "abc" with empty details
        // gives 3 - 1 = 2.
        int rawDataLength = details == null ? 0 : this.details.getRawDataLength();
        if (name != null) {
            try {
                // The name's size is counted in UTF-8 bytes, the same unit Details uses.
                rawDataLength += name.getBytes("UTF-8").length;
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported, so this is not reached.
                throw new RuntimeException(e);
            }
        }
        return rawDataLength;
    }

    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public long getSessionLocalId() {
        return sessionLocalId;
    }

    public void setSessionLocalId(long sessionLocalId) { this.sessionLocalId = sessionLocalId; }

    /**
     * See {@link com.dorbevex.android.internal.object.Log.Type} for event type
     * @return
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Get the name of a log.
     * @return
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Details getDetails() {
        return details;
    }

    public void setDetails(Details details) {
        this.details = details;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public String toString() {
        return "FALog{" +
                "databaseId=" + databaseId + ", " +
                "sessionLocalId=" + sessionLocalId + ", " +
                "type=" + type + ", " +
                "date=" + date + ", " +
                "name='" + name + "', " +
                "details='" + details + "', " +
                "userId='" + userId + "', " +
                "sent='" + sent + '\'' +
                '}';
    }

    /**
     * Represents the different type of logs.<br>
     * 4 types of logs are defined
     */
    public static final class Type {

        /** Constant for automatic SDK logs */
        public final static int SYSTEM = 0;

        /** Constant for error logs */
        public static final int ERROR = 1;

        /** Constant for custom logs */
        public final static int CUSTOM = 2;

        /** Constant for automatic logs, such as screen related logs */
        public final static int AUTOMATIC = 3;
    }
}
