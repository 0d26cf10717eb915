package com.evletor.bitmap;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.evletor.js.JsHandler;
import com.evletor.js.JsPredicate;
import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.media.MediaScanner;
import com.evletor.util.PackageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Bitmap helper methods.
 */
public class BitmapUtils {
    public static boolean enabled = false;

    /** Gets the metrics of the activity's default display.
     */
    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills metrics in place from the default display of the activity's window manager.
        activity.getWindowManager()
                .getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /** Show the wait progress dialog.
     * @param activity The context.
     * @param message The text to show or null.
     * @param opacity The dimming amount.
     * @param size Passed to the loader.
     * @param timeout Passed to the loader.
     * @return The loader.
     */
    public static BitmapLoader showProgressDialog(
            Context activity, String message, float opacity, int size, int timeout) {
        // Show the wait progress dialog
        ProgressConfig.Builder pcb = new ProgressConfig.Builder(activity, message);
        pcb.setDimAmount(opacity);

        // Create the loader and show it in a dialog
        BitmapLoader downloader = new BitmapLoader(activity, size, timeout);
        // Only an Activity has a fragment manager; any other context passes null to showDialog.
        downloader.showDialog(activity instanceof Activity
                ? ((Activity)activity).getFragmentManager() : null, pcb);
        return downloader;
    }

    /** Opens a {@link BitmapCache} in the cache folder dirName, with a memory part of the heap
     * (at most maxMemory bytes) and at most maxDisk bytes of files.
     */
    public static BitmapCache openDiskCache(Context context, String dirName, float memoryPart,
            int maxMemory, int maxDisk) throws IOException {
        File folder = new File(context.getCacheDir(), dirName);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        return new BitmapCache(context.getApplicationContext(), folder,
                (int) Math.min(maxMemory, Runtime.getRuntime().maxMemory() * memoryPart), maxDisk);
    }

    /**
     * Does nothing when no cache is given.
     */
    public static void clearCache(BitmapCache bitmapCache) {
        if (bitmapCache != null) {
            bitmapCache.clear();
        }
    }

    /** Gets an application icon from a {@link BitmapCache}, loading and caching it when missing.
     */
    public static Bitmap getAppIcon(final BitmapCache bitmapCache,
                                    final PackageInfo packageInfo, JsHandler handler) {
        Bitmap bitmap = null;
        if (bitmapCache != null) {
            // The key includes lastUpdateTime, so once the package is updated the old cached icon
            // no longer matches and the new icon is loaded. packageInfo must not be null when a
            // cache is given.
            final String cacheId = "apk-" + packageInfo.packageName
                    + "-" + packageInfo.lastUpdateTime;
            // Memory is checked first, then disk. The icon is loaded from the package only when
            // both miss. A disk hit is returned without being put back into memory here.
            if ((bitmap = bitmapCache.getFromMemory(cacheId)) == null) {
                if ((bitmap = bitmapCache.getFromDisk(cacheId)) == null) {
                    // Load the application icon and cache it
                    Drawable drawable = PackageUtils.getAppIcon(bitmapCache.getContext(), packageInfo);
                    if ((bitmap = drawableToBitmap(drawable)) != null) {
                        // With a handler the put runs later, so the icon is returned before it is
                        // in the cache.
                        cacheBitmap(bitmapCache, handler, cacheId, bitmap);
                    }
                }
            }
        }
        return bitmap;
    }

    /** Gets a media thumbnail from a {@link BitmapCache}, loading and caching it when missing.
     * @param bitmapCache The cache instance.
     * @param mediaId The media ID or song ID.
     * @param mediaType The media type.
     * @param size The maximum width/height.
     * @param handler The handler or null to cache on the calling thread.
     * @return Null if failed or the {@link Bitmap}.
     */
    public static Bitmap getMediaThumbnail(BitmapCache bitmapCache,
                                           long mediaId, String mediaType, int size, JsHandler handler) {
        Bitmap bitmap;
        // A null cache returns null without loading anything.
        if (bitmapCache != null) {
            Context context = bitmapCache.getContext();
            // Stays 0 for image and video. For audio it holds the album found for the song.
            long albumId = 0;

            // Build the cache ID for the media type
            final String cacheId;
            // A null mediaType throws NullPointerException in this switch.
            switch (mediaType) {
                case "image":
                case "video":
                    cacheId = mediaType + "-" + mediaId;
                    break;
                // Audio thumbnails are keyed by album, so all songs of one album share one cached
                // image. When no album is found, this case falls through to default and the method
                // returns null.
                case "audio":
                    if ((albumId = MediaScanner.AudioStore.getAlbumIdById(
                            context, mediaId)) != 0) {
                        cacheId = mediaType + "-" + albumId;
                        break;
                    }
                default:
                    cacheId = null;
                    break;
            }

            // Search cache
            if (cacheId != null) {
                if ((bitmap = bitmapCache.getFromMemory(cacheId)) != null) {
                    // Just retrieve the thumbnail
                    return bitmap;
                }
                // A disk hit is returned as it is, without scaling or caching it again.
                if ((bitmap = bitmapCache.getFromDisk(cacheId)) == null) {
                    // Load the media thumbnail and cache it
                    switch (mediaType) {
                        case "image":
                            bitmap = MediaScanner.ImageStore.getThumbnail(context, mediaId);
                            break;
                        case "video":
                            bitmap = MediaScanner.VideoStore.getThumbnail(context, mediaId);
                            break;
                        case "audio":
                            bitmap = MediaScanner.AudioStore.getAlbumArt(context, albumId);
                            break;
                        default:
                            bitmap = null;
                            break;
                    }
                    if (bitmap != null) {
                        // Scaling happens only for a positive size, and only when one side is
                        // larger than size. The result is always size by size: 640x480 with size
                        // 200 becomes 200x200.
                        if (size > 0 && (size < bitmap.getWidth()
                                || size < bitmap.getHeight())) {
                            bitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
                        }
                        if (bitmap != null) {
                            // The scaled bitmap, not the original, is what gets cached under
                            // cacheId.
                            cacheBitmap(bitmapCache, handler, cacheId, bitmap);
                        }
                        return bitmap;
                    }
                }
                return bitmap;
            } // if (cacheId != null)
        }
        return null;
    }

    /** Caches a bitmap, through the handler when one is given.
     * @param bitmapCache The bitmap cache.
     * @param handler The handler or null.
     * @param cacheId The cache ID.
     * @param bitmap The bitmap.
     */
    private static void cacheBitmap(
            final BitmapCache bitmapCache, JsHandler handler, final String cacheId, final Bitmap bitmap) {
        // Without a handler the put runs on the calling thread.
        if (handler == null) {
            bitmapCache.put(cacheId, bitmap);
        }
        else {
            // A zero delay still queues the put on the handler's thread, so it runs after this
            // method returns.
            handler.postDelayed(new JsRunnable() {
                @Override
                protected void execute() {
                    bitmapCache.put(cacheId, bitmap);
                }
            }, 0L);
        }
    }

    /**
     * Accepts a Uri, a file path String, or anything else whose string form is an integer resource
     * ID. Integer 17 and Long 17 both become 17. Any other value, null included, throws
     * NumberFormatException.
     */
    public static Bitmap decodeBitmap(
            Context context, Object resourceId, int maxWidth, int maxHeight) {
        Bitmap bitmap;
        if (resourceId instanceof Uri) {
            bitmap = BitmapLoader.decodeUri(
                    context, (Uri)resourceId, maxWidth, maxHeight, null);
        }
        else if (resourceId instanceof String) {
            bitmap = BitmapLoader.decodeFile(
                (String)resourceId, maxWidth, maxHeight, null);
        }
        else {
            Resources resources = context.getResources();
            resourceId = Integer.parseInt(String.valueOf(resourceId));
            bitmap = BitmapLoader.decodeResource(resources,
                    (Integer)resourceId, maxWidth, maxHeight, null);
        }
        return bitmap;
    }

    /**
     * Same dispatch as decodeBitmap, but a Uri goes through decodeUriChecked, which declares
     * FileNotFoundException. Paths and resource IDs are decoded exactly as in decodeBitmap.
     */
    public static Bitmap decodeBitmapChecked(
            Context context, Object resourceId, int maxWidth, int maxHeight) throws FileNotFoundException {
        Bitmap bitmap;
        if (resourceId instanceof Uri) {
            bitmap = BitmapLoader.decodeUriChecked(
                    context, (Uri)resourceId, maxWidth, maxHeight, null);
        }
        else if (resourceId instanceof String) {
            bitmap = BitmapLoader.decodeFile(
                (String)resourceId, maxWidth, maxHeight, null);
        }
        else {
            Resources resources = context.getResources();
            resourceId = Integer.parseInt(String.valueOf(resourceId));
            bitmap = BitmapLoader.decodeResource(resources,
                    (Integer)resourceId, maxWidth, maxHeight, null);
        }
        return bitmap;
    }

    /**
     * Converts a drawable into a bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // Returns the bitmap held by the drawable itself, so recycling it affects the drawable
        // too.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Other drawables need a positive intrinsic width and height. Drawables with no intrinsic
        // size report -1, which createBitmap rejects with IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A drawable paints only within its bounds, which start out empty, so they are set to the
        // whole canvas first.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** Saves a bitmap to a file as PNG. */
    public static void saveBitmap(File outputFile, Bitmap bitmap) throws IOException {
        // Opening the stream creates or truncates the file, so a null bitmap leaves an empty file.
        OutputStream stream = new FileOutputStream(outputFile);
        try {
            if (bitmap != null) {
                // PNG is lossless, so the quality value has no effect. A false result from
                // compress becomes an IOException.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    throw new IOException("failed to compress " + outputFile);
                }
            }
        }
        finally {
            // Closing in finally releases the file even when compression throws.
            stream.close();
        }
    }

    /** Saves a bitmap resource into a file. */
    public static void saveResourceToFile(
            Context context, File file, int resourceId, int maxWidth, int maxHeight) throws IOException {
        // The int is boxed, so it takes the resource-ID branch of decodeBitmap.
        Bitmap bitmap = decodeBitmap(context, resourceId, maxWidth, maxHeight);
        saveBitmap(file, bitmap);
    }

    public static void saveResourceToFile(
            Context context, File file, int resourceId) throws IOException {
        saveResourceToFile(context, file, resourceId, 0, 0);
    }

    public static void setImageFromFile(Context context, ImageView view,
            final File file, final int maxWidth, final int maxHeight, final boolean delay, Handler handler) {
        setImageFromFile(context, view, file, maxWidth, maxHeight, delay, handler, null);
    }

    /**
     * With delay, decoding runs on a new thread. The view is then set from that thread unless a
     * handler is given, so a caller using delay should pass a handler for the view's UI thread.
     */
    public static void setImageFromFile(final Context context, final ImageView view,
            final File file, final int maxWidth, final int maxHeight, final boolean delay, Handler handler,
            final JsPredicate callback) {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose("JSBitmap",
                    "setBitmap: " + maxWidth + "x" + maxHeight + " file=" + file);
        }
        if (delay) {
            new Thread(new JsRunnable() {
                @Override
                protected void execute() {
                    setImageBitmap(view,
                            decodeBitmap(context, file.getPath(), maxWidth, maxHeight),
                            handler, callback);
                }
            }).start();
        }
        else {
            setImageBitmap(view,
                    decodeBitmap(context, file.getPath(), maxWidth, maxHeight),
                    handler, callback);
        }
    }

    /** Sets the bitmap to an {@link ImageView}, posting to the handler when one is given.
     *
     * @param view The {@link ImageView}.
     * @param bitmap The {@link Bitmap}.
     * @param handler The optional handler to post to.
     */
    public static void setImageBitmap(ImageView view, Bitmap bitmap, Handler handler) {
        setImageBitmap(view, bitmap, handler, null);
    }

    /**
     * Does nothing when view or bitmap is null. Without a handler the view is set at once on the
     * calling thread.
     */
    public static void setImageBitmap(
            final ImageView view, final Bitmap bitmap, Handler handler, final JsPredicate callback) {
        if (view != null && bitmap != null) {
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose("JSBitmap",
                        "setBitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            }
            if (handler == null) {
                view.setImageBitmap(bitmap);
                if (callback != null) {
                    callback.test();
                }
            }
            else {
                handler.post(new JsRunnable() {
                    @Override
                    protected void execute() {
                        view.setImageBitmap(bitmap);
                        if (callback != null) {
                            callback.test();
                        }
                    }
                });
            }
        }
    }

    /** Sets the bitmap or a resource to an {@link ImageView}, posting to the handler when one is given.
     *
     * @param view The {@link ImageView}.
     * @param bitmap The optional {@link Bitmap}.
     * @param resourceId The optional resource ID.
     * @param backgroundColor The background color used with the resource.
     * @param handler The optional handler to post to.
     * @return False if neither a bitmap nor a resource was given, otherwise true.
     */
    public static boolean setImageBitmapOrResource(
            final ImageView view, final Bitmap bitmap, final int resourceId,
            final int backgroundColor, Handler handler) {
        boolean success = false;
        if (view != null) {
            if (bitmap != null) {
                if (handler == null) {
                    // Clearing the background keeps a color left by an earlier resource call from
                    // showing around the bitmap.
                    view.setBackgroundColor(Color.TRANSPARENT);
                    view.setImageBitmap(bitmap);
                }
                else {
                    handler.post(new JsRunnable() {
                        @Override
                        protected void execute() {
                            view.setBackgroundColor(Color.TRANSPARENT);
                            view.setImageBitmap(bitmap);
                        }
                    });
                }
            }
            else {
                // Without a bitmap or a resource, the view gets a white drawable and the method
                // returns false.
                if (resourceId == 0) {
                    if (handler == null) {
                        view.setBackgroundColor(Color.TRANSPARENT);
                        view.setImageDrawable(new ColorDrawable(Color.WHITE));
                    }
                    else {
                        handler.post(new JsRunnable() {
                            @Override
                            protected void execute() {
                                view.setBackgroundColor(Color.TRANSPARENT);
                                view.setImageDrawable(new ColorDrawable(Color.WHITE));
                            }
                        });
                    }
                    return success;
                }
                else {
                    if (handler == null) {
                        // Only the resource path applies backgroundColor. The bitmap path and the
                        // blank path reset the background to transparent.
                        view.setBackgroundColor(backgroundColor);
                        view.setImageResource(resourceId);
                    }
                    else {
                        handler.post(new JsRunnable() {
                            @Override
                            protected void execute() {
                                view.setBackgroundColor(backgroundColor);
                                view.setImageResource(resourceId);
                            }
                        });
                    }
                }
            }
        }
        return true;
    }

}
