/*
 * Works out, compares and encodes MIME types for files and URIs. queryMimeType first asks the
 * media provider's file store for a stored mime_type. If that gives nothing, it uses
 * guessMimeType, which tries URLConnection's name-based table and then a two-entry extension map.
 * getMainType and getSubType split a type at "/", and refineMainType moves application/ogg to
 * audio; the media-type checks build on these to sort files into video, audio or image.
 * encodeMimeKey and the two decode methods pack a type and an extension into one string, using "!"
 * in place of "/" and "@" as the separator.
 */
package com.evletor.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evletor.log.RemoteLogger;
import com.evletor.util.FileUtils;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

public class MimeTypes {
    public static String getMimeTypeWithCharset(Context context, File file, String charset) {
        String mimeType = queryMimeType(context, file);
        switch (getMainType(mimeType)) {
            case "application":
                switch (getSubType(mimeType)) {
                    case "json":
                    case "javascript":
                    case "xml":
                        if (charset != null && !charset.isEmpty())
                            mimeType += "; charSet=" + charset;
                }
                break;
            case "text":
                if (charset != null && !charset.isEmpty())
                    mimeType += "; charSet=" + charset;
        }
        return mimeType;
    }

    public static String mimeTypeForExtension(String ext) {
        switch (ext) {
            case "json":
                return "application/json";
            case "js":
                return "application/javascript";
            default:
                return null;
        }
    }

    /**
     * Chooses the label from the subtype where it is short or known, and from the file name
     * otherwise. "text/plain" gives "TEXT" and "application/pdf" gives "PDF". "application/msword"
     * has a subtype longer than four characters, so it uses the file's own extension, and
     * application/ogg is refined to audio and does the same. An empty result becomes "UNKNOWN".
     */
    public static String getExtensionUpper(String mimeType, File file) {
        String mainType = getMainType(mimeType);
        String subType = getSubType(mimeType);
        String ext;

        switch (refineMainType(mainType, subType)) {
            case "text":
                switch (subType) {
                    default:
                        ext = subType;
                        break;
                    case "plain":
                        ext = "text";
                        break;
                }
                break;
            case "application":
                switch (subType) {
                    case "javascript":
                        ext = subType;
                        break;
                    case "epub+zip":
                        ext = "epub";
                        break;
                    case "vnd.android.package-archive":
                        ext = "apk";
                        break;
                    default:
                        if (4 < subType.length())
                            ext = FileUtils.getExtension(file);
                        else
                            ext = subType;
                        break;
                }
                break;
            case "video":
            case "audio":
            case "image":
            default:
                ext = FileUtils.getExtension(file);
                break;
        }

        if (ext.isEmpty()) ext = "unknown";
        return ext.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Example: ("image/png", "png") gives "image!png@png"; a null or empty type is encoded as
     * "unknown".
     */
    public static String encodeMimeKey(String mimeType, String extension) {
        if (mimeType == null || mimeType.isEmpty()) mimeType = "unknown";
        String encoded = mimeType.replace('/', '!');
        encoded += "@" + extension;
        return encoded;
    }

    /**
     * Reverses encodeMimeKey and lower-cases the result, so "Image!PNG@png" gives "image/png".
     */
    public static String decodeMimeType(String mimeKey) {
        String[] ary = mimeKey.split("@");
        return ary[0].replace('!', '/').toLowerCase(Locale.ENGLISH);
    }

    public static String decodeExtension(String mimeKey) {
        String[] ary = mimeKey.split("@");
        return ary[1].toLowerCase(Locale.ENGLISH);
    }

    /**
     * "#" characters are removed before the table lookup; if that misses, only the json and js
     * extensions are mapped. Any exception is logged, and a miss returns "" rather than null.
     */
    public static String guessMimeType(String filePath) {
        String mimeType = null;
        try {
            mimeType = URLConnection.guessContentTypeFromName(filePath.replace("#", ""));
            if (mimeType == null) {
                mimeType = mimeTypeForExtension(FileUtils.getExtension(filePath));
            }
        } catch (Exception e) {
            RemoteLogger.warning("MimeType", filePath + " " + e.toString());
        }
        return mimeType != null ? mimeType : "";
    }

    public static String getMimeTypeFromUri(Uri uri) {
        return guessMimeType(uri.getPath());
    }

    public static String commonMimeType(ArrayList<Uri> uriList) {
        String commonType = "";
        String mimeType;
        String base;
        String[] parts;

        for (Uri uri : uriList) {
            mimeType = getMimeTypeFromUri(uri);
            if (mimeType.isEmpty()) {
                commonType = "";
                break;
            }
            if (!commonType.isEmpty()) {
                if (!commonType.equals(mimeType)) {
                    parts = commonType.split("/");
                    base = parts[0];
                    parts = mimeType.split("/");
                    if (!base.equals(parts[0])) {
                        commonType = "";
                        break;
                    }
                    commonType = base + "/" + "*";
                }
            } else {
                commonType = mimeType;
            }
        }

        return commonType;
    }

    /**
     * A null file or a directory gives "". A non-empty stored mime_type takes priority over the
     * path guess, and the cursor is closed in finally even if reading it throws.
     */
    public static String queryMimeType(Context context, File file) {
        String mimeType = "";
        if (file != null && !file.isDirectory()) {
            Cursor cursor = MediaScanner.FileStore.queryByPath(context, file);
            if (cursor != null)
                try {
                    if (cursor.moveToFirst())
                        mimeType = MediaScanner.getStringColumn(cursor, "mime_type");
                } finally {
                    cursor.close();
                }
            if (mimeType == null || mimeType.isEmpty()) mimeType = guessMimeType(file.getPath());
            if (null == mimeType) mimeType = "";
        }
        return mimeType;
    }

    /**
     * "text/plain" gives "text"; a string with no "/" is returned whole as the main type, and
     * getSubType then gives "".
     */
    public static String getMainType(String mimeType) {
        return mimeType != null && !mimeType.isEmpty() ? mimeType.split("/")[0] : "";
    }

    public static String getSubType(String mimeType) {
        String subType = "";
        if (mimeType != null && !mimeType.isEmpty()) {
            String[] parts = mimeType.split("/");
            if (1 < parts.length) subType = parts[1];
        }
        return subType;
    }

    public static String refineMainType(String mainType, String subType) {
        switch (mainType) {
            case "application":
                // application/ogg is treated as audio
            	if (subType != null) {                
                	switch (subType) {
                    	case "ogg":
                        	return "audio";
                	}
                }
        }
        return mainType;
    }

    public static String getMediaType(String mimeType) {
        return mimeType != null && !mimeType.isEmpty()
                ? refineMainType(getMainType(mimeType), getSubType(mimeType)) : "";
    }

    /**
     * Uses only the path-based guess, never the media provider.
     */
    public static String getFileMediaType(File file) {
        return file.isDirectory() ? "" : getMediaType(guessMimeType(file.getPath()));
    }

    public static boolean isMediaType(String type) {
        switch (type) {
            case "video":
            case "audio":
            case "image":
                return true;
        }
        return false;
    }

    public static boolean isMediaFile(String mimeType) {
        return isMediaType(getMediaType(mimeType));
    }

    public static boolean isZipMimeType(String mimeType) {
        return "application/zip".equals(mimeType);
    }
}
