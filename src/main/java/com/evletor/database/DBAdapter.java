/*
 * Wraps a DBHelper to insert, update, delete and query rows of the one table described by the
 * DBRecord it was built with. Write methods stamp timestamps on the record, call the writable
 * database, and log any SQLiteException instead of throwing it, so a failure shows only as an
 * unchanged rowId or a zero count. Query methods return a cursor already moved to its first row,
 * or null when nothing matches or an error occurs; the caller owns a returned cursor and must
 * close it.
 */
package com.evletor.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.evletor.log.RemoteLogger;

/** Inserts, updates, deletes and queries records. */
@SuppressWarnings({"WeakerAccess", "unused"})
public class DBAdapter {
    private final String logTag = "DBAdapter@" + Integer.toHexString(hashCode());
    private final DBHelper dbHelper;
    // Set on every write; volatile so a value written on one thread is visible on others.
    private volatile long lastAccessTime;
    private final boolean debugLogging;

    public DBAdapter(Context context, DBRecord record, boolean debugLogging) {
        // Helper that creates or upgrades the database for the record
        dbHelper = new DBHelper(context, record);

        lastAccessTime = System.currentTimeMillis();

        // Enable for full event details
        this.debugLogging = debugLogging;
    }

    public DBAdapter(Context context, DBRecord record) {
        this(context, record, /*debugLogging*/false);
    }

    public SQLiteDatabase openWritableDatabase() {
        return dbHelper.getWritableDatabase();
    }

    public SQLiteDatabase openReadableDatabase() {
        return dbHelper.getReadableDatabase();
    }

    public void insertRecord(DBRecord row) {
        try {
            long now = System.currentTimeMillis();
            lastAccessTime = now;
            row.updateTime = now;
            row.insertTime = now;
            // insert returns the new _id, or -1 if the row was not added; rowId is left unchanged
            // if an exception is thrown before this assignment.
            row.rowId = openWritableDatabase().insert(
                    row.getTableName(), null, row.toContentValues());
        }
        catch (SQLiteException ex) {
            RemoteLogger.error("DBAdapter", ex);
        }
        if (debugLogging && RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(logTag, "insert: " + row);
        }
    }

    public int deleteRecord(DBRecord row) {
        int rowsDeleted = 0;
        try {
            lastAccessTime = System.currentTimeMillis();
            // Matches by _id only, so a record whose rowId is still -1 deletes nothing and 0 is
            // returned.
            rowsDeleted = openWritableDatabase().delete(row.getTableName(),
                    DBRecord.Column._id + "=" + row.rowId, null);
        }
        catch (SQLiteException ex) {
            RemoteLogger.error("DBAdapter", ex);
        }
        if (debugLogging && RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(logTag, "delete: " + row);
        }
        return rowsDeleted;
    }

    public int updateRecord(DBRecord row) {
        int rowsUpdated = 0;
        try {
            // Only updateTime is refreshed; _tsInsert is rewritten from the record's own
            // insertTime field.
            row.updateTime = lastAccessTime = System.currentTimeMillis();
            rowsUpdated = openWritableDatabase().update(row.getTableName(),
                    row.toContentValues(),
                    DBRecord.Column._id + "=" + row.rowId, null);
        }
        catch (SQLiteException ex) {
            RemoteLogger.error("DBAdapter", ex);
        }
        if (debugLogging && RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(logTag, "update: " + row);
        }
        return rowsUpdated;
    }

    public Cursor queryFirstRecord(String columnClause,
                                   String[] columnArgs, String groupBy, String having, String orderBy) {
        try {
            DBRecord table = dbHelper.getTable();
            Cursor cursor = openReadableDatabase().query(table.getTableName(),
                    table.getColumnNames(), columnClause,
                    columnArgs, groupBy, having, orderBy);
            // An empty result is closed here and reported as null, so a non-null return always has
            // a current row.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return cursor;
                }
                cursor.close();
            }
        }
        catch (SQLiteException ex) {
            RemoteLogger.error("DBAdapter", ex);
        }
        return null;
    }

    public Cursor queryAll() {
        return queryFirstRecord(null, null, null, null, null);
    }

    public Cursor queryByColumnLike(String column, String pattern) {
        if (column != null && pattern != null) {
            // The pattern is bound as an argument, so % and _ inside it still act as LIKE
            // wildcards.
            String columnClause = column + " LIKE ?";
            String[] columnArgs = new String[] {pattern};
            return queryFirstRecord(columnClause, columnArgs, null, null, null);
        }
        return null;
    }

}
