/*
 * Holds the album list for one media kind, split into visible and hidden albums with an id lookup
 * for each. A subclass's loadSpace fills the visible list and map and returns the bytes used, and
 * saveSpace persists that figure. refresh runs the load only when forced or on the first call. It
 * then moves hidden albums aside, recounts item totals and calls saveSpace last, so saveSpace sees
 * the new totalSpace.
 */
package com.evletor.rfm.cache;

import android.content.Context;

import com.evletor.log.RemoteLogger;
import com.evletor.media.MediaAlbum;
import com.evletor.rfm.MainController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AlbumCache {
	
	/**
	 * Filled by the subclass in loadSpace; after refresh it holds only albums whose hidden flag is
	 * false.
	 */
	List<MediaAlbum> visibleItems = new ArrayList<MediaAlbum>();
	/**
	 * Keyed by albumId. refresh does not remove hidden albums from this map, so findItem can still
	 * return a hidden album from here.
	 */
	Map<String, MediaAlbum> visibleByKey = new HashMap<String, MediaAlbum>();
	
	private List<MediaAlbum> hiddenItems = new ArrayList<MediaAlbum>();
	private Map<String, MediaAlbum> hiddenByKey = new HashMap<String, MediaAlbum>();
	
	protected final String label;
	
	protected long totalSpace;
	private int totalSize;
	private int visibleSize;
	
	protected long lastScanTime;
	
	AlbumCache(String suffix) {
		label = "Albums" + suffix;
	}
	
	public String toString() {
		return label + "{visible=" + visibleItems.size() + ", hidden=" +
				hiddenItems.size() + ", space=" + totalSpace + "}";
	}
	
	/**
	 * Returns the live visibleItems list when hidden albums are excluded or there are none;
	 * otherwise returns a new list with visible albums first, then hidden ones.
	 */
	public List<MediaAlbum> getItems(boolean includeHidden) {
		List<MediaAlbum> returnItems;
		if (!includeHidden || hiddenItems.size() <= 0) {
			returnItems = visibleItems;
		} else {
			returnItems = new ArrayList<MediaAlbum>();
			returnItems.addAll(visibleItems);
			returnItems.addAll(hiddenItems);
		}
		return returnItems;
	}
	
	/**
	 * A null or empty id returns null without a lookup.
	 */
	public MediaAlbum findItem(String albumId) {
		if (albumId != null && !albumId.isEmpty()) {
			if (visibleByKey.containsKey(albumId)) {
				return visibleByKey.get(albumId);
			} else if (hiddenByKey.containsKey(albumId)) {
				return hiddenByKey.get(albumId);
			}
		}
		return null;
	}
	
	public long getTotalSpace() {
		return totalSpace;
	}
	
	public int getVisibleSize() {
		return visibleSize;
	}
	
	public int getTotalSize() {
		return totalSize;
	}
	
	private boolean isNeverScanned() {
		return lastScanTime == 0;
	}
	
	/**
	 * Returns the cached totalSpace unchanged when not forced and a scan has already happened.
	 */
	public long refresh(Context context, boolean force) {
		if (force || isNeverScanned()) {
			long usedBytes = loadSpace(context);
			if (usedBytes != totalSpace) {
				totalSpace = usedBytes;
				// Listeners are signalled only when the used space differs from the previous
				// value.
				MainController.getInstance().markUpdated();
			}
			// Both totals are rebuilt from scratch. For example, a visible album of 5 items and a
			// hidden album of 3 give visibleSize 5 and totalSize 8.
			totalSize = visibleSize = 0;
			hiddenItems.clear();
			hiddenByKey.clear();
			// Move hidden albums out of the visible list
			for (Iterator<MediaAlbum> iterator = visibleItems.iterator(); iterator.hasNext();) {
				MediaAlbum item = iterator.next();
				if (item.hidden) {
					if (RemoteLogger.isAvailable()) {
						RemoteLogger.verbose(label, "hidden " + item);
					}
					hiddenItems.add(item);
					hiddenByKey.put(item.albumId, item);
					iterator.remove();
				} else {
					visibleSize += item.count;
				}
				totalSize += item.count;
			}
			// Set only once, so every later unforced refresh skips the reload.
			if (lastScanTime == 0) {
				lastScanTime = System.currentTimeMillis();
			}
			if (RemoteLogger.isAvailable()) {
				RemoteLogger.verbose(label, "updated " + this.toString());
			}
			saveSpace(context);
		}
		return totalSpace;
	}
	
	protected abstract long loadSpace(Context context);
	
	protected abstract void saveSpace(Context context);
	
}
