/*
 * Serves two kinds of image request: bundled image resources under /img/, and icons under /ico/
 * that are either an installed package's icon or a media file's thumbnail. Every response goes
 * through HttpUtil with a value from CryptoUtils.hashIterated over an identity string plus a
 * timestamp, and with that timestamp as the modification time, so the value changes after a sync,
 * a package update or a file change. A request that matches nothing ends with status 404. Media
 * thumbnails that can't be drawn fall back to bundled icons through the same /img/ path.
 */
package com.evletor.rfm.handler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.evletor.http.HttpUtil;
import com.evletor.log.RemoteLogger;
import com.evletor.media.MediaScanner;
import com.evletor.rfm.cache2.RequestInfo;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.item.BitmapCache;
import com.evletor.util.CryptoUtils;
import com.evletor.util.TextUtil;

import java.io.File;

import lombok.SneakyThrows;

/**
 * Serves bundled images under {@code /img/} and APK or media icons under {@code /ico/}.
 */
public class ImageHandler {
    /**
     * Per-instance log tag; the identity hash in hex keeps lines from different handler objects
     * apart.
     */
    private final String tag = "HandleImg@" + Integer.toHexString(hashCode());


    /**
     * Passes the full request path because loadImage strips the /img/ prefix itself, which also
     * lets serveMediaThumbnail reuse it with fixed fallback paths.
     */
    public void handle(Context context, RequestInfo requestInfo) {
        loadImage(context, requestInfo, requestInfo.getPath());
    }

    @SneakyThrows
    private void loadImage(Context context, RequestInfo requestInfo, String url) {
        String path = TextUtil.removePrefix(url, "/img/", "");
        // An empty remainder, e.g. a bare /img/, skips the lookup and falls through to 404.
        if (!path.isEmpty()) {
            String base = TextUtil.baseName(path);
            String ext = TextUtil.getExtension(path, "*");
            // The last sync time feeds both the hash and the modification time, so a cached copy
            // no longer matches after each sync. For "ic_icon_video.png" the lookup uses type raw,
            // the base name from TextUtil.baseName, and "image/" plus the extension as the content
            // type.
            long lastSyncTime = SettingsStore.getInstance().getLastSyncTime(context);
            if (HttpUtil.sendResource(context, requestInfo.getHttpContext(), requestInfo.getRequest(), requestInfo.getResponse(),
                    "raw", base, "image/" + ext, CryptoUtils.hashIterated(base + lastSyncTime, 0), lastSyncTime)) {
                // True means sendResource wrote the response; false leaves it to the 404 below.
                return;
            }
        }
        requestInfo.getResponse().setStatusCode(404);
    }

    /**
     * Renders an APK icon or a media thumbnail using the {@code /ico/} URL scheme.
     *
     * @param context     Android Context
     * @param requestInfo the current request
     */
    public void handleIcon(Context context, RequestInfo requestInfo) {
        String uri = TextUtil.removePrefix(requestInfo.getPath(), "/ico/", "");
        // The first segment picks the source and the second names it, e.g. apk/com.example.app or
        // image/42; fewer than two segments gives 404.
        String[] arr = uri.split("/");
        if (1 < arr.length) {
            switch (arr[0]) {
                case "apk":
                    try {
                        PackageManager pm = context.getPackageManager();
                        PackageInfo pkg = pm.getPackageInfo(arr[1], 0);
                        // A cached bitmap is preferred; without one, the package's icon drawable
                        // is sent through sendDrawable. Both branches hash the package name plus
                        // lastUpdateTime, so an update changes the value.
                        Bitmap bitmap = BitmapCache.getInstance().loadPackageIcon(context, pkg, null);
                        if (bitmap == null) {
                            Drawable drawable = pkg.applicationInfo.loadIcon(pm);
                            HttpUtil.sendDrawable(requestInfo.getHttpContext(), requestInfo.getRequest(), requestInfo.getResponse(), drawable, "image/png",
                                    CryptoUtils.hashIterated(arr[1] + pkg.lastUpdateTime, 0), pkg.lastUpdateTime);
                        } else {
                            HttpUtil.sendBitmap(requestInfo.getHttpContext(), requestInfo.getRequest(), requestInfo.getResponse(), bitmap, "image/png",
                                    CryptoUtils.hashIterated(arr[1] + pkg.lastUpdateTime, 0), pkg.lastUpdateTime);
                        }
                        return;
                    } catch (PackageManager.NameNotFoundException e) {
                        // An unknown package is logged at debug level and answered with 404 after
                        // the break.
                        RemoteLogger.debug(tag, e);
                    }
                    break;
                case "video":
                case "audio":
                case "image":
                    try {
                        // The second segment must be a numeric media id; "abc" throws
                        // NumberFormatException, which is logged as a warning and answered with
                        // 404.
                        long mid = Long.parseLong(arr[1]);
                        if (serveMediaThumbnail(context, requestInfo, uri, arr[0], mid)) {
                            return;
                        }
                    } catch (NumberFormatException e) {
                        RemoteLogger.warning(tag, e);
                    }
                    break;
            }
        }
        requestInfo.getResponse().setStatusCode(404);
    }

    /**
     * Loads and serves a media thumbnail, falling back to a static icon when
     * the thumbnail cannot be generated.
     *
     * @return {@code true} if a response was sent
     */
    private boolean serveMediaThumbnail(Context context, RequestInfo requestInfo, String uri, String type, long id) {
        // Looks the file up by media id and type; a missing record or a deleted file returns
        // false, so the caller sends 404.
        File file = MediaScanner.getFileById(context, id, type);
        if (file == null || !file.exists()) {
            return false;
        }
        Bitmap bitmap = BitmapCache.getInstance().loadMediaThumbnail(context, id, type, null,
                RemoteLogger.isAvailable() ? "Img:" + file : "");
        if (bitmap == null) {
            // With no thumbnail, the bundled icon for the type is served instead. loadImage sets
            // 404 itself if that resource can't be sent, so true is returned either way.
            switch (type) {
                case "video":
                    loadImage(context, requestInfo, "/img/ic_icon_video.png");
                    break;
                case "audio":
                    loadImage(context, requestInfo, "/img/ic_icon_audio.png");
                    break;
                case "image":
                    loadImage(context, requestInfo, "/img/ic_icon_image.png");
                    break;
                // Any other type returns false, so nothing is sent from here.
                default:
                    return false;
            }
        } else {
            // The hash covers the request uri and the file's modification time, so rewriting the
            // file changes the value sent for image/42.
            HttpUtil.sendBitmap(requestInfo.getHttpContext(), requestInfo.getRequest(), requestInfo.getResponse(), bitmap, "image/png",
                    CryptoUtils.hashIterated(uri + file.lastModified(), 0), file.lastModified());
        }
        return true;
    }

}
