/*
 * Opens comms.db at schema version 1 and creates the analytics and errorLogs tables on first open.
 * An upgrade drops both tables and recreates them, so raising DATABASE_VERSION discards every
 * stored counter and log.
 */
package com.cyrifen.client.comms.analytics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AnalyticsDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "comms.db";
    private static final int DATABASE_VERSION = 1;

    public AnalyticsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(AnalyticsTable.SQL_CREATE);
        database.execSQL(ErrorLogTable.SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(AnalyticsTable.SQL_DROP);
        db.execSQL(ErrorLogTable.SQL_DROP);
        onCreate(db);
    }
}
