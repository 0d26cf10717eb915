/*
 * Caches the favorites list. It loads once and then reloads only on a forced refresh.
 */
package com.evletor.rfm.cache;

import android.content.Context;

import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.item.Favorites;

public class FavoritesCache extends ItemCache {

	public FavoritesCache() {
		super("Favorites");
	}
	
	@Override
	protected boolean needsRefresh(Context context) {
		return lastUpdated == 0;
	}
	
	@Override
	protected void load(Context context) {
		items.clear();
		if (SettingsStore.getInstance().isHomeFavoritesEnabled(context)) {
			Favorites.getInstance().query(context, null, items, false, true, "n", true, true);
		}
		// Set even when the setting is off, so a disabled list counts as loaded and stays empty
		// until forced.
		lastUpdated = System.currentTimeMillis();
	}
	
}
