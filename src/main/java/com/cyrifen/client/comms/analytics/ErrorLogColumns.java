/*
 * Column names for the errorLogs table, matching the fields of ErrorLog; _ID comes from
 * BaseColumns and serves as the row id.
 */
package com.cyrifen.client.comms.analytics;

import android.provider.BaseColumns;

/**
 * Columns for locally cached self reported errors
 */

public final class ErrorLogColumns implements BaseColumns {
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_CLOCK_TIME = "clockTime";
    public static final String COLUMN_DUMP = "dump";
    public static final String COLUMN_SYNC_STATE = "syncState";
}
