/*
 * Wraps a media album as a directory-like Item whose covers come from up to three media
 * thumbnails. The constructor picks the side-menu section from the album type and copies album
 * values into inherited fields. When requested, it also fills three label keys and three fallback
 * resource ids, which Item.loadThumbs uses for the cover views.
 */
package com.evletor.rfm.item;

import android.content.Context;
import android.graphics.Bitmap;

import com.evletor.log.RemoteLogger;
import com.evletor.media.MediaAlbum;
import com.evletor.media.MimeTypes;

import java.io.File;
import java.util.Locale;

public class ItemAlbum extends Item {
    private String albumName;
    private String albumTitle = null;
    public final MediaAlbum album;
    /**
     * One decoded cover per slot; the array is created only by initCounts and filled lazily by
     * Item.loadAlbumCover.
     */
    Bitmap[] icons;
    private long dateValue;
    public final FileIcons.FileIcon typeIcon;
    public SideMenu.MenuItem2 format;
    public long duration;

    public ItemAlbum(Context context, MediaAlbum album1, boolean initLabels, boolean initCounts) {
        super(Kind.ALBUM, initLabels, initCounts);
        this.album = album1;
        this.albumName = album1.name;
        // Any type other than audio, video or image maps to the document section; iconPath
        // receives the localized section title.
        switch (album1.type) {
            case "audio":
                this.format = SideMenu.itemFor(SideMenu.SectionType.AUDIO);
                this.iconPath = LocaleManager.getInstance().getString(format.titleRes);
                break;
            case "video":
                this.format = SideMenu.itemFor(SideMenu.SectionType.VIDEO);
                this.iconPath = LocaleManager.getInstance().getString(format.titleRes);
                break;
            case "image":
                this.format = SideMenu.itemFor(SideMenu.SectionType.IMAGE);
                this.iconPath = LocaleManager.getInstance().getString(format.titleRes);
                break;
            default:
                this.format = SideMenu.itemFor(SideMenu.SectionType.DOCUMENT);
                this.iconPath = LocaleManager.getInstance().getString(format.titleRes);
                break;
        }
        // Album values live in reused fields: packageName holds the album id, dateValue the size
        // returned by getLength, duration the value returned by getDuration, and columnIndex
        // the item count.
        this.packageName = album1.albumId;
        this.modifiedTime = album1.time;
        this.dateValue = album1.size;
        this.duration = album1.duration;
        this.columnIndex = album1.count;
        this.typeIcon = FileIcons.iconFor(MimeTypes.getMainType(album1.mimeType), MimeTypes.getSubType(album1.mimeType), null);
        // albumTitle stays null unless the type icon has a name and the album name is not exactly
        // "UNKNOWN", compared case-sensitively.
        if (typeIcon.name != null
                && !"unknown".toUpperCase(Locale.ENGLISH).equals(album1.name)) {
            this.albumTitle = album1.name;
        }
        // Both helpers index album.icons at 0 to 2, so the album must carry at least three slots.
        if (labels != null) initLabels(context, this);
        if (counts != null) initCounts(this);
    }

    @Override
    public String getName() {
        return albumName;
    }

    @Override
    public String getDisplayName() {
        return getName();
    }

    @Override
    public String getAlias() {
        return albumTitle;
    }

    @Override
    public String getTypeCode() {
        return "drwx";
    }

    @Override
    public long getLength() {
        return dateValue;
    }

    @Override
    public String getRelativePath() {
        // Section path, then the album id, then a trailing slash.
        return format.path + album.albumId + "/";
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public boolean isHidden() {
        // Hidden when the album is dot-named or flagged hidden.
        return album.dotNamed
                || album.hidden;
    }

    @Override
    public boolean isDirectory() {
        return true;
    }

    @Override
    public File getFile() {
        return null;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return "ItemAlbum{" +
                "album=" + album +
                '}';
    }

    private static void initLabels(Context context, ItemAlbum item) {
        item.labels.values = new String[3];
        loadLabel(context, item, 0, item.album.icons[0]);
        loadLabel(context, item, 1, item.album.icons[1]);
        loadLabel(context, item, 2, item.album.icons[2]);
    }

    /**
     * A positive media id is decoded synchronously with no handler. Success gives a key of the
     * form ico/<type>/<id>, for example ico/audio/17 for id 17. A zero, negative or failed id
     * falls back to the type icon's path.
     */
    private static void loadLabel(Context context, ItemAlbum item, int index, long uri) {
        if (0 < uri) {
            Bitmap icon = BitmapCache.getInstance().loadMediaThumbnail(context, uri, item.album.type, null, RemoteLogger.isAvailable() ? "" + item : null);
            if (icon != null) {
                item.labels.values[index] = "ico/" + item.album.type + "/" + uri;
            } else {
                item.labels.values[index] = item.typeIcon.path;
            }
        } else item.labels.values[index] = item.typeIcon.path;
    }

    /**
     * All three slots start with the same type icon resource, which loadAlbumCover shows whenever
     * a slot has no media id.
     */
    private static void initCounts(ItemAlbum item) {
        item.icons = new Bitmap[3];
        item.counts.values = new int[3];
        item.counts.values[0] = item.typeIcon.iconRes;
        item.counts.values[1] = item.typeIcon.iconRes;
        item.counts.values[2] = item.typeIcon.iconRes;
    }
}
