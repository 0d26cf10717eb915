/*
 * Reads metadata about one file from the media provider and turns it into a list of name/value
 * pairs. queryMediaColumns looks the path up in the general file store and reads its media_type.
 * For "1", "2" or "3" it re-queries the image, audio or video store and copies a type-specific set
 * of columns; for "0" or "4" it takes a few basic columns from the first row. Each value goes
 * through readColumn, which picks the Cursor getter that matches the stored type. addIfValid then
 * drops absent columns and null values, so the list holds only present entries, in a fixed order
 * per media type.
 */
package com.evletor.media;

import android.content.Context;
import android.database.Cursor;

import com.evletor.log.RemoteLogger;
import com.evletor.util.DeviceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Pairs a column name with the value read from the current cursor row; depending on the reader,
 * the value is a byte[], String, Double, Long or null.
 */
public class MediaColumn {
    public String name;
    public Object value;

    public MediaColumn(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return "MediaColumn{name='" + name + "\', value=" + value + '}';
    }

    /**
     * The four typed readers use getColumnIndexOrThrow, so a column name that does not exist
     * throws IllegalArgumentException instead of giving null; readColumn calls them only after it
     * has found the column.
     */
    public static MediaColumn readBlobColumn(Cursor cursor, String name) {
        int columnIndex = cursor.getColumnIndexOrThrow(name);
        return new MediaColumn(name, cursor.getBlob(columnIndex));
    }

    public static MediaColumn readStringColumn(Cursor cursor, String name) {
        int columnIndex = cursor.getColumnIndexOrThrow(name);
        return new MediaColumn(name, cursor.getString(columnIndex));
    }

    public static MediaColumn readDoubleColumn(Cursor cursor, String name) {
        int columnIndex = cursor.getColumnIndexOrThrow(name);
        return new MediaColumn(name, cursor.getDouble(columnIndex));
    }

    public static MediaColumn readLongColumn(Cursor cursor, String name) {
        int columnIndex = cursor.getColumnIndexOrThrow(name);
        return new MediaColumn(name, cursor.getLong(columnIndex));
    }

    /**
     * The cursor must already be on a row. An unknown column (index -1) gives null, while a column
     * holding SQL NULL gives a MediaColumn whose value is null; callers treat both as "skip".
     */
    public static MediaColumn readColumn(Cursor cursor, String name) {
        int columnIndex = cursor.getColumnIndex(name);
        if (-1 < columnIndex) {
            // Maps SQLite storage types to getters, so INTEGER values come back as Long and FLOAT
            // values as Double; a type code not listed here falls through to null.
            switch (cursor.getType(columnIndex)) {
                case Cursor.FIELD_TYPE_NULL:
                    return new MediaColumn(name, null);
                case Cursor.FIELD_TYPE_STRING:
                    return readStringColumn(cursor, name);
                case Cursor.FIELD_TYPE_INTEGER:
                    return readLongColumn(cursor, name);
                case Cursor.FIELD_TYPE_FLOAT:
                    return readDoubleColumn(cursor, name);
                case Cursor.FIELD_TYPE_BLOB:
                    return readBlobColumn(cursor, name);
            }
        }
        return null;
    }

    /**
     * An absent column and a NULL value both give defaultValue; a stored 0 comes back as 0L, since
     * only null triggers the default.
     */
    public static Object getValueOrDefault(Cursor cursor, String name, Object defaultValue) {
        MediaColumn column = readColumn(cursor, name);
        return (column == null || column.value == null) ? defaultValue : column.value;
    }

    public static void addIfValid(List<MediaColumn> columns, MediaColumn column) {
        if (column != null && column.value != null) {
            columns.add(column);
        }
    }

    /**
     * Returns null when the lookup gives no cursor, the cursor has no row, or media_type is none
     * of "0" to "4". If an exception occurs, it is logged and whatever list exists at that point,
     * possibly null, is returned.
     */
    public static List<MediaColumn> queryMediaColumns(Context context, File file) {
        List<MediaColumn> columns = null;

        Cursor cursor = MediaScanner.FileStore.queryByPath(context, file);
        if (cursor == null) return columns;

        try {
            if (cursor.moveToFirst()) {
                // media_type is compared as text; a null value becomes "", which matches no case
                // and leaves columns null.
                String mediaType = MediaScanner.getStringColumn(cursor, "media_type");
                if (mediaType == null) mediaType = "";

                switch (mediaType) {
                    case "3":
                        // The file-store cursor is closed, and the variable then takes the cursor
                        // returned by the helper, so the finally block closes that second cursor;
                        // the helper may return null, which the finally block allows.
                        cursor.close();
                        columns = new ArrayList<>();
                        cursor = addVideoColumns(context, file, columns);
                        break;
                    case "2":
                        cursor.close();
                        columns = new ArrayList<>();
                        cursor = addAudioColumns(context, file, columns);
                        break;
                    case "1":
                        cursor.close();
                        columns = new ArrayList<>();
                        cursor = addImageColumns(context, file, columns);
                        break;
                    // These cases reuse the file-store row that is already open, so nothing is
                    // closed here and the finally block closes it.
                    case "0":
                    case "4":
                        columns = new ArrayList<>();
                        addBasicColumns(cursor, columns);
                        break;
                }
            }
        } catch (Exception ex) {
            RemoteLogger.error("MediaColumn", ex);
        } finally {
            if (cursor != null) cursor.close();
        }
        return columns;
    }

    private static void addBasicColumns(Cursor cursor, List<MediaColumn> columns) {
        addIfValid(columns, readColumn(cursor, "mime_type"));
        addIfValid(columns, readColumn(cursor, "date_modified"));
        addIfValid(columns, readColumn(cursor, "_size"));
        addIfValid(columns, readColumn(cursor, "title"));
    }

    private static Cursor addVideoColumns(Context context, File file, List<MediaColumn> columns) {
        Cursor cursor = MediaScanner.VideoStore.queryByPath(context, file);
        // Returns the cursor even when it has no rows so the caller can close it; the list stays
        // empty in that case.
        if (cursor == null || !cursor.moveToFirst()) return cursor;

        addIfValid(columns, readColumn(cursor, "mime_type"));
        addIfValid(columns, readColumn(cursor, "datetaken"));
        addIfValid(columns, readColumn(cursor, "date_modified"));
        addIfValid(columns, readColumn(cursor, "_size"));
        addIfValid(columns, readColumn(cursor, "duration"));
        addIfValid(columns, readColumn(cursor, "bookmark"));
        addIfValid(columns, readColumn(cursor, "resolution"));
        addIfValid(columns, readColumn(cursor, "latitude"));
        addIfValid(columns, readColumn(cursor, "longitude"));
        addIfValid(columns, readColumn(cursor, "language"));
        addIfValid(columns, readColumn(cursor, "title"));
        addIfValid(columns, readColumn(cursor, "album"));
        // artist is checked separately, so a value equal to the string "<unknown>" is dropped as
        // well as null.
        MediaColumn artist = readColumn(cursor, "artist");
        if (artist != null && artist.value != null && !artist.value.equals("<unknown>")) {
            addIfValid(columns, artist);
        }
        addIfValid(columns, readColumn(cursor, "category"));
        addIfValid(columns, readColumn(cursor, "description"));
        addIfValid(columns, readColumn(cursor, "tags"));
        return cursor;
    }

    private static Cursor addAudioColumns(Context context, File file, List<MediaColumn> columns) {
        Cursor cursor = MediaScanner.AudioStore.queryByPath(context, file);
        if (cursor == null || !cursor.moveToFirst()) return cursor;

        addIfValid(columns, readColumn(cursor, "mime_type"));
        addIfValid(columns, readColumn(cursor, "date_modified"));
        addIfValid(columns, readColumn(cursor, "_size"));
        addIfValid(columns, readColumn(cursor, "duration"));
        addIfValid(columns, readColumn(cursor, "bookmark"));
        addIfValid(columns, readColumn(cursor, "title"));
        addIfValid(columns, readColumn(cursor, "album"));
        MediaColumn artist = readColumn(cursor, "artist");
        if (artist != null && artist.value != null && !artist.value.equals("<unknown>")) {
            addIfValid(columns, artist);
        }
        addIfValid(columns, readColumn(cursor, "composer"));
        addIfValid(columns, readColumn(cursor, "track"));
        addIfValid(columns, readColumn(cursor, "year"));
        return cursor;
    }

    private static Cursor addImageColumns(Context context, File file, List<MediaColumn> columns) {
        Cursor cursor = MediaScanner.ImageStore.queryByPath(context, file);
        if (cursor == null || !cursor.moveToFirst()) return cursor;

        addIfValid(columns, readColumn(cursor, "mime_type"));
        addIfValid(columns, readColumn(cursor, "datetaken"));
        addIfValid(columns, readColumn(cursor, "date_modified"));
        addIfValid(columns, readColumn(cursor, "_size"));
        // width and height are read only when isJellyBeanOrLater is true, and only if both are
        // non-null. They become one derived "resolution" entry: for example Long 1920 and Long
        // 1080 give the string "1920x1080". The video path reads resolution straight from its own
        // column instead.
        if (DeviceUtil.isJellyBeanOrLater()) {
            MediaColumn width = readColumn(cursor, "width");
            MediaColumn height = readColumn(cursor, "height");
            if (width != null && width.value != null && height != null && height.value != null) {
                addIfValid(columns, new MediaColumn("resolution",
                        (width.value + "x" + height.value)));
            }
        }
        addIfValid(columns, readColumn(cursor, "orientation"));
        addIfValid(columns, readColumn(cursor, "latitude"));
        addIfValid(columns, readColumn(cursor, "longitude"));
        addIfValid(columns, readColumn(cursor, "title"));
        addIfValid(columns, readColumn(cursor, "bucket_display_name"));
        addIfValid(columns, readColumn(cursor, "description"));
        return cursor;
    }
}
