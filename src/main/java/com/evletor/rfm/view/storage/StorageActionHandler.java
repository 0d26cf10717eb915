/*
 * Runs copy, move, delete, rename, zip, unzip and export jobs, plus a timed walk over items, for
 * the host activity. Workers that take a MessageView read their items from its listener and stop
 * early once the view is no longer busy. They report progress through publishProgress, which posts
 * gauge updates to the host handler. The file workers spend the first half of the gauge on file
 * work and the second half on the StorageManager rescan. They reload the host listing only if the
 * side menu path has not changed since they started, and always dismiss the view one second later
 * from a finally block. checkRecursive and confirmOverwrite set or check the item flags that
 * copyFiles and moveFiles read.
 */
package com.evletor.rfm.view.storage;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.SystemClock;

import com.evletor.js.JsPredicate;
import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.media.MediaScanner;
import com.evletor.rfm.HostActivity;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.AppSettings;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.view.dialog.MultiSelectDialog;
import com.evletor.rfm.view.dialog.WarningDialog;
import com.evletor.rfm.view.message.MessageView;
import com.evletor.util.FileUtils;
import com.evletor.util.ShareUtil;
import com.evletor.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages workers for various activities such as file copy, delete and export.
 */
public class StorageActionHandler {

    /** Log tag associated to runtime messages. */
    private final String tag;

    /** Reference to host UI. */
    private final HostActivity host;


    /**
     * Takes the host whose handler carries every UI update and whose reloadStorage refreshes the
     * listing after a change.
     */
    public StorageActionHandler(HostActivity host) {
        super();
        // The hex hash code gives each instance its own tag, so log lines from two handlers can be
        // told apart.
        tag = "StorageAction@" + Integer.toHexString(hashCode());
        this.host = host;
    }

    //-------------------------------------------------------------------------------------------------------------
    // Utility methods
    //-------------------------------------------------------------------------------------------------------------

    private void publishProgress(final MessageView view, final float progress) {
        // Workers call this from the thread they run on; posting to the host handler makes the
        // gauge change run on that handler's thread, not the caller's.
        host.getHandler().post(new JsRunnable() {
            @Override
            protected void execute() {
                view.setGaugeWeight(progress);
            }
        });
    }

    /**
     * Posted through the host handler like publishProgress, so the reload runs on the handler's
     * thread after the worker's file changes are finished.
     */
    private void notifyChanged() {
        host.getHandler().post(new JsRunnable() {
            @Override
            protected void execute() {
                host.reloadStorage();
            }
        });
    }

    //-------------------------------------------------------------------------------------------------------------
    // Worker methods
    //-------------------------------------------------------------------------------------------------------------

    public boolean checkRecursive(List<Item> items, File dir, File targetPath) {
        // Returns true and shows a warning when dir, the destination, is one of the selected
        // directories or lies inside one, because such a copy or move would nest a folder in
        // itself. Returns false with no dialog in every other case, including when no item is a
        // directory.
        final String sourcePrefix = targetPath.getPath();
        final String targetPrefix = dir.getPath();
        // Quick outer filter: the item loop runs only when the destination path starts with the
        // targetPath text; otherwise no item can match and the method returns false.
        if (targetPrefix.startsWith(sourcePrefix)) {
            for (Item item : items) {
                final String itemPath = item.getFile().getPath();
                // Match whole path components only, so a sibling such as "dir2" is not taken for "dir"
                final boolean inside = targetPrefix.equals(itemPath)
                        || targetPrefix.startsWith(itemPath.endsWith(File.separator) ? itemPath : itemPath + File.separator);
                // Plain files never trigger the warning, even when their path matches.
                if (item.isDirectory() && inside) {
                    if (RemoteLogger.isAvailable()) {
                        RemoteLogger.verbose(tag, "recursive " + sourcePrefix + " " + targetPrefix);
                    }
                    final WarningDialog warningDialog = new WarningDialog(host);
                    warningDialog.show(dir.getName(), R.drawable.ic_icon_recursive, null);
                    warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                        }
                    });
                    warningDialog.show();
                    // Stops at the first match, so at most one warning is shown however many items
                    // qualify.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks the items from index, asking about each name clash in dir one dialog at a time, and
     * calls callback.test(items, dir) once every item has a checked flag or the user ends early.
     * Items whose name is free are marked checked without a dialog. Each dialog answer recurses
     * with index + 1. Control therefore returns before the user answers, and the callback runs
     * later from a dialog listener. With an empty list or index at or past the end, the callback
     * runs at once.
     */
    public void confirmOverwrite(final List<Item> items, final File dir, final int index, final JsPredicate callback) {
        if (index < items.size()) {
            final Item item = items.get(index);
            // A clash means a file or folder with the same name already exists in the destination
            // directory.
            if (new File(dir, item.getFile().getName()).exists()) {
                // The second argument is true only while more than one item remains, e.g. 3 items
                // at index 1 gives 1 < 2, so the dialog can offer its apply-to-all choice; at the
                // last item it does not.
                final MultiSelectDialog multiSelectDialog = new MultiSelectDialog(host, 1 < items.size() - index);
                multiSelectDialog.bindItem(item);
                multiSelectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                    }
                });
                multiSelectDialog.setListener(new MultiSelectDialog.ActionListener() {
                    @Override
                    public void onPrimaryAction() {
                        multiSelectDialog.dismiss();
                        // With "all" selected, every remaining item that clashes is skipped, so
                        // the callback can run at once.
                        if (multiSelectDialog.isAllSelected()) {
                            for (int i = index; i < items.size(); i++) {
                                items.get(i).checked = !new File(dir, items.get(i).getFile().getName()).exists();
                            }
                            callback.test(items, dir);
                        } else {
                            // Only this item is left out of the job, and the next clash gets its
                            // own dialog.
                            item.checked = false;
                            confirmOverwrite(items, dir, index + 1, callback);
                        }
                    }

                    @Override
                    public void onSecondaryAction() {
                        multiSelectDialog.dismiss();
                        // With the all toggle on, the checked flags set by onToggleAll stand for
                        // every remaining item, and the callback runs without further dialogs.
                        if (multiSelectDialog.isAllSelected()) {
                            callback.test(items, dir);
                        } else {
                            // This item stays in the job despite the clash, so the worker writes
                            // onto the existing name.
                            item.checked = true;
                            confirmOverwrite(items, dir, index + 1, callback);
                        }
                    }

                    @Override
                    public void onTertiaryAction() {
                        // Clears every flag from the current item onward, so only items already
                        // confirmed before index are processed when the callback runs.
                        for (int i = index; i < items.size(); i++) {
                            items.get(i).checked = false;
                        }
                        callback.test(items, dir);
                    }

                    @Override
                    public void onToggleAll() {
                        // Flipping the toggle marks all remaining items, clashing or not, with the
                        // toggle's new state before the user picks an action.
                        for (int i = index; i < items.size(); i++) {
                            items.get(i).checked = multiSelectDialog.isAllSelected();
                        }
                    }
                });
                multiSelectDialog.show();
            } else {
                // No clash, so the item is kept without asking.
                item.checked = true;
                confirmOverwrite(items, dir, index + 1, callback);
            }
        } else {
            // End of the list: every item has been decided and the callback gets the same list and
            // directory it was given.
            callback.test(items, dir);
        }
    }

    /**
     * Copies every checked item into targetDirectory, or, when it equals sessionDirectory, makes a
     * renamed duplicate beside the source. Each created file is collected so StorageManager can
     * rescan exactly those paths. An IOException on one item is logged and the loop goes on with
     * the rest, but the final gauge step and analytics event are skipped.
     */
    public void copyFiles(final MessageView view, final File targetDirectory, final File sessionDirectory) {
        final List<File> targetFiles = new ArrayList<File>();
        try {
            final String path = SideMenu.getInstance().getPath(); // Keep original path
            final boolean copyToSelf = targetDirectory.equals(sessionDirectory); // Check we are copying into the same directory
            final List<Item> items = view.getListener().getItems();
            final int size = items.size();
            int progress = 0;
            boolean failed = false;
            for (final Item item : items) {
                // The view leaves its busy state when the job is cancelled; the loop stops but the
                // collected files are still rescanned below.
                if (!view.isBusy()) {
                    break;
                }
                // Items left unchecked by confirmOverwrite are skipped and add nothing to the
                // progress count.
                if (!item.checked) {
                    continue;
                }
                progress++;
                // Example: with 4 items, the second checked one gives 0.5 * 2 / 4 = 0.25. The
                // divisor is the full list size, checked or not.
                final float weight = 0.5f * progress / size; // 0 - 0.5
                publishProgress(view, weight);

                try {
                    if (copyToSelf) { // Copying into the same directory
                        // uniqueFile with the " Copy" suffix supplies a new name beside the
                        // source, so the copy never lands on the file it reads from.
                        FileUtils.copyRecursive(item.getFile(), FileUtils.uniqueFile(item.getFile(), " Copy"), targetFiles);
                    } else {
                        FileUtils.copyRecursive(item.getFile(), targetDirectory, targetFiles);
                    }
                } catch (IOException e) {
                    // One failing item does not abort the job; the flag only suppresses the full
                    // gauge and the analytics event later.
                    RemoteLogger.error(tag, e);
                    failed = true;
                }
                if (items.isEmpty()) { // copying items was cleared
                    break;
                }
            }

            // Passes only the new files, with null for the removed list, because a copy leaves the
            // sources in place; the scan listener fills the second half of the gauge.
            StorageManager.getInstance().updateAfterChange(host, null, targetFiles, true, true, new MediaScanner.ScanProgressListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFileScanned(int total, int count, String path, Uri uri) {
                    if (0 < total) {
                        // Worked number: total 4 and count 1 gives 0.5 + 0.5 * 3 / 4 = 0.875. The
                        // guard on total avoids dividing by zero.
                        final float weight = 0.5f + 0.5f * (total - count) / total; // 0.5 - 1
                        publishProgress(view, weight);
                    }
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onCount(int count) {
                }
            });

            // Analytics is recorded only when no item failed.
            if (!failed) {
                // File copy successfully done
                publishProgress(view, 1);

                AnalyticsTracker.getInstance().trackEvent("file", "app_copy", null, null);
            }

            // If the user has navigated elsewhere while the job ran, the listing is not reloaded,
            // since it no longer shows the affected folder.
            if (path.equals(SideMenu.getInstance().getPath())) {
                // we are still in the same path, so we should notify changed
                notifyChanged();
            }

        } finally {
            // Runs whether the job finished, stopped early or threw, so the view is always
            // dismissed after the one-second delay.
            targetFiles.clear();
            view.dismiss(1000L);
        }
    }

    /**
     * Moves every checked item into targetDirectory under its own name. FileUtils.moveFile fills
     * two lists, the requested source paths and the new target paths, and both go to the rescan so
     * removed and added entries are updated. Unlike copyFiles, there is no failure flag, so the
     * full gauge and the analytics event always follow the loop.
     */
    public void moveFiles(final MessageView view, final File targetDirectory) {
        final List<File> requestedFiles = new ArrayList<File>();
        final List<File> targetFiles = new ArrayList<File>();
        try {
            final String path = SideMenu.getInstance().getPath(); // Keep original path
            final List<Item> items = view.getListener().getItems();
            final int size = items.size();
            int progress = 0;
            for (final Item item : items) {
                if (!view.isBusy()) {
                    break;
                }
                if (!item.checked) {
                    continue;
                }
                progress++;
                final float weight = 0.5f * progress / size; // 0 - 0.5
                publishProgress(view, weight);

                // The destination keeps the item's name; clashes must already be settled by
                // confirmOverwrite, since this call does not rename.
                FileUtils.moveFile(item.getFile(), new File(targetDirectory, item.getFile().getName()), requestedFiles, targetFiles);
                if (items.isEmpty()) { // moving items was cleared
                    break;
                }
            }

            // Both lists are passed here, where copyFiles passes null for the first one.
            StorageManager.getInstance().updateAfterChange(host, requestedFiles, targetFiles, true, true, new MediaScanner.ScanProgressListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFileScanned(int total, int count, String path, Uri uri) {
                    if (0 < total) {
                        final float weight = 0.5f + 0.5f * (total - count) / total; // 0.5 - 1
                        publishProgress(view, weight);
                    }
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onCount(int count) {
                }
            });

            // File move successfully done
            publishProgress(view, 1);

            // Recorded even when the loop was cancelled part way.
            AnalyticsTracker.getInstance().trackEvent("file", "app_move", null, null);

            if (path.equals(SideMenu.getInstance().getPath())) {
                // we are still in the same path, so we should notify changed
                notifyChanged();
            }

        } finally {
            requestedFiles.clear();
            targetFiles.clear();
            view.dismiss(1000L);
        }
    }

    /**
     * Deletes every item in the listener's list recursively; unlike copy and move it ignores the
     * checked flags. Every deleted path is collected and handed to the rescan so the media store
     * drops those entries.
     */
    public void deleteFiles(final MessageView view) {
        List<File> requestedFiles = new ArrayList<File>();
        try {
            final String path = SideMenu.getInstance().getPath(); // Keep original path
            final List<Item> items = view.getListener().getItems();
            final int size = items.size();
            int progress = 0;
            for (final Item item : items) {
                if (!view.isBusy()) {
                    break;
                }
                // The counter advances for every item, so with 5 items the third gives 0.5 * 3 / 5
                // = 0.3.
                progress++;
                final float weight = 0.5f * progress / size; // 0 - 0.5
                publishProgress(view, weight);

                // Collects each removed file or folder into requestedFiles as it goes, including
                // the contents of directories.
                FileUtils.deleteRecursive(item.getFile(), requestedFiles);
                if (items.isEmpty()) { // deleting items was cleared
                    break;
                }
            }

            // The deleted paths go in the slot the other workers use for new files, with null
            // before them.
            StorageManager.getInstance().updateAfterChange(host, null, requestedFiles, true, true, new MediaScanner.ScanProgressListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFileScanned(int total, int count, String path, Uri uri) {
                    if (0 < total) {
                        final float weight = 0.5f + 0.5f * (total - count) / total; // 0.5 - 1
                        publishProgress(view, weight);
                    }
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onCount(int count) {
                }
            });

            // File delete successfully done
            publishProgress(view, 1);

            AnalyticsTracker.getInstance().trackEvent("file", "app_delete", null, null);

            if (path.equals(SideMenu.getInstance().getPath())) {
                // we are still in the same path, so we should notify changed
                notifyChanged();
            }

        } finally {
            requestedFiles.clear();
            view.dismiss(1000L);
        }
    }

    /**
     * Renames one file by moving it from sourceFile to targetFile. The gauge jump, rescan,
     * analytics event and listing reload all happen only when the move reports success; on failure
     * the view is still dismissed.
     */
    public void renameFiles(final MessageView view, final File sourceFile, final File targetFile) {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "onRename: " + sourceFile + " " + targetFile);
        }
        final List<File> requestedFiles = new ArrayList<File>();
        final List<File> targetFiles = new ArrayList<File>();
        try {
            final String path = SideMenu.getInstance().getPath(); // Keep original path
            // The same move helper as moveFiles, so a rename can also change the parent directory
            // if targetFile lies elsewhere.
            final boolean success = FileUtils.moveFile(sourceFile, targetFile, requestedFiles, targetFiles);
            if (success) {
                // Partial progress
                publishProgress(view, 0.5f);

                StorageManager.getInstance().updateAfterChange(host, requestedFiles, targetFiles, true, false, new MediaScanner.ScanProgressListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFileScanned(int total, int count, String path, Uri uri) {
                        if (0 < total) {
                            final float weight = 0.5f + 0.5f * (total - count) / total; // 0.5 - 1
                            publishProgress(view, weight);
                        }
                    }

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onCount(int count) {
                    }
                });

                // Rename successfully done
                publishProgress(view, 1f);

                AnalyticsTracker.getInstance().trackEvent("file", "app_rename", null, null);

                if (path.equals(SideMenu.getInstance().getPath())) {
                    // we are still in the same path, so we should notify changed
                    notifyChanged();
                }
            }

        } finally {
            requestedFiles.clear();
            targetFiles.clear();
            view.dismiss(1000L);
        }
    }

    /**
     * Packs every item in the list into one new zip archive inside targetPath. It names the
     * archive, zips with progress over the first half of the gauge, then rescans the new archive.
     * An IOException from zipping is logged and skips everything after it except the dismiss.
     */
    public void zipFiles(final MessageView view, final File targetPath) {
        String prefix = null;
        final List<File> requestedFiles = new ArrayList<File>();
        final List<File> targetFiles = new ArrayList<File>();
        try {
            final String path = SideMenu.getInstance().getPath(); // Keep original path
            final List<Item> items = view.getListener().getItems();
            // With several items the archive takes the target directory's display name; with
            // exactly one, prefix stays null and the loop below names it after that item.
            if (1 < items.size()) {
                prefix = FileUtils.getDisplayName(targetPath);
            }
            for (final Item item : items) {
                if (!view.isBusy()) {
                    // Returning here still runs the finally block, so a cancelled zip writes
                    // nothing but the view is dismissed.
                    return;
                }
                requestedFiles.add(item.getFile());
                if (null == prefix) { // Use first selected item as prefix
                    prefix = FileUtils.getDisplayName(item.getFile());
                }
                if (items.isEmpty()) { // zipping items was cleared
                    break;
                }
            }

            // The empty suffix lets uniqueFile pick a free name only if prefix plus ".zip" already
            // exists, so an older archive is never written over.
            final File targetFile = FileUtils.uniqueFile(new File(targetPath, prefix + ".zip"), "");
            ZipUtils.zipFiles(targetPath, requestedFiles, targetFile, new JsPredicate() {
                @Override
                public boolean test(Object... args) {
                    // ZipUtils passes two Integers, the total and the number done; they are
                    // unboxed to float so the ratio is not integer division. Example: 10 entries
                    // with 3 done gives 0.5 * 3 / 10 = 0.15.
                    final float count = (Integer) args[0];
                    final float progress = (Integer) args[1];
                    final float weight = 0.5f * progress / count;
                    publishProgress(view, weight);
                    return false;
                }
            });
            // The archive is the only new file the rescan needs to see.
            targetFiles.add(targetFile);

            StorageManager.getInstance().updateAfterChange(host, null, targetFiles, true, true, new MediaScanner.ScanProgressListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFileScanned(int total, int count, String path, Uri uri) {
                    if (0 < total) {
                        final float weight = 0.5f + 0.5f * (total - count) / total; // 0.5 - 1
                        publishProgress(view, weight);
                    }
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onCount(int count) {
                }
            });

            // File zip successfully done
            publishProgress(view, 1);

            AnalyticsTracker.getInstance().trackEvent("file", "app_zip", null, null);

            if (path.equals(SideMenu.getInstance().getPath())) {
                // we are still in the same path, so we should notify changed
                notifyChanged();
            }

        } catch (IOException e) {
            RemoteLogger.error(tag, e);
        } finally {
            requestedFiles.clear();
            targetFiles.clear();
            view.dismiss(1000L);
        }
    }

    /**
     * Extracts the first item in the list into a new folder in targetPath named after the
     * archive's display name. Extraction and rescan run only if that folder could be created. An
     * empty list throws from get(0); the finally block still dismisses the view.
     */
    public void unzipFiles(final MessageView view, final File targetPath) {
        final List<File> targetFiles = new ArrayList<File>();
        try {
            final String path = SideMenu.getInstance().getPath(); // Keep original path
            // Only the first item is used; any further items in the list are ignored.
            final Item item = view.getListener().getItems().get(0);

            final File targetFile = FileUtils.uniqueFile(new File(targetPath, FileUtils.getDisplayName(item.getFile())), "");
            // uniqueFile gives a fresh folder name, so mkdir succeeding means the archive unpacks
            // into an empty directory and never over existing files.
            if (targetFile.mkdir()) {
                ZipUtils.unzip(item.getFile(), targetFile, targetFiles, new JsPredicate() {
                    @Override
                    public boolean test(Object... args) {
                        final float count = (Integer) args[0];
                        final float progress = (Integer) args[1];
                        final float weight = 0.5f * progress / count;
                        publishProgress(view, weight);
                        return false;
                    }
                });

                StorageManager.getInstance().updateAfterChange(host, null, targetFiles, true, true, new MediaScanner.ScanProgressListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFileScanned(int total, int count, String path, Uri uri) {
                        if (0 < total) {
                            final float weight = 0.5f + 0.5f * (total - count) / total; // 0.5 - 1
                            publishProgress(view, weight);
                        }
                    }

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onCount(int count) {
                    }
                });

                // File unzip successfully done
                publishProgress(view, 1);
            }

            // These steps sit outside the mkdir branch, so they run whether or not anything was
            // extracted.
            AnalyticsTracker.getInstance().trackEvent("file", "app_unzip", null, null);

            if (path.equals(SideMenu.getInstance().getPath())) {
                // we are still in the same path, so we should notify changed
                notifyChanged();
            }

        } catch (IOException e) {
            RemoteLogger.error(tag, e);
        } finally {
            targetFiles.clear();
            view.dismiss(1000L);
        }
    }

    /**
     * Gathers files for the selected items and hands them to the platform share flow. It returns
     * the share helper's result, or false when nothing was gathered. Runs synchronously with no
     * MessageView or progress, and the list is cleared in finally once sharing has been requested.
     */
    public boolean exportFiles(final HostActivity context, final List<Item> items, final SideMenu.SectionType sectionType) {
        final List<File> targetFiles = new ArrayList<File>();
        try {
            final AppSettings appSettings = AppSettings.getInstance();
            final StorageManager storageManager = StorageManager.getInstance();
            for (final Item item : items) {
                // Kinds without a case, such as MENU, add nothing.
                switch (item.kind) {
                    case ALBUM:
                        // Album items are expanded through StorageManager by their package name,
                        // with the media kind taken from the current section. DOCUMENT passes an
                        // empty kind string, and any other section adds nothing.
                        switch (sectionType) {
                            case IMAGE:
                                storageManager.listFilesByKind(host, targetFiles, item.packageName, "image");
                                break;
                            case AUDIO:
                                storageManager.listFilesByKind(host, targetFiles, item.packageName, "audio");
                                break;
                            case VIDEO:
                                storageManager.listFilesByKind(host, targetFiles, item.packageName, "video");
                                break;
                            case DOCUMENT:
                                storageManager.listFilesByKind(host, targetFiles, item.packageName, "");
                                break;
                        }
                        break;
                    case FILE:
                        if (item.isDirectory()) {
                            // Directory items are expanded through collectFiles, whose last
                            // argument comes from the per-section level setting in AppSettings.
                            FileUtils.collectFiles(targetFiles, item.getFile(), true, false, true, appSettings.isLevelSet(sectionType));
                        } else {
                            targetFiles.add(item.getFile());
                        }
                        break;
                    case APK:
                        targetFiles.add(item.getFile());
                        break;
                }
            }
            AnalyticsTracker.getInstance().trackEvent("file", "app_export", null, null);
            // A single file is shared with the first item's MIME type. Several files are shared
            // together as a URI list with an empty type, and the caption shows the count, e.g. the
            // exporting text followed by 3 and the files text.
            if (1 == targetFiles.size()) {
                final File sourceFile = targetFiles.get(0);
                final String text = LocaleManager.getInstance().getString(R.string.exporting) + " " + sourceFile.getName();
                return ShareUtil.shareFile(context, null, Uri.fromFile(sourceFile), items.get(0).getMimeType(), text);
            } else if (0 < targetFiles.size()) {
                final ArrayList<Uri> uriList = new ArrayList<Uri>();
                for (final File sourceFile : targetFiles) {
                    uriList.add(Uri.fromFile(sourceFile));
                }
                final String text = LocaleManager.getInstance().getString(R.string.exporting) + " " + targetFiles.size() + LocaleManager.getInstance().getString(R.string.files);
                return ShareUtil.shareFiles(context, text, uriList, "", text);
            } else {
                // Nothing to share, so no share request is made.
                return false;
            }
        } finally {
            targetFiles.clear();
        }
    }

    /**
     * Steps through every item, showing each one in the view and advancing the gauge across the
     * full 0 to 1 range. The thread is held for ten seconds between items with SystemClock.sleep,
     * so the caller's thread blocks for the whole run.
     */
    public void processItems(final MessageView view) {
        try {
            final List<Item> items = view.getListener().getItems();
            final int size = items.size();
            int progress = 0;
            for (final Item item : items) {
                if (!view.isBusy()) {
                    break;
                }
                progress++;
                // Cast to float before dividing so the ratio is fractional, e.g. item 2 of 4 gives
                // 0.5.
                final float weight = (float) progress / size; // 0 - 1
                publishProgress(view, weight);

                // Update view
                host.getHandler().post(new JsRunnable() {
                    @Override
                    protected void execute() {
                        view.setItem(item);
                    }
                });

                // Wait before the next item
                SystemClock.sleep(10000);

                if (items.isEmpty()) { // processing items was cleared
                    break;
                }
            }
        } finally {
            // Dismissed after the delay even if the loop was cancelled or threw.
            view.dismiss(1000L);
        }
    }
}
