/*
 * Serves downloads in two requests. A "ds" request parses the JSON selection and flattens it into
 * a list of file items: a single APK, all files of an album, or every file under a folder. It
 * stores that list and its folder path under a new random key in two maps and answers with the key
 * as JSON. A later "dr" request with the key in "k" sends a lone file as an attachment or streams
 * all the files as one zip, then drops the key so it serves one download. Unknown actions and
 * requests that end with zero files get status 404.
 */
package com.evletor.rfm.handler;

import android.content.Context;
import android.util.JsonWriter;

import com.evletor.http.HttpUtil;
import com.evletor.log.RemoteLogger;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ItemAlbum;
import com.evletor.rfm.item.ItemFile;
import com.evletor.rfm.cache2.RequestInfo;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.json.JsonFile;
import com.evletor.rfm.json.Payload;
import com.evletor.util.FileUtils;
import com.evletor.util.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

public class HandleDownload {

    private final String tag = "HandleDownload@" + Integer.toHexString(this.hashCode()); // 태그
    /**
     * Both maps use the keys written by queueTask and are read and cleared by runPending; entries
     * live on this instance between the two requests.
     */
    private final Map<String, String> pathByKey = new HashMap<String, String>();
    private final Map<String, List<Item>> itemsByKey = new HashMap<String, List<Item>>();


    public void handle(Context context, RequestInfo requestInfo) {
        // String.valueOf turns a missing "a" into "null", which matches no case and reaches the
        // 404.
        switch (String.valueOf(requestInfo.getParameter("a"))) {
            case "ds": // download store
                Payload payload = new Payload(new JsonFile(context));
                try {
                    payload.read(requestInfo.getParameter("j"));
                    // queueTask has already written the key response, so returning here skips the
                    // 404.
                    if (queueSelection(context, requestInfo, payload) > 0) {
                        // track
                        AnalyticsTracker.getInstance().trackEvent("file", "download",
                                null, null);
                        return;
                    }
                } finally {
                    // Reset runs even when the selection queues nothing.
                    payload.reset(); // clean up
                }
                break;

            case "dr": // download request
                // A positive count means runPending has already written the attachment.
                if (runPending(context, requestInfo) > 0) {
                    return;
                }
                break;
        }
        // Reached for unknown actions and for either action that produced zero items.
        requestInfo.getResponse().setStatusCode(404);
    }

    /**
     * Looks up both entries for the key; a null or unknown key returns 0, so the caller sends 404,
     * and otherwise the return is the number of files in the stored list.
     */
    @SneakyThrows
    private int runPending(final Context context, final RequestInfo requestInfo) {
        final String key = requestInfo.getParameter("k");
        if (pathByKey.containsKey(key) && itemsByKey.containsKey(key)) {
            final String path = pathByKey.get(key);
            final List<Item> files = itemsByKey.get(key);
            final int size = files.size();
            // A lone file is sent directly under its own name, with ".apk" appended for APK items.
            if (1 == size) {
                try {
                    // send the file
                    Item item = files.get(0);
                    if (RemoteLogger.isAvailable()) {
                        RemoteLogger.verbose(tag, "run: " + key + " " + path + " " + item);
                    }
                    HttpUtil.sendAttachment(context, requestInfo.getHttpContext(),
                            requestInfo.getRequest(),
                            requestInfo.getResponse(),
                            item.getFile(),
                            attachmentName(item), null);
                } finally {
                    // The entry is freed even if sending fails, so a key serves at most one
                    // attempt.
                    files.clear();
                    pathByKey.remove(key);
                    itemsByKey.remove(key);
                }
                return size;
            } else if (1 < size) {
                // send the zip
                final Item item = StorageManager.getInstance()
                        .resolveItem(context, path, false, false);
                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.verbose(tag, "run: " + key + " " + path + " " + item);
                }
                HttpUtil.sendAttachment(context, requestInfo.getHttpContext(),
                        requestInfo.getRequest(),
                        requestInfo.getResponse(),
                        null, item.getName() + ".zip", new HttpUtil.ContentWriter() {
                    // Runs while the response body is written; the zip entries are built only
                    // then, and the key is removed afterwards, even on failure.
                    @Override
                    public void writeTo(OutputStream outputStream) {
                        List<ZipUtils.ZipItem> entries = new ArrayList<ZipUtils.ZipItem>();
                        try {
                            addEntries(item, files, entries);
                            ZipUtils.writeZip(entries, outputStream, null);
                        } finally {
                            entries.clear(); // free memory
                            files.clear(); // free memory
                            pathByKey.remove(key);
                            itemsByKey.remove(key);
                        }
                    }
                });
                return size;
            } else {
                // debug: zero
                if (RemoteLogger.isAvailable()) {
                    // Reached only when an empty list was stored under the key.
                    RemoteLogger.warning(tag, "zero run: " + key + " " + path);
                }
            }
        }
        return 0; // size < 1 || null == key || null == path
    }

    /**
     * The item name, with ".apk" appended only for APK items.
     */
    private String attachmentName(Item item) {
        return item.getName() + (Item.Kind.APK != item.kind ? "" : ".apk");
    }

    /**
     * Builds zip entries for items inside a container item. For a FILE container each entry name
     * is the item's relative path with the container's prefix cut off: container "Music" and item
     * "Music/a/b.mp3" give "/a/b.mp3", keeping subfolders. ALBUM and MENU containers get flat
     * names from attachmentName, and any other kind adds no entries.
     */
    private void addEntries(Item item, List<Item> items, List<ZipUtils.ZipItem> entries) {
        switch (item.kind) {
            case FILE:
                for (Item alt : items) {
                    // create new entry
                    entries.add(new ZipUtils.ZipItem(alt.getRelativePath().substring(
                            item.getRelativePath().length()), alt.getFile()));
                }
                break;

            case ALBUM:
            case MENU:
                for (Item alt : items) {
                    // create new entry
                    entries.add(new ZipUtils.ZipItem(attachmentName(alt), alt.getFile()));
                }
                break;
        }
    }

    /**
     * Resolves each selected entry into file items and queues them under a new key; returns the
     * number queued, or 0.
     */
    private int queueSelection(Context context, RequestInfo requestInfo, Payload payload) {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "set: " + payload.file.path);
        }
        StorageManager manager = StorageManager.getInstance();
        // Scratch list reused for each item's files; cleared after every item so one item's files
        // are not added again with the next.
        List<File> checked = new ArrayList<File>(); // cached
        List<Item> applied = new ArrayList<Item>(); // items
        String xpath = payload.file.path;
        try {
            for (Item source : payload.file.items) {
                if (true == source.selected) {
                    Item item = manager.resolveItemFor(context, xpath, source, false, false);
                    switch (item.kind) {
                        // APK items are queued as resolved, without listing files.
                        case APK: // apk: is always a single file
                            applied.add(item);
                            break;

                        case ALBUM: // album: all files of the bucket
                            ItemAlbum itemAlbum = (ItemAlbum) item;
                            // Fills checked with the album's files, looked up by album id and
                            // type.
                            manager.listFilesByKind(context, checked, itemAlbum.album.albumId, itemAlbum.album.type);
                            for (File cache : checked) {
                                // create data object
                                applied.add(new ItemFile(context, cache, false, false));
                            }
                            break;

                        case FILE: // file
                            File file = manager.resolveFile(context, xpath, item);
                            // A folder is expanded recursively into its files; a plain file is
                            // taken alone.
                            if (file.isDirectory()) {
                                // collect all files
                                FileUtils.collectFiles(checked, file, true, true, true, true);
                            } else {
                                // just the selected one
                                checked.add(file);
                            }
                            for (File cache : checked) {
                                // create data object
                                applied.add(new ItemFile(context, cache, false, false));
                            }
                            break;

                        default: // warning
                            if (RemoteLogger.isAvailable()) {
                                RemoteLogger.warning(tag, "unexpected item: " + xpath + " " + item);
                            }
                            break;
                    }
                    checked.clear(); // files of this item are applied
                    // When the payload reports a size of 1, only the first selected item is taken.
                    if (1 == payload.file.size) {
                        break; // single
                    }
                }
            }
        } finally {
            checked.clear();
        }
        // When nothing is queued no response is written here, and handle then sends 404.
        if (applied.size() > 0) {
            // queue data items
            return queueTask(requestInfo, xpath, applied);
        } else {
            // debug: zero
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.warning(tag, "zero set: " + xpath);
            }
            return 0; // zero
        }
    }

    /**
     * Writes the key response first, then stores path and items under it; the key is the current
     * millisecond count followed by a random int, which may carry a minus sign.
     */
    @SneakyThrows
    private int queueTask(RequestInfo requestInfo, String xpath, List<Item> items) {
        // send task key
        String key = "" + System.currentTimeMillis() + new SecureRandom().nextInt();
        HttpUtil.sendString(requestInfo.getHttpContext(), requestInfo.getResponse(),
                wrapKey(key), "application/json", "UTF-8");

        pathByKey.put(key, xpath);
        itemsByKey.put(key, items);
        // debug: log
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "put " + key + " " + xpath + " " + items.size());
        }
        return items.size(); // success
    }

    /**
     * Builds {"key": key} as JSON, indented with four spaces only when remote logging is
     * available, and passes it through AppConstants.encodeIfEnabled.
     */
    @SneakyThrows
    private String wrapKey(String key) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        JsonWriter json = new JsonWriter(new OutputStreamWriter(output, "UTF-8"));
        json.setIndent(true == RemoteLogger.isAvailable() ? "    " : "");
        try {
            // begin object
            json.beginObject();

            // begin section: "key": ""
            json.name("key").value(key);
            json.endObject(); // end
        } finally {
            try {
                // Closing flushes the writer into output, so output.toString() below sees the
                // whole JSON.
                json.close();
            } catch (IOException e) {
                RemoteLogger.warning(this.tag, e); // Ouch
            }
        }
        return AppConstants.encodeIfEnabled(output.toString());
    }

}
