package com.cyrifen.client.comms.analytics;

/**
 * Base class for SQLite database field type definitions and SQL statement generators.
 */

public abstract class SqlContract {
    /**
     * The type strings start with a space so they can follow a column name directly. For example,
     * "code" + TYPE_INTEGER gives "code INTEGER".
     */
    protected static final String TYPE_TEXT = " TEXT";
    protected static final String TYPE_BLOB = " BLOB";
    protected static final String TYPE_INTEGER = " INTEGER";
    protected static final String TYPE_PRIMARY_KEY = " INTEGER PRIMARY KEY";
    protected static final String COMMA_SEP = ",";
    protected static final String OPEN_PAREN = "(";
    protected static final String CLOSE_PAREN = ")";
    protected static final String SQL_CREATE_TABLE = "CREATE TABLE ";
    protected static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS ";
    protected static final String SQL_ALTER_TABLE = "ALTER TABLE ";
    protected static final String SQL_ADD_COLUMN = " ADD COLUMN ";

    /**
     * Creates an SQL statement to add a column to an existing table
     *
     * @param table   the name of the table to add the column to.
     * @param column  the name of the column being added.
     * @param columns the column type specification appended after the column name.
     * @return an SQL statement "ALTER TABLE ... ADD COLUMN ..." that can be run on SQLiteDatabase.execSQL().
     */
    public static String alterTableAddColumn(String table, String column, String columns) {
        // columns is appended with no separator, so it must begin with a space.
        // alterTableAddColumn("analytics", "x", TYPE_INTEGER) gives "ALTER TABLE analytics ADD
        // COLUMN x INTEGER". Names are not quoted.
        return SQL_ALTER_TABLE + table +
                SQL_ADD_COLUMN + column +
                columns;
    }
}
