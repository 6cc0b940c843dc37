/*
 * Schema strings for the errorLogs table, built from SqlContract fragments.
 */
package com.cyrifen.client.comms.analytics;

/**
 * Table to hold locally cached copies of self reported errors
 */

public final class ErrorLogTable extends SqlContract {
    public static final String TABLE_NAME = "errorLogs";


    public static final String SQL_DROP =
            SQL_DROP_TABLE + TABLE_NAME;

    public static final String ORDER_BY_ID_DESC = ErrorLogColumns._ID + " DESC";

    /**
     * Concatenates to CREATE TABLE errorLogs(_id INTEGER PRIMARY KEY,version INTEGER,code
     * INTEGER,clockTime INTEGER,syncState INTEGER,dump TEXT). SQLite integers hold up to 64 bits,
     * so a long clock time fits.
     */
    public static final String SQL_CREATE =
            SQL_CREATE_TABLE + TABLE_NAME + OPEN_PAREN +
                    ErrorLogColumns._ID + TYPE_PRIMARY_KEY + COMMA_SEP +

                    ErrorLogColumns.COLUMN_VERSION + TYPE_INTEGER + COMMA_SEP +
                    ErrorLogColumns.COLUMN_CODE + TYPE_INTEGER + COMMA_SEP +
                    ErrorLogColumns.COLUMN_CLOCK_TIME + TYPE_INTEGER + COMMA_SEP +
                    ErrorLogColumns.COLUMN_SYNC_STATE + TYPE_INTEGER + COMMA_SEP +
                    ErrorLogColumns.COLUMN_DUMP + TYPE_TEXT +
                    CLOSE_PAREN;

    /**
     * Prevent instantiation.
     */

    private ErrorLogTable() {
        // Prevent instantiation of this contract class.
    }
}
