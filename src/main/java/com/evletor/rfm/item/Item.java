/*
 * Defines the common model behind list entries for albums, installed packages, files and menu
 * rows. It also holds the comparators that sort these entries and the thumbnail loading that fills
 * their image views. Subclasses supply name, size, path and type through the abstract getters,
 * while the public fields carry shared list state. loadThumbsWithCallback first tries to set an
 * image on the calling thread with a null handler; only when that returns false does it queue a
 * job on the given JsHandler, which may queue further work on the background handler and finally
 * sets the image through the main Handler. The Counts arrays serve both as fallback drawable ids
 * and as markers, so loading assumes counts were created at construction.
 */
package com.evletor.rfm.item;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;

import com.evletor.bitmap.BitmapUtils;
import com.evletor.js.JsHandler;
import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.media.MimeTypes;
import com.evletor.rfm.cache2.StorageManager;

import java.io.File;
import java.util.Comparator;

public abstract class Item {
    private static final String TAG = "Item";

    /**
     * Uses String.compareTo on getName, which is case-sensitive and compares UTF-16 code units, so
     * "Zed" sorts before "apple"; both names must be non-null.
     */
    public static final Comparator<Item> BY_NAME = new Comparator<Item>() {
        @Override
        public int compare(Item i1, Item i2) {
            return i1.getName().compareTo(i2.getName());
        }
    };
    /**
     * Reverses BY_NAME by swapping the operands instead of negating the result.
     */
    public static final Comparator<Item> BY_NAME_DESC = new Comparator<Item>() {
        @Override
        public int compare(Item i1, Item i2) {
            return i2.getName().compareTo(i1.getName());
        }
    };
    /**
     * Compares getLength numerically; for ItemApk the first comparison triggers its lazy size
     * lookup.
     */
    public static final Comparator<Item> BY_SIZE = new Comparator<Item>() {
        @Override
        public int compare(Item i1, Item i2) {
            return Long.valueOf(i1.getLength()).compareTo(i2.getLength());
        }
    };
    public static final Comparator<Item> BY_SIZE_DESC = new Comparator<Item>() {
        @Override
        public int compare(Item i1, Item i2) {
            return Long.valueOf(i2.getLength()).compareTo(i1.getLength());
        }
    };
    /**
     * Reads the modifiedTime field directly, so no subclass getter changes this order.
     */
    public static final Comparator<Item> BY_DATE = new Comparator<Item>() {
        @Override
        public int compare(Item i1, Item i2) {
            return Long.valueOf(i1.modifiedTime).compareTo(i2.modifiedTime);
        }
    };
    /**
     * Descending counterpart of BY_DATE, newest first.
     */
    public static final Comparator<Item> BY_DATE_DESC = new Comparator<Item>() {
        @Override
        public int compare(Item i1, Item i2) {
            return Long.valueOf(i2.modifiedTime).compareTo(i1.modifiedTime);
        }
    };

    public final Kind kind;
    /**
     * Null unless the constructor was asked to create it; subclasses fill values with icon key
     * strings.
     */
    public final Labels labels;
    /**
     * Null unless requested; values holds drawable resource ids used as image fallbacks, indexed
     * by cover or request slot, and loadThumbsWithCallback reads it with no null check.
     */
    public final Counts counts;
    public ShareRecord meta;
    public String name;
    public String path;
    public String packageName;
    public String label;
    public Uri uri;
    public long modifiedTime;
    public long installTime;
    public boolean pinned;
    public String hidden;
    public boolean selected;
    public boolean selectable;
    public boolean enabled;
    public boolean visible;
    public boolean checked;
    public PopupList owner;
    public FavoriteRecord listener;
    public String iconPath;
    public String tag;
    public String text;
    public int position;
    public int rowIndex = -1;
    public int columnIndex = -1;
    public int count;
    public boolean readOnly;
    public boolean expanded;
    public String displayPath;

    /**
     * kind never changes and selects the branch in loadThumbsWithCallback; labels and counts are
     * created empty here, and the subclass constructor sizes their values arrays.
     */
    public Item(Kind kind, boolean initLabels, boolean initCounts) {
        this.kind = kind;
        this.labels = initLabels ? new Labels() : null;
        this.counts = initCounts ? new Counts() : null;
    }

    public abstract String getName();

    public abstract String getDisplayName();

    public abstract String getAlias();

    public abstract String getTypeCode();

    public abstract long getLength();

    public abstract String getRelativePath();

    public abstract boolean exists();

    public abstract boolean isHidden();

    public abstract boolean isDirectory();

    public abstract File getFile();

    public boolean matches(Item other) {
        return false;
    }

    public void assignFile(File file) {
    }

    public String getMimeType() {
        return "";
    }

    public String getMediaType() {
        return "";
    }

    /**
     * -1 means no media-store id is known.
     */
    public long getMediaId() {
        return -1L;
    }

    public long getDuration() {
        return 0L;
    }

    /**
     * Null here; for files loadThumbsWithCallback passes getThumbnail as the bitmap to try first.
     */
    public Bitmap getThumbnail() {
        return null;
    }

    public PackageInfo getPackageInfo() {
        return null;
    }

    /**
     * Invoked from inside the queued file jobs rather than posted through mainHandler, with true
     * when a thumbnail bitmap exists afterwards.
     */
    public interface ResultCallback {
        void onResult(boolean available);
    }

    /**
     * Same as loadThumbsWithCallback with no result callback; imageView1 and imageView2 are used
     * only for album items.
     */
    public static void loadThumbs(
            final Context context, final ImageView imageView, final Item item,
            final int iconSize,
            final int requestIndex,
            final Handler mainHandler,
            JsHandler jsHandler,
            JsHandler bgHandler,
            ImageView imageView1,
            ImageView imageView2) {
        loadThumbsWithCallback(
                context, imageView, item, iconSize,
                requestIndex, mainHandler, jsHandler, bgHandler,
                null, imageView1, imageView2);
    }

    /**
     * requestIndex selects which slot of counts.values supplies a file's fallback resource, so it
     * must lie within that array. Jobs are queued with zero delay. A NULL kind matches no case and
     * does nothing, and the callback is reached only for FILE items.
     */
    public static void loadThumbsWithCallback(
            final Context context, final ImageView imageView, final Item item,
            final int iconSize,
            final int requestIndex,
            final Handler mainHandler,
            JsHandler jsHandler,
            JsHandler bgHandler,
            final ResultCallback callback,
            ImageView imageView1,
            ImageView imageView2) {
        switch (item.kind) {
            case ALBUM: {
                final ItemAlbum itemAlbum = (ItemAlbum) item;
                ColorScheme.ColorPalette palette = ColorScheme.getInstance().getPalette();
                // Each view gets its own cover slot; the palette color goes in the argument that
                // the other branches use for iconSize.
                loadAlbumCover(context, imageView, itemAlbum, mainHandler, jsHandler, 0, palette.mercury);
                loadAlbumCover(context, imageView1, itemAlbum, mainHandler, jsHandler, 1, palette.gray);
                loadAlbumCover(context, imageView2, itemAlbum, mainHandler, jsHandler, 2, palette.darkGray);
                break;
            }
            case APK: {
                final ItemApk itemApk = (ItemApk) item;
                // The immediate attempt passes resource 0, so only an already loaded icon can
                // show. A -1 in counts.values[0] records an earlier failed load and keeps the job
                // from being queued again.
                if (!BitmapUtils.setImageBitmapOrResource(imageView, itemApk.icon, 0, 0, null) && itemApk.counts.values[0] != -1) {
                    jsHandler.postDelayed(new JsRunnable() {
                        @Override
                        protected void execute() {
                            // Loads synchronously inside the job; if no icon results, the -1
                            // marker is written, and the call below still runs with resource 0.
                            ItemApk.loadIcon(context, itemApk, jsHandler);
                            if (itemApk.icon == null) {
                                itemApk.counts.values[0] = -1;
                            }
                            BitmapUtils.setImageBitmapOrResource(imageView, itemApk.icon, 0, iconSize, mainHandler);
                        }
                    }, 0);
                }
                break;
            }
            case MENU: {
                BitmapUtils.setImageBitmapOrResource(imageView, null, item.counts.values[0], 0, mainHandler);
                break;
            }
            case FILE: {
                final ItemFile itemFile = (ItemFile) item;
                final int resourceId1, iconSize1;
                // Generic files use the first fallback resource at size 0. Media types get size 0
                // and other files the requested iconSize, and a fallback resource is offered only
                // after scanning was cancelled. For example, a cancelled non-media file with
                // requestIndex 1 tries counts.values[1] at iconSize, while one still NEEDED tries
                // only its thumbnail.
                if (itemFile.generic) {
                    resourceId1 = item.counts.values[0];
                    iconSize1 = 0;
                } else {
                    iconSize1 = MimeTypes.isMediaType(itemFile.mediaType) ? 0 : iconSize;
                    resourceId1 = itemFile.scanState == ItemFile.ScanState.CANCELLED ? item.counts.values[requestIndex] : 0;
                }
                if (!BitmapUtils.setImageBitmapOrResource(imageView, itemFile.getThumbnail(), resourceId1, iconSize1, null)) {
                    jsHandler.postDelayed(new JsRunnable() {
                        @Override
                        protected void execute() {
                            // scanState is read when the job runs, not when it was queued.
                            switch (itemFile.scanState) {
                                case NEEDED: {
                                    // The fallback id captured here is used both after a
                                    // successful scan and on cancellation.
                                    scanAndLoad(context, imageView, itemFile, iconSize1, item.counts.values[requestIndex], mainHandler, bgHandler, callback);
                                    break;
                                }
                                case SCANNED: {
                                    // Thumbnail decoding moves to the background handler, and the
                                    // fallback id is recomputed from scanState afterwards instead
                                    // of reusing the earlier value.
                                    bgHandler.postDelayed(
                                            new JsRunnable() {
                                                @Override
                                                protected void execute() {
                                                    ItemFile.loadThumbnail(context, itemFile, jsHandler);
                                                    int resourceId2 = itemFile.scanState == ItemFile.ScanState.CANCELLED ? item.counts.values[requestIndex] : 0;
                                                    BitmapUtils.setImageBitmapOrResource(imageView, itemFile.getThumbnail(), resourceId2, iconSize1, mainHandler);
                                                    if (callback != null) {
                                                        callback.onResult((itemFile.getThumbnail() != null));
                                                    }
                                                }
                                            }, 0);
                                    break;
                                }
                                case CANCELLED: {
                                    // Shows the thumbnail if one exists, otherwise the
                                    // request-slot resource, then reports whether a thumbnail is
                                    // present.
                                    BitmapUtils.setImageBitmapOrResource(imageView, itemFile.getThumbnail(), item.counts.values[requestIndex], iconSize1, mainHandler);
                                    if (callback != null) {
                                        callback.onResult((itemFile.getThumbnail() != null));
                                    }
                                    break;
                                }
                            }
                        }
                    }, 0);
                }
                break;
            }
        }
    }

    /**
     * Runs a media scan for the file on bgHandler. On completion the listener reads media data,
     * loads the thumbnail, updates the view, reports to the callback and registers the file with
     * the storage folders. When scanFile returns false, only the fallback resource is shown.
     */
    private static void scanAndLoad(
            final Context context, final ImageView imageView, final ItemFile itemFile,
            final int iconSize, final int resourceId,
            final Handler mainHandler, final JsHandler bgHandler,
            final ResultCallback callback) {
        // Set before the scan is queued, so loadThumbs calls arriving meanwhile match no case
        // and do not start a second scan.
        itemFile.scanState = ItemFile.ScanState.SCANNING;
        bgHandler.postDelayed(new JsRunnable() {
            @Override
            protected void execute() {
                final StorageManager storageManager1 = StorageManager.getInstance();
                if (!storageManager1.scanFile(context, itemFile.file, itemFile.getMimeType(), new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String s, Uri uri) {
                        ItemFile.scanMedia(context, itemFile);
                        ItemFile.loadThumbnail(context, itemFile, bgHandler);
                        BitmapUtils.setImageBitmapOrResource(imageView, itemFile.getThumbnail(), resourceId, iconSize, mainHandler);
                        if (RemoteLogger.isAvailable()) RemoteLogger.verbose(TAG, "scanned " + itemFile);
                        if (callback != null) {
                            callback.onResult((itemFile.getThumbnail() != null));
                        }
                        storageManager1.getFolders().addFile(context, itemFile.getFile());
                    }
                })) {
                    // Marking CANCELLED sends later loadThumbs calls down the resource-fallback
                    // path instead of a new scan.
                    itemFile.scanState = ItemFile.ScanState.CANCELLED;
                    if (RemoteLogger.isAvailable()) RemoteLogger.verbose(TAG, "cancelled " + itemFile);
                    BitmapUtils.setImageBitmapOrResource(imageView, null, resourceId, iconSize, mainHandler);
                    if (callback != null) {
                        callback.onResult((itemFile.getThumbnail() != null));
                    }
                }
            }
        }, 0);
    }

    /**
     * album.icons holds a media id per slot, with 0 meaning none, and itemAlbum.icons caches the
     * decoded bitmaps; the fallback resource from counts.values is offered only when there is no
     * id. For example, slot 2 with id 0 shows counts.values[2] at once, while slot 0 with a
     * nonzero id tries the cached bitmap and otherwise queues a load.
     */
    private static void loadAlbumCover(
            final Context context, final ImageView imageView,
            final ItemAlbum itemAlbum, final Handler mainHandler,
            final JsHandler handler,
            final int coverIndex,
            final int color) {
        int resourceId = itemAlbum.album.icons[coverIndex] == 0 ? itemAlbum.counts.values[coverIndex] : 0;
        if (!BitmapUtils.setImageBitmapOrResource(imageView, itemAlbum.icons[coverIndex], resourceId, color, null)) {
            handler.postDelayed(new JsRunnable() {
                @Override
                protected void execute() {
                    if (0 != itemAlbum.album.icons[coverIndex]) {
                        itemAlbum.icons[coverIndex] = BitmapCache.getInstance().loadMediaThumbnail(context, itemAlbum.album.icons[coverIndex], itemAlbum.album.type, handler, RemoteLogger.isAvailable() ? TAG + ":" + itemAlbum : null);
                        // A failed load zeroes the id in the MediaAlbum, so this and later calls
                        // fall back to the resource instead of retrying.
                        if (itemAlbum.icons[coverIndex] == null) {
                            itemAlbum.album.icons[coverIndex] = 0;
                        }
                    }
                    int resourceId = itemAlbum.album.icons[coverIndex] == 0 ? itemAlbum.counts.values[coverIndex] : 0;
                    BitmapUtils.setImageBitmapOrResource(imageView, itemAlbum.icons[coverIndex], resourceId, color, mainHandler);
                }
            }, 0);
        }
    }

    /**
     * NULL has no branch in loadThumbsWithCallback.
     */
    public enum Kind {
        ALBUM, APK, FILE, MENU, NULL
    }

    /**
     * values stays null until a subclass constructor fills it.
     */
    public static class Labels {
        public String[] values;
    }

    public static class Counts {
        public int[] values;
    }
}
