/*
 * Column names for the analytics counter table, where a counter is identified by version and code;
 * the _ID column comes from BaseColumns.
 */
package com.cyrifen.client.comms.analytics;

import android.provider.BaseColumns;

/**
 * Columns for the locally cached error counters
 */

public final class AnalyticsColumns implements BaseColumns {
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_COUNT1 = "count1";
    public static final String COLUMN_COUNT2 = "count2";
}
