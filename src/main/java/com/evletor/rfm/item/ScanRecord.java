/*
 * DBRecord subclass describing the table behind ScanManager. It adds path, time and temp columns
 * to the base columns and maps rows to a ScanItem and back.
 */
package com.evletor.rfm.item;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evletor.database.DBRecord;
import com.evletor.log.RemoteLogger;

/**
 * Scanned file node
 */

public class ScanRecord extends DBRecord {
    /**
     * Appends the three columns after the base columnDefinitions from DBRecord.
     */
    private final static String createSql = "(" + columnDefinitions + "," +
            ScanRecord.ScanColumn.path + " TEXT," +
            ScanRecord.ScanColumn.time + " INTEGER," +
            ScanRecord.ScanColumn.temp + " INTEGER)";
    /**
     * Takes the first five base column names and then the three declared here.
     */
    private static final String[] columns = new String[] {
            columnNames[0], columnNames[1], columnNames[2], columnNames[3], columnNames[4],
            ScanColumn.path.name(), ScanColumn.time.name(), ScanColumn.temp.name() };

    public static enum ScanColumn {
        path,
        time,
        temp,
    }

    public static class ScanItem {
        public String path;
        public long time;
        /**
         * In memory only: readCursor and toContentValues skip it, so the temp column is never
         * written and a loaded record starts at 0.
         */
        long temp; // scan modification time temp value

        @Override
        public String toString() {
            return "Item{" +
                    "path='" + path + '\'' +
                    ", time=" + time +
                    ", temp=" + temp +
                    '}';
        }
    }

    public final ScanItem item;

    /**
     * Empty record that ScanManager hands to DBAdapter to describe the table.
     */
    ScanRecord() {
        this.item = new ScanItem();
    }

    ScanRecord(Cursor c) {
        this.item = new ScanItem();
        readCursor(c);
    }

    ScanRecord(String path, long time) {
        this.item = new ScanItem();
        this.item.path = path;
        this.item.time = time;
    }

    @Override
    public String toString() {
        return "Scan" +item;
    }

    /**
     * The cursor must include the path and time columns, or getColumnIndex returns -1 and the read
     * throws.
     */
    public void readCursor(Cursor c) {
        readFromCursor(c);
        item.path = c.getString(c.getColumnIndex(ScanColumn.path.name()));
        item.time = c.getLong(c.getColumnIndex(ScanColumn.time.name()));
    }

    @Override
    public ContentValues toContentValues() {
        // Starts from the base class values and adds path and time.
        ContentValues rollback = buildContentValues();
        rollback.put(ScanColumn.path.name(), item.path);
        rollback.put(ScanColumn.time.name(), item.time);
        return rollback;
    }

    // definition

    @Override
    public String getTableName() {
        return "d3_db";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getTableDefinition() {
        return createSql;
    }

    @Override
    public String[] getColumnNames() {
        return columns;
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.info("d3", "onUpgrade: " + oldVersion + "->" + newVersion);
        }
        if (oldVersion >= newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + getTableName());
        }
    }
}
