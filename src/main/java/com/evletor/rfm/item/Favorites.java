/*
 * Shared access to the favorites table, stored as FavoriteRecord rows keyed by path. query reads
 * every row and resolves each path through StorageManager. Rows whose item is gone are deleted,
 * and the rest fill the caller's record and item lists. add and remove update the table,
 * ScanManager's paths and StorageManager's favorites view together.
 */
package com.evletor.rfm.item;

import android.content.Context;
import android.database.Cursor;

import com.evletor.database.DBAdapter;
import com.evletor.log.RemoteLogger;
import com.evletor.rfm.adaptive.SortOrders;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.util.CryptoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Favorites
{
	private static Favorites INSTANCE = new Favorites();

	private final String logTag = "Favorites@" + Integer.toHexString(hashCode());
	/**
	 * Created on first use by getDatabase and kept for the rest of the process.
	 */
	private DBAdapter database;

	public static Favorites getInstance()
	{
		return INSTANCE;
	}

	private Favorites()
	{
	}

	private DBAdapter getDatabase(Context context)
	{
		// The adapter is given the application context, so it does not hold the caller's context.
		if (database == null)
			database = new DBAdapter(context.getApplicationContext(), new FavoriteRecord(), true);
		return database;
	}


	public void release()
	{
	}

	/**
	 *
	 * @param records to return database records
	 * @param items to return favorite items
	 * @param orderField sort before return, or null to not sort
	 */
	public void query(Context context, List<FavoriteRecord> records, List<Item> items,
					  boolean showHidden, boolean reverse, String orderField,
					  boolean includeHidden, boolean showPackage)
	{
		long start = System.currentTimeMillis();
		Cursor cursor = queryAllCursor(context);
		if (cursor != null) {
			if (RemoteLogger.isAvailable()) RemoteLogger.verbose(logTag, "Timing query: "
					+ cursor.getCount() + " " + (System.currentTimeMillis() - start) + "ms");

			// All rows are copied out and the cursor is closed before any item is resolved or any
			// stale row is deleted in the loop below.
			final List<FavoriteRecord> favoriteRecords = new ArrayList<>();
			try {
				if (cursor.moveToFirst())
					do {
						favoriteRecords.add(new FavoriteRecord(cursor));
					} while (cursor.moveToNext());
			} finally {
				cursor.close();
			}

			int purge = 0;
			for (FavoriteRecord record : favoriteRecords) {
				Item i1 = StorageManager.getInstance().resolveItem(context,
						record.item.itemPath, includeHidden, showPackage);
				// A row whose path no longer resolves to an existing item is deleted and counted
				// in purge.
				if (i1 != null && i1.exists()) {
					// Unless showHidden is set, items whose isHidden() is true are skipped but
					// kept in the database.
					if (showHidden || !i1.isHidden()) {
						if (records != null)
							records.add(record);
						if (items != null) {
							// The record has already been added above, so a skipped kind still
							// appears in records but not in items.
							switch (i1.kind) {
								case FILE:
									if (SideMenu.matchesSection(SideMenu.SectionType.STORAGE, record.item.itemPath)) {
										// use the storage menu item for the storage root
										i1 = new ItemMenu(SideMenu.SectionType.STORAGE, includeHidden, showPackage);
									}
									break;
								case APK:
								case ALBUM:
									break;
								case MENU:
									break;
								default:
									continue;
							}
							// The resolved item is changed in place. Its time is cleared, its row
							// index becomes the path's section ordinal, and its hidden field
							// becomes the favorite menu path plus the record id.
							i1.modifiedTime = 0;
							i1.rowIndex = SideMenu.sectionOf(record.item.itemPath).ordinal();
							i1.packageName = null;
							i1.hidden = SideMenu.itemFor(SideMenu.SectionType.FAVORITE).path + record.item.itemId;
							items.add(i1);
						}
					}
				} else {
					removeItem(context, record);
					purge++;
				}
			}
			favoriteRecords.clear();

			// The favorites view is refreshed once after the loop rather than once for each
			// deleted row.
			if (0 < purge)
				StorageManager.getInstance().getFavorites().refresh(context, true);

			// apply sort order
			if (records != null && !records.isEmpty() && orderField != null)
				Collections.sort(records, SortOrders.entryComparator(reverse, orderField));
			if (items != null && !items.isEmpty() && orderField != null)
				Collections.sort(items, SortOrders.itemComparator(reverse, orderField));
		}
	}

	public void refresh(Context context)
	{
		// With both lists null, the only effect is deleting rows whose items are gone.
		query(context, null, null, false, false, null, false, false);
	}


	public List<FavoriteRecord> getFavorites(Context context, boolean showHidden,
											 boolean reverse, String orderField)
	{
		List<FavoriteRecord> favorites = new ArrayList<>();
		// Resolves paths with includeHidden and showPackage both false.
		query(context, favorites, null, showHidden, reverse, orderField, false, false);
		return favorites;
	}


	private Cursor queryAllCursor(Context context)
	{
		return getDatabase(context).queryAll();
	}

	private Cursor queryCursorById(Context context, String id)
	{
		return getDatabase(context).queryByColumnLike(ShareRecord.ShareColumn.id.name(), id);
	}

	public FavoriteRecord findByPath(Context context, String path)
	{
		Cursor cursor = getDatabase(context)
				.queryFirstRecord(FavoriteRecord.FavoriteColumn.path.name() + " = ?", new String[] {SideMenu.stripTrailingSlash(path)}, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst())
					return new FavoriteRecord(cursor);
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	public FavoriteRecord findById(Context context, String id)
	{
		// Matches the id with a LIKE query and returns the first row.
		Cursor cursor = queryCursorById(context, id);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst())
					return new FavoriteRecord(cursor);
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	public boolean isFavorite(Context context, String path)
	{
		return findByPath(context, path) != null;
	}

	public void add(Context context, String path)
	{
		// Does nothing if the path is already a favorite. resolveItem must return an item, because
		// its length and name are read.
		if (!isFavorite(context, path)) {
			String uri = SideMenu.stripTrailingSlash(path);
			Item i1 = StorageManager.getInstance().resolveItem(context, uri, false, false);
			long now = System.currentTimeMillis();
			// The id hashes the path together with the current time, so removing and adding the
			// same path gives a new id.
			String hash = CryptoUtils.hashIterated(uri + now, 0);
			getDatabase(context).insertRecord(new FavoriteRecord(
					i1.getLength(), i1.getName(), hash, uri));
			ScanManager.getInstance().addPath(context, uri);
			StorageManager.getInstance().getFavorites().refresh(context, true);
		}
	}

	public void remove(Context context, String path)
	{
		FavoriteRecord record = findByPath(context, path);
		if (record != null) {
			getDatabase(context).deleteRecord(record);
			ScanManager.getInstance().removePath(context, path);
			StorageManager.getInstance().getFavorites().refresh(context, true);
		}
	}

	/**
	 * Unlike remove, this does not refresh the favorites view. query refreshes once after its
	 * loop.
	 */
	public void removeItem(Context context, FavoriteRecord record)
	{
		getDatabase(context).deleteRecord(record);
		ScanManager.getInstance().removePath(context, record.item.itemPath);
	}

}
