/*
 * Caches recently changed installed apps, sorted and capped by user settings. needsRefresh probes
 * the package list for any change after lastUpdated. load rebuilds the full list through the same
 * queryRecent helper. Each query also stores the current system and user app counts in settings.
 */
package com.evletor.rfm.cache;

import android.content.Context;

import com.evletor.log.RemoteLogger;
import com.evletor.rfm.adaptive.SortOrders;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ItemApk;
import com.evletor.util.PackageUtils;
import com.evletor.util.TimeUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RecentAppsCache extends ItemCache {
	
	public RecentAppsCache() {
		super("RecentApps");
	}
	
	
	/**
	 * Forces the next unforced refresh to reload, since needsRefresh treats zero as never loaded.
	 */
	public void invalidate() {
		lastUpdated = 0;
	}
	
	@Override
	protected void load(Context context) {
		// The window is 7 days per weeks index plus one. For example, index 2 gives 21 days.
		long modifiedSince = TimeUtil.daysAgoMillis(7 * (SettingsStore.getInstance()
				.getRecentAppsWeeksIndex(context) + 1));
		items.clear();
		if (SettingsStore.getInstance().isHomeRecentAppsEnabled(context)) {
			queryRecent(context, items, modifiedSince);
		}
		if (items.size() > 0) {
			Collections.sort(items, SortOrders.itemComparator(false, "t"));
			// The cap is 10 items per max index plus one. For example, index 3 gives 40 items.
			int maxItems = 10 * (SettingsStore.getInstance().getRecentAppsMaxIndex(context) + 1);
			if (maxItems < items.size()) {
				// subList gives a view backed by the sorted list, so items becomes that view.
				items = items.subList(0, maxItems);
			}
			// The first item after sorting sets the point from which the next probe looks for
			// changes.
			lastUpdated = items.get(0).modifiedTime;
		} else {
			// With no results, the next probe checks from the start of the window.
			lastUpdated = modifiedSince;
		}
	}
	
	@Override
	protected boolean needsRefresh(Context context) {
		return lastUpdated==0 || queryRecent(context, null, lastUpdated);
	}
	
	// With a null dest, only reports whether any package changed since the given time
	private boolean queryRecent(Context context, List<Item> dest, long after) {
		long startTime = System.currentTimeMillis();
		PackageUtils.PackageStats stats = new PackageUtils.PackageStats();
		List<PackageUtils.PackageItem> packages = PackageUtils.listPackages(context, true, after, stats);
		if (RemoteLogger.isAvailable()) {
			RemoteLogger.verbose(label, "Timing query: " + packages.size() +
				" " + (System.currentTimeMillis() - startTime) + "ms " + after);
		}
		SettingsStore settings = SettingsStore.getInstance();
		// Runs before the dest check, so even a probe from needsRefresh updates the stored counts.
		if (stats.systemCount != settings.getSystemAppCount(context)) {
			settings.setSystemAppCount(context, stats.systemCount);
		}
		if (stats.userCount != settings.getUserAppCount(context)) {
			settings.setUserAppCount(context, stats.userCount);
		}
		try {
			for (Iterator<PackageUtils.PackageItem> iterator = packages.iterator(); iterator.hasNext();) {
				PackageUtils.PackageItem packageItem = iterator.next();
				// Returns on the first package found; the finally block still clears the list.
				if (dest == null) {
					return true;
				}
				dest.add(new ItemApk(packageItem, true, true));
			}
		} finally {
			packages.clear();
		}
		if (RemoteLogger.isAvailable()) {
			RemoteLogger.verbose(label, (dest == null ? "none: " : "read: ") +
					(System.currentTimeMillis() - startTime) + "ms");
		}
		return false;
	}
	
}
