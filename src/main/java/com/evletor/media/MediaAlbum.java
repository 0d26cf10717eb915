/*
 * Builds album summaries from the platform media database. Each load method queries one store and
 * skips rows with no path. It groups the rows whose file still exists by an album key, and folds
 * each row into its album's count, size, duration, newest time and up to three icon ids. The
 * caller's list keeps albums in first-seen order, and the map finds them by key; both are cleared
 * first. Rows whose file is gone are collected and deleted from that store after the cursor
 * closes. Each method returns the total byte size of the albums it built.
 */
package com.evletor.media;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.evletor.log.RemoteLogger;
import com.evletor.media.MediaScanner.AudioStore;
import com.evletor.media.MediaScanner.FileStore;
import com.evletor.media.MediaScanner.ImageStore;
import com.evletor.media.MediaScanner.VideoStore;
import com.evletor.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.evletor.media.MediaScanner.getLongColumn;
import static com.evletor.media.MediaScanner.getStringColumn;

// an album in android's MediaStore file db
public class MediaAlbum {
    public final String albumId;
    public final String type;
    public final String name;
    public final String mimeType;
    /**
     * True when the name starts with a dot; such an album stays hidden whatever files it holds.
     */
    public final boolean dotNamed;
    /**
     * Starts true. Unless dotNamed, accumulate recomputes it for each file until one file is
     * neither hidden nor outside the user area; from then on it stays false.
     */
    public boolean hidden;
    public int count;
    public long size;
    /**
     * Sum of item durations; only video and audio albums add to it.
     */
    public long duration;
    /**
     * Modification time of the newest item, in milliseconds.
     */
    public long time;
    /**
     * Ids of up to three items, newest first; 0 marks an empty slot.
     */
    public final long[] icons = new long[3];

    private MediaAlbum(String albumId, String type, String name, String mimeType) {
        this.albumId = albumId;
        this.type = type;
        // A null or empty name becomes "unknown", so the name is never empty and charAt(0) below
        // cannot fail.
        this.name = name == null || name.isEmpty()? "unknown" : name;
        this.mimeType = mimeType;
        this.dotNamed = this.name.charAt(0) == '.';
        this.hidden = true;
    }

    @Override
    public String toString() {
        return "MediaAlbum{" +
                "id=" + albumId +
                ", type='" + type + '\'' +
                ", hidden=" + hidden +
                ", name='" + name + '\'' +
                ", count=" + count +
                ", size=" + size +
                ", time=" + time +
                ", icon1=" + icons[0] +
                ", icon2=" + icons[1] +
                ", icon3=" + icons[2] +
                '}';
    }

    /**
     * File albums are grouped by MIME type and extension, not by folder.
     */
    public static long loadFileAlbums(Context context, List<MediaAlbum> albums, Map<String, MediaAlbum> albumMap) {
        albums.clear();
        albumMap.clear();
        long start = System.currentTimeMillis();
        Cursor cursor = FileStore.queryModifiedTypes(context, 0, false, false);
        if (cursor != null) {
            if (RemoteLogger.isAvailable()) RemoteLogger.verbose("JSMediaAlbum", "Timing query files db " + cursor.getCount() + " " + (System.currentTimeMillis() - start) + "ms");
            List<File> bad = new ArrayList<>();
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String path = getStringColumn(cursor, MediaStore.Files.FileColumns.DATA);
                        // Inside a do-while, continue jumps to the moveToNext condition, so a row
                        // with a null path is skipped and never treated as stale.
                        if (path == null) continue;
                        File file = new File(path);
                        if (file.exists()) {
                            // Directory rows are skipped entirely: they are neither counted nor
                            // deleted.
                            if (file.isDirectory()) continue;
                            String mimeType = getStringColumn(cursor, MediaStore.Files.FileColumns.MIME_TYPE);
                            if (mimeType == null || mimeType.isEmpty()) {
                                // A row with no stored MIME type falls back to a guess from its
                                // path, so the album key still carries a type.
                                mimeType = MimeTypes.guessMimeType(file.getPath());
                            }

                            String name = MimeTypes.getExtensionUpper(mimeType, file);
                            String key = MimeTypes.encodeMimeKey(mimeType, name);
                            // Rows whose MIME type and name encode to the same key share one
                            // album.
                            if (albumMap.containsKey(key)) {
                                accumulate(albumMap.get(key), cursor, file);
                            } else {
                                // A new album is filled before it is added, so every album in the
                                // list has a count of at least 1.
                                MediaAlbum album = createFileAlbum(key, name, mimeType);
                                accumulate(album, cursor, file);
                                albums.add(album);
                                albumMap.put(key, album);
                            }
                        } else {
                            bad.add(file);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                RemoteLogger.warning("JSMediaAlbum", e);
            } finally {
                cursor.close();
            }
            // Stale rows are deleted only after the cursor is closed. If one delete fails, the
            // rest are not tried, and the failure is only logged.
            if (!bad.isEmpty()) {
                try {
                    for (File file : bad) FileStore.deleteByFile(context, file);
                    bad.clear();
                } catch (Exception e) {
                    RemoteLogger.warning("JSMediaAlbum", e);
                }
            }
        }

        // When the cursor is null, the list stays empty and 0 is returned; otherwise album sizes
        // are summed, e.g. 3 MB and 5 MB give 8 MB.
        long size = 0;
        for (MediaAlbum album : albums) {
            size += album.size;
        }
        return size;
    }

    /**
     * Video albums are grouped by their bucket id; unlike file albums, no directory check is made.
     */
    public static long loadVideoAlbums(Context context, List<MediaAlbum> albums, Map<String, MediaAlbum> albumMap) {
        albums.clear();
        albumMap.clear();
        long start = System.currentTimeMillis();
        Cursor c = VideoStore.queryAll(context);
        if (c != null) {
            if (RemoteLogger.isAvailable()) RemoteLogger.verbose("JSMediaAlbum", "Timing query video db " + c.getCount() + " " + (System.currentTimeMillis() - start) + "ms");
            List<File> bad = new ArrayList<>();
            try {
                if (c.moveToFirst()) {
                    do {
                        String path = getStringColumn(c, MediaStore.Video.VideoColumns.DATA);
                        if (path == null) continue;
                        File file = new File(path);
                        if (file.exists()) {
                            String key = getStringColumn(c, MediaStore.Video.VideoColumns.BUCKET_ID);
                            if (albumMap.containsKey(key)) {
                                // Later rows add to the album opened by the first row with this
                                // key, so the album keeps that first row's name and MIME type.
                                accumulate(albumMap.get(key), c, file);
                            } else {
                                MediaAlbum album = createVideoAlbum(key, c);
                                accumulate(album, c, file);
                                albums.add(album);
                                albumMap.put(key, album);
                            }
                        } else {
                            bad.add(file);
                        }
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                RemoteLogger.warning("JSMediaAlbum", e);
            } finally {
                c.close();
            }
            if (!bad.isEmpty()) {
                try {
                    for (File file : bad) VideoStore.deleteByFile(context, file);
                    bad.clear();
                } catch (Exception e) {
                    RemoteLogger.warning("JSMediaAlbum", e);
                }
            }
        }

        long size = 0;
        for (MediaAlbum album : albums) {
            size += album.size;
        }
        return size;
    }

    /**
     * Audio albums are grouped by their numeric album id.
     */
    public static long loadAudioAlbums(Context context, List<MediaAlbum> albums, Map<String, MediaAlbum> albumMap) {
        albums.clear();
        albumMap.clear();
        long start = System.currentTimeMillis();
        Cursor c = AudioStore.queryAll(context);
        if (c != null) {
            if (RemoteLogger.isAvailable()) RemoteLogger.verbose("JSMediaAlbum", "Timing query audio db " + c.getCount() + " " + (System.currentTimeMillis() - start) + "ms");
            List<File> bad = new ArrayList<>();
            try {
                if (c.moveToFirst()) {
                    do {
                        String path = getStringColumn(c, MediaStore.Audio.AudioColumns.DATA);
                        if (path == null) continue;
                        File file = new File(path);
                        if (file.exists()) {
                            // The long id is turned into a string so that all four loaders fill
                            // the same String-keyed map.
                            String key = "" + getLongColumn(c, MediaStore.Audio.AudioColumns.ALBUM_ID);
                            if (albumMap.containsKey(key)) {
                                accumulate(albumMap.get(key), c, file);
                            } else {
                                MediaAlbum album = createAudioAlbum(key, c);
                                accumulate(album, c, file);
                                albums.add(album);
                                albumMap.put(key, album);
                            }
                        } else {
                            bad.add(file);
                        }
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                RemoteLogger.warning("JSMediaAlbum", e);
            } finally {
                c.close();
            }
            if (!bad.isEmpty()) {
                try {
                    for (File file : bad) AudioStore.deleteByFile(context, file);
                    bad.clear();
                } catch (Exception e) {
                    RemoteLogger.warning("JSMediaAlbum", e);
                }
            }
        }

        long size = 0;
        for (MediaAlbum album : albums) {
            size += album.size;
        }
        return size;
    }

    /**
     * Image albums are grouped by their bucket id; the album name is the first row's bucket
     * display name.
     */
    public static long loadImageAlbums(Context context, List<MediaAlbum> albums, Map<String, MediaAlbum> albumMap) {
        albums.clear();
        albumMap.clear();
        long start = System.currentTimeMillis();
        Cursor c = ImageStore.queryAll(context);
        if (c != null) {
            if (RemoteLogger.isAvailable()) RemoteLogger.verbose("JSMediaAlbum", "Timing query image db " + c.getCount() + " " + (System.currentTimeMillis() - start) + "ms");
            List<File> bad = new ArrayList<>();
            try {
                if (c.moveToFirst()) {
                    do {
                        String path = getStringColumn(c, MediaStore.Images.ImageColumns.DATA);
                        if (path == null) continue;
                        File file = new File(path);
                        if (file.exists()) {
                            String key = getStringColumn(c, MediaStore.Images.ImageColumns.BUCKET_ID);
                            if (albumMap.containsKey(key)) {
                                accumulate(albumMap.get(key), c, file);
                            } else {
                                MediaAlbum album = createImageAlbum(key, c);
                                accumulate(album, c, file);
                                albums.add(album);
                                albumMap.put(key, album);
                            }
                        } else {
                            bad.add(file);
                        }
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                RemoteLogger.warning("JSMediaAlbum", e);
            } finally {
                c.close();
            }
            if (!bad.isEmpty()) {
                try {
                    for (File file : bad) ImageStore.deleteByFile(context, file);
                    bad.clear();
                } catch (Exception e) {
                    RemoteLogger.warning("JSMediaAlbum", e);
                }
            }
        }

        long size = 0;
        for (MediaAlbum album : albums) {
            size += album.size;
        }
        return size;
    }

    /**
     * The caller computes the name and MIME type of a files album, since these also make up its
     * key.
     */
    private static MediaAlbum createFileAlbum(String key, String name, String mimeType) {
        return new MediaAlbum(key, "files", name, mimeType);
    }

    /**
     * The name and MIME type come from the cursor's current row, which is the row that opens the
     * album.
     */
    private static MediaAlbum createVideoAlbum(String key, Cursor c) {
        return new MediaAlbum(key,
                "video",
                getStringColumn(c, MediaStore.Video.VideoColumns.ALBUM),
                getStringColumn(c, MediaStore.Video.VideoColumns.MIME_TYPE));
    }

    private static MediaAlbum createAudioAlbum(String key, Cursor c) {
        return new MediaAlbum(key,
                "audio",
                getStringColumn(c, MediaStore.Audio.AlbumColumns.ALBUM),
                getStringColumn(c, MediaStore.Audio.AudioColumns.MIME_TYPE));
    }

    private static MediaAlbum createImageAlbum(String key, Cursor c) {
        return new MediaAlbum(key,
                "image",
                getStringColumn(c, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME),
                getStringColumn(c, MediaStore.Images.ImageColumns.MIME_TYPE));
    }

    /**
     * Folds one existing file and its cursor row into an album. It updates visibility, count, size
     * and duration, and keeps the newest time with the ids of up to three items.
     */
    private static void accumulate(MediaAlbum album, Cursor c, File f) {
        if (album.hidden && !album.dotNamed) {
            album.hidden = f.isHidden() || FileUtils.isOutsideUserArea(f);
        }
        album.count++;
        // The SIZE of each row is added here, and these totals are what the load methods sum.
        album.size += getLongColumn(c, MediaStore.MediaColumns.SIZE);
        // Only video and audio albums add durations; files and image albums keep duration 0.
        switch (album.type) {
            case "video":
                album.duration += getLongColumn(c, MediaStore.Video.VideoColumns.DURATION, 0);
                break ;
            case "audio":
                album.duration += getLongColumn(c, MediaStore.Audio.AudioColumns.DURATION, 0);
                break ;
        }
        // DATE_MODIFIED is read as seconds and scaled to milliseconds, e.g. 1500 becomes 1500000.
        long itemTime = 1000L * getLongColumn(c, MediaStore.MediaColumns.DATE_MODIFIED);
        // A newer item shifts the icons right and takes slot 0, dropping the third; e.g. icons [5,
        // 3, 0] with a newer item 9 become [9, 5, 3].
        if (album.time < itemTime) {
            album.time = itemTime;
            album.icons[2] = album.icons[1];
            album.icons[1] = album.icons[0];
            album.icons[0] = getLongColumn(c, MediaStore.MediaColumns._ID);
        } else {
            // An item that is not newer, including one with an equal time, fills the first empty
            // slot, so an album's first three items all get icons even when they arrive out of
            // time order.
            if (album.icons[0] == 0) album.icons[0] = getLongColumn(c, MediaStore.MediaColumns._ID);
            else if (album.icons[1] == 0) album.icons[1] = getLongColumn(c, MediaStore.MediaColumns._ID);
            else if (album.icons[2] == 0) album.icons[2] = getLongColumn(c, MediaStore.MediaColumns._ID);
        }
    }
}
