/*
 * Keeps bitmaps in two tiers, a memory LruCache measured in bytes and PNG files named key + ".png"
 * in one folder. put writes both tiers, then trims the folder by deleting the least recently
 * modified file until the total length fits the disk limit. The two reads are separate, and a
 * bitmap found on disk is not put back into memory. clear empties both tiers.
 */
package com.evletor.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.evletor.log.RemoteLogger;

import java.io.File;
import java.io.IOException;

/** Bitmaps kept in a memory LruCache and as PNG files in a cache folder, both keyed by a string
 * such as "apk-<package>-<lastUpdate>". Made by {@link BitmapUtils#openDiskCache}.
 */
public class BitmapCache {
    private final Context context;
    private final File folder;
    private final long maxDiskBytes;
    private final LruCache<String, Bitmap> memory;

    BitmapCache(Context context, File folder, int maxMemoryBytes, long maxDiskBytes) {
        this.context = context;
        this.folder = folder;
        this.maxDiskBytes = maxDiskBytes;
        // LruCache rejects a maximum of 0 or less, so at least 1 is passed; with 1 byte, any real
        // bitmap is evicted as soon as it is put.
        this.memory = new LruCache<String, Bitmap>(Math.max(1, maxMemoryBytes)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counting bytes makes the cache maximum a byte budget; a 100x100 ARGB_8888 bitmap
                // counts 40000.
                return bitmap.getByteCount();
            }
        };
    }

    public Context getContext() {
        return context;
    }

    public Bitmap getFromMemory(String key) {
        return memory.get(key);
    }

    public Bitmap getFromDisk(String key) {
        File file = new File(folder, key + ".png");
        // A 0 maximum leaves both sides unbounded, so the file decodes at full size; a missing
        // file gives null.
        return file.exists() ? BitmapLoader.decodeFile(file.getPath(), 0, 0, null) : null;
    }

    /** Puts into memory and onto disk; the oldest files go while the folder is over its limit. */
    public synchronized void put(String key, Bitmap bitmap) {
        memory.put(key, bitmap);
        try {
            BitmapUtils.saveBitmap(new File(folder, key + ".png"), bitmap);
        } catch (IOException e) {
            RemoteLogger.warning("BitmapCache", e);
        }
        // Listed after the save, so the new file counts toward the total.
        File[] files = folder.listFiles();
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        // For example, with a limit of 1000 and files of 600, 500 and 300 bytes (1400 in all),
        // deleting the 600-byte file as the oldest leaves 800 and ends the loop.
        while (maxDiskBytes < total) {
            File oldest = files[0];
            for (File file : files) {
                // Deleted files stay in the array, so exists() skips them, and a starting pick
                // that is already gone gives way to any file still there.
                if (file.exists() && (!oldest.exists() || file.lastModified() < oldest.lastModified())) {
                    oldest = file;
                }
            }
            // The length is read before the delete, since a deleted file reports 0.
            total -= oldest.length();
            oldest.delete();
        }
    }

    public synchronized void clear() {
        memory.evictAll();
        File[] files = folder.listFiles();
        for (File file : files) {
            file.delete();
        }
    }
}
