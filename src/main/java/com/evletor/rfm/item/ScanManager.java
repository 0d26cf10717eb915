/*
 * Singleton that keeps paths to scan as ScanRecord rows through a DBAdapter created lazily.
 * addPath, removePath and scanDefaultDirs maintain the rows. collectFiles loads every row into the
 * shared pending list, deletes rows whose path is gone, and gathers files that MediaScanner
 * reports missing from the media store. flushPending then writes back new times for the folders
 * that were rescanned and empties pending. The pending list is instance state shared by
 * collectFiles, scanFolder and flushPending within one pass.
 */
package com.evletor.rfm.item;

import android.content.Context;
import android.database.Cursor;

import com.evletor.database.DBAdapter;
import com.evletor.log.RemoteLogger;
import com.evletor.media.MediaScanner;
import com.evletor.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Manage database and caches for scanned directories
 */

public class ScanManager {
    /**
     * Only the entries that exist on the device are added by scanDefaultDirs.
     */
    private final static File[] scanDirs = new File[] {
            FileUtils.externalStorageDir,
            FileUtils.documentsDir,
            FileUtils.downloadsDir,
            FileUtils.moviesDir,
            FileUtils.musicDir,
            FileUtils.picturesDir,
            FileUtils.podcastsDir,
    };
    private final String logTag = "Scans@" + Integer.toHexString(hashCode());
    /**
     * Filled and emptied within one collectFiles call.
     */
    private final List<ScanRecord> pending = new ArrayList<>();

    private static ScanManager instance = new ScanManager();

    public static ScanManager getInstance() {
        return instance;
    }

    private ScanManager() {}

    private DBAdapter database;

    /**
     * Built on first use with the application context rather than the caller's context.
     */
    private DBAdapter getDatabase(Context context) {
        if (database == null) {
            database = new DBAdapter(context.getApplicationContext(), new ScanRecord(), true);
        }
        return database;
    }

    public void reset() {
    }

    public void scanDefaultDirs(Context context) {
        for (File dir : scanDirs) {
            if (dir.exists()) {
                addPath(context, dir.getPath());
            }
        }
    }

    /**
     * Returns an empty list when the cursor is null or has no rows; the cursor is always closed.
     */
    public List<ScanRecord> loadAll(Context context) {
        List<ScanRecord> rows = new ArrayList<>();
        Cursor c = getDatabase(context).queryAll();
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        rows.add(new ScanRecord(c));
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
        return rows;
    }

    private ScanRecord findByPath(Context context, String path) {
        // Stripping the trailing slash lets "/a/b/" find the row stored as "/a/b"; addPath stores
        // File.getPath, which has no trailing separator.
        String stripped = SideMenu.stripTrailingSlash(path);
        Cursor c = getDatabase(context).queryFirstRecord(ScanRecord.ScanColumn.path.name() + " = ?", new String[] {stripped}, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return new ScanRecord(c);
                }
            } finally {
                c.close();
            }
        }
        return null;
    }

    private boolean existsByPath(Context context, String path) {
        return findByPath(context, path) != null;
    }

    void addPath(Context context, String newPath) {
        if (!existsByPath(context, newPath)) {
            File dir = new File(newPath);
            // && binds tighter than ||, so any existing file is accepted, while a directory is
            // accepted only inside the user area. A missing path is discarded.
            if (dir.isFile() || dir.isDirectory() &&
                    !FileUtils.isOutsideUserArea(dir)) {
                getDatabase(context).insertRecord(
                        new ScanRecord(dir.getPath(), dir.lastModified())
                );
            } else {
                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.verbose(logTag, "discard " + dir);
                }
            }
        }
    }

    void removePath(Context context, String oldPath) {
        ScanRecord record = findByPath(context, oldPath);
        if (record != null) {
            getDatabase(context).deleteRecord(record);
        }
    }

    /**
     * Returns the number of directories among the rows, not a file count. Missing files are
     * appended to the caller's list, and each non-directory entry is added at most once. If the
     * cursor is null, it returns 0 and nothing is flushed.
     */
    public int collectFiles(Context context, List<File> files, boolean fastMode) {
        int count = 0;

        long timing = System.currentTimeMillis();
        Cursor c = getDatabase(context).queryAll();
        if (c != null) {
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose(logTag, "Timing query " + c.getCount() + " " + (System.currentTimeMillis() - timing) + "ms " + fastMode);
            }
            try {
                if (c.moveToFirst()) {
                    do {
                        pending.add(new ScanRecord(c));
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
            for (ScanRecord record : pending) {
                File dir = new File(record.item.path);
                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.verbose(logTag, "file " + dir);
                }
                // Zeroing temp first means flushPending updates only rows that scanFolder actually
                // rescanned on this pass.
                record.item.temp = 0L;
                if (dir.exists()) {
                    if (dir.isDirectory()) {
                        count += 1;
                        scanFolder(context, record, dir, files, fastMode);
                    } else if (MediaScanner.isMissingFromStore(context, dir) && !files.contains(dir)) {
                        files.add(dir);
                    }
                } else {
                    // The row is deleted but stays in pending; with temp at 0 the flush skips it.
                    getDatabase(context).deleteRecord(record);
                }
            }
            flushPending(context);
            if (RemoteLogger.isAvailable() && files.size() > 0) {
                RemoteLogger.verbose(logTag, "files to scan " + files.size());
            }
        }
        return count;
    }

    private void scanFolder(Context context, ScanRecord record, File directory, List<File> scanning, boolean fastMode) {
        // Rescans when fastMode is set or the folder changed since the stored time. Example: time
        // 1000 and lastModified 1500 rescans, and the flush stores 1500. A second call with
        // lastModified still 1500 is skipped unless fastMode is set.
        if (fastMode || record.item.time < directory.lastModified()) {
            record.item.temp = directory.lastModified();
            List<File> folder = FileUtils.listFilesFiltered(directory, false, true, true, true, null);
            try {
                MediaScanner.collectMissingFiles(context, folder, scanning, fastMode);
            } finally {
                folder.clear();
            }
        }
    }

    /**
     * Writes back only rows whose temp is newer than time, then empties pending for the next pass.
     */
    private void flushPending(Context context) {
        long timing = System.currentTimeMillis();
        int updated = 0;
        for (ScanRecord record : pending) {
            if (record.item.time < record.item.temp) {
                record.item.time = record.item.temp;
                getDatabase(context).updateRecord(record);
                updated += 1;
            }
        }
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(logTag, "Timing update " + updated + "/" + pending.size() + " " + (System.currentTimeMillis() - timing) + "ms");
        }
        pending.clear();
    }
}
