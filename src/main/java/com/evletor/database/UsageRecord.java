/*
 * Stores per-name usage statistics in the uta_db table: a use count, total session time, the next
 * time and day milestones, and the current session start. The static schema and column array
 * append six columns after the five from DBRecord. fromCursor and toContentValues map those
 * columns onto the Stats fields, and DBHelper reads the table name, version, definition and
 * upgrade step from here. Column names differ from field names: time holds totalTime, next
 * nextTimeGoal, days nextDayGoal and temp sessionStart.
 */
package com.evletor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evletor.log.RemoteLogger;

/** Extends DBRecord for usage tracking.
 */
public class UsageRecord extends DBRecord {
    private static final String tableDefinition;
    static {
        UsageColumn name = UsageColumn.name;
        UsageColumn count = UsageColumn.count;
        UsageColumn temp = UsageColumn.temp;
        UsageColumn next = UsageColumn.next;
        UsageColumn time = UsageColumn.time;
        UsageColumn days = UsageColumn.days;
        // Column names come from each enum constant's toString, which is its name. The order here
        // matches columns.
        tableDefinition = "(" + columnDefinitions + ","
                    + name + " TEXT" + ","
                    + count + " INTEGER" + ","
                    + time + " INTEGER" + ","
                    + next + " INTEGER" + ","
                    + days + " INTEGER" + ","
                    + temp + " INTEGER" + ")"
                ;
    }

    /**
     * DBAdapter passes this as the query projection, so every column read in fromCursor must
     * appear here.
     */
    private static final String[] columns = new String[] {
            DBRecord.columnNames[0],
            DBRecord.columnNames[1],
            DBRecord.columnNames[2],
            DBRecord.columnNames[3],
            DBRecord.columnNames[4],
            UsageColumn.name.name(),
            UsageColumn.count.name(),
            UsageColumn.time.name(),
            UsageColumn.next.name(),
            UsageColumn.days.name(),
            UsageColumn.temp.name()
    };

    /**
     * Serializable so the Stats held by a serializable UsageRecord can be serialized along with
     * it.
     */
    public static class Stats implements java.io.Serializable
    {
        @Override
        public String toString() {
            return "Item{" +
                    "name=" + name +
                    ", count=" + count +
                    ", time=" + totalTime +
                    ", next=" + nextTimeGoal +
                    ", days=" + nextDayGoal +
                    ", temp=" + sessionStart +
                    '}';
        }

        public String name;
        public long count;
        public long totalTime;
        public long nextTimeGoal;
        public long nextDayGoal;
        public long sessionStart;
    }

    /**
     * Final but mutable: callers change these fields and then hand the record to DBAdapter.
     */
    public final Stats usage = new Stats();

    public UsageRecord() {
        // Insert/update value constructor
    }

    /**
     * Expects a cursor already positioned on a row, such as the one DBAdapter's queries return.
     */
    public UsageRecord(Cursor cursor) {
        // Read value cursor constructor
        fromCursor(cursor);
    }

    @Override
    public String toString() {
        return "Usage" + usage;
    }

    //----------------------------------------------------------
    // Overrides for sub-classes to customize

    public void fromCursor(Cursor cursor) {
        // Read the base DBRecord columns
        readFromCursor(cursor);

        // Read the columns of this sub-class
        usage.name = cursor.getString(cursor.getColumnIndex(UsageColumn.name.name()));
        usage.count = cursor.getLong(cursor.getColumnIndex(UsageColumn.count.name()));
        usage.totalTime = cursor.getLong(cursor.getColumnIndex(UsageColumn.time.name()));
        usage.nextTimeGoal = cursor.getLong(cursor.getColumnIndex(UsageColumn.next.name()));
        usage.nextDayGoal = cursor.getLong(cursor.getColumnIndex(UsageColumn.days.name()));
        usage.sessionStart = cursor.getLong(cursor.getColumnIndex(UsageColumn.temp.name()));
    }

    @Override
    public ContentValues toContentValues() {
        // Starts from the shared columns, which omit _id, and adds the six usage columns.
        ContentValues initialValues = buildContentValues();
        initialValues.put(UsageColumn.name.name(), usage.name);
        initialValues.put(UsageColumn.count.name(), usage.count);
        initialValues.put(UsageColumn.time.name(), usage.totalTime);
        initialValues.put(UsageColumn.next.name(), usage.nextTimeGoal);
        initialValues.put(UsageColumn.days.name(), usage.nextDayGoal);
        initialValues.put(UsageColumn.temp.name(), usage.sessionStart);
        return initialValues;
    }

    /**
     * Metadata required to create the database
     */
    @Override
    public String getTableName() {
        // DBHelper also uses this as the database name, so the file and the table share it.
        return "uta_db";
    }

    @Override
    public int getVersion() {
        // Raising this makes DBHelper call upgradeTable and then recreate the table.
        return 1;
    }

    @Override
    public String getTableDefinition() {
        return tableDefinition;
    }

    @Override
    public String[] getColumnNames() {
        return columns;
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.info("uta", "onUpgrade: "
                    + oldVersion + "->" + newVersion);
        }
        // The table is dropped only when oldVersion is at least newVersion; otherwise the existing
        // table and its rows remain, and onCreate leaves them as they are.
        if (oldVersion >= newVersion) {
            db.execSQL("DROP TABLE IF EXISTS uta_db");
        }
    }

    public enum UsageColumn {
        /**
         * Constant names are the SQL column names, read through name().
         */
        name, count, time, next, days, temp;
    }

}
