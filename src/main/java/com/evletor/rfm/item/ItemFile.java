/*
 * Builds the list entry for a single file, either from a File on disk or from an Android Intent.
 * For a File, the constructor reads name, permissions, time and size, then scanMedia looks the
 * path up in the media store and fills id, title, album or bucket, URI, duration and scan state,
 * and falls back to a MIME type guessed from the path. The filled fields then pick the icon, the
 * read-only and pinned flags, and the optional label and icon arrays. loadThumbnail runs later and
 * uses the id, expanded flag and scan state left by the scan.
 */
package com.evletor.rfm.item;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.evletor.js.JsHandler;
import com.evletor.log.RemoteLogger;
import com.evletor.media.MediaColumn;
import com.evletor.media.MediaScanner;
import com.evletor.media.MimeTypes;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.free.R;
import com.evletor.util.FileUtils;

import java.io.File;

/**
 * Information structure for file.
 */
public class ItemFile extends Item {
    /**
     * Null for items built from an Intent; every accessor that reads the file dereferences it, so
     * those accessors need an item built from a File.
     */
    public final File file;
    public final FileIcons.FileIcon mediaInfo;
    /**
     * Starts empty rather than null, but a media store row can set it to null, which the
     * constructor then treats like empty.
     */
    public String mimeType = "";
    public String mediaType;
    /**
     * Set only by fillItemStrings or fillItemIcons, for items that are neither one of the video,
     * audio or image media types nor a directory.
     */
    public boolean generic;
    public Bitmap thumbnail;
    public String typeName = null;

    /**
     * Volatile so that a state written on one thread, such as CANCELLED after a failed thumbnail
     * load, is seen by readers on other threads.
     */
    volatile ScanState scanState;

    private String fileName;
    /**
     * Four-character flag string from permissionString, returned by getTypeCode.
     */
    private String permissions;
    private String title;

    /**
     * Media store row id; stays -1 when no media row was applied.
     */
    private long id;
    public long duration;
    /**
     * Stays -1 for directories and for files that do not exist, and getLength returns it
     * unchanged.
     */
    private long size = -1L;

    /**
     * Create an instance of ItemFile using a File object
     */
    public ItemFile(Context context, File file, boolean withLabels, boolean withCounts) {
        // The order matters: name, permissions and size come from the file, the media scan may
        // then set mimeType and mediaType, and everything after the scan reads those two fields.
        super(Kind.FILE, withLabels, withCounts);
        this.file = file;
        this.fileName = file.getName();
        this.permissions = permissionString(file);
        this.modifiedTime = file.lastModified();
        if (file.exists() && !file.isDirectory())
            this.size = file.length();
        // scanMedia always resets id and scanState before querying, so these fields never keep
        // values from an earlier pass.
        scanMedia(context, this);
        // Path-based guess only when the scan found no row or the row had no MIME type; a
        // non-empty MIME type from the media store wins.
        if (mimeType == null || mimeType.isEmpty()) {
            this.mimeType = MimeTypes.guessMimeType(file.getPath());
            this.mediaType = MimeTypes.getMediaType(mimeType);
        }
        // Only the audio media type makes the item read-only.
        this.readOnly = "audio".equals(mediaType);
        markEditable(this);
        // The icon depends on media type, MIME subtype and the file; its name becomes the type
        // name shown as the alias.
        this.mediaInfo = FileIcons.iconFor(mediaType, MimeTypes.getSubType(mimeType), file);
        this.typeName = mediaInfo.name;
        // Label and icon arrays are filled only when the base class created them for withLabels or
        // withCounts.
        if (labels != null) fillItemStrings(this);
        if (counts != null) fillItemIcons(this);
    }

    /**
     * Create an instance of ItemFile using an Android Intent
     */
    public ItemFile(Intent intent, boolean withLabels, boolean withCounts) {
        // Built from an Intent, the item has no File, so no media scan runs and no size or
        // permissions are read.
        super(Kind.FILE, withLabels, withCounts);
        this.file = null;
        this.uri = intent.getData();
        this.mimeType = intent.getType();
        // The intent's explicit type wins; the MIME type is derived from the URI only when the
        // intent carries none.
        if (this.mimeType == null)
            this.mimeType = MimeTypes.getMimeTypeFromUri(uri);
        this.mediaType = MimeTypes.getMediaType(mimeType);
        this.readOnly = "audio".equals(mediaType);
        // The name and the display title are both the URI's last path segment.
        this.fileName = uri.getLastPathSegment();
        this.id = -1L;
        // CANCELLED keeps loadThumbnail from ever loading a thumbnail for this item.
        this.scanState = ScanState.CANCELLED;
        this.title = fileName;
        // The URI host stands in for the folder name that file items keep in iconPath.
        this.iconPath = uri.getHost();
        this.mediaInfo = FileIcons.iconFor(mediaType, MimeTypes.getSubType(mimeType), null);
        this.typeName = mediaInfo.name;
        if (labels != null) fillItemStrings(this);
        if (counts != null) fillItemIcons(this);
    }

    @Override
    public String toString() {
        return "ItemFile{" +
                "id=" + id +
                ", scan=" + scanState +
                ", bitmap=" + (thumbnail != null) +
                ", mime='" + mimeType + '\'' +
                ", file=" + file +
                '}';
    }

    @Override
    public String getName() {
        return fileName;
    }

    @Override
    public String getDisplayName() {
        return title;
    }

    @Override
    public String getAlias() {
        return typeName;
    }

    @Override
    public String getTypeCode() {
        return permissions;
    }

    /**
     * Returns -1 for directories and missing files rather than 0.
     */
    @Override
    public long getLength() {
        return size;
    }

    /**
     * Uses the file's path as given to the constructor.
     */
    @Override
    public String getRelativePath() {
        return file.getPath();
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public boolean isHidden() {
        return file.isHidden();
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public File getFile() {
        return file;
    }

    /**
     * Compares content URIs only: the result is false when this item has no URI or another is
     * null, and an ItemFile and an item of another kind match if they share a URI.
     */
    @Override
    public boolean matches(Item another) {
        return uri != null && another != null && uri.equals(another.uri);
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getMediaType() {
        return mediaType;
    }

    @Override
    public long getMediaId() {
        return id;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public Bitmap getThumbnail() {
        return thumbnail;
    }

    /**
     * Writes one label: the thumbnail key for media rows that expanded, otherwise the icon path.
     */
    private static void fillItemStrings(ItemFile item) {
        item.labels.values = new String[1];
        // For example an image with media id 42 gets the label "ico/image/42".
        if (item.expanded)
            item.labels.values[0] = "ico/" + item.mediaType + "/" + item.id;
        else {
            item.labels.values[0] = item.mediaInfo.path;
            switch (item.mediaType) {
                case "video":
                case "audio":
                case "image":
                    break;
                default:
                    // The file-null case covers Intent items, which are always generic here unless
                    // they are video, audio or image.
                    item.generic = item.file == null || !item.file.isDirectory();
            }
        }
    }

    /**
     * Three icon resources: [0] the type-specific icon, then [1] and [2] a pair chosen from the
     * media type, or from directory versus plain file.
     */
    private static void fillItemIcons(ItemFile item) {
        item.counts.values = new int[3];
        item.counts.values[0] = item.mediaInfo.iconRes;
        switch (item.mediaType) {
            case "video":
                item.counts.values[1] = R.drawable.ic_icon_video_w;
                item.counts.values[2] = R.drawable.ic_icon_video;
                break;
            case "audio":
                item.counts.values[1] = R.drawable.ic_icon_audio_w;
                item.counts.values[2] = R.drawable.ic_icon_audio;
                break;
            case "image":
                item.counts.values[1] = R.drawable.ic_icon_image_w;
                item.counts.values[2] = R.drawable.ic_icon_image;
                break;
            default:
                // A directory whose media type is not video, audio or image gets the folder pair;
                // anything else is generic and gets the file pair.
                if (item.file != null && item.file.isDirectory()) {
                    item.counts.values[1] = R.drawable.ic_icon_folder_w;
                    item.counts.values[2] = R.drawable.ic_icon_folder_i;
                } else {
                    item.generic = true;
                    item.counts.values[1] = R.drawable.ic_icon_file_w;
                    item.counts.values[2] = R.drawable.ic_icon_file_i;
                }
                break;
        }
    }

    /**
     * Load media thumbnail of file item.
     *
     * @param context Android context
     * @param item File item
     * @param handler Handler for bitmap loading
     */
    public static void loadThumbnail(Context context, ItemFile item, JsHandler handler) {
        // Only items whose scan did not end in CANCELLED are tried, and a load is attempted only
        // for expanded media rows that have no thumbnail yet.
        if (item.scanState != ScanState.CANCELLED) {
            if (item.expanded && item.thumbnail == null)
                item.thumbnail = BitmapCache.getInstance().loadMediaThumbnail(context,
                        item.id, item.mediaType, handler,
                        RemoteLogger.isAvailable() ? "File:" + item.file : "");
            // Any item still without a bitmap, including one that is not expanded, is set to
            // CANCELLED, so later calls skip it at once.
            if (item.thumbnail == null)
                item.scanState = ScanState.CANCELLED;
        }
    }

    /**
     * Builds four flags in a fixed order, directory, read, write, execute, with "_" for each
     * missing flag; a readable, writable, non-executable file gives "_rw_".
     */
    private static String permissionString(File file) {
        String flags = file.isDirectory() ? "d" : "_";
        flags += file.canRead() ? "r" : "_";
        flags += file.canWrite() ? "w" : "_";
        flags += file.canExecute() ? "x" : "_";
        return flags;
    }

    /**
     * Pins items whose isDirectory() is false, except video, audio, image and text. For
     * "application" only the javascript, json, pdf and xml subtypes are pinned. pinned is never
     * cleared here.
     */
    private static void markEditable(ItemFile item) {
        // isDirectory() reads the file, so this only works for File-built items, and is called
        // only from that constructor.
        if (!item.isDirectory())
            switch (item.mediaType) {
                case "video":
                case "audio":
                case "image":
                case "text":
                    break;
                case "application":
                    // getMimeType() returns mimeType, so this is the subtype of the item's MIME
                    // type.
                    switch (MimeTypes.getSubType(item.getMimeType())) {
                        case "javascript":
                        case "json":
                        case "pdf":
                        case "xml":
                            item.pinned = true;
                            break;
                    }
                    break;
                default:
                    item.pinned = true;
                    break;
            }
    }

    /**
     * Get media data of file item.
     *
     * @param context Android context
     * @param item File/Display-item of media
     */
    static void scanMedia(Context context, ItemFile item) {
        // Defaults mean no media row: if the path is missing or is a directory, no query runs and
        // the item leaves with id -1 and CANCELLED.
        item.id = -1L;
        item.scanState = ScanState.CANCELLED;
        if (item.file.exists() && !item.file.isDirectory()) {
            Cursor cursor = MediaScanner.FileStore.queryByPath(context, item.file);
            try {
                // No cursor, or a cursor with no row, means the file is not yet indexed, so the
                // item is marked NEEDED.
                if (cursor != null && cursor.moveToFirst()) {
                    item.mimeType = MediaScanner.getStringColumn(cursor,
                            MediaStore.Files.FileColumns.MIME_TYPE);
                    item.mediaType = MimeTypes.getMediaType(item.mimeType);
                    String mediaTypeCode = MediaScanner.getStringColumn(cursor,
                            MediaStore.Files.FileColumns.MEDIA_TYPE);
                    // A null code becomes "" so the string switch falls to the default case.
                    if (mediaTypeCode == null)
                        mediaTypeCode = "";
                    // Codes "4" and "0" use the generic files row; "3" re-queries through
                    // VideoStore, "2" through AudioStore and "1" through ImageStore; any other
                    // code keeps only the MIME and media type.
                    switch (mediaTypeCode) {
                        case "4":
                        case "0":
                            applyFileCursor(cursor, item);
                            break;
                        case "3":
                            // The files cursor is closed before being replaced by the
                            // type-specific cursor, which the finally block then closes.
                            cursor.close();
                            cursor = applyAudioCursor(context, item);
                            break;
                        case "2":
                            cursor.close();
                            cursor = applyTrackCursor(context, item);
                            break;
                        case "1":
                            cursor.close();
                            cursor = applyBucketCursor(context, item);
                            break;
                        // For an unlisted code the state stays CANCELLED with id -1, even though
                        // the MIME type came from the media store.
                        default:
                            break;
                    }
                } else
                    item.scanState = ScanState.NEEDED;
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        // Fill remained data if not set
        if (item.title == null)
            item.title = FileUtils.getDisplayName(item.file);
        if (item.iconPath == null)
            item.iconPath = FileUtils.getDisplayName(item.file.getParentFile());
    }

    /**
     * Takes id, title, folder name and URI from the generic files row and does not set expanded,
     * so these items never get a thumbnail key.
     */
    private static void applyFileCursor(Cursor cursor, ItemFile item) {
        item.id = MediaScanner.getLongColumn(cursor, MediaStore.Files.FileColumns._ID);
        // Ids from this row are keyed under "files" rather than under the media type.
        item.packageName = StorageManager.buildIdPath("files", item.id);
        item.title = "" + MediaColumn.getValueOrDefault(cursor,
                MediaStore.Files.FileColumns.TITLE,
                FileUtils.getDisplayName(item.file));
        item.iconPath = FileUtils.getDisplayName(item.file.getParentFile());
        item.uri = MediaScanner.FileStore.getUriForId(item.id);
        item.scanState = ScanState.SCANNED;
        // A row that no longer matches the file marks the item for rescanning, but only for items
        // built with icon counts.
        if (!MediaScanner.matchesMediaRecord(cursor, item.file) && item.counts != null)
            item.scanState = ScanState.NEEDED;
    }

    /**
     * Reads the row found through VideoStore; if none is found, the item keeps id -1 and
     * CANCELLED.
     */
    private static Cursor applyAudioCursor(Context context, ItemFile item) {
        Cursor cursor = MediaScanner.VideoStore.queryByPath(context, item.file);
        if (cursor != null && cursor.moveToFirst()) {
            // Only a matching type-specific row sets expanded, which switches the label to the
            // thumbnail key and enables thumbnail loading.
            item.expanded = true;
            item.id = MediaScanner.getLongColumn(cursor, MediaStore.Video.VideoColumns._ID);
            item.packageName = StorageManager.buildIdPath(item.mediaType, item.id);
            item.title = "" + MediaColumn.getValueOrDefault(cursor,
                    MediaStore.Video.VideoColumns.TITLE,
                    FileUtils.getDisplayName(item.file));
            item.iconPath = "" + MediaColumn.getValueOrDefault(cursor,
                    MediaStore.Video.VideoColumns.ALBUM,
                    FileUtils.getDisplayName(item.file.getParentFile()));
            item.uri = MediaScanner.VideoStore.getUriForId(item.id);
            // Duration defaults to 0 when the column has no value.
            item.duration = (Long) MediaColumn.getValueOrDefault(cursor,
                    MediaStore.Video.VideoColumns.DURATION, 0L);
            item.scanState = ScanState.SCANNED;
            if (!MediaScanner.matchesMediaRecord(cursor, item.file) && item.counts != null)
                item.scanState = ScanState.NEEDED;
        }
        return cursor;
    }

    /**
     * Reads the row found through AudioStore, and also takes artist into tag and album into
     * iconPath.
     */
    private static Cursor applyTrackCursor(Context context, ItemFile item) {
        Cursor cursor = MediaScanner.AudioStore.queryByPath(context, item.file);
        if (cursor.moveToFirst()) {
            item.expanded = true;
            item.id = MediaScanner.getLongColumn(cursor, MediaStore.Audio.AudioColumns._ID);
            item.packageName = StorageManager.buildIdPath(item.mediaType, item.id);
            item.title = "" + MediaColumn.getValueOrDefault(cursor,
                    MediaStore.Audio.AudioColumns.TITLE,
                    FileUtils.getDisplayName(item.file));
            item.uri = MediaScanner.AudioStore.getUriForId(item.id);
            item.iconPath = "" + MediaColumn.getValueOrDefault(cursor,
                    MediaStore.Audio.AudioColumns.ALBUM,
                    FileUtils.getDisplayName(item.file.getParentFile()));
            item.tag = "" + MediaColumn.getValueOrDefault(cursor,
                    MediaStore.Audio.AudioColumns.ARTIST, "");
            item.duration = (Long) MediaColumn.getValueOrDefault(cursor,
                    MediaStore.Audio.AudioColumns.DURATION, 0L);
            // "<unknown>" as the artist is stored as a null tag.
            if (item.tag.equals("<unknown>"))
                item.tag = null;
            item.scanState = ScanState.SCANNED;
            if (!MediaScanner.matchesMediaRecord(cursor, item.file) && item.counts != null)
                item.scanState = ScanState.NEEDED;
        }
        return cursor;
    }

    /**
     * Reads the row found through ImageStore; the folder name comes from the bucket display name,
     * falling back to the parent directory's name.
     */
    private static Cursor applyBucketCursor(Context context, ItemFile item) {
        Cursor cursor = MediaScanner.ImageStore.queryByPath(context, item.file);
        if (cursor.moveToFirst()) {
            item.expanded = true;
            item.id = MediaScanner.getLongColumn(cursor, MediaStore.Images.ImageColumns._ID);
            item.packageName = StorageManager.buildIdPath(item.mediaType, item.id);
            item.title = "" + MediaColumn.getValueOrDefault(cursor,
                    MediaStore.Images.ImageColumns.TITLE,
                    FileUtils.getDisplayName(item.file));
            item.uri = MediaScanner.ImageStore.getUriForId(item.id);
            item.iconPath = "" + MediaColumn.getValueOrDefault(cursor,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    FileUtils.getDisplayName(item.file.getParentFile()));
            item.scanState = ScanState.SCANNED;
            if (!MediaScanner.matchesMediaRecord(cursor, item.file) && item.counts != null)
                item.scanState = ScanState.NEEDED;
       }
        return cursor;
    }

    /**
     * Type of media scan state
     */
    public enum ScanState {CANCELLED, NEEDED, SCANNING, SCANNED}
}
