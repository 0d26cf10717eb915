/*
 * Loads image albums into the shared visible list and map. It writes the used space to settings
 * only when it differs from the stored value.
 */
package com.evletor.rfm.cache;

import android.content.Context;

import com.evletor.media.MediaAlbum;
import com.evletor.rfm.config.SettingsStore;

public class ImageAlbumCache extends AlbumCache {
	
	public ImageAlbumCache() {
		super("Image");
	}
	
	@Override
	protected long loadSpace(Context context) {
		return MediaAlbum.loadImageAlbums(context, visibleItems, visibleByKey);
	}
	
	@Override
	protected void saveSpace(Context context) {
		if (totalSpace != SettingsStore.getInstance().getImageAlbumSpace(context)) {
			SettingsStore.getInstance().setImageAlbumSpace(context, totalSpace);
		}
	}
	
}
