package com.evletor.rfm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's media store for the tests (Robolectric has none): answers the look-ups by path and by
 * id with a row per added media file, and the whole images table, and keeps the bookmark written by id;
 * every other query is empty.
 */
public class FakeMediaStore extends ContentProvider {
    private static final String[] COLUMNS = {"_id", "_data", "mime_type", "media_type", "title", "album",
            "artist", "duration", "_size", "date_modified", "bucket_display_name", "bucket_id", "album_id", "bookmark"};
    private static final List<Object[]> rows = new ArrayList<>();

    /** Adds a row for the file; mediaType is the store's code (1 image, 2 audio, 3 video). */
    public static long add(File file, String mime, int mediaType, long duration) {
        long id = rows.size() + 1;
        rows.add(new Object[]{id, file.getPath(), mime, "" + mediaType, file.getName().replaceFirst("\\.[^.]*$", ""), "album", "artist",
                duration, file.length(), file.lastModified() / 1000, file.getParentFile().getName(), "1", 1L, 0L});
        return id;
    }

    public static void clear() {
        rows.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : rows) {
            boolean byPath = "_data = ?".equals(selection) && row[1].equals(args[0]);
            boolean byId = uri.getLastPathSegment().equals("" + row[0])
                    || (selection != null && selection.startsWith("_id") && args != null && args[0].equals("" + row[0]))
                    || ("_id = " + row[0]).equals(selection);
            boolean images = selection == null && uri.getPath().endsWith("/images/media") && "1".equals(row[3]);
            if (byPath || byId || images) {
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        for (Object[] row : rows) {
            if (("_id = " + row[0]).equals(selection) && values.containsKey("bookmark")) {
                row[COLUMNS.length - 1] = values.getAsLong("bookmark");
                count++;
            }
        }
        return count;
    }
}
