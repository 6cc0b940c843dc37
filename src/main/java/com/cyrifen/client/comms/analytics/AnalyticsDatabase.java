/*
 * Wraps the SQLite database behind AnalyticsDbHelper and maps rows of the analytics and errorLogs
 * tables to AnalyticsCounter and ErrorLog objects. open must run before any read or write, because
 * database is assigned only there. close releases the helper. Counters are looked up and upserted
 * by version plus code, while error logs are appended as new rows and deleted by clock time. Each
 * query reads all columns, and the private read helpers turn the cursor's current row into an
 * object.
 */
package com.cyrifen.client.comms.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes analytics counters and error logs in the local database.
 */

public class AnalyticsDatabase {
    private AnalyticsDbHelper helper;
    private SQLiteDatabase database;

    public AnalyticsDatabase(Context context) {
        helper = new AnalyticsDbHelper(context);
    }

    /**
     * Reads the row at the cursor's current position by column name. The cursor must be on a row,
     * and its query must include all four columns, as the null projections used here do.
     */
    private AnalyticsCounter readCounter(Cursor cursor) {
        int code = cursor.getInt(cursor.getColumnIndex(AnalyticsColumns.COLUMN_CODE));
        int count1 = cursor.getInt(cursor.getColumnIndex(AnalyticsColumns.COLUMN_COUNT1));
        int count2 = cursor.getInt(cursor.getColumnIndex(AnalyticsColumns.COLUMN_COUNT2));
        int version = cursor.getInt(cursor.getColumnIndex(AnalyticsColumns.COLUMN_VERSION));
        return new AnalyticsCounter(version, code, count1, count2);
    }

    private ErrorLog readErrorLog(Cursor cursor) {
        int code = cursor.getInt(cursor.getColumnIndex(ErrorLogColumns.COLUMN_CODE));
        long clockTime = cursor.getLong(cursor.getColumnIndex(ErrorLogColumns.COLUMN_CLOCK_TIME));
        String dump = cursor.getString(cursor.getColumnIndex(ErrorLogColumns.COLUMN_DUMP));
        int syncState = cursor.getInt(cursor.getColumnIndex(ErrorLogColumns.COLUMN_SYNC_STATE));
        int version = cursor.getInt(cursor.getColumnIndex(ErrorLogColumns.COLUMN_VERSION));
        return new ErrorLog(code, dump, clockTime, version, syncState);
    }

    /**
     * Stores a new counter with count1 = 1 and count2 = 0, then queries again by the returned row
     * id so the caller gets the stored values.
     */
    public AnalyticsCounter insertCounter(int code, int version) {
        ContentValues values = new ContentValues();
        values.put(AnalyticsColumns.COLUMN_CODE, code);
        values.put(AnalyticsColumns.COLUMN_VERSION, version);
        values.put(AnalyticsColumns.COLUMN_COUNT1, 1);
        values.put(AnalyticsColumns.COLUMN_COUNT2, 0);
        long insertId = database.insert(AnalyticsTable.TABLE_NAME, null, values);
        // read back the inserted row
        Cursor cursor = database.query(AnalyticsTable.TABLE_NAME, null,
                AnalyticsColumns._ID + " = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        AnalyticsCounter newCounter = readCounter(cursor);
        cursor.close();
        return newCounter;
    }

    /**
     * Stamps the log with the current time and the pending sync state, inserts it, and reads the
     * row back by id.
     */
    public ErrorLog insertErrorLog(int version, int code, String dump) {
        long time = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put(ErrorLogColumns.COLUMN_CODE, code);
        values.put(ErrorLogColumns.COLUMN_VERSION, version);
        values.put(ErrorLogColumns.COLUMN_CLOCK_TIME, time);
        values.put(ErrorLogColumns.COLUMN_DUMP, dump);
        values.put(ErrorLogColumns.COLUMN_SYNC_STATE, ErrorLog.STATE_PENDING);

        long insertId = database.insert(ErrorLogTable.TABLE_NAME, null, values);
        // read back the inserted row
        Cursor cursor = database.query(ErrorLogTable.TABLE_NAME, null, ErrorLogColumns._ID + " = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        ErrorLog log = readErrorLog(cursor);
        cursor.close();
        return log;
    }

    public void open() {
        database = helper.getWritableDatabase();
    }

    public void deleteCounter(AnalyticsCounter analytic) {
        int code = analytic.getCode();

        System.out.println("Comment deleted with code: " + code);
        // Deletes every row with this code across all versions, not only the counter's own
        // version.
        database.delete(AnalyticsTable.TABLE_NAME, AnalyticsColumns.COLUMN_CODE + " = " + code, null);
    }

    /**
     * Inserts a new row from the log's own fields, keeping its original clock time and sync state.
     * It never updates an existing row, so saving the same log twice stores two rows.
     */
    public void saveErrorLog(ErrorLog log) {
        ContentValues values = new ContentValues();
        values.put(ErrorLogColumns.COLUMN_CODE, log.getCode());
        values.put(ErrorLogColumns.COLUMN_VERSION, log.getVersion());
        values.put(ErrorLogColumns.COLUMN_CLOCK_TIME, log.getClockTime());
        values.put(ErrorLogColumns.COLUMN_DUMP, log.getDump());
        values.put(ErrorLogColumns.COLUMN_SYNC_STATE, log.getSyncState());

        database.insert(ErrorLogTable.TABLE_NAME, null, values);
    }

    public AnalyticsCounter findCounter(int version, int code) {
        String selectArgs[] = {
                Integer.toString(version),
                Integer.toString(code)
        };
        String selection = AnalyticsColumns.COLUMN_VERSION + "=? AND " + AnalyticsColumns.COLUMN_CODE + "=?";
        // Rows are sorted by descending _ID, so when several rows share the same version and code,
        // the most recently inserted one is returned.
        Cursor cursor = database.query(AnalyticsTable.TABLE_NAME, null, selection, selectArgs, null, null, AnalyticsTable.ORDER_BY_ID_DESC);
        AnalyticsCounter newCounter;
        if (cursor.moveToFirst()) {
            newCounter = readCounter(cursor);
        } else {
            // When no row is stored, this returns an unsaved counter with zero counts;
            // updateCounter later persists it by inserting a row.
            newCounter = new AnalyticsCounter(version, code, 0, 0);
        }
        cursor.close();
        return newCounter;
    }

    public void close() {
        helper.close();
    }

    /**
     * Upserts by version and code. It first tries to update count1 on the matching rows. count2 is
     * written only when no row matched and a new row is inserted.
     */
    public void updateCounter(AnalyticsCounter counter) {
        String selectArgs[] = {
                Integer.toString(counter.getVersion()),
                Integer.toString(counter.getCode())
        };
        String selection = AnalyticsColumns.COLUMN_VERSION + "=? AND " + AnalyticsColumns.COLUMN_CODE + "=?";

        ContentValues values = new ContentValues();
        values.put(AnalyticsColumns.COLUMN_COUNT1, counter.getCount1());

        int rowsUpdated = database.update(AnalyticsTable.TABLE_NAME,
                values,
                selection,
                selectArgs);

        // Zero updated rows means this version and code were never stored, so the same values are
        // extended and inserted. For example, a counter that findCounter returned with zero counts
        // and that was then incremented once becomes a new row with count1 1 and count2 0.
        if (rowsUpdated == 0) {
            values.put(AnalyticsColumns.COLUMN_COUNT2, counter.getCount2());
            values.put(AnalyticsColumns.COLUMN_CODE, counter.getCode());
            values.put(AnalyticsColumns.COLUMN_VERSION, counter.getVersion());

            database.insert(AnalyticsTable.TABLE_NAME, AnalyticsColumns.COLUMN_CODE, values);
        }
    }

    public void deleteErrorLog(ErrorLog log) {
        long clockTime = log.getClockTime();

        System.out.println("Comment deleted with code: " + clockTime);
        // Matches on clock time alone, so any other log with the identical clockTime is removed
        // too.
        database.delete(ErrorLogTable.TABLE_NAME, ErrorLogColumns.COLUMN_CLOCK_TIME + " = " + clockTime, null);
    }

    /**
     * Empties both tables but keeps the tables and their schema.
     */
    public void clearAll() {
        database.delete(AnalyticsTable.TABLE_NAME, null, null);
        database.delete(ErrorLogTable.TABLE_NAME, null, null);
    }

    public List<AnalyticsCounter> getCounters() {
        List<AnalyticsCounter> counters = new ArrayList<>();

        Cursor cursor = database.query(AnalyticsTable.TABLE_NAME,
                null, null, null, null, null, null);

        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop does
        // not run and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            AnalyticsCounter counter = readCounter(cursor);
            counters.add(counter);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return counters;
    }

    public List<ErrorLog> getErrorLogs() {
        List<ErrorLog> errorLogs = new ArrayList<>();

        Cursor cursor = database.query(ErrorLogTable.TABLE_NAME,
                null, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ErrorLog log = readErrorLog(cursor);
            errorLogs.add(log);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return errorLogs;
    }
}
