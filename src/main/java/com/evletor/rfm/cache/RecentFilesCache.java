/*
 * Caches recently modified files and top-level folders from the media store, sorted by key "t" and
 * capped by settings. load rebuilds items and recentPaths together, and both lists must stay in
 * step because removeFile looks up a path before removing the matching item. addFile inserts one
 * file or folder and re-trims. needsRefresh probes the store for rows modified after lastUpdated.
 * getRecentItems hands out the list, or a filtered and re-sorted copy.
 */
package com.evletor.rfm.cache;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.evletor.log.RemoteLogger;
import com.evletor.media.MediaScanner;
import com.evletor.media.MimeTypes;
import com.evletor.rfm.adaptive.SortOrders;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ItemFile;
import com.evletor.util.FileUtils;
import com.evletor.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RecentFilesCache extends ItemCache {
	
	private final boolean showHidden = false;
	
	private final String sortKey = "t";
	
	// Paths of the cached items
	private List<String> recentPaths = new ArrayList<String>();
	
	public RecentFilesCache() {
		super("RecentFiles");
	}
	
	@Override
	protected boolean needsRefresh(Context context) {
		// The probe passes a null dest, so it is true only when the store returns at least one row
		// newer than lastUpdated.
		return lastUpdated == 0 || queryRecentFiles(context, null, null, lastUpdated, getItemLimit(context));
	}
	
	@Override
	protected void load(Context context) {
		long modifiedSince = TimeUtil.daysAgoMillis(getDayWindow(context));
		int maxItems = getItemLimit(context);
		items.clear();
		recentPaths.clear();
		if (SettingsStore.getInstance().isHomeRecentFilesEnabled(context)) {
			queryRecentFiles(context, items, recentPaths, modifiedSince, maxItems);
		}
		if (items.size() > 0) {
			// trimTo also sets lastUpdated; the else branch covers an empty result.
			trimTo(maxItems);
		} else {
			lastUpdated = modifiedSince;
		}
	}
	
	private int getDayWindow(Context context) {
		return 7 * (SettingsStore.getInstance().getRecentFilesWeeksIndex(context) + 1);
	}
	
	private int getItemLimit(Context context) {
		// The limit is 10 items per max index plus one. For example, index 2 gives 30.
		return 10 * (SettingsStore.getInstance().getRecentFilesMaxIndex(context) + 1);
	}
	
	/**
	 * Sorts, cuts to maxItems and rebuilds recentPaths from the kept items so paths match items.
	 * It needs a non-empty items list, because it reads items.get(0).
	 */
	private void trimTo(int maxItems) {
		Collections.sort(items, SortOrders.itemComparator(false, "t"));
		if (maxItems < items.size()) {
			items = items.subList(0, maxItems);
			recentPaths = new ArrayList<String>();
			for (Item item : items) {
				recentPaths.add(item.getFile().getPath());
			}
		}
		lastUpdated = items.get(0).modifiedTime;
	}
	
	// With a null dest, only reports whether any file changed since the given time
	private boolean queryRecentFiles(Context context, List<Item> dest, List<String> paths, long after, int maxItems) {
		long startTime = System.currentTimeMillis();
		final Cursor cursor = MediaScanner.FileStore.queryModifiedLimited(context, after, maxItems, false);
		if (cursor != null) {
			if (RemoteLogger.isAvailable()) {
				RemoteLogger.verbose(label, "Timing query: " + cursor.getCount() +
						" " + (System.currentTimeMillis() - startTime) + "ms " + after + " " + dest);
			}
			final List<File> files = new ArrayList<File>();
			try {
				if (cursor.moveToFirst()) {
					// A probe stops at the first row; the cursor is still closed in the finally
					// block.
					if (dest == null) {
						return true;
					}
					do {
						String filePath = MediaScanner.getStringColumn(cursor, MediaStore.Files.FileColumns.DATA);
						if (filePath != null) {
							files.add(new File(filePath));
						}
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
			for (Iterator<File> iterator = files.iterator(); iterator.hasNext();) {
				final File file = iterator.next();
				// Files that no longer exist are deleted from the media store instead of being
				// listed.
				if (file.exists()) {
					if (file.isDirectory()) {
						// Only top-level folders pass, and they show their full path as
						// displayPath.
						if (isRecentFolder(file)) {
							// Removing first keeps a path from appearing twice when it is already
							// cached.
							removeFile(file);
							Item folderItem = new ItemFile(context, file, true, true);
							folderItem.displayPath = file.getPath();
							dest.add(folderItem);
							paths.add(file.getPath());
						}
					} else {
						removeFile(file);
						dest.add(new ItemFile(context, file, true, true));
						paths.add(file.getPath());
					}
				} else {
					MediaScanner.FileStore.deleteByFile(context, file);
				}
			}
			files.clear();
		}
		// Timing is reported only for a real load that found items, against a 2000 ms threshold,
		// with the result size bucketized into the label.
		if (dest != null && !dest.isEmpty()) {
			AnalyticsTracker.getInstance().trackTimingThreshold(label, "", startTime, 2000L,
					"_" + AnalyticsTracker.bucketize(dest.size()));
		}
		if (RemoteLogger.isAvailable()) {
			RemoteLogger.verbose(label, "read: " + (System.currentTimeMillis() - startTime) + "ms");
		}
		return false;
	}
	
	private boolean isRecentFolder(File file) {
		// True only for a direct child of the external storage root that is not a standard
		// directory.
		return  FileUtils.externalStorageDir.equals(file.getParentFile()) && !FileUtils.isStandardDir(file);
	}
	
	private boolean accepts(File file, final Cursor cursor) {
		// Documents always pass; other files pass only with a non-media MIME type, outside DCIM
		// and inside the user area.
		return MediaScanner.FileStore.isDocument(cursor) || (
			!MimeTypes.isMediaFile(MediaScanner.getStringColumn(cursor, MediaStore.Files.FileColumns.MIME_TYPE)) && !FileUtils.isInDcim(file)
			&& !FileUtils.isOutsideUserArea(file));
	}
	
	/**
	 * Returns the media store's media type for a regular file, or an empty string for folders and
	 * files with no store row. The type is returned even when accepts rejects the file.
	 */
	public String addFile(Context context, File file) {
		String mediaType = "";
		if (file.isDirectory()) {
			if (isRecentFolder(file)) {
				removeFile(file);
				Item folderItem = new ItemFile(context, file, true, true);
				folderItem.displayPath = file.getPath();
				items.add(folderItem);
				recentPaths.add(file.getPath());
				trimTo(getItemLimit(context));
			}
		} else {
			Cursor cursor = MediaScanner.FileStore.queryByPath(context, file);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						mediaType = MediaScanner.getStringColumn(cursor, MediaStore.Files.FileColumns.MEDIA_TYPE, "");
						if (accepts(file, cursor)) {
							removeFile(file);
							items.add(new ItemFile(context, file, true, true));
							recentPaths.add(file.getPath());
							trimTo(getItemLimit(context));
						}
					}
				} finally {
					cursor.close();
				}
			}
		}
		return mediaType;
	}
	
	/**
	 * Acts only when the path is recorded, and removes only the first item whose file matches.
	 * Returning straight after items.remove ends the loop before the iterator is used again.
	 */
	private void removeFile(File file) {
		if (recentPaths.contains(file.getPath())) {
			recentPaths.remove(file.getPath());
			for (Iterator<Item> iterator = items.iterator(); iterator.hasNext();) {
				Item item = iterator.next();
				if (file.equals(item.getFile())) {
					items.remove(item);
					return;
				}
			}
		}
	}
	
	public List<Item> getRecentItems(boolean recycleBin, boolean reverse, String sortBy) {
		// The live list is returned only for the recycle-bin case with forward order and sort key
		// "t". Every other call gets a new list without hidden paths, sorted by the requested
		// order.
		if (!recycleBin || reverse || !sortKey.equals(sortBy)) {
			List<Item> destinationItems = new ArrayList<Item>();
			for (Iterator<Item> iterator = items.iterator(); iterator.hasNext();) {
				Item item = iterator.next();
				if (showHidden || !FileUtils.isHiddenPath(item.getFile())) {
					destinationItems.add(item);
				}
			}
			if (!destinationItems.isEmpty()) {
				Collections.sort(destinationItems, SortOrders.itemComparator(reverse, sortBy));
			}
			return destinationItems;
		} else {
			return items;
		}
	}
	
}
