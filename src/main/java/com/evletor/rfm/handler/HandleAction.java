/*
 * Performs file-management actions requested from the web interface: copy, move, rename, delete,
 * favorite toggle and share toggle. handle reads the action code from parameter "a". For the four
 * file actions it parses the JSON selection from parameter "j" into a Payload, then dispatches to
 * one private method per action. Copy and move confine each source to the payload's folder and
 * each target to the destination folder through isInside before touching disk. The file actions
 * report the touched files to StorageManager.updateAfterChange, record an analytics event and,
 * when remote logging is on, log size, duration and throughput.
 */
package com.evletor.rfm.handler;

import android.content.Context;

import com.evletor.log.RemoteLogger;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.Favorites;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.RecordStore;
import com.evletor.rfm.cache2.RequestInfo;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.json.JsonFile;
import com.evletor.rfm.json.Payload;
import com.evletor.util.FileUtils;
import com.evletor.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HandleAction {

    /**
     * Tag for log lines; the hex hash code tells apart output from different instances.
     */
    private final String tag = "HandleAction@" + Integer.toHexString(this.hashCode()); // 태그


    /**
     * Package-private, so instances can only be created from within this package.
     */
    HandleAction() {
        // Constructor
    }


    /**
     * Action codes in parameter "a"
     *
     * "c": copy to another location
     * "m": move to another location
     * "n": rename
     * "r": delete/remove
     * "s": toggle sharing of a path
     * "f": set/unset as favorite
     */
    public void handle(Context context, RequestInfo requestInfo, String path) {
        // Without an "a" parameter the request is dropped and nothing is written to the response
        // here.
        String function = requestInfo.getParameter("a"); // 요청
        if (null == function) {
            return; // bad request
        }

        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(this.tag, "handle: " + function + " " + path);
        }

        // Declared outside the try so the finally block can reset whichever Payload a branch
        // created; it stays null for "f", "s" and unknown codes.
        Payload payload = null;
        try {
            // Codes not listed fall out of the switch with no effect.
            switch (function) {
                case "c": // copy
                    payload = new Payload(new JsonFile(context)); // 종류
                    // The selection arrives as JSON in parameter "j": the source folder in
                    // payload.file.path and the entries in payload.file.items, of which only those
                    // marked selected are acted on.
                    payload.read(requestInfo.getParameter("j")); // 전달
                    copyFiles(context, path, payload); // 복사
                    break;

                case "m": // move
                    payload = new Payload(new JsonFile(context)); // 종류
                    payload.read(requestInfo.getParameter("j")); // 전달
                    moveFiles(context, path, payload); // 이동
                    break;

                case "n": // new/name
                    payload = new Payload(new JsonFile(context)); // 종류
                    payload.read(requestInfo.getParameter("j")); // 전달
                    // Parameter "r" carries the new name, which renameFile joins to the
                    // destination path.
                    renameFile(context, path, payload, requestInfo.getParameter("r")); // 이름변경
                    break;

                case "r": // remove/delete
                    payload = new Payload(new JsonFile(context)); // 종류
                    payload.read(requestInfo.getParameter("j")); // 전달
                    deleteFiles(context, payload); // 제거
                    break;

                case "f": // favorite
                    toggleFavorite(context, path);
                    break;

                case "s": // share
                    // Parameters "k" and "s" are used by toggleShare only when the path is not yet
                    // shared.
                    toggleShare(context, path, requestInfo.getParameter("k"), requestInfo.getParameter("s"));
                    break;
            }
        } finally {
            if (null != payload) {
                payload.reset(); // clean up
            }
        }
    }


    /* Private Methods */


    private void copyFiles(Context context, String xpath, Payload payload) {
        // Start time for the throughput log line; dataEnd is set only when logging is on.
        long dataEnd, dataStart = System.currentTimeMillis(); // for log
        // Filled by FileUtils.copyRecursive; later passed to updateAfterChange and summed for the
        // logged size.
        List<File> checked = new ArrayList<File>(); // 캐쉬
        try {
            StorageManager manager = StorageManager.getInstance(); // managed
            // origin is the source folder and base the destination folder; together they bound
            // where files may be read from and written to.
            File origin = manager.getFileFor(context, payload.file.path);
            File base = manager.getFileFor(context, xpath);
            for (Item source : payload.file.items) {
                if (true == source.selected) {
                    try {
                        // Paths are built by plain concatenation, so payload.file.path and xpath
                        // are expected to end with a separator.
                        File from = manager.getFileFor(context, payload.file.path + source.getName());
                        File to;
                        // A null item path keeps the source name under the destination; otherwise
                        // item.path is appended to xpath, giving a different target name or
                        // subpath.
                        if (null == source.path) {
                            // keep the original name
                            to = manager.getFileFor(context, xpath + source.getName());
                        } else {
                            // copy under the given path
                            to = manager.getFileFor(context, xpath + source.path);
                        }
                        // Items whose source leaves the origin folder or whose target leaves the
                        // base folder, for example through "..", are skipped without a log line.
                        if (isInside(origin, from) && isInside(base, to)) {
                            FileUtils.copyRecursive(from, to, checked);
                        }
                    } catch (IOException e) {
                        // A failure on one item is logged and the loop goes on with the next, so a
                        // copy can finish only in part.
                        RemoteLogger.verbose(this.tag, e.toString()); // There was an error
                    }
                }
            }

            // 변경을 반영
            manager.updateAfterChange(context, null, checked, true, true, null);

            // Recorded once per request, whether or not any item was copied.
            AnalyticsTracker.getInstance().trackEvent("file", "web_copy", null, null);

            // calculate copy bps
            if (RemoteLogger.isAvailable()) {
                dataEnd = System.currentTimeMillis(); // for log
                long size = 0L;
                for (File file : checked) {
                    size += file.length(); // copied size
                }
                // 8000 × bytes / milliseconds is bits per second: 1,000,000 bytes in 500 ms gives
                // 16,000,000, which formatSize scales by 1000 before "ps" is appended.
                RemoteLogger.verbose(this.tag, "copy: " + TextUtil.formatSize(size, 1000.0, 1, true) +
                    " " + (dataEnd - dataStart) + "ms " +
                    TextUtil.formatSize(8000.0 * (size) / (dataEnd - dataStart), 1000.0, 0, true) + "ps"
                );
            }
        } finally {
            // Emptied even if an exception escapes.
            checked.clear();
        }
    }

    /**
     * Same flow as copyFiles, but each item keeps its source name and there is no per-item catch,
     * so an exception while moving ends the whole loop.
     */
    private void moveFiles(Context context, String xpath, Payload payload) {
        long dataEnd, dataStart = System.currentTimeMillis(); // for log
        // checked collects the originals and copied the new files from FileUtils.moveFile; both go
        // to updateAfterChange, the originals in the slot copyFiles leaves null.
        List<File> checked = new ArrayList<File>(); // 원본
        List<File> copied = new ArrayList<File>(); // 복제본
        try {
            StorageManager manager = StorageManager.getInstance(); // managed
            File origin = manager.getFileFor(context, payload.file.path);
            File base = manager.getFileFor(context, xpath);
            for (Item source : payload.file.items) {
                if (true == source.selected) {
                    File from = manager.getFileFor(context, payload.file.path + source.getName());
                    File to = manager.getFileFor(context, xpath + source.getName());
                    // As in copyFiles, a source outside the payload folder or a target outside the
                    // destination is skipped.
                    if (isInside(origin, from) && isInside(base, to)) {
                        // move file
                        FileUtils.moveFile(from, to, checked, copied);
                    }
                }
            }

            // 변경을 반영
            manager.updateAfterChange(context, checked, copied, true, true, null);

            AnalyticsTracker.getInstance().trackEvent("file", "web_move", null, null);

            // calculate move bps
            if (RemoteLogger.isAvailable()) {
                dataEnd = System.currentTimeMillis(); // for log
                long size = 0L;
                // Throughput counts only the files in copied.
                for (File file : copied) {
                    size += file.length(); // copied size
                }
                RemoteLogger.verbose(this.tag, "move: " + TextUtil.formatSize(size, 1000.0, 1, true) +
                    " " + (dataEnd - dataStart) + "ms " +
                    TextUtil.formatSize(8000.0 * (size) / (dataEnd - dataStart), 1000.0, 0, true) + "ps"
                );
            }
        } finally {
            checked.clear();
            copied.clear();
        }
    }

    /**
     * Deletes each selected item, resolved by StorageManager.resolveFile under the payload folder,
     * and totals the byte counts FileUtils.deleteRecursive returns.
     */
    private void deleteFiles(Context context, Payload payload) {
        long dataEnd, dataStart = System.currentTimeMillis(); // for log
        long size = 0L; // deleted size
        // Filled by deleteRecursive and handed to updateAfterChange in the same slot copyFiles
        // uses for its copied files.
        List<File> deleted = new ArrayList<File>(); // 삭제본
        try {
            StorageManager manager = StorageManager.getInstance(); // managed
            for (Item source : payload.file.items) {
                if (true == source.selected) {
                    // remove the selected
                    size += FileUtils.deleteRecursive(
                        manager.resolveFile(context, payload.file.path, source), deleted
                    );
                }
            }

            // 변경을 반영
            manager.updateAfterChange(context, null, deleted, true, true, null);

            AnalyticsTracker.getInstance().trackEvent("file", "web_delete", null, null);

            // calculate delete bps
            if (RemoteLogger.isAvailable()) {
                dataEnd = System.currentTimeMillis(); // for log
                RemoteLogger.verbose(this.tag, "delete: " + TextUtil.formatSize(size, 1000.0, 1, true) +
                    " " + (dataEnd - dataStart) + "ms " +
                    TextUtil.formatSize(8000.0 * (size) / (dataEnd - dataStart), 1000.0, 0, true) + "ps"
                );
            }
        } finally {
            deleted.clear();
        }
    }

    /**
     * Renames only the first selected item: it is moved to xpath + name, and the loop ends after
     * that item whether the move succeeded or not.
     */
    private void renameFile(Context context, String xpath, Payload payload, String name) {
        long dataEnd, dataStart = System.currentTimeMillis(); // for log
        List<File> checked = new ArrayList<File>(); // 원본
        List<File> copied = new ArrayList<File>(); // 복제본
        try {
            StorageManager manager = StorageManager.getInstance(); // managed
            File base = manager.getFileFor(context, xpath);
            for (Item source : payload.file.items) {
                if (true == source.selected) {
                    // The target is built from the "r" parameter, not from the item's own name.
                    File to = manager.getFileFor(context, xpath + name);
                    // rename the first file
                    if (isInside(base, to) && FileUtils.moveFile(
                        manager.resolveFile(context, payload.file.path, source),
                        to,
                        checked, copied
                    )) {
                        // 변경을 반영
                        manager.updateAfterChange(context, checked, copied, true, false, null);

                        // Reached only when the target stays inside base and FileUtils.moveFile
                        // returns true; the update call above passes false as its fifth argument,
                        // unlike the other actions.
                        AnalyticsTracker.getInstance().trackEvent("file", "web_rename", null, null);
                    }
                    // Ends the loop after the first selected item, so any further selections are
                    // ignored.
                    break;
                }
            }

            // calculate rename bps
            if (RemoteLogger.isAvailable()) {
                dataEnd = System.currentTimeMillis(); // for log
                long size = 0L;
                for (File file : copied) {
                    size += file.length(); // copied size
                }
                RemoteLogger.verbose(this.tag, "rename: " + TextUtil.formatSize(size, 1000.0, 1, true) +
                    " " + (dataEnd - dataStart) + "ms " +
                    TextUtil.formatSize(8000.0 * (size) / (dataEnd - dataStart), 1000.0, 0, true) + "ps"
                );
            }
        } finally {
            checked.clear();
            copied.clear();
        }
    }

    /**
     * Tells whether target lies strictly below base once both are canonicalized, which resolves
     * ".." and symbolic links; a null on either side or an IOException yields false.
     */
    private boolean isInside(File base, File target) {
        if (null == base || null == target) {
            return false;
        }
        try {
            String basePath = base.getCanonicalPath();
            // The trailing separator stops sibling names from matching: with base "/data/x" the
            // prefix is "/data/x/", so "/data/xy/f" fails, and base itself fails too, since
            // "/data/x" does not start with "/data/x/".
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return target.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            RemoteLogger.verbose(this.tag, e.toString());
            return false;
        }
    }

    /**
     * Removes xpath from favorites if present, otherwise adds it, recording "web_sub" or "web_add"
     * to match.
     */
    private void toggleFavorite(Context context, String xpath) {
        if (true == Favorites.getInstance().isFavorite(context, xpath)) {
            // remove from favorites
            Favorites.getInstance().remove(context, xpath);

            AnalyticsTracker.getInstance().trackEvent("favorite", "web_sub", null, null);
        } else {
            // add to favorites
            Favorites.getInstance().add(context, xpath);

            AnalyticsTracker.getInstance().trackEvent("favorite", "web_add", null, null);
        }
    }

    /**
     * Toggles sharing the same way through RecordStore; key and cloud are used only when a new
     * record is added, and removal goes by path alone.
     */
    private void toggleShare(Context context, String path, String key, String cloud) {
        if (true == RecordStore.getInstance().hasPath(context, path)) {
            // remove records
            RecordStore.getInstance().removeByPath(context, path);

            AnalyticsTracker.getInstance().trackEvent("share", "web_sub", null, null);
        } else {
            // add to records
            RecordStore.getInstance().add(context, path, key, cloud);

            AnalyticsTracker.getInstance().trackEvent("share", "web_add", null, null);
        }
    }

}
