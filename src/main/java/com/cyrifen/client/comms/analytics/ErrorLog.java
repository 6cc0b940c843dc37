/*
 * Holds one reported error (version, code, dump text, clock time and sync state) in three forms:
 * built fresh, read from a database row, or rebuilt from a Bundle passed to the background thread.
 */
package com.cyrifen.client.comms.analytics;

import android.os.Bundle;

public class ErrorLog {
    private static final String COLUMN_CODE = "code";
    private static final String COLUMN_SYNC_STATE = "syncState";
    /**
     * A new log is pending (0), and markSynced sets the state to -1; only the in-memory field
     * changes.
     */
    public static final int STATE_SYNCED = -1;
    public static final int STATE_PENDING = 0;
    private static final String COLUMN_VERSION = "version";
    private static final String COLUMN_DUMP = "dump";
    private static final String COLUMN_CLOCK_TIME = "clockTime";

    private int version;
    private long clockTime;
    private int code;
    private String dump;
    private int syncState;

    public ErrorLog(int version, int code, String dump) {
        this.clockTime = System.currentTimeMillis();
        this.version = version;
        this.code = code;
        this.dump = dump;
        this.syncState = STATE_PENDING;
    }

    /**
     * Row constructor. Its parameter order differs from the fresh constructor: code comes first
     * and version fourth.
     */
    public ErrorLog(int code, String dump, long clockTime, int version, int syncState) {
        this.code = code;
        this.dump = dump;
        this.clockTime = clockTime;
        this.version = version;
        this.syncState = syncState;
    }

    /**
     * Reads the keys that toBundle writes. A missing key yields 0 or null from Bundle, so the two
     * methods must keep the same key names.
     */
    public ErrorLog(Bundle bundle) {
        clockTime = bundle.getLong(COLUMN_CLOCK_TIME);
        version = bundle.getInt(COLUMN_VERSION);
        code = bundle.getInt(COLUMN_CODE);
        dump = bundle.getString(COLUMN_DUMP);
        syncState = bundle.getInt(COLUMN_SYNC_STATE);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(COLUMN_CODE, code);
        bundle.putLong(COLUMN_CLOCK_TIME, clockTime);
        bundle.putInt(COLUMN_VERSION, version);
        bundle.putString(COLUMN_DUMP, dump);
        bundle.putInt(COLUMN_SYNC_STATE, syncState);
        return bundle;
    }

    public int getVersion() {
        return version;
    }

    public long getClockTime() {
        return clockTime;
    }

    public int getCode() {
        return code;
    }

    public String getDump() {
        return dump;
    }

    public int getSyncState() {
        return syncState;
    }

    public boolean isPending() {
        return syncState == STATE_PENDING;
    }

    public boolean isSynced() {
        return syncState == STATE_SYNCED;
    }

    public void markSynced() {
        syncState = STATE_SYNCED;
    }

    @Override
    public String toString() {
        // Formats as clockTime:code, for example 1234:20076.
        return clockTime + ":" + code;
    }
}
