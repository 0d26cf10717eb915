/*
 * DBRecord subclass for shared items, stored in their own table. It adds id, path, options,
 * password and md5 text columns to the base columns and maps rows to a ShareItem and back. Unlike
 * ScanRecord, every added field is both read from and written to the table.
 */
package com.evletor.rfm.item;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evletor.database.DBRecord;
import com.evletor.log.RemoteLogger;

/**
 * Share item node
 */

public class ShareRecord extends DBRecord {
    /**
     * Five TEXT columns are appended after the base columnDefinitions.
     */
    private final static String createSql = "(" + columnDefinitions + "," +
            ShareColumn.id + " TEXT," +
            ShareColumn.path + " TEXT," +
            ShareColumn.options + " TEXT," +
            ShareColumn.password + " TEXT," +
            ShareColumn.md5 + " TEXT)";
    /**
     * The first five base column names come first, followed by the five declared here.
     */
    private static final String[] columns = new String[] {
            columnNames[0], columnNames[1], columnNames[2], columnNames[3], columnNames[4],
            ShareColumn.id.name(), ShareColumn.path.name(), ShareColumn.options.name(),
            ShareColumn.password.name(), ShareColumn.md5.name() };

    public static enum ShareColumn {
        id,
        path,
        options,
        password,
        md5,
    }

    public static class ShareItem {
        public String id;
        public String path;
        public String options;
        public String password;
        /**
         * Package-private, yet readCursor and toContentValues still carry it to and from the md5
         * column.
         */
        String md5;

        @Override
        public String toString() {
            return "Item{" +
                    "id=" + id +
                    ", path='" + path + '\'' +
                    ", options=" + options + '\'' +
                    ", password='" + password + '\'' +
                    ", md5=" + md5 +
                    '}';
        }
    }

    public final ShareItem item;

    /**
     * Empty record, used where only the table definition or a later readCursor is needed.
     */
    public ShareRecord() {
        this.item = new ShareItem();
    }

    /**
     * Also sets the inherited itemSize and itemName fields alongside the item fields.
     */
    public ShareRecord(long size, String name, String id, String path, String options, String password, String md5) {
        this.item = new ShareItem();
        this.itemSize = size;
        this.itemName = name;
        this.item.id = id;
        this.item.path = path;
        this.item.options = options;
        this.item.password = password;
        this.item.md5 = md5;
    }

    public ShareRecord(Cursor c) {
        this.item = new ShareItem();
        readCursor(c);
    }

    @Override
    public String toString() {
        return "Share" +item;
    }

    /**
     * The cursor must include all five columns, or getColumnIndex returns -1 and the read throws.
     */
    public void readCursor(Cursor c) {
        readFromCursor(c);
        item.id = c.getString(c.getColumnIndex(ShareColumn.id.name()));
        item.path = c.getString(c.getColumnIndex(ShareColumn.path.name()));
        item.options = c.getString(c.getColumnIndex(ShareColumn.options.name()));
        item.password = c.getString(c.getColumnIndex(ShareColumn.password.name()));
        item.md5 = c.getString(c.getColumnIndex(ShareColumn.md5.name()));
    }

    @Override
    public ContentValues toContentValues() {
        // Starts from the base class values and adds all five item fields; null fields go in as
        // null.
        ContentValues rollback = buildContentValues();
        rollback.put(ShareColumn.id.name(), item.id);
        rollback.put(ShareColumn.path.name(), item.path);
        rollback.put(ShareColumn.options.name(), item.options);
        rollback.put(ShareColumn.password.name(), item.password);
        rollback.put(ShareColumn.md5.name(), item.md5);
        return rollback;
    }

    // definition

    @Override
    public String getTableName() {
        return "d2_db";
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
            RemoteLogger.info("d2", "onUpgrade: " + oldVersion + "->" + newVersion);
        }
        if (oldVersion >= newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + getTableName());
        }
    }
}
