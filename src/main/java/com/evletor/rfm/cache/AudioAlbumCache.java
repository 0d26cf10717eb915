/*
 * Loads audio albums into the shared visible list and map. When the used space differs from the
 * value stored in settings, it stores the new figure and clears the bitmap cache's memory.
 */
package com.evletor.rfm.cache;

import android.content.Context;

import com.evletor.media.MediaAlbum;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.item.BitmapCache;

public class AudioAlbumCache extends AlbumCache {
	
	public AudioAlbumCache() {
		super("Audio");
	}
	
	@Override
	protected long loadSpace(Context context) {
		return MediaAlbum.loadAudioAlbums(context, visibleItems, visibleByKey);
	}
	
	@Override
	protected void saveSpace(Context context) {
		if (totalSpace != SettingsStore.getInstance().getAudioAlbumSpace(context)) {
			SettingsStore.getInstance().setAudioAlbumSpace(context, totalSpace);
			BitmapCache.getInstance().clearMemory();
		}
	}
	
}
