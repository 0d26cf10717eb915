/*
 * Database row type for the favorites table. It adds an id text column and a path text column to
 * the columns defined by DBRecord. It reads those columns from a Cursor and writes them into
 * ContentValues next to the base fields. Favorites uses it through DBAdapter.
 */
package com.evletor.rfm.item;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evletor.database.DBRecord;
import com.evletor.log.RemoteLogger;

public class FavoriteRecord extends DBRecord
{
	public static enum FavoriteColumn
	{
		path, // TEXT
		id // TEXT
	}

	/**
	 * The table body is the base column definitions followed by id and path.
	 */
	private static final String CREATE_STATEMENT = "("
			+ columnDefinitions
			+ "," + FavoriteColumn.id + " TEXT"
			+ "," + FavoriteColumn.path + " TEXT"
			+ ")";

	/**
	 * The query projection is the five base column names followed by id and path.
	 */
	private static final String[] COLUMNS = {
			columnNames[0],
			columnNames[1],
			columnNames[2],
			columnNames[3],
			columnNames[4],
			FavoriteColumn.id.name(),
			FavoriteColumn.path.name()
	};

	public static class FavoriteItem
	{
		public String itemId;
		public String itemPath;

		@Override
		public String toString()
		{
			return "Item{"
					+ "id=" + itemId
					+ ", path='" + itemPath + '\''
					+ '}';
		}
	}

	public final FavoriteItem item = new FavoriteItem();

	public FavoriteRecord()
	{
	}

	/**
	 * The size and name go into the base record fields, and the id and path go into item.
	 */
	public FavoriteRecord(long size, String name, String id, String path)
	{
		this.item.itemId = id;
		this.item.itemPath = path;
		this.itemSize = size;
		this.itemName = name;
	}

	public FavoriteRecord(Cursor cursor)
	{
		readCursor(cursor);
	}

	@Override
	public String toString()
	{
		return "Favorite" + item;
	}

	/**
	 * The base fields are read first. The cursor must include the id and path columns, because
	 * getColumnIndex returns -1 for a missing column.
	 */
	public void readCursor(Cursor cursor)
	{
		readFromCursor(cursor);
		this.item.itemId = cursor.getString(cursor.getColumnIndex(FavoriteColumn.id.name()));
		this.item.itemPath = cursor.getString(cursor.getColumnIndex(FavoriteColumn.path.name()));
	}

	@Override
	public ContentValues toContentValues()
	{
		ContentValues values = buildContentValues();
		values.put(FavoriteColumn.id.name(), item.itemId);
		values.put(FavoriteColumn.path.name(), item.itemPath);
		return values;
	}

	@Override
	public String getTableName()
	{
		// Favorites' DBAdapter reads and writes rows under this table name.
		return "d1_db";
	}

	@Override
	public int getVersion()
	{
		return 1;
	}

	@Override
	public String getTableDefinition()
	{
		return CREATE_STATEMENT;
	}

	@Override
	public String[] getColumnNames()
	{
		return COLUMNS;
	}

	@Override
	public void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		if (RemoteLogger.isAvailable())
			RemoteLogger.info("d1",
					"onUpgrade: " + oldVersion + "->" + newVersion);
		// The table is dropped only when oldVersion is not lower than newVersion. A real upgrade
		// leaves the table untouched.
		if (oldVersion >= newVersion)
			database.execSQL("DROP TABLE IF EXISTS d1_db");
	}
}
