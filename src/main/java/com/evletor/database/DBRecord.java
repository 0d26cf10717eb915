/*
 * Base for rows stored through DBAdapter: holds the five shared columns (_id, insert and update
 * times, size and name) and leaves table name, version, schema and column list to subclasses.
 * Subclasses build their full table definition from columnDefinitions, add their own values on top
 * of buildContentValues, and fill the shared fields with readFromCursor.
 */
package com.evletor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class DBRecord implements Serializable {

    public enum Column {
        _id, _tsInsert, _tsUpdate, _itemSize, _itemName;
    }

    // Comma-joined column SQL without parentheses, so subclasses can append their own columns and
    // wrap the whole list.
    protected static final String columnDefinitions;
    static {
        String tsInsert = Column._tsInsert.name();
        String tsUpdate = Column._tsUpdate.name();
        String size = Column._itemSize.name();
        String name = Column._itemName.name();
        String id = Column._id.name();
        columnDefinitions = id + " INTEGER PRIMARY KEY AUTOINCREMENT" + ","
                + tsInsert + " INTEGER" + ","
                + tsUpdate + " INTEGER" + ","
                + size + " INTEGER" + ","
                + name + " TEXT";
    }

    protected static final String[] columnNames = new String[] {
            Column._id.name(),
            Column._tsInsert.name(),
            Column._tsUpdate.name(),
            Column._itemSize.name(),
            Column._itemName.name()
    };

    // -1 marks a record not yet inserted; DBAdapter sets it from the insert result.
    public long rowId = -1;
    public long insertTime = 0;
    public long updateTime = 0;
    public long itemSize = 0;
    public String itemName = "";

    //------------------------------------------------------
    // Implement these in sub-classes

    public abstract ContentValues toContentValues();

    public abstract String getTableName();

    public abstract int getVersion();

    public abstract String getTableDefinition();

    public abstract String[] getColumnNames();

    public abstract void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion);

    //------------------------------------------------------
    // Base methods for sub-classes

    protected void readFromCursor(Cursor cursor) {
        // The cursor must contain all five shared columns, since getColumnIndex gives -1 for a
        // missing one.
        rowId = cursor.getLong(cursor.getColumnIndex(Column._id.name()));
        insertTime = cursor.getLong(cursor.getColumnIndex(Column._tsInsert.name()));
        updateTime = cursor.getLong(cursor.getColumnIndex(Column._tsUpdate.name()));
        itemSize = cursor.getLong(cursor.getColumnIndex(Column._itemSize.name()));
        itemName = cursor.getString(cursor.getColumnIndex(Column._itemName.name()));
    }

    protected ContentValues buildContentValues() {
        // _id is left out so SQLite assigns it through AUTOINCREMENT on insert and an update never
        // changes it.
        ContentValues initialValues = new ContentValues();
        initialValues.put(Column._tsInsert.name(), insertTime);
        initialValues.put(Column._tsUpdate.name(), updateTime);
        initialValues.put(Column._itemSize.name(), itemSize);
        initialValues.put(Column._itemName.name(), itemName);
        return initialValues;
    }

}
