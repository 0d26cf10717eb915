/*
 * Supplies app icons and media thumbnails through one shared instance. When initDiskCache has
 * opened a disk cache, loads go to it, except audio whose folder is named after its album.
 * Otherwise bitmaps are loaded from the package manager or media store and kept in an in-memory
 * map keyed by "apk-" plus package, "image-" or "video-" plus id, or "audio-" plus album id. Album
 * ids without art go into a second map so they are not looked up again, and clearMemory empties
 * both maps.
 */
package com.evletor.rfm.item;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.evletor.bitmap.BitmapUtils;
import com.evletor.js.JsHandler;
import com.evletor.log.RemoteLogger;
import com.evletor.media.MediaScanner;
import com.evletor.util.PackageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BitmapCache {

    /**
     * Has no size limit; entries stay until clearMemory or clear runs.
     */
    private final Map<String, Bitmap> bitmaps = new HashMap<>();
    private final Map<String, Boolean> missingKeys = new HashMap<>();

    private static BitmapCache instance = new BitmapCache();

    public static BitmapCache getInstance() {
        return instance;
    }

    private com.evletor.bitmap.BitmapCache diskCache;

    private BitmapCache() {
    }

    /**
     * Opens the disk cache only once. If opening throws, the error is logged and the field stays
     * null, so later calls try again and loads use memory in the meantime.
     */
    public void initDiskCache(final Context context) {
        if (diskCache == null) {
            try {
                diskCache = BitmapUtils.openDiskCache(context, "images", 0.125f, Integer.MAX_VALUE, Integer.MAX_VALUE);
            } catch (Exception e) {
                RemoteLogger.warning("BitmapCache", e);
            }
        }
    }

    public void clear() {
        clearDiskCache();
        clearMemory();
    }

    private void clearDiskCache() {
        if (diskCache != null) {
            BitmapUtils.clearCache(diskCache);
        }
    }

    public void clearMemory() {
        bitmaps.clear();
        missingKeys.clear();
    }

    public Bitmap loadPackageIcon(final Context context, final PackageInfo packageInfo, final JsHandler handler) {
        return diskCache != null
                ? BitmapUtils.getAppIcon(diskCache, packageInfo, handler)
                : loadApkIcon(context, packageInfo);
    }

    /**
     * Uses the disk cache when present, otherwise loadMediaBitmap. Disk thumbnails are asked for
     * at size 192.
     */
    public Bitmap loadMediaThumbnail(final Context context, final long id, final String cat, final JsHandler handler, final String path) {
        if (diskCache != null) {
            switch (cat) {
                case "audio": {
                    // use the album art when the file lies in a folder named after its album
                    final Cursor cursor = MediaScanner.AudioStore.queryById(context, id);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                final String album = MediaScanner.getStringColumn(cursor, "album");
                                final String file = MediaScanner.getStringColumn(cursor, "_data");
                                // Example: a file in folder "Blue" with album "Blue" uses album
                                // art from the memory map; any mismatch or missing column falls
                                // back to the disk thumbnail.
                                if (album != null && file != null && album.equals(new File(file).getParentFile().getName())) {
                                    final long albumId = MediaScanner.getLongColumn(cursor, "album_id");
                                    return loadAudioArt(context, albumId, path);
                                }
                            }
                        } finally {
                            // The cursor is closed in finally, even when the method returns album
                            // art from inside the try.
                            cursor.close();
                        }
                    }
                    break;
                }
            }
            return BitmapUtils.getMediaThumbnail(diskCache, id, cat, 192, handler);
        } else {
            return loadMediaBitmap(context, id, cat, path);
        }
    }

    /**
     * A null icon is not stored, so the same package is converted again on the next call.
     */
    private Bitmap loadApkIcon(final Context context, final PackageInfo packageInfo) {
        final String key = "apk-" + packageInfo.packageName;
        final Bitmap bitmap;
        if (bitmaps.containsKey(key)) {
            bitmap = bitmaps.get(key);
        } else {
            bitmap = BitmapUtils.drawableToBitmap(PackageUtils.getAppIcon(context, packageInfo));
            if (bitmap != null) {
                bitmaps.put(key, bitmap);
            }
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose("BitmapCache", "put " + bitmaps.size() + " " + key + " " + (bitmap != null));
            }
        }
        return bitmap;
    }

    /**
     * Categories other than video, image and audio give null.
     */
    private Bitmap loadMediaBitmap(final Context context, final long id, final String cat, final String path) {
        Bitmap bitmap = null;
        switch (cat) {
            case "video":
            case "image":
                bitmap = loadVisualThumb(context, id, cat, path);
                break;
            case "audio":
                bitmap = loadAudioThumb(context, id, path);
                break;
        }
        return bitmap;
    }

    private Bitmap loadVisualThumb(final Context context, final long id, final String cat, final String path) {
        final String key = cat + "-" + id;
        Bitmap bitmap;
        if (bitmaps.containsKey(key)) {
            bitmap = bitmaps.get(key);
        } else {
            switch (cat) {
                case "image":
                    bitmap = MediaScanner.ImageStore.getThumbnail(context, id);
                    break;
                case "video":
                    bitmap = MediaScanner.VideoStore.getThumbnail(context, id);
                    break;
                default:
                    bitmap = null;
                    break;
            }
            if (bitmap != null) {
                // Scales to exactly 192 by 192 without keeping the aspect ratio when either side
                // is larger, so 512 by 384 and 100 by 300 both become 192 by 192.
                if (192 < bitmap.getWidth() || 192 < bitmap.getHeight()) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, 192, 192, false);
                }
                bitmaps.put(key, bitmap);
            }
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose("BitmapCache", "put " + bitmaps.size() + " " + key + " " + (bitmap != null) + " " + path);
            }
        }
        return bitmap;
    }

    private Bitmap loadAudioThumb(final Context context, final long audioId, final String path) {
        final long albumId = MediaScanner.AudioStore.getAlbumIdById(context, audioId);
        return loadAudioArt(context, albumId, path);
    }

    /**
     * An album id of 0 or less returns null without a lookup. A found bitmap is scaled the same
     * way as other thumbnails and kept under "audio-" plus the album id.
     */
    private Bitmap loadAudioArt(final Context context, final long albumId, final String path) {
        if (0 < albumId) {
            final String key = "audio-" + albumId;
            Bitmap bitmap;
            if (bitmaps.containsKey(key)) {
                bitmap = bitmaps.get(key);
            } else if (!missingKeys.containsKey(key)) {
                bitmap = MediaScanner.AudioStore.getAlbumArt(context, albumId);
                // remember albums without art so they are not looked up again
                if (bitmap == null) {
                    missingKeys.put(key, true);
                } else {
                    if (192 < bitmap.getWidth() || 192 < bitmap.getHeight()) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, 192, 192, false);
                    }
                    bitmaps.put(key, bitmap);
                }
                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.verbose("BitmapCache", "put " + bitmaps.size() + " " + key + " " + (bitmap != null) + " " + path);
                }
            } else {
                // The album is known to have no art, so no lookup is made.
                bitmap = null;
            }
            return bitmap;
        } else {
            return null;
        }
    }
}
