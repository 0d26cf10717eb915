/*
 * Creates and upgrades the SQLite database for one DBRecord type, using the record's table name as
 * the database file name and its getVersion as the schema version. onUpgrade lets the record
 * migrate or drop its table, then reruns onCreate, whose CREATE TABLE IF NOT EXISTS leaves any
 * kept table as it is.
 */
package com.evletor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evletor.log.RemoteLogger;

/** SQL initialization and upgrade.
 */
public class DBHelper extends SQLiteOpenHelper {
    private final String logTag = "DBHelper@" + Integer.toHexString(hashCode());
    private final DBRecord table;

    public DBHelper(Context context, DBRecord table) {
        super(context, table.getTableName(), null, table.getVersion());
        this.table = table;
    }

    public DBRecord getTable() {
        return table;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(logTag, "onCreate " + table);
        }

        // Create default schema
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table.getTableName()
                + " " + table.getTableDefinition());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(logTag, "onUpgrade " + oldVersion + " to " + newVersion);
        }

        // Recreate the schema
        table.upgradeTable(db, oldVersion, newVersion);
        // Needed when upgradeTable dropped the table, so the schema exists again afterwards.
        onCreate(db);
    }

}
