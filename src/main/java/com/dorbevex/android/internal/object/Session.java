/*
 * Models a session as a list of logs together with a local id, a server session id, start and end
 * dates and a closed flag. updateEndDate derives the end date from the start date and the logs, so
 * both should be set before calling it. hasEndSessionLog and getNotSentLogs read the same list.
 * The constructor sets localId to -1 until an id is assigned; createLocalId supplies one from the
 * current time in milliseconds.
 */
package com.dorbevex.android.internal.object;

import com.dorbevex.android.internal.utils.Ln;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class that defines a DorbeVex session.
 */
public class Session {
    private static final String TAG = Session.class.getName();
    private List<Log> logs;
    private long localId;
    private String sessionId;

    private Date startDate;
    private Date endDate;

    private boolean closed;

    public Session() {
        this.localId = -1;
        this.closed = false;
    }


    static public long createLocalId() {
        return System.currentTimeMillis();
    }

    /**
     * Returns true at the first log named as an end-session log. A null log list is logged as an
     * error and gives false.
     */
    public boolean hasEndSessionLog() {
        if (this.getLogs() != null) {
            for (Log log : this.getLogs()) {
                if (log.isEndSession()) {
                    return true;
                }
            }
        } else {
            Ln.e(TAG, "called hasEndSession on an empty or null session : ");
        }
        return false;
    }

    /**
     * With a null start date, the end date is left unchanged.
     */
    public void updateEndDate() {
        if (this.getStartDate() == null) {
            Ln.e(TAG, "start date is null. SessionID : " + this.getLocalId());
        } else {
            // as default, sets end date as start date
            long endTime = this.getStartDate().getTime();

            // now try to find correct date in logs
            if (this.logs == null || this.logs.isEmpty()) {
                Ln.e(TAG, "empty session found with id : " + this.getLocalId());
            } else {
                // Walks the logs in list order, skipping those without a date. The first
                // end-session log fixes the end date and stops the scan. Otherwise the end date is
                // the date of the last dated log in the list: a start at 1000 ms followed by logs
                // at 3000 then 2000 gives an end of 2000, and with no logs the end equals the
                // start.
                for (Log log : this.logs) {
                    if (log.getDate() == null) {
                        Ln.e(TAG, "log without date with id : " + log.getDatabaseId());
                    } else if(log.isEndSession()) {
                        this.setEndDate(log.getDate());
                        return;
                    } else {
                        endTime = log.getDate().getTime();
                    }
                }
            }
            // no end session log found: use the last log date
            this.setEndDate(new Date(endTime));
        }
    }

    /**
     * Always returns a new list, which is empty when logs is null, so callers may change it
     * without affecting the session.
     */
    public List<Log> getNotSentLogs() {
        List<Log> notSentLogs = new ArrayList<>();
        if (logs != null) {
            for(Log log : this.logs) {
                if (!log.isSent()) {
                    notSentLogs.add(log);
                }
            }
        }
        return notSentLogs;
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long id) {
        this.localId = id;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean hasExpired) {
        this.closed = hasExpired;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }


    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date starDate) {
        this.startDate = starDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<Log> getLogs() {
        return logs;
    }

    public void setLogs(List<Log> logs) {
        this.logs = logs;
    }

    public String toString() {
        return "FASession{" +
                "databaseId=" + localId +
                ", sessionId='" + sessionId + '\'' +
                ", startDate=" + startDate +
                ", closed=" + closed +
                ", logs=" + logs +
                '}';
    }
}
