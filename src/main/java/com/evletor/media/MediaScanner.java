/*
 * Wraps Android's MediaStore content provider and media scanner. Static helpers run queries,
 * deletes and updates through a ContentResolver and turn security and SQLite errors into logged
 * null or zero results. Nested per-table classes (files, images, video, audio) look rows up by
 * path, id, bucket or album and delete rows by file. Scans go through scanFiles, which either uses
 * the platform's one-shot scan call or a ScanConnection that scans the paths one after another;
 * scanAndWait and scanFilesWithProgress count outstanding scans in a ScanThrottle so the caller
 * can block until the callbacks arrive or a timeout runs out. The collect methods walk a cursor,
 * keep existing files that pass the hidden-path filter, and only after closing the cursor delete
 * store rows whose files no longer exist.
 */
package com.evletor.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ReceiverCallNotAllowedException;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.evletor.log.RemoteLogger;
import com.evletor.util.DeviceUtil;
import com.evletor.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaScanner {

	/**
	 * Callbacks for a batch scan. Within this class only onCount and onFileScanned are called,
	 * both from scanFilesWithProgress; onStart and onFinish are never invoked here.
	 */
	public interface ScanProgressListener {
	    void onStart();
	    void onCount(int count);
	    void onFileScanned(int count, int done, String path, Uri uri);
	    void onFinish();
	}
	
	/**
	 * Reads a string column from the cursor's current row, so the cursor must already be
	 * positioned on a row. The default is returned when the cursor is null, the column is not in
	 * the result (getColumnIndex gives -1), or the read throws SQLiteException, which is logged
	 * rather than rethrown.
	 */
	public static String getStringColumn(Cursor cursor, String name, String defaultValue)
	{
	    try {
	        if (null != cursor) {
	            int index = cursor.getColumnIndex(name);
	            if (-1 < index) defaultValue = cursor.getString(index);
	        }
	    } catch (SQLiteException e) {
	        RemoteLogger.error("JSMediaScanner", e);
	    }
	    
        return defaultValue;
	}

	/**
	 * Same lookup with null as the default, so callers cannot tell a missing column from a NULL
	 * value.
	 */
	public static String getStringColumn(Cursor cursor, String name)
	{
	    return getStringColumn(cursor, name, null);
	}
	
    /**
     * Long counterpart of getStringColumn with the same fallbacks: a null cursor, an absent column
     * or a SQLiteException all yield defaultValue.
     */
    public static long getLongColumn(Cursor cursor, String name, long defaultValue)
    {
        try {
            if (null != cursor) {
                int index = cursor.getColumnIndex(name);
                if (-1 < index) defaultValue = cursor.getLong(index);
            }
        } catch (SQLiteException e) {
            RemoteLogger.error("JSMediaScanner", e);
        }
        
        return defaultValue;
    }

    /**
     * Defaults to -1, which the id lookups below treat as "no row", because they only accept ids
     * greater than -1.
     */
    public static long getLongColumn(Cursor cursor, String name)
    {
        return getLongColumn(cursor, name, -1L);
    }

    /**
     * Runs a ContentResolver query and returns the cursor, which the caller must close. A
     * SecurityException (logged at debug level) or a SQLiteException (logged as an error) yields
     * null, so every caller checks for null before touching the cursor.
     */
    public static Cursor query(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder)
    {
        try {
            ContentResolver cr = context.getContentResolver();
            return cr.query(uri, projection, selection, selectionArgs, sortOrder);

        } catch (SecurityException e) {
            RemoteLogger.debug("JSMediaScanner", e);
        } catch (SQLiteException e) {
            RemoteLogger.error("JSMediaScanner", e);
        }

        return null;
    }

    /**
     * Deletes through the ContentResolver and returns the number of rows removed, or 0 when a
     * SecurityException or SQLiteException is caught, so a failure looks the same as deleting
     * nothing.
     */
    public static int delete(Context context, Uri uri,
            String selection, String[] selectionArgs)
    {
        try {
            ContentResolver cr = context.getContentResolver();
            return cr.delete(uri, selection, selectionArgs);

        } catch (SecurityException e) {
            RemoteLogger.debug("JSMediaScanner", e);
        } catch (SQLiteException e) {
            RemoteLogger.error("JSMediaScanner", e);
        }

        return 0;
    }

    /**
     * Updates through the ContentResolver and returns the number of rows changed, or 0 when the
     * call fails with a SecurityException or SQLiteException.
     */
    public static int update(Context context, Uri uri, 
            ContentValues values, String selection, String[] selectionArgs)
    {
        try {
            ContentResolver cr = context.getContentResolver();
            return cr.update(uri, values, selection, selectionArgs);

        } catch (SecurityException e) {
            RemoteLogger.debug("JSMediaScanner", e);
        } catch (SQLiteException e) {
            RemoteLogger.error("JSMediaScanner", e);
        }

        return 0;
    }

    /**
     * Starts scans asynchronously and returns right away; listener receives one onScanCompleted
     * call per path. mimeTypes may be null, and if it is not, it is read at the same index as
     * paths.
     */
    public static void scanFiles(Context context, final String[] paths,
            final String[] mimeTypes, OnScanCompletedListener listener)
    {
        // Otherwise fall back to a connection that scans the files one by one.
        if (DeviceUtil.isFroyoOrLater()) {
            MediaScannerConnection.scanFile(context, paths, mimeTypes, listener);
        } else {
            // The connection is created after the client object because MediaScannerConnection
            // needs the client in its constructor. It is stored back on the client before
            // connect(), since scanNext uses it as soon as the connection comes up.
            ScanConnection scanConnection = new ScanConnection(paths, mimeTypes, listener);
            scanConnection.connection =
                    new MediaScannerConnection(context, scanConnection);
            scanConnection.connection.connect();
        }
    }

    /**
     * Scans paths strictly one at a time: connecting triggers the first scanFile, and each
     * completion callback starts the next one. nextIndex is the only progress state, so one
     * instance serves exactly one batch.
     */
    static class ScanConnection implements MediaScannerConnection.MediaScannerConnectionClient {
        MediaScannerConnection connection;
        int nextIndex;

        final String[] paths;
        final String[] mimeTypes;
        final OnScanCompletedListener listener;

        ScanConnection(String[] paths, String[] mimeTypes, OnScanCompletedListener listener)
        {
            this.paths = paths;
            this.mimeTypes = mimeTypes;
            this.listener = listener;
        }

        public void onMediaScannerConnected()
        {
            scanNext();
        }

        public void onScanCompleted(String path, Uri uri)
        {
            if (null != this.listener) {
                this.listener.onScanCompleted(path, uri);
            }

            scanNext();
        }

        /**
         * Once nextIndex reaches paths.length, the connection is disconnected and no further scans
         * start. With an empty paths array this happens on the first call, straight after
         * connecting. nextIndex is advanced after scanFile is issued, so the completion callback
         * for index i triggers the scan of i+1.
         */
        void scanNext()
        {
            if (nextIndex >= paths.length) {
                connection.disconnect();
            } else {
                String mimeType = (mimeTypes == null ? null : mimeTypes[nextIndex]);
                connection.scanFile(paths[nextIndex], mimeType);
                nextIndex++;
            }
        }
    }

    /**
     * Chooses the table from the media type derived from the file's MIME type: video, audio and
     * image rows go to their own tables, and anything else goes to the generic files table. Null
     * or directory arguments are ignored. The return value is 0 on every path, whatever was
     * deleted.
     */
    public static int removeFromMediaStore(Context context, File deleted)
    {
        if ((null != deleted) && !deleted.isDirectory()) {
            String mimeType = MimeTypes.queryMimeType(context, deleted);
            String mediaType = MimeTypes.getMediaType(mimeType);

            // A switch on a String throws NullPointerException when the value is null, so this
            // relies on getMediaType returning a non-null string.
            switch (mediaType) {
            case "video":
                VideoStore.deleteByFile(context, deleted);
                break;

            case "audio":
                AudioStore.deleteByFile(context, deleted);
                break;

            case "image":
                ImageStore.deleteByFile(context, deleted);
                break;

            default:
                FileStore.deleteByFile(context, deleted);
                break;
            }
        }

        return 0;
    }

    /**
     * Returns null for any media type not listed. Only "application" and "text" map to the files
     * table here, whereas getPathById also accepts "files". mediaType must not be null, because
     * switching on a null String throws.
     */
    public static File getFileById(Context context, long id, String mediaType)
    {
        File file = null;

        switch (mediaType) {
        case "video":
            file = VideoStore.getFileById(context, id);
            break;

        case "audio":
            file = AudioStore.getFileById(context, id);
            break;

        case "image":
            file = ImageStore.getFileById(context, id);
            break;

        case "application":
        case "text":
            file = FileStore.getFileById(context, id);
            break;
        }

        return file;
    }

    /**
     * Same dispatch as getFileById but returns the stored _data path string, and additionally
     * accepts "files" for the generic table. Unknown types give null.
     */
    public static String getPathById(Context context, long id, String mediaType)
    {
        String path = null;

        switch (mediaType) {
        case "video":
            path = VideoStore.getPathById(context, id);
            break;

        case "audio":
            path = AudioStore.getPathById(context, id);
            break;

        case "image":
            path = ImageStore.getPathById(context, id);
            break;

        case "files":
        case "application":
        case "text":
            path = FileStore.getPathById(context, id);
            break;
        }

        return path;
    }

    /**
     * Scans one file and, when wait is true, blocks until the scan callback has fired or the
     * throttle gives up. The throttle is acquired before the scan starts, so a callback that
     * arrives quickly cannot push pending below zero. Returns false only when the scan call is
     * rejected from a broadcast receiver; a timed-out wait still returns true.
     */
    public static boolean scanAndWait(Context context, File newFile,
                                      String mimeType, boolean wait, OnScanCompletedListener listener)
    {
        boolean ok = true;
        String[] paths = { newFile.getPath() };
        String[] mimeTypes = { mimeType };

        ScanThrottle throttle = new ScanThrottle(MEDIA_SCANNER_SLEEP_TIMEOUT_MS, MEDIA_SCANNER_MAX_WAIT_COUNT);
        throttle.acquire();

        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose("JSMediaScanner", "scanning " + mimeType + " " + newFile);
        }

        try {
            // This may throw {@link android.content.ReceiverCallNotAllowedException}
            // if this is called in a receiver.
            scanFiles(context, paths, mimeTypes, (String p, Uri u) -> {
                // Releasing here resets the idle countdown and lowers pending to 0, which ends
                // awaitIdle on its next check.
                throttle.release();
                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.verbose("JSMediaScanner", "scanned " + p + " " + u);
                }

                if (null != listener) {
                    listener.onScanCompleted(p, u);
                }
            });

            if (wait) {
                throttle.awaitIdle();
            }

        } catch (ReceiverCallNotAllowedException e) {
            RemoteLogger.warning("JSMediaScanner", e);
            ok = false;
        }

        return ok;
    }

    /**
     * Scans a batch and reports progress. Files that still exist are queued with their MIME types
     * and sent in a single scanFiles call. Files that no longer exist are removed from the store
     * immediately, and each is reported with a null Uri. Returns false for an empty list or when
     * scanning is rejected from a receiver; otherwise true, even if the wait timed out.
     */
    public static boolean scanFilesWithProgress(Context context,
            List<File> scanFiles, boolean wait, ScanProgressListener listener)
    {
        final int count = scanFiles.size();
        if (0 >= count) return false;

        boolean ok = true;
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose("JSMediaScanner",
                    "scanning " + count + " wait " + wait);
        }

        if (null != listener) listener.onCount(count);

        final List<String> paths = new ArrayList<>();
        final List<String> mimeTypes = new ArrayList<>();

        try {
            // One throttle is shared by the loop and the scan callback: each existing file raises
            // pending by one, and each completed scan lowers it.
            final ScanThrottle throttle = new ScanThrottle(
                    MEDIA_SCANNER_SLEEP_TIMEOUT_MS, MEDIA_SCANNER_MAX_WAIT_COUNT);

            for (File file : scanFiles) {
                // Delete those files which don't exist anymore
                if (file.exists()) {
                    throttle.acquire();

                    paths.add(file.getPath());
                    mimeTypes.add(MimeTypes.queryMimeType(context, file));

                } else {
                    // For a missing file, done is the number of existing files queued so far,
                    // because no scan has been started yet. Example: with two existing files
                    // before it in the list, done is 2.
                    int done = throttle.pending;
                    removeFromMediaStore(context, file);
                    if (null != listener) listener.onFileScanned(count,
                            done, file.getPath(), null);
                }
            }

            // The scan is skipped when every file was missing; then no callback would ever arrive,
            // and waiting would only burn the full timeout.
            if (0 < paths.size()) {
                // toArray with a one-element seed array is fine here because the lists are known
                // to be non-empty, so the result is exactly their size.
                scanFiles(context, paths.toArray(new String[1]),
                        mimeTypes.toArray(new String[1]), (String p, Uri u) -> {
                            // release returns the scans still outstanding, so done counts down.
                            // Example: with three queued files, the callbacks report 2, 1 and then
                            // 0.
                            int done = throttle.release();
                            if (RemoteLogger.isAvailable()) {
                                RemoteLogger.verbose("JSMediaScanner",
                                        "scanned " + done + "/" + count + " " + p + " " + u);
                            }

                            if (null != listener) listener.onFileScanned(count, done, p, u);
                        });

                if (wait) throttle.awaitIdle();
            }

        } catch (ReceiverCallNotAllowedException e) {
            RemoteLogger.warning("JSMediaScanner", e);
            ok = false;

        } finally {
            // Clearing in finally empties the lists even when scanning throws; the arrays already
            // passed to scanFiles are separate copies made by toArray.
            paths.clear();
            mimeTypes.clear();
        }

        return ok;
    }

    /**
     * Appends the files that have no matching row in the media store,
     * skipping those already in the result list.
     *
     * @param context the context.
     * @param allFiles all files are to be checked.
     * @param MissingFiles resulting files should be appended to this list.
     * @param allMedia true to take every file without checking the store.
     */
    public static void collectMissingFiles(
            Context context, List<File> allFiles, List<File> MissingFiles, boolean allMedia)
    {
        // A null allFiles adds nothing, but MissingFiles must not be null. The contains check is a
        // linear scan per file, which makes large lists quadratic.
        if (null != allFiles) for (File file : allFiles) {
            if ((allMedia || isMissingFromStore(context, file)) && !MissingFiles.contains(file)) {
                MissingFiles.add(file);
            }
        }
    }

    /**
     * Treats a file as missing when the query fails, finds no row for its exact path, or the first
     * row's size or modification time differs from the file on disk.
     */
    public static boolean isMissingFromStore(Context context, File scanned)
    {
        boolean miss = true;
        Cursor c = FileStore.queryByPath(context, scanned);

        if (null != c) {
            try {
                if (c.moveToFirst() && MediaScanner.matchesMediaRecord(c, scanned)) {
                    miss = false;
                }
            } finally {
                c.close();
            }
        }

        return miss;
    }

    /**
     * Compares values as strings, so a missing column (which becomes "" through the default) never
     * matches a real number. The size check is skipped for directories. The store keeps
     * DATE_MODIFIED in seconds while File.lastModified is in milliseconds, hence the division: a
     * lastModified of 12345678 becomes "12345".
     */
    public static boolean matchesMediaRecord(Cursor c, File file)
    {
        boolean ok = true;

        // Check size
        String size1 = "" + MediaColumn.getValueOrDefault(c, MediaStore.MediaColumns.SIZE, "");
        String size2 = "" + file.length();
        if (!file.isDirectory() && ! size2.equals(size1)) ok = false;

        // Check date
        if (ok) {
            String mDate1 = "" + MediaColumn.getValueOrDefault(c, MediaStore.MediaColumns.DATE_MODIFIED, "");
            String mDate2 = "" + file.lastModified() / 1000;
            if (! mDate2.equals(mDate1)) ok = false;
        }

        return ok;
    }

    /**
     * Collects existing non-directory files from the generic table into files and returns that
     * same list. Without albumId the query covers text/application rows under the folder
     * restriction. With albumId the decoded MIME type and extension select the rows, and when both
     * are "unknown" only files without any extension are kept. isIndexEnabled only controls
     * whether hidden paths are included; the queries are always built with the folder restriction
     * and a timestamp of 0.
     */
    public static List<File> collectFiles(
            Context context, String albumId, boolean isIndexEnabled, List<File> files)
    {
        Cursor cs = null;
        boolean empty = false;

        if (null == albumId) {
            cs = FileStore.queryModifiedTypes(context, 0, false, false);

        } else {
            String mimeType = MimeTypes.decodeMimeType(albumId);
            String extension = MimeTypes.decodeExtension(albumId);
            cs = FileStore.queryModifiedByMime(
                    context, 0, false, mimeType, extension);
            if ("unknown".equals(mimeType) && "unknown".equals(extension)) {
                // The unknown/unknown query matches rows with no MIME type. This flag further
                // narrows them to files whose name has no extension.
                empty = true;
            }
        }

        if (null != cs) {
            List<File> deleted = new ArrayList<>();
            final String tag = "files=";

            try {
                if (cs.moveToFirst()) {
                    do {
                        String path = getStringColumn(cs, MediaStore.Files.FileColumns.DATA);
                        if (null != path) {
                            File store = new File(path);
                            if (store.exists()) {
                                if (!store.isDirectory()) {
                                    if (!empty || FileUtils.getExtension(store).isEmpty()) {
                                        if (isIndexEnabled || !FileUtils.isHiddenPath(store)) {
                                            files.add(store);
                                        }
                                    }
                                }

                            } else {
                                // Vanished paths are only gathered here and deleted after the
                                // cursor is closed, so the deletes do not run while the result set
                                // is still being read.
                                deleted.add(store);
                            }
                        }
                    } while(cs.moveToNext());
                }

            } finally {
                // cs.getCount() is read before close in this finally block; calling it after close
                // would fail.
                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.verbose("JSMediaScanner", tag + files.size() + "/" + cs.getCount());
                }
                cs.close();
            }

            // Delete vanished files
            try {
                for (File file : deleted) {
                    FileStore.deleteByFile(context, file);
                }
                deleted.clear();

            } catch (Exception e) {
                RemoteLogger.warning("JSMediaScanner", e);
            }
        }

        return files;
    }

    /**
     * Adds existing files from the video table, either all rows or one bucket, to videos and
     * returns that list. Hidden paths are kept only when isHiddenEnabled is true. Rows whose files
     * are gone are removed from the video table afterwards. A blank albumId makes queryByBucket
     * return null, so nothing is added.
     */
    public static List<File> collectVideos(
            Context context, String albumId, boolean isHiddenEnabled, List<File> videos)
    {
        Cursor cs = null;

        if (null == albumId) {
            cs = VideoStore.queryAll(context);

        } else {
            cs = VideoStore.queryByBucket(context, albumId);
        }

        if (null != cs) {
            List<File> deleted = new ArrayList<>();
            final String tag = "video=";

            try {
                if (cs.moveToFirst()) {
                    do {
                        String path = getStringColumn(cs, MediaStore.MediaColumns.DATA);
                        if (null != path) {
                            File store = new File(path);
                            if (store.exists()) {
                                if (isHiddenEnabled || !FileUtils.isHiddenPath(store)) {
                                    videos.add(store);
                                }
                            } else {
                                deleted.add(store);
                            }
                        }

                    } while(cs.moveToNext());
                }

            } finally {
                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.verbose("JSMediaScanner", tag + videos.size() + "/" + cs.getCount());
                }
                cs.close();
            }

            // Delete vanished files
            try {
                for (File file : deleted) {
                    VideoStore.deleteByFile(context, file);
                }
                deleted.clear();

            } catch (Exception e) {
                RemoteLogger.warning("JSMediaScanner", e);
            }
        }

        return videos;
    }

    /**
     * Same pattern as collectVideos for the audio table, except that albumId is parsed as a
     * numeric album id. A non-numeric id gives a null cursor, so nothing is added.
     */
    public static List<File> collectAudio(
            Context context, String albumId, boolean isHiddenEnabled, List<File> audio)
    {
        Cursor cs = null;

        if (null == albumId) {
            cs = AudioStore.queryAll(context);

        } else {
            cs = AudioStore.queryByAlbum(context, albumId);
        }

        if (null != cs) {
            List<File> deleted = new ArrayList<>();
            final String tag = "audio=";

            try {
                if (cs.moveToFirst()) {
                    do {
                        String path = getStringColumn(cs, MediaStore.MediaColumns.DATA);
                        if (null != path) {
                            File store = new File(path);
                            if (store.exists()) {
                                if (isHiddenEnabled || !FileUtils.isHiddenPath(store)) {
                                    audio.add(store);
                                }
                            } else {
                                deleted.add(store);
                            }
                        }

                    } while(cs.moveToNext());
                }

            } finally {
                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.verbose("JSMediaScanner", tag + audio.size() + "/" + cs.getCount());
                }
                cs.close();
            }

            // Delete vanished files
            try {
                for (File file : deleted) {
                    AudioStore.deleteByFile(context, file);
                }
                deleted.clear();

            } catch (Exception e) {
                RemoteLogger.warning("JSMediaScanner", e);
            }
        }

        return audio;
    }

    /**
     * Same pattern as collectVideos for the image table, filtered by bucket when albumId is given.
     */
    public static List<File> collectImages(
            Context context, String albumId, boolean isHiddenEnabled, List<File> images)
    {
        Cursor cs = null;

        if (null == albumId) {
            cs = ImageStore.queryAll(context);

        } else {
            cs = ImageStore.queryByBucket(context, albumId);
        }

        if (null != cs) {
            List<File> deleted = new ArrayList<>();
            final String tag = "image=";

            try {
                if (cs.moveToFirst()) {
                    do {
                        String path = getStringColumn(cs, MediaStore.MediaColumns.DATA);
                        if (null != path) {
                            File store = new File(path);
                            if (store.exists()) {
                                if (isHiddenEnabled || !FileUtils.isHiddenPath(store)) {
                                    images.add(store);
                                }
                            } else {
                                deleted.add(store);
                            }
                        }

                    } while(cs.moveToNext());
                }

            } finally {
                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.verbose("JSMediaScanner", tag + images.size() + "/" + cs.getCount());
                }
                cs.close();
            }

            // Delete vanished files
            try {
                for (File file : deleted) {
                    ImageStore.deleteByFile(context, file);
                }
                deleted.clear();

            } catch (Exception e) {
                RemoteLogger.warning("JSMediaScanner", e);
            }
        }

        return images;
    }

    /**
     * Builds queries on the combined external files table. Each select helper returns a
     * parenthesized SQL fragment and appends its arguments to the shared list in the same order as
     * its placeholders. Fragments must therefore be concatenated in the same order the helpers are
     * called, or the arguments bind to the wrong "?".
     */
    public static class FileStore {
        public static final Uri contentUri = MediaStore.Files.getContentUri("external");

        /**
         * Keeps paths that start with FileUtils.externalStorageDir but not with
         * FileUtils.androidDir or FileUtils.dcimDir. Each argument gets a trailing "%", which
         * turns LIKE into a prefix match.
         */
        private static String selectFolderArgs(List<String> selectionArgs) {
            String selection = "(" +
               " _data LIKE ?"
            + " AND _data NOT LIKE ?"
            + " AND _data NOT LIKE ?)";

            selectionArgs.add(FileUtils.externalStorageDir.getPath() + "%");
            selectionArgs.add(FileUtils.androidDir.getPath() + "%");
            selectionArgs.add(FileUtils.dcimDir.getPath() + "%");
            return selection;
        }

        /**
         * Matches rows whose media_type is the video, audio or image constant, using three
         * placeholders.
         */
        private static String selectMediaTypes(List<String> selectionArgs) {
            String selection = "(" +
               " media_type = ?"
            + " OR media_type = ?"
            + " OR media_type = ?)";

            selectionArgs.add(""+ MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
            selectionArgs.add(""+ MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
            selectionArgs.add(""+ MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            return selection;
        }

        /**
         * Matches untyped rows (MEDIA_TYPE_NONE) whose MIME type is not video, audio or image. The
         * explicit IS NULL branch is needed because NOT LIKE on a NULL value is neither true nor
         * false in SQL, so such rows would otherwise be dropped. This uses five placeholders.
         */
        private static String selectVideoAudioImage(List<String> selectionArgs) {
            String selection = "(" +
                    " media_type = ?"
                            + " AND (("
                            + "  mime_type NOT LIKE ?"
                            + " AND mime_type NOT LIKE ?"
                            + " AND mime_type NOT LIKE ?)"
                            + " OR ("
                            + "  mime_type IS NULL"
                            + " OR mime_type = ?))"
                    + ")";

            selectionArgs.add("" + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
            selectionArgs.add("video%");
            selectionArgs.add("audio%");
            selectionArgs.add("image%");
            selectionArgs.add("");
            return selection;
        }

        /**
         * Matches untyped rows whose MIME type starts with "text" or "application". A NULL MIME
         * type fails both LIKE tests and is excluded.
         */
        private static String selectTextApplication(List<String> selectionArgs) {
            String selection = "(" +
                    " media_type = ?"
                            + " AND ("
                            + "  mime_type LIKE ?"
                            + " OR mime_type LIKE ?)"
                    + ") ";

            selectionArgs.add("" + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
            selectionArgs.add("text%");
            selectionArgs.add("application%");
            return selection;
        }

        /**
         * Matches rows with no MIME type, either NULL or the empty string.
         */
        private static String selectUnknownMime(List<String> selectionArgs) {
            String selection = "(" +
                      "  mime_type IS NULL"
                    + " OR mime_type = ?)";

            selectionArgs.add("");
            return selection;
        }

        /**
         * Matches by file name suffix. For example, "pdf" becomes the pattern "%.pdf".
         */
        private static String selectExtension(List<String> selectionArgs, String extension) {
            String selection = "(" +
                    " _data LIKE ?)";

            selectionArgs.add("%." + extension);
            return selection;
        }

        /**
         * Matches rows whose MIME type equals mimeType exactly or whose path ends in "." plus
         * extension, so either one is enough.
         */
        private static String selectMimeOrExtension(
                List<String> selectionArgs, String mimeType, String extension) {
            String selection = "(" +
                    " mime_type = ?"
                    + " OR _data LIKE ?)";

            selectionArgs.add(mimeType);
            selectionArgs.add("%." + extension);
            return selection;
        }

        /**
         * Returns true only when the media_type column reads "1", "2" or "3". An absent column or
         * any other value gives false.
         */
        public static boolean isDocument(Cursor cs)
        {
            String mediaType = MediaScanner.getStringColumn(cs, MediaStore.Files.FileColumns.MEDIA_TYPE);
            if (null != mediaType) {
                switch (mediaType) {
                case "1":
                case "2":
                case "3":
                    return true;
                }
            }

            return false;
        }

        public static Cursor queryAll(Context context)
        {
            return MediaScanner.query(
                    context, contentUri, null, null, null, null);
        }

        /**
         * Returns null for a null file so callers can treat that like a failed query. The match is
         * exact on the stored _data path.
         */
        public static Cursor queryByPath(Context context, File file)
        {
            if (null != file) {
                return MediaScanner.query(context, contentUri, null, "_data = ?",
                        new String[] { file.getPath() }, null);
            }

            return null;
        }

        /**
         * Negative ids give null instead of a query. The id is concatenated into the selection,
         * which is safe because it is a long.
         */
        public static Cursor queryById(Context context, long id)
        {
            if (-1 < id) {
                return MediaScanner.query(context, contentUri, null, "_id = " + id, null, null);
            }

            return null;
        }

        /**
         * Returns files modified after timestamp (in milliseconds), newest first. They must be
         * either image/audio/video typed or untyped non-media files, and lie inside the allowed
         * folders unless allFolders is true. With allFolders false the list holds 12 arguments in
         * order: 1 for the date, 3 for the folders, 3 for the media types and 5 for the untyped
         * filter, matching the 12 placeholders.
         */
        public static Cursor queryModifiedLimited(
                Context context, long timestamp, int limit, boolean allFolders)
        {
            Cursor cs = null;
            List<String> selectionArgs = new ArrayList<>();

            try {
                String selection = MediaStore.MediaColumns.DATE_MODIFIED + " > ?";
                // The column holds seconds, so for example a timestamp of 90500 ms becomes "90".
                selectionArgs.add("" + timestamp / 1000);

                if (!allFolders) {
                    selection += " AND " + selectFolderArgs(selectionArgs);
                }

                selection += " AND (" + selectMediaTypes(selectionArgs) + " OR "
                        + selectVideoAudioImage(selectionArgs) + ")";

                String sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
                // LIMIT is appended to the sort order because query has no separate limit
                // parameter. A limit of 0 or less means no limit.
                if (limit > 0) sortOrder += " LIMIT " + limit;

                cs = MediaScanner.query(context, contentUri, null,
                        selection, selectionArgs.toArray(new String[1]), sortOrder);

            } finally {
                selectionArgs.clear();
            }

            return cs;
        }

        /**
         * isImageEnabled chooses between untyped non-media rows and untyped text/application rows.
         * isIndexEnabled drops the folder restriction. The result is unsorted.
         */
        public static Cursor queryModifiedTypes(Context context,
                                   long modifiedTimeMs, boolean isIndexEnabled, boolean isImageEnabled)
        {
            Cursor cs = null;
            List<String> selectionArgs = new ArrayList<>();

            try {
                String selection = MediaStore.MediaColumns.DATE_MODIFIED + " > ?";
                selectionArgs.add("" + modifiedTimeMs / 1000);

                if (!isIndexEnabled) {
                    selection += " AND " + selectFolderArgs(selectionArgs);
                }

                // Fetch untyped files that are not video, audio or image.
                if (isImageEnabled) {
                    selection += " AND " + selectVideoAudioImage(selectionArgs);

                // Fetch mainly documents.
                } else {
                    selection += " AND " + selectTextApplication(selectionArgs);
                }

                cs = MediaScanner.query(context, contentUri, null,
                        selection, selectionArgs.toArray(new String[1]), null);

            } finally {
                selectionArgs.clear();
            }

            return cs;
        }

        /**
         * Three cases. An unknown MIME type with an unknown extension matches rows that have no
         * MIME type. An unknown MIME type with a known extension matches untyped non-media rows
         * ending in that extension. Otherwise it matches untyped non-media rows with that exact
         * MIME type or that extension.
         */
        public static Cursor queryModifiedByMime(Context context,
                long modifiedTimeMs, boolean isIndexEnabled, String mimeType, String extension)
        {
            Cursor cs = null;
            List<String> selectionArgs = new ArrayList<>();

            try {
                String selection = MediaStore.MediaColumns.DATE_MODIFIED + " > ?";
                selectionArgs.add("" + modifiedTimeMs / 1000);

                if (!isIndexEnabled) {
                    selection += " AND " + selectFolderArgs(selectionArgs);
                }

                // Fetch to those files which don't have any mime type.
                if ("unknown".equals(mimeType)) {
                    if ("unknown".equals(extension)) {
                        selection += " AND " + selectUnknownMime(selectionArgs);
                    } else {
                        selection += " AND " + selectVideoAudioImage(selectionArgs);
                        selection += " AND " + selectExtension(selectionArgs, extension);
                    }

                // Fetch by mime type or by the extension.
                } else {
                    selection += " AND " + selectVideoAudioImage(selectionArgs);
                    selection += " AND " + selectMimeOrExtension(selectionArgs, mimeType, extension);
                }

                cs = MediaScanner.query(context, contentUri, null,
                        selection, selectionArgs.toArray(new String[1]), null);

            } finally {
                selectionArgs.clear();
            }

            return cs;
        }

        /**
         * Returns -1 when the query fails, no row matches the path, or the row has no _ID column.
         */
        public static long getIdByPath(Context context, File file)
        {
            long id = -1;
            Cursor cs = queryByPath(context, file);

            if (null != cs) {
                try {
                    if (cs.moveToFirst()) {
                        id = MediaScanner.getLongColumn(cs, MediaStore.Files.FileColumns._ID);
                    }
                } finally {
                    cs.close();
                }
            }

            return id;
        }

        /**
         * Returns the stored _data path of the row with this id, or null when the id is negative
         * or no row exists.
         */
        public static String getPathById(Context context, long id)
        {
            String path = null;
            Cursor cs = queryById(context, id);

            if (null != cs) {
                try {
                    if (cs.moveToFirst()) {
                        path = getStringColumn(cs, MediaStore.Files.FileColumns.DATA);
                    }
                } finally {
                    cs.close();
                }
            }

            return path;
        }

        public static File getFileById(Context context, long id)
        {
            String path = getPathById(context, id);
            return (null != path ? new File(path) : null);
        }

        public static Uri getUriForId(long id)
        {
            return ContentUris.withAppendedId(contentUri, id);
        }

        /**
         * Prefers deleting by the row's own content Uri. The path-based fallback re-queries first
         * and runs only when a row exists but produced no id. Returns the number of rows deleted,
         * or 0 when no row was found or the delete failed.
         */
        public static int deleteByFile(Context context, File file)
        {
            int count = 0;
            long id = getIdByPath(context, file);

            if (-1 < id) {
                Uri uri = getUriForId(id);

                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.verbose("JSMediaScanner", "delete " + file + " " + id + " " + uri);
                }

                count = MediaScanner.delete(context, uri, null, null);

            } else {
                Cursor cs = queryByPath(context, file);

                if (null != cs) {
                    try {
                        if (cs.moveToFirst()) {

                            if (RemoteLogger.isAvailable()) {
                                RemoteLogger.verbose("JSMediaScanner", "delete " + file);
                            }

                            count = MediaScanner.delete(
                                    context, contentUri, "_data = ?", new String[]{file.getPath()});
                        }
                    } finally {
                        cs.close();
                    }
                }
            }

            return count;
        }
    }

    /**
     * Image-table counterpart of FileStore's lookups, using the external images content Uri.
     */
    public static class ImageStore {
        public static Cursor queryAll(Context context)
        {
            return MediaScanner.query(
                    context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null, null, null, null);
        }

        public static Cursor queryByPath(Context context, File file)
        {
            if (null != file) {
                return MediaScanner.query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                        "_data = ?", new String[]{file.getPath()}, null);
            }

            return null;
        }

        public static Cursor queryById(Context context, long id)
        {
            if (-1 < id) {
                return MediaScanner.query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null, "_id = " + id, null, null);
            }

            return null;
        }

        /**
         * A null or empty albumId gives null. The bucket id is bound as a string argument.
         */
        public static Cursor queryByBucket(Context context, String albumId)
        {
            if (null != albumId && !albumId.isEmpty()) {
                return MediaScanner.query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                        "bucket_id = ?", new String[]{albumId}, null);
            }

            return null;
        }

        public static long getIdByPath(Context context, File file)
        {
            long id = -1;
            Cursor cs = queryByPath(context, file);

            if (null != cs) {
                try {
                    if (cs.moveToFirst()) {
                        id = MediaScanner.getLongColumn(cs, MediaStore.Images.Media._ID);
                    }
                } finally {
                    cs.close();
                }
            }

            return id;
        }

        public static String getPathById(Context context, long id)
        {
            String path = null;
            Cursor cs = queryById(context, id);

            if (null != cs) {
                try {
                    if (cs.moveToFirst()) {
                        path = getStringColumn(cs, MediaStore.Images.Media.DATA);
                    }
                } finally {
                    cs.close();
                }
            }

            return path;
        }

        public static File getFileById(Context context, long id)
        {
            String path = getPathById(context, id);
            return (null != path ? new File(path) : null);
        }

        public static Uri getUriForId(long id)
        {
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }

        /**
         * Returns the small (MICRO_KIND) thumbnail for the image id, or null for negative ids.
         */
        public static Bitmap getThumbnail(Context context, long id)
        {
            Bitmap thumb = null;
            if (-1 < id) {
                thumb = MediaStore.Images.Thumbnails.getThumbnail(
                        context.getContentResolver(), id,
                        MediaStore.Images.Thumbnails.MICRO_KIND, null);
            }

            return thumb;
        }

        /**
         * Same delete strategy as FileStore.deleteByFile, applied to the images table.
         */
        public static int deleteByFile(Context context, File file)
        {
            int count = 0;
            long id = getIdByPath(context, file);

            if (-1 < id) {
                Uri uri = getUriForId(id);

                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.verbose("JSMediaScanner", "delete " + file + " " + id + " " + uri);
                }

                count = MediaScanner.delete(context, uri, null, null);

            } else {
                Cursor cs = queryByPath(context, file);

                if (null != cs) {
                    try {
                        if (cs.moveToFirst()) {

                            if (RemoteLogger.isAvailable()) {
                                RemoteLogger.verbose("JSMediaScanner", "delete " + file);
                            }

                            count = MediaScanner.delete(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    "_data = ?", new String[]{file.getPath()});
                        }
                    } finally {
                        cs.close();
                    }
                }
            }

            return count;
        }
    }

    /**
     * Video-table counterpart, adding bookmark read and write and thumbnails.
     */
    public static class VideoStore {
        public static Cursor queryAll(Context context)
        {
            return MediaScanner.query(
                    context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null, null, null, null);
        }

        public static Cursor queryByPath(Context context, File file)
        {
            if (null != file) {
                return MediaScanner.query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        null, "_data = ?", new String[] { file.getPath() }, null);
            }

            return null;
        }

        public static Cursor queryById(Context context, long id)
        {
            if (-1 < id) {
                return MediaScanner.query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        null, "_id = " + id, null, null);
            }

            return null;
        }

        /**
         * Returns null for a null or empty albumId; the bucket id is passed as a bound string
         * argument.
         */
        public static Cursor queryByBucket(Context context, String albumId)
        {
            try {
                if (null != albumId && !albumId.isEmpty()) {
                    return MediaScanner.query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                            "bucket_id = ?", new String[] { albumId }, null);
                }

            } catch (NumberFormatException e) {
                RemoteLogger.info("JSMediaScanner", e.toString());
            }

            return null;
        }

        public static long getIdByPath(Context context, File file)
        {
            long id = -1;
            Cursor cs = queryByPath(context, file);

            if (null != cs) {
                try {
                    if (cs.moveToFirst()) {
                        id = MediaScanner.getLongColumn(cs, MediaStore.Video.VideoColumns._ID);
                    }
                } finally {
                    cs.close();
                }
            }

            return id;
        }

        public static String getPathById(Context context, long id)
        {
            String path = null;
            Cursor cs = queryById(context, id);

            if (null != cs) {
                try {
                    if (cs.moveToFirst()) {
                        path = getStringColumn(cs, MediaStore.Video.VideoColumns.DATA);
                    }
                } finally {
                    cs.close();
                }
            }

            return path;
        }

        public static File getFileById(Context context, long id)
        {
            String path = getPathById(context, id);
            return (null != path ? new File(path) : null);
        }

        /**
         * Returns 0 when the id is negative or no row exists, and -1 when the row lacks a BOOKMARK
         * column.
         */
        public static long getBookmarkById(Context context, long id)
        {
            long bookmark = 0;
            Cursor cs = queryById(context, id);

            if (null != cs) {
                try {
                    if (cs.moveToFirst()) {
                        bookmark = MediaScanner.getLongColumn(cs, MediaStore.Video.VideoColumns.BOOKMARK);
                    }
                } finally {
                    cs.close();
                }
            }

            return bookmark;
        }

        /**
         * Writes the bookmark for one row and returns how many rows changed. Only id 0 is refused
         * here, so a negative id runs an update that matches nothing.
         */
        public static int setBookmark(Context context, long id, long value)
        {
            int count = 0;

            if (0 != id) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.VideoColumns.BOOKMARK, value);

                count = MediaScanner.update(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        values, "_id = " + id, null);
            }

            return count;
        }

        public static Uri getUriForId(long id)
        {
            return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        }

        /**
         * Returns the small (MICRO_KIND) video thumbnail, or null for negative ids.
         */
        public static Bitmap getThumbnail(Context context, long id)
        {
            Bitmap thumb = null;
            if (-1 < id) {
                thumb = MediaStore.Video.Thumbnails.getThumbnail(
                        context.getContentResolver(), id,
                        MediaStore.Video.Thumbnails.MICRO_KIND, null);
            }

            return thumb;
        }

        /**
         * Same delete strategy as FileStore.deleteByFile, applied to the video table.
         */
        public static int deleteByFile(Context context, File file)
        {
            int count = 0;
            long id = getIdByPath(context, file);

            if (-1 < id) {
                Uri uri = getUriForId(id);

                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.verbose("JSMediaScanner", "delete " + file + " " + id + " " + uri);
                }

                count = MediaScanner.delete(context, uri, null, null);

            } else {
                Cursor cs = queryByPath(context, file);

                if (null != cs) {
                    try {
                        if (cs.moveToFirst()) {

                            if (RemoteLogger.isAvailable()) {
                                RemoteLogger.verbose("JSMediaScanner", "delete " + file);
                            }

                            count = MediaScanner.delete(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    "_data = ?", new String[]{file.getPath()});
                        }
                    } finally {
                        cs.close();
                    }
                }
            }

            return count;
        }
    }

    /**
     * Audio-table counterpart, adding album lookup, album art and bookmarks.
     */
    public static class AudioStore {
        public static Cursor queryAll(Context context)
        {
            return MediaScanner.query(
                    context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null, null, null, null);
        }

        public static Cursor queryByPath(Context context, File file)
        {
            if (null != file) {
                return MediaScanner.query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                        "_data = ?", new String[]{file.getPath()}, null);
            }

            return null;
        }

        public static Cursor queryById(Context context, long id)
        {
            if (-1 < id) {
                return MediaScanner.query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null, "_id = " + id, null, null);
            }

            return null;
        }

        /**
         * Parses albumId as a long before building the selection, so only a numeric id reaches the
         * SQL. Non-numeric text throws NumberFormatException, which is logged and yields null.
         */
        public static Cursor queryByAlbum(Context context, String albumId)
        {
            try {
                if (null != albumId && !albumId.isEmpty()) {
                    return MediaScanner.query(
                            context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            null, "album_id = " + Long.parseLong(albumId), null, null);
                }

            } catch (NumberFormatException e) {
                RemoteLogger.info("JSMediaScanner", e.toString());
            }

            return null;
        }

        public static long getIdByPath(Context context, File file)
        {
            long id = -1;
            Cursor cs = queryByPath(context, file);

            if (null != cs) {
                try {
                    if (cs.moveToFirst()) {
                        id = MediaScanner.getLongColumn(cs, MediaStore.Audio.AudioColumns._ID);
                    }
                } finally {
                    cs.close();
                }
            }

            return id;
        }

        /**
         * Returns 0 when no row exists and -1 when the row lacks an ALBUM_ID column. getAlbumArt
         * treats 0 as "no album".
         */
        public static long getAlbumIdById(Context context, long id)
        {
            long albumId = 0;
            Cursor cs = queryById(context, id);

            if (null != cs) {
                try {
                    if (cs.moveToFirst()) {
                        albumId = MediaScanner.getLongColumn(cs, MediaStore.Audio.Media.ALBUM_ID);
                    }
                } finally {
                    cs.close();
                }
            }

            return albumId;
        }

        public static String getPathById(Context context, long id)
        {
            String path = null;
            Cursor cs = queryById(context, id);

            if (null != cs) {
                try {
                    if (cs.moveToFirst()) {
                        path = getStringColumn(cs, MediaStore.Audio.AudioColumns.DATA);
                    }
                } finally {
                    cs.close();
                }
            }

            return path;
        }

        public static File getFileById(Context context, long id)
        {
            String path = getPathById(context, id);
            return (null != path ? new File(path) : null);
        }

        /**
         * Returns 0 when the id is negative or no row exists, and -1 when the row lacks a BOOKMARK
         * column.
         */
        public static long getBookmarkById(Context context, long id)
        {
            long bookmark = 0;
            Cursor cs = queryById(context, id);

            if (null != cs) {
                try {
                    if (cs.moveToFirst()) {
                        bookmark = MediaScanner.getLongColumn(cs, MediaStore.Audio.AudioColumns.BOOKMARK);
                    }
                } finally {
                    cs.close();
                }
            }

            return bookmark;
        }

        /**
         * Refuses only negative ids; returns the number of rows changed, or 0 on failure.
         */
        public static int setBookmark(Context context, long id, long value)
        {
            int count = 0;

            if (-1 < id) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.AudioColumns.BOOKMARK, value);

                count = MediaScanner.update(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        values, "_id = " + id, null);
            }

            return count;
        }

        public static Uri getUriForId(long id)
        {
            return ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        }

        /**
         * Appends the album id to the media provider's album art Uri; for example, 42 gives
         * ".../albumart/42".
         */
        public static Uri getAlbumArtUri(long albumId)
        {
            Uri mediaUri = Uri.parse("content://media/external/audio/albumart");
            return ContentUris.withAppendedId(mediaUri, albumId);
        }

        /**
         * Loads the cover bitmap for the album, or returns null when albumId is 0 or the provider
         * has no art for it, which shows up as an IOException.
         */
        public static Bitmap getAlbumArt(Context context, long albumId)
        {
            Bitmap cover = null;

            if (0 != albumId) {
                try {
                    ContentResolver cr = context.getContentResolver();
                    Uri uri = getAlbumArtUri(albumId);
                    cover = MediaStore.Images.Media.getBitmap(cr, uri);

                // Not available
                } catch (IOException e) {
                    RemoteLogger.verbose("JSMediaScanner", e.toString());
                }
            }

            return cover;
        }

        /**
         * Same delete strategy as FileStore.deleteByFile, applied to the audio table.
         */
        public static int deleteByFile(Context context, File file)
        {
            int count = 0;
            long id = getIdByPath(context, file);

            if (-1 < id) {
                Uri uri = getUriForId(id);

                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.verbose("JSMediaScanner", "delete " + file + " " + id + " " + uri);
                }

                count = MediaScanner.delete(context, uri, null, null);

            } else {
                Cursor cs = queryByPath(context, file);

                if (null != cs) {
                    try {
                        if (cs.moveToFirst()) {

                            if (RemoteLogger.isAvailable()) {
                                RemoteLogger.verbose("JSMediaScanner", "delete " + file);
                            }

                            count = MediaScanner.delete(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                "_data = ?", new String[]{file.getPath()});
                        }
                    } finally {
                        cs.close();
                    }
                }
            }

            return count;
        }
    }

    /**
     * Reads the _data column from the first row the Uri returns. A null Uri, a failed query, an
     * empty result or an absent column all give null.
     */
    public static String getPathFromUri(Context context, Uri uri)
    {
        String path = null;

        if (null != uri) {
            Cursor cursor = query(context, uri, null, null, null, null);

            if (null != cursor) {
                try {
                    if (cursor.moveToFirst()) {
                        path = MediaScanner.getStringColumn(cursor, "_data");
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        return path;
    }

    /* sleep between checks while waiting for pending scans */
    private static final int MEDIA_SCANNER_SLEEP_TIMEOUT_MS = 1000;

    /* how many idle checks are made before the wait is given up */
    private static final int MEDIA_SCANNER_MAX_WAIT_COUNT = 10;

    /**
     * Counts outstanding scans so a caller can block until they finish. pending goes up on acquire
     * and down on release, and every acquire or release resets remaining to maxWait. awaitIdle
     * therefore only gives up after maxWait sleeps pass without any progress. With the defaults of
     * 1000 ms and 10, the wait ends about ten seconds after the last acquire or release, however
     * long the whole batch takes.
     */
    public static class ScanThrottle
    {
        public int remaining;
        public int pending;
        public final int sleepMillis;
        public final int maxWait;

        public ScanThrottle(int sleepMillis, int maxWait)
        {
            this.sleepMillis = sleepMillis;
            this.maxWait = maxWait;
        }

        public synchronized void acquire()
        {
            pending++;
            remaining = maxWait;
        }

        public synchronized int  release()
        {
            pending--;
            remaining = maxWait;
            return pending;
        }

        /**
         * Post-decrement means remaining values 10 down to 1 allow a sleep and 0 stops the wait,
         * giving at most maxWait sleeps. Once pending reaches 0 the wait ends at once, without
         * touching remaining.
         */
        private synchronized boolean keepWaiting()
        {
            return 0 < pending && remaining-- > 0;
        }

        /**
         * Blocks the calling thread, so it must not run on a thread that delivers the scan
         * callbacks, or pending cannot drop and the wait lasts the full timeout.
         */
        public void awaitIdle()
        {
            Object obj = new Object();
            synchronized (obj) {
                while (keepWaiting()) {
                    SystemClock.sleep(sleepMillis);
                }
            }
        }
    }
}
