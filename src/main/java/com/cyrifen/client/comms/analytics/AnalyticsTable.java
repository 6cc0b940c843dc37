/*
 * Schema strings for the analytics counter table, built from SqlContract fragments.
 */
package com.cyrifen.client.comms.analytics;

/**
 * Table contract for locally cached error counters
 */

public final class AnalyticsTable extends SqlContract {
    public static final String TABLE_NAME = "analytics";

    public static final String SQL_DROP =
            SQL_DROP_TABLE + TABLE_NAME;

    public static final String ORDER_BY_ID_DESC = AnalyticsColumns._ID + " DESC";

    /**
     * Concatenates to CREATE TABLE analytics(_id INTEGER PRIMARY KEY,version INTEGER,code
     * INTEGER,count1 INTEGER,count2 INTEGER). There is no unique constraint on version and code,
     * which is why lookups sort by descending _ID.
     */
    public static final String SQL_CREATE =
            SQL_CREATE_TABLE + TABLE_NAME + OPEN_PAREN +
                    AnalyticsColumns._ID + TYPE_PRIMARY_KEY + COMMA_SEP +

                    AnalyticsColumns.COLUMN_VERSION + TYPE_INTEGER + COMMA_SEP +
                    AnalyticsColumns.COLUMN_CODE + TYPE_INTEGER + COMMA_SEP +
                    AnalyticsColumns.COLUMN_COUNT1 + TYPE_INTEGER + COMMA_SEP +
                    AnalyticsColumns.COLUMN_COUNT2 + TYPE_INTEGER +

                    CLOSE_PAREN;

    /**
     * Prevent instantiation.
     */

    private AnalyticsTable() {
        // Prevent instantiation of this contract class.
    }
}
