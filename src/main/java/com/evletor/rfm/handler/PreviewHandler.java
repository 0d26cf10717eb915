/*
 * Answers preview requests from the web UI. In JSON mode, the item named by the p parameter is
 * resolved through StorageManager and described as one object. That object holds an icon, optional
 * type and auth fields, and a list of rows whose labels come from the Language that LocaleManager
 * picks for the request. The object is built in memory with JsonWriter, passed through
 * AppConstants.encodeIfEnabled, and sent as application/json. Otherwise the popup page is read
 * from the document root and sent as HTML. A null item, an item whose exists() is false, or a kind
 * with no writer gets 404.
 */
package com.evletor.rfm.handler;

import android.content.Context;
import android.util.JsonWriter;

import com.evletor.http.HttpUtil;
import com.evletor.log.RemoteLogger;
import com.evletor.media.MediaColumn;
import com.evletor.rfm.cache2.Authentication;
import com.evletor.rfm.cache2.DocRoot;
import com.evletor.rfm.cache2.RequestInfo;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ItemAlbum;
import com.evletor.rfm.item.ItemApk;
import com.evletor.rfm.item.ItemFile;
import com.evletor.rfm.item.ItemMenu;
import com.evletor.rfm.item.Language;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.view.preview.PreviewInfoPanel;
import com.evletor.util.FileUtils;
import com.evletor.util.TextUtil;
import com.evletor.rfm.free.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Generates file, album, APK, and menu previews for the web UI.
 *
 * <p>In JSON mode the response contains the item's attributes; otherwise the
 * popup page is returned.</p>
 */
public class PreviewHandler {
    /**
     * Per-instance tag with the identity hash in hex, used for the close warning and the verbose
     * column logs below.
     */
    private final String tag = "HandlePreview@" + Integer.toHexString(hashCode());


    /**
     * Dispatches a preview request to either HTML or JSON output.
     *
     * @param context     Android Context
     * @param requestInfo the current request
     * @param isJson      {@code true} to return JSON metadata; {@code false} to return the popup page
     */
    public void handle(Context context, RequestInfo requestInfo, boolean isJson) {
        // The page written in HTML mode uses no request parameters and is the same for every item,
        // so the item lookup happens only in JSON mode.
        if (isJson) {
            String uri = requestInfo.getParameter("p");
            // The two flags are passed to resolveItem as shown; a null result or an item whose
            // exists() is false ends in 404.
            Item item = StorageManager.getInstance().resolveItem(context, uri, true, false);
            if (item != null && item.exists()) {
                // All four listed kinds take the same path, since buildJson does the per-kind
                // work; any other kind leaves the switch and gets 404.
                switch (item.kind) {
                    case FILE:
                        writeJsonPreview(context, requestInfo, item);
                        return;
                    case ALBUM:
                        writeJsonPreview(context, requestInfo, item);
                        return;
                    case APK:
                        writeJsonPreview(context, requestInfo, item);
                        return;
                    case MENU:
                        writeJsonPreview(context, requestInfo, item);
                        return;
                }
            }
            requestInfo.getResponse().setStatusCode(404);
        } else {
            writeHtmlPage(context, requestInfo);
        }
    }

    @SneakyThrows
    private void writeJsonPreview(Context context, RequestInfo requestInfo, Item item) {
        // The whole JSON string is built before sending, so an error while writing fields surfaces
        // before any bytes reach the response; @SneakyThrows lets the checked IOException escape
        // without a throws clause.
        HttpUtil.sendString(requestInfo.getHttpContext(), requestInfo.getResponse(), buildJson(context, requestInfo, item), "application/json", "UTF-8");
    }

    @SneakyThrows
    private void writeHtmlPage(Context context, RequestInfo requestInfo) {
        HttpUtil.sendString(requestInfo.getHttpContext(), requestInfo.getResponse(), loadPopupHtml(context), "text/html", "UTF-8");
    }

    private String loadPopupHtml(Context context) {
        // Read from the document root on every request; nothing is cached here.
        return FileUtils.readFile(DocRoot.getDocFile(context, "/html/popup.html"));
    }

    /**
     * Builds the JSON metadata object for the requested item.
     *
     * <p>Dispatches to a kind-specific helper that populates fields appropriate to
     * {@link ItemAlbum}, {@link ItemApk}, {@link ItemFile}, or {@link ItemMenu}.</p>
     *
     * @param context     Android Context
     * @param requestInfo the current request
     * @param item        the resolved item being previewed
     * @return the JSON string
     */
    @SneakyThrows
    private String buildJson(Context context, RequestInfo requestInfo, Item item) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Writes into an in-memory buffer through a UTF-8 writer. The writer buffers its output,
        // so it must be closed (done in finally) before os holds the full text.
        JsonWriter jw = new JsonWriter(new OutputStreamWriter(os, "UTF-8"));
        // Indents with four spaces only when remote logging is available; otherwise the output is
        // compact.
        jw.setIndent(RemoteLogger.isAvailable() ? "    " : "");
        try {
            jw.beginObject();
            // Each kind is cast to its matching item class, so item.kind and the runtime class
            // must agree or a ClassCastException escapes.
            switch (item.kind) {
                case FILE:
                    writeFileInfo(context, jw, requestInfo, (ItemFile) item);
                    break;
                case ALBUM:
                    writeAlbumInfo(jw, requestInfo, (ItemAlbum) item);
                    break;
                case APK:
                    writeApkInfo(jw, requestInfo, (ItemApk) item);
                    break;
                case MENU:
                    writeMenuInfo(jw, requestInfo, (ItemMenu) item);
                    break;
            }
            jw.endObject();
        } finally {
            try {
                // Closing also flushes the OutputStreamWriter. A failed close is only logged, and
                // whatever text reached os is still returned.
                jw.close();
            } catch (IOException e) {
                RemoteLogger.warning(tag, e);
            }
        }
        // The text is returned only after AppConstants.encodeIfEnabled has handled it, so callers
        // send that result unchanged.
        return AppConstants.encodeIfEnabled(os.toString());
    }

    /**
     * Writes a two-column table of album name, type label, modification date,
     * size, and file entry.
     */
    private void writeAlbumInfo(JsonWriter jw, RequestInfo requestInfo, ItemAlbum item) throws IOException {
        Language helper = LocaleManager.getInstance().getHelperFor(requestInfo);
        // The first label value serves as the icon; each row that follows is a two-element array
        // of localized label and value.
        jw.name("icon").value(item.labels.values[0]);
        jw.name("list");
        jw.beginArray();
        jw.beginArray();
        jw.value(helper.getText(R.string.name));
        jw.value(item.getName());
        jw.endArray();
        jw.beginArray();
        jw.value(helper.getText(R.string.type));
        jw.value(helper.getText(R.string.album));
        jw.endArray();
        jw.beginArray();
        jw.value(helper.getText(R.string.date_modified));
        jw.value(StorageManager.formatDate(item.modifiedTime));
        jw.endArray();
        jw.beginArray();
        jw.value(helper.getText(R.string.size));
        jw.value(TextUtil.formatNumber(item.getLength()));
        jw.endArray();
        jw.beginArray();
        jw.value(helper.getText(R.string.file));
        // The file count is sent as text, e.g. a count of 12 becomes "12", like the other string
        // cells.
        jw.value("" + item.album.count);
        jw.endArray();
        jw.endArray();
    }

    /**
     * Writes a two-column table of APK name, type, package name, install date,
     * last-update date, version name, and size.
     */
    private void writeApkInfo(JsonWriter jw, RequestInfo requestInfo, ItemApk item) throws IOException {
        Language helper = LocaleManager.getInstance().getHelperFor(requestInfo);
        jw.name("icon").value(item.labels.values[0]);
        // APK previews add a type field set to apk; album and menu previews write none.
        jw.name("type").value("apk");
        jw.name("list");
        jw.beginArray();
        jw.beginArray();
        jw.value(helper.getText(R.string.name));
        jw.value(item.getName());
        jw.endArray();
        jw.beginArray();
        jw.value(helper.getText(R.string.type));
        jw.value(helper.getText(R.string.apps));
        jw.endArray();
        jw.beginArray();
        jw.value(helper.getText(R.string.package_name));
        // The package name and version name both come from the PackageInfo held in item.info.
        jw.value(item.info.packageInfo.packageName);
        jw.endArray();
        jw.beginArray();
        jw.value(helper.getText(R.string.date_installed));
        jw.value(StorageManager.formatDate(item.installTime));
        jw.endArray();
        jw.beginArray();
        jw.value(helper.getText(R.string.date_updated));
        // The update row uses modifiedTime, while the install row uses installTime.
        jw.value(StorageManager.formatDate(item.modifiedTime));
        jw.endArray();
        jw.beginArray();
        jw.value(helper.getText(R.string.version));
        jw.value(item.info.packageInfo.versionName);
        jw.endArray();
        jw.beginArray();
        jw.value(helper.getText(R.string.size));
        jw.value(TextUtil.formatNumber(item.getLength()));
        jw.endArray();
        jw.endArray();
    }

    /**
     * Writes a two-column table of file/folder name, path, type, date modified, and size.
     * Consults the media columns first; falls back to basic file attributes for other files.
     */
    private void writeFileInfo(Context context, JsonWriter jw, RequestInfo requestInfo, ItemFile item) throws IOException {
        Language helper = LocaleManager.getInstance().getHelperFor(requestInfo);
        final File file = item.getFile();
        jw.name("icon").value(item.labels.values[0]);
        // The type and auth keys are written only when an alias or a type code exists; otherwise
        // they are absent from the object.
        if (item.getAlias() != null) {
            jw.name("type").value(item.getAlias());
        }
        if (item.getTypeCode() != null) {
            jw.name("auth").value(item.getTypeCode());
        }
        jw.name("list");
        jw.beginArray();
        jw.beginArray();
        jw.value(helper.getText(R.string.name));
        jw.value(file.getName());
        jw.endArray();
        jw.beginArray();
        jw.value(helper.getText(R.string.path));
        jw.value(file.getParentFile().getPath());
        // Only the path row carries a third cell, true; every other row is a pair.
        jw.value(true);
        jw.endArray();
        // Folders get only a date row after name and path, with no type or size.
        if (file.isDirectory()) {
            jw.beginArray();
            jw.value(helper.getText(R.string.date_modified));
            jw.value(StorageManager.formatDate(file.lastModified()));
            jw.endArray();
        } else {
            // When the file has media columns, they replace the basic type, date and size rows
            // entirely.
            List<MediaColumn> columns = MediaColumn.queryMediaColumns(context, file);
            if (null != columns && !columns.isEmpty()) {
                for (MediaColumn column : columns) {
                    // Each column is localized using whether the request has a share key; a null
                    // result drops that row. Values are written as text, so a null value becomes
                    // the string "null".
                    column = PreviewInfoPanel.localizeColumn(context, column, helper,
                            Authentication.getInstance().hasShareKey(requestInfo));
                    RemoteLogger.verbose(tag, "column=" + column);
                    if (null != column) {
                        jw.beginArray();
                        jw.value(column.name);
                        jw.value("" + column.value);
                        jw.endArray();
                    }
                }
                // The returned list is cleared once its rows are written.
                columns.clear();
            } else {
                // Files with no media columns fall back to MIME type, modification date and byte
                // size; e.g. a 2048-byte file gets TextUtil.formatNumber(2048).
                jw.beginArray();
                jw.value(helper.getText(R.string.type));
                jw.value(item.getMimeType());
                jw.endArray();
                jw.beginArray();
                jw.value(helper.getText(R.string.date_modified));
                jw.value(StorageManager.formatDate(file.lastModified()));
                jw.endArray();
                jw.beginArray();
                jw.value(helper.getText(R.string.size));
                jw.value(TextUtil.formatNumber(file.length()));
                jw.endArray();
            }
        }
        jw.endArray();
    }

    /**
     * Writes a two-column table of menu label and date modified.
     */
    private void writeMenuInfo(JsonWriter jw, RequestInfo requestInfo, ItemMenu item) throws IOException {
        Language helper = LocaleManager.getInstance().getHelperFor(requestInfo);
        // Menu items get only a name row and a date row.
        jw.name("icon").value(item.labels.values[0]);
        jw.name("list");
        jw.beginArray();
        jw.beginArray();
        jw.value(helper.getText(R.string.name));
        jw.value(item.getName());
        jw.endArray();
        jw.beginArray();
        jw.value(helper.getText(R.string.date_modified));
        jw.value(StorageManager.formatDate(item.modifiedTime));
        jw.endArray();
        jw.endArray();
    }

}
