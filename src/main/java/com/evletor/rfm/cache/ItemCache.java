/*
 * Base for list caches. Subclasses decide through needsRefresh whether a reload is due and fill
 * items in load. refresh runs that check and load in order, and logs the outcome when logging is
 * available.
 */
package com.evletor.rfm.cache;

import android.content.Context;

import com.evletor.log.RemoteLogger;
import com.evletor.rfm.item.Item;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemCache {
	
	protected final String label;
	
	protected List<Item> items = new ArrayList<Item>();
	
	protected long lastUpdated;
	
	ItemCache(String suffix) {
		label = "Items" + suffix;
	}
	
	public String toString() {
		return label + "{count=" + items.size() + " time=" + lastUpdated + "}";
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<Item> getItems() {
		return items;
	}
	
	public int getCount() {
		return items.size();
	}
	
	public long getLastUpdated() {
		return lastUpdated;
	}
	
	protected abstract boolean needsRefresh(Context context);

	protected abstract void load(Context context);
	
	public void refresh(Context context, boolean force) {
		try {
			if (force || needsRefresh(context)) {
				load(context);
				if (RemoteLogger.isAvailable()) {
					RemoteLogger.verbose(label, "updated " + this.toString());
				}
			} else if (RemoteLogger.isAvailable()) {
				RemoteLogger.verbose(label, "skipped " + this.toString());
			}
		} catch(Exception e) {
			RemoteLogger.warning(label, e);
		}
	}
	
}
