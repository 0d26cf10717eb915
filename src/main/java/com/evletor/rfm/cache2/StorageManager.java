/*
 * Acts as the one shared hub for device storage. It owns seven caches: four album caches for
 * video, audio, image and other files, plus favorites, recent apps and recent files. It also
 * pushes files through MediaScanner and keeps cached total and free space. When rescanMedia,
 * updateAfterChange or a successful refreshFile has scanned files and refreshed the caches they
 * affect, it calls notifyStorageUpdated, which re-reads space and sends a local STORAGE_UPDATED
 * broadcast. resolveItem and createItem turn path strings into Item objects, following favorite
 * and share records recursively. performAction and checkAction vet actions against the cached free
 * space, so that value must have been refreshed for the space checks to mean anything.
 */
package com.evletor.rfm.cache2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.support.v4.content.LocalBroadcastManager;

import com.evletor.database.UsageTracker;
import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.media.MediaAlbum;
import com.evletor.media.MediaColumn;
import com.evletor.media.MediaScanner;
import com.evletor.media.MimeTypes;
import com.evletor.rfm.MainController;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.FavoriteRecord;
import com.evletor.rfm.item.Favorites;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ItemAlbum;
import com.evletor.rfm.item.ItemApk;
import com.evletor.rfm.item.ItemFile;
import com.evletor.rfm.item.ItemMenu;
import com.evletor.rfm.item.ItemNull;
import com.evletor.rfm.item.RecordStore;
import com.evletor.rfm.item.ScanManager;
import com.evletor.rfm.item.ShareRecord;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.cache.AudioAlbumCache;
import com.evletor.rfm.cache.FavoritesCache;
import com.evletor.rfm.cache.FileAlbumCache;
import com.evletor.rfm.cache.ImageAlbumCache;
import com.evletor.rfm.cache.RecentAppsCache;
import com.evletor.rfm.cache.RecentFilesCache;
import com.evletor.rfm.cache.VideoAlbumCache;
import com.evletor.util.FileUtils;
import com.evletor.util.PackageUtils;
import com.evletor.util.TextUtil;
import com.evletor.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StorageManager {

    /**
     * Created eagerly when the class loads; with the private constructor this is the only
     * instance, and getInstance hands it out.
     */
    private static StorageManager INSTANCE = new StorageManager();

    /**
     * Carries the instance's hash in hex and is used by the warning and debug calls in resolvePath
     * and createItem and the verbose log in performAction.
     */
    private final String logTag = "SDCard@" + Integer.toHexString(this.hashCode());

    /**
     * Last total space seen by refreshTotalSpace, 0 until the first refresh; volatile so a value
     * written by one thread is seen by readers on others.
     */
    private volatile long totalSpaceCache;
    /**
     * Last free space seen by refreshFreeSpace and read by hasInsufficientSpace; it stays 0 until
     * the first refresh, so before that any positive size counts as too large.
     */
    private volatile long freeSpaceCache;

    /**
     * Album cache for video files, refreshed by the scan paths and compared against in
     * listFilesInCategory.
     */
    private final VideoAlbumCache videos = new VideoAlbumCache();

    private final AudioAlbumCache audios = new AudioAlbumCache();

    private final ImageAlbumCache images = new ImageAlbumCache();

    /**
     * Album cache for files that fall in none of the video, audio or image kinds.
     */
    private final FileAlbumCache documents = new FileAlbumCache();

    private final FavoritesCache favorites = new FavoritesCache();

    private final RecentAppsCache apps = new RecentAppsCache();

    /**
     * Recent-files cache; its addFile also returns the category code that refreshFile switches on.
     */
    private final RecentFilesCache folders = new RecentFilesCache();

    private StorageManager() {
    }

    public static StorageManager getInstance() {
        return INSTANCE;
    }

    /**
     * The getters return the held cache objects themselves, so callers share state with this
     * manager.
     */
    public VideoAlbumCache getVideos() {
        return this.videos;
    }

    public AudioAlbumCache getAudios() {
        return this.audios;
    }

    public ImageAlbumCache getImages() {
        return this.images;
    }

    public FileAlbumCache getDocuments() {
        return this.documents;
    }

    public FavoritesCache getFavorites() {
        return this.favorites;
    }

    public RecentAppsCache getApps() {
        return this.apps;
    }

    public RecentFilesCache getFolders() {
        return this.folders;
    }

    /**
     * Compares against the cached free space without reading the disk, so the answer is only as
     * fresh as the last refreshFreeSpace or notifyStorageUpdated call. Example: with 1000 bytes
     * cached, an estimate of 1001 gives true and 1000 gives false.
     */
    private boolean hasInsufficientSpace(long estimatedSize) {
        return this.freeSpaceCache < estimatedSize;
    }

    /**
     * Buckets the stored launch count and sends it as the event label, while buildReportParams
     * packs the same bucket together with the cache sizes into the value string.
     */
    public void reportLaunch(Context context) {
        String str = AnalyticsTracker.bucketize(UsageTracker.getInstance().getCount(context, "launch"));
        AnalyticsTracker.getInstance().trackEvent("launch", str, buildReportParams(str), 0L);
    }

    /**
     * Builds one "cnt=" string of underscore-separated tagged buckets: launches, weeks since
     * install, four album sizes, then the counts of favorites, recent folders and recent apps. The
     * tags "_f" and "_a" each appear twice, so field order, not the tag, tells them apart.
     */
    private String buildReportParams(String launchBucket) {
        // Weeks are rounded up by adding 6 before the integer division: 0 days gives (6+0)/7 = 0,
        // 1 day gives 1, 7 days gives 1 and 8 days gives 2.
        return "cnt=l"
                + launchBucket
                + "_w"
                + ((6L + UsageTracker.getInstance()
                        .daysSinceInstall()) / 7L)
                + "_v"
                + AnalyticsTracker.bucketize(videos.getTotalSize())
                + "_a"
                + AnalyticsTracker.bucketize(audios.getTotalSize())
                + "_i"
                + AnalyticsTracker.bucketize(images.getTotalSize())
                + "_d"
                + AnalyticsTracker.bucketize(documents.getTotalSize())
                + "_f"
                + AnalyticsTracker.bucketize(favorites.getCount())
                + "_f"
                + AnalyticsTracker.bucketize(folders.getCount())
                + "_a"
                + AnalyticsTracker.bucketize(apps.getCount());
    }

    /**
     * Full rescan. ScanManager scans its default directories and collects files, that list is
     * scanned with progress, and then every cache is refreshed and the broadcast sent. Returns the
     * number of collected files. If collecting or scanning throws, the list is still cleared, but
     * no cache is refreshed and the exception reaches the caller.
     */
    public int rescanMedia(Context context,
            MediaScanner.ScanProgressListener progressListener, boolean refreshUi) {
        List<File> files = new ArrayList<>();
        int count;
        try {
            ScanManager.getInstance().scanDefaultDirs(context);
            ScanManager.getInstance().collectFiles(context, files, false);
            // The count is taken here because the finally block empties the list afterwards.
            count = files.size();
            MediaScanner.scanFilesWithProgress(context, files, true, progressListener);
        } finally {
            files.clear();
        }
        // The four album caches always refresh with true, while favorites, recent apps and recent
        // files follow the caller's refreshUi flag.
        this.videos.refresh(context, true);
        this.audios.refresh(context, true);
        this.images.refresh(context, true);
        this.documents.refresh(context, true);
        this.favorites.refresh(context, refreshUi);
        this.apps.refresh(context, refreshUi);
        this.folders.refresh(context, refreshUi);
        // Runs only after all seven caches are refreshed, so listeners reacting to the broadcast
        // read updated caches.
        notifyStorageUpdated(context);
        if (RemoteLogger.isAvailable()) {
            onStorageChanged();
        }
        return count;
    }

    /**
     * Scans one file with the given MIME type and waits, passing MediaScanner.scanAndWait's result
     * through unchanged.
     */
    public boolean scanFile(Context context, File file,
            String mimeType,
            MediaScannerConnection.OnScanCompletedListener l) {
        return MediaScanner.scanAndWait(context, file, mimeType, false, l);
    }

    /**
     * Creates dirName directly under file and registers it. Returns false for a null or empty
     * name, an existing folder, or a failed mkdir. mkdir makes only the last level, so the parent
     * must already exist.
     */
    public boolean createFolder(Context context, File file,
            String dirName,
            boolean batchMode) {
        if (dirName != null && !dirName.isEmpty()) {
            File folder = new File(file, dirName);
            if (!folder.exists() && folder.mkdir()) {
                // The new folder is scanned with an empty MIME type before it is added to the
                // recent-files cache.
                MediaScanner.scanAndWait(context, folder, "", false, null);
                // In batch mode the recent-files update runs on a fresh thread and the method
                // returns true without waiting for that thread to finish.
                if (batchMode) {
                    new Thread(new JsRunnable() {
                        @Override
                        protected void execute() {
                            StorageManager.this.folders.addFile(context, folder);
                        }
                    }).start();
                } else {
                    this.folders.addFile(context, folder);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Scans one file with a MIME type guessed from its path, adds it to the recent-files cache,
     * and refreshes only the album cache that matches the code the cache returns. A failed scan
     * returns false and leaves every cache and the broadcast untouched.
     */
    public boolean refreshFile(Context context, File file) {
        String mimeType = MimeTypes.guessMimeType(file.getPath());
        if (!MediaScanner.scanAndWait(context, file, mimeType, true, null)) {
            return false;
        }
        // The recent-files cache reports which category the file belongs to
        switch (this.folders.addFile(context, file)) {
            // Codes "0" and "4" both refresh the documents cache; an unmatched code refreshes no
            // album but still broadcasts below.
            case "0":
            case "4":
                this.documents.refresh(context, true);
                break;
            case "1":
                this.images.refresh(context, true);
                break;
            case "2":
                this.audios.refresh(context, true);
                break;
            case "3":
                this.videos.refresh(context, true);
                break;
            default:
                break;
        }
        notifyStorageUpdated(context);
        return true;
    }

    /**
     * Rescans the files touched by a change set; both lists feed a single scan list through
     * collectMissingFiles. Caches are refreshed only when the scan reports success and rescan is
     * true. The broadcast is sent either way, and the list is cleared even if something throws.
     */
    public void updateAfterChange(Context context, List<File> removed, List<File> added, boolean rescan, boolean forceScan,
            MediaScanner.ScanProgressListener progressListener) {
        List<File> files = new ArrayList<>();
        try {
            MediaScanner.collectMissingFiles(context, removed, files, false);
            MediaScanner.collectMissingFiles(context, added, files, false);

            if (MediaScanner.scanFilesWithProgress(context, files, rescan, progressListener) && rescan) {
                TypeFlags types = new TypeFlags();
                // Looks up each file's MIME type and records its kind, stopping once all four
                // kinds are set because later files cannot add a flag. Example: a video then an
                // image sets two flags and the loop goes on; it ends only when audio and other
                // have also been seen.
                for (File file : files) if (types.recordType(MimeTypes.queryMimeType(context, file))) break;
                // forceScan reaches only the album caches; the recent-files cache below always
                // refreshes with true.
                if (types.videoFlag) this.videos.refresh(context, forceScan);
                if (types.audioFlag) this.audios.refresh(context, forceScan);
                if (types.imageFlag) this.images.refresh(context, forceScan);
                if (types.otherFlag) this.documents.refresh(context, forceScan);
                this.folders.refresh(context, true);
                // When home favorites are on, the favorites cache is refreshed. Otherwise only
                // the Favorites store is refreshed.
                if (SettingsStore.getInstance().isHomeFavoritesEnabled(context)) {
                    this.favorites.refresh(context, true);
                } else {
                    Favorites.getInstance().refresh(context);
                }
                RecordStore.getInstance().removeMissing(context);
            }
            notifyStorageUpdated(context);
        } finally {
            files.clear();
        }
    }

    /**
     * Space caches are re-read before the broadcast so that space checks made in response see the
     * new values; each refresh also marks MainController updated if its value changed.
     */
    private void notifyStorageUpdated(Context context) {
        refreshTotalSpace();
        refreshFreeSpace();
        // Goes only to in-process receivers registered with LocalBroadcastManager, carrying
        // STORAGE_UPDATED under the server-event action key.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.evletor.rfm.free.SERVER_EVENT")
                .putExtra(AppConstants.ServerEvent.getActionKey(), AppConstants.ServerEvent.STORAGE_UPDATED));
    }

    private static void onStorageChanged() {
    }

    /**
     * Reads the external storage directory's total space, stores it and returns it. markUpdated
     * fires only when the value differs from the cached one, so repeated calls with no change mark
     * nothing. File.getTotalSpace gives 0 when the path does not exist.
     */
    public long refreshTotalSpace() {
        long totalSpace = FileUtils.externalStorageDir.getTotalSpace();
        if (totalSpace != this.totalSpaceCache) {
            this.totalSpaceCache = totalSpace;
            MainController.getInstance().markUpdated();
        }
        return this.totalSpaceCache;
    }

    /**
     * Same pattern for free space; this is the value hasInsufficientSpace compares against.
     */
    public long refreshFreeSpace() {
        long freeSpace = FileUtils.externalStorageDir.getFreeSpace();
        if (freeSpace != this.freeSpaceCache) {
            this.freeSpaceCache = freeSpace;
            MainController.getInstance().markUpdated();
        }
        return this.freeSpaceCache;
    }

    /**
     * Reports the video cache's stored total without rescanning; the other three size getters
     * follow the same pattern.
     */
    public long getVideosSize() {
        return this.videos.getTotalSpace();
    }

    public long getAudiosSize() {
        return this.audios.getTotalSpace();
    }

    public long getImagesSize() {
        return this.images.getTotalSpace();
    }

    public long getDocumentsSize() {
        return this.documents.getTotalSpace();
    }

    /**
     * Fills and returns the caller's own list, always recursively; "audio", "image" and "video"
     * each choose a collector, and any other kind string falls back to collectFiles.
     */
    public List<File> listFilesByKind(Context context, List<File> files,
            String filter,
            String kind) {
        switch (kind) {
            case "audio":
                MediaScanner.collectAudio(context, filter, true, files);
                break;
            case "image":
                MediaScanner.collectImages(context, filter, true, files);
                break;
            case "video":
                MediaScanner.collectVideos(context, filter, true, files);
                break;
            default:
                MediaScanner.collectFiles(context, filter, true, files);
                break;
        }
        return files;
    }

    /**
     * Maps a side-menu section to a category listing. DOCUMENT passes "", which takes the default
     * branch of listFilesInCategory, and any other section yields a new empty list.
     */
    public List<File> listFilesByType(Context context,
            SideMenu.SectionType section,
            String filter,
            boolean flag) {
        switch (section) {
            case AUDIO:
                return listFilesInCategory(context, filter, "audio", flag);
            case DOCUMENT:
                return listFilesInCategory(context, filter, "", flag);
            case IMAGE:
                return listFilesInCategory(context, filter, "image", flag);
            case VIDEO:
                return listFilesInCategory(context, filter, "video", flag);
            default:
                return new ArrayList<>();
        }
    }

    /**
     * Collects files of one media type into a new list. With a null filter the listing is
     * complete, so the summed file lengths are compared with the cache's stored total, and a
     * mismatch triggers a refresh with false. Filtered listings are partial and skip the check.
     * Example: unfiltered audio files of 100 and 250 bytes sum to 350, so an audio cache holding
     * 300 is refreshed.
     */
    public List<File> listFilesInCategory(Context context, String filter,
            String mediaType,
            boolean recursive) {
        switch (mediaType) {
            case "audio": {
                List<File> audioFiles = MediaScanner.collectAudio(context, filter, recursive, new ArrayList<File>());
                if (filter == null) {
                    long totalSize = 0;
                    for (File file : audioFiles) {
                        totalSize += file.length();
                    }
                    if (totalSize != this.audios.getTotalSpace()) {
                        this.audios.refresh(context, false);
                    }
                }
                return audioFiles;
            }
            case "video": {
                List<File> videoFiles = MediaScanner.collectVideos(context, filter, recursive, new ArrayList<File>());
                if (filter == null) {
                    long totalSize = 0;
                    for (File file : videoFiles) {
                        totalSize += file.length();
                    }
                    if (totalSize != this.videos.getTotalSpace()) {
                        this.videos.refresh(context, false);
                    }
                }
                return videoFiles;
            }
            case "image": {
                List<File> imageFiles = MediaScanner.collectImages(context, filter, recursive, new ArrayList<File>());
                if (filter == null) {
                    long totalSize = 0;
                    for (File file : imageFiles) {
                        totalSize += file.length();
                    }
                    if (totalSize != this.images.getTotalSpace()) {
                        this.images.refresh(context, false);
                    }
                }
                return imageFiles;
            }
            // Any type other than "audio", "video" or "image" lists all files and is checked
            // against the documents cache.
            default:
                List<File> fileList = MediaScanner.collectFiles(context, filter, recursive, new ArrayList<File>());
                if (filter == null) {
                    long totalSize = 0;
                    for (File file : fileList) {
                        totalSize += file.length();
                    }
                    if (totalSize != this.documents.getTotalSpace()) {
                        this.documents.refresh(context, false);
                    }
                }
                return fileList;
        }
    }

    /**
     * Returns the album list for one of the four media sections; every other section gives null,
     * so callers must check.
     */
    public List<MediaAlbum> getMediaList(SideMenu.SectionType section, boolean includeHidden) {
        switch (section) {
            case AUDIO:
                return this.audios.getItems(includeHidden);
            case DOCUMENT:
                return this.documents.getItems(includeHidden);
            case IMAGE:
                return this.images.getItems(includeHidden);
            case VIDEO:
                return this.videos.getItems(includeHidden);
            default:
                return null;
        }
    }

    /**
     * Looks up one album by name in the section's cache; non-media sections give null, which
     * createItem treats as not found.
     */
    public MediaAlbum getMediaItem(SideMenu.SectionType section, String name) {
        switch (section) {
            case AUDIO:
                return this.audios.findItem(name);
            case DOCUMENT:
                return this.documents.findItem(name);
            case IMAGE:
                return this.images.findItem(name);
            case VIDEO:
                return this.videos.findItem(name);
            default:
                return null;
        }
    }

    /**
     * Returns a duration from the media store. It is 0 when the file's type is neither video nor
     * audio, the path has no row, or the stored type is neither "3" nor "2".
     */
    public long getFileDuration(Context context, File file) {
        long durationValue = 0L;
        switch (MimeTypes.getFileMediaType(file)) {
            case "video":
            case "audio": {
                // The general file store is queried first to read media_type, which decides
                // whether the video or the audio store is asked for the duration.
                Cursor cursor = MediaScanner.FileStore.queryByPath(context, file);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            String storedType = MediaScanner.getStringColumn(cursor, "media_type");
                            if (storedType == null) {
                                storedType = "";
                            }
                            switch (storedType) {
                                // "3" re-queries the video store; the first cursor is closed
                                // before being replaced so it is not leaked.
                                case "3":
                                    cursor.close();
                                    cursor = MediaScanner.VideoStore.queryByPath(context, file);
                                    if (cursor.moveToFirst()) {
                                        durationValue = (Long) MediaColumn.getValueOrDefault(cursor, "duration", 0L);
                                        break;
                                    }
                                    // no row in the video store: try the audio store instead
                                case "2":
                                    // The finally below closes whichever cursor is current, so
                                    // each branch closes only the one it replaces.
                                    cursor.close();
                                    cursor = MediaScanner.AudioStore.queryByPath(context, file);
                                    if (cursor.moveToFirst()) {
                                        durationValue = (Long) MediaColumn.getValueOrDefault(cursor, "duration", 0L);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
                break;
            }
            default:
                break;
        }
        return durationValue;
    }

    /**
     * Returns element 1 of the path split on "/", or null for a null, empty or one-piece path. A
     * leading slash shifts the result: "video/Camera" gives "Camera" but "/video/Camera" gives
     * "video". split drops trailing empty pieces, so "video/" gives null.
     */
    public static String getSecondSegment(String path) {
        if (path != null && !path.isEmpty()) {
            String[] segments = path.split("/");
            if (1 < segments.length) {
                return segments[1];
            }
        }
        return null;
    }

    /**
     * Paths may end in "name!=0x&lt;id&gt;"; such a path is resolved through the media store id.
     */
    public String resolvePath(Context context, String path) {
        // Only the last segment is examined: "music/song!=0x42" splits into "song" and "42", and
        // the lookup gets id 42 with name "song".
        String[] segments = path.split("/");
        String[] nameAndId = segments[segments.length - 1].split("!=0x");
        // The id after the marker is parsed as decimal, matching buildIdPath. A digit string too
        // long for a long throws NumberFormatException, which is logged and leaves the path
        // unchanged.
        if (1 < nameAndId.length && TextUtil.isNumeric(nameAndId[1])) {
            try {
                return MediaScanner.getPathById(context, Long.parseLong(nameAndId[1]), nameAndId[0]);
            } catch (NumberFormatException ex) {
                RemoteLogger.warning(this.logTag, ex);
            }
        }
        // Returned as given when there is no marker, the id is not numeric, or parsing failed.
        return path;
    }

    /**
     * Writes the marker resolvePath reads: name "song" with id 42 gives "song!=0x42", and the id
     * is written in decimal despite the 0x.
     */
    public static String buildIdPath(String name, long id) {
        return name + "!=0x" + id;
    }

    /**
     * Resolves without loading size or details and returns only the item's file.
     */
    public File getFileFor(Context context, String path) {
        return this.resolveItem(context, path, false, false).getFile();
    }

    /**
     * The child path is parentPath joined directly to the package name when one is set, otherwise
     * to the item name, so parentPath must already end with a separator.
     */
    public File resolveFile(Context context, String parentPath, Item item) {
        return item.packageName == null ? this.getFileFor(context, parentPath + item.getName()) : this.getFileFor(context, parentPath + item.packageName);
    }

    public Item resolveItemFor(Context context, String parentPath, Item item, boolean loadSize, boolean loadDetails) {
        return item.packageName == null ? this.resolveItem(context, parentPath + item.getName(), loadSize, loadDetails) : this.resolveItem(context, parentPath + item.packageName, loadSize, loadDetails);
    }

    /**
     * The section is derived from the path itself, so a path built from a favorite or share target
     * resolves under that target's own section.
     */
    public Item resolveItem(Context context, String path, boolean loadSize, boolean loadDetails) {
        return this.createItem(context, SideMenu.sectionOf(path), path, loadSize, loadDetails);
    }

    /**
     * Turns a path into an Item for its section; each section gives an ItemMenu when the path
     * equals its menu path. Media sections prefer an existing file, then an album named by the
     * second segment. Favorites and shares follow their stored record and recurse. Applications
     * look up the package. Any case that breaks out ends in an ItemNull.
     */
    public Item createItem(Context context, SideMenu.SectionType section, String path, boolean loadSize, boolean loadDetails) {
        File file;
        switch (section) {
            case VIDEO:
            case AUDIO:
            case IMAGE:
            case DOCUMENT:
                // The path is resolved through any "!=0x" id marker before the disk is checked.
                if (SideMenu.itemFor(section).path.equals(path)) {
                    return new ItemMenu(section, loadSize, loadDetails);
                } else {
                    file = new File(this.resolvePath(context, path));
                    if (file.exists()) {
                        return new ItemFile(context, file, loadSize, loadDetails);
                    } else {
                        MediaAlbum album = this.getMediaItem(section, getSecondSegment(path));
                        if (album != null) {
                            return new ItemAlbum(context, album, loadSize, loadDetails);
                        }
                        // With no file and no matching album, break leaves the switch and yields
                        // an ItemNull rather than falling into STORAGE.
                        break;
                    }
                }
            // STORAGE always yields an ItemFile, even when neither the raw path nor its resolved
            // form exists.
            case STORAGE:
                file = new File(path);
                if (!file.exists()) {
                    file = new File(this.resolvePath(context, path));
                }

                return new ItemFile(context, file, loadSize, loadDetails);
            case HOME:
            case RECENT:
                if (SideMenu.itemFor(section).path.equals(path)) {
                    return new ItemMenu(section, loadSize, loadDetails);
                }

                // Home and recent entries other than the menu itself are treated as plain file
                // paths, with the id-marker form as fallback.
                file = new File(path);
                if (!file.exists()) {
                    file = new File(this.resolvePath(context, path));
                }

                return new ItemFile(context, file, loadSize, loadDetails);
            case FAVORITE:
                if (SideMenu.itemFor(section).path.equals(path)) {
                    return new ItemMenu(section, loadSize, loadDetails);
                } else {
                    // The second segment is the favorite id. Without a record the path may still
                    // name an existing file; otherwise the result is an ItemNull.
                    String favoriteId = getSecondSegment(path);
                    FavoriteRecord favorite = Favorites.getInstance().findById(context, favoriteId);
                    if (favorite == null) {
                        file = new File(this.resolvePath(context, path));
                        if (file.exists()) {
                            return new ItemFile(context, file, loadSize, loadDetails);
                        }
                        break;
                    } else {
                        // The part of the path after the favorite's prefix is appended to the
                        // stored item path and resolved again; a path equal to the prefix resolves
                        // to the stored path itself.
                        return this.resolveItem(context,
                                this.joinRelativePath(favorite.item.itemPath, path, SideMenu.itemFor(section).path + favoriteId), loadSize, loadDetails);
                    }
                }
            case SHARE:
                if (SideMenu.itemFor(section).path.equals(path)) {
                    return new ItemMenu(section, loadSize, loadDetails);
                } else {
                    String shareId = getSecondSegment(path);
                    ShareRecord share = RecordStore.getInstance().findById(context, shareId);
                    if (share == null) {
                        file = new File(this.resolvePath(context, path));
                        if (file.exists()) {
                            return new ItemFile(context, file, loadSize, loadDetails);
                        }
                    } else {
                        return this.resolveItem(context,
                                this.joinRelativePath(share.item.path, path, SideMenu.itemFor(section).path + shareId), loadSize, loadDetails);
                    }
                    // Reached only when there is no share record and no existing file, so the
                    // result is an ItemNull.
                    break;
                }
            case DOWNLOAD:
                if (SideMenu.itemFor(section).path.equals(path)) {
                    return new ItemMenu(section, loadSize, loadDetails);
                } else {
                    // Download entries are looked up by their second segment inside the downloads
                    // directory, with the id-marker form as fallback.
                    file = new File(FileUtils.downloadsDir, getSecondSegment(path));
                    if (!file.exists()) {
                        file = new File(this.resolvePath(context, path));
                    }

                    return new ItemFile(context, file, loadSize, loadDetails);
                }
            case APPLICATION:
                if (SideMenu.itemFor(section).path.equals(path)) {
                    return new ItemMenu(section, loadSize, loadDetails);
                } else {
                    // The second segment is taken as the package name. A missing segment or an
                    // uninstalled package gives an ItemNull, and the latter is logged at debug
                    // level.
                    String packageName = getSecondSegment(path);
                    if (packageName == null) {
                        break;
                    }

                    try {
                        return new ItemApk(new PackageUtils.PackageItem(context, context.getPackageManager().getPackageInfo(packageName, 0)), loadSize, loadDetails);
                    } catch (PackageManager.NameNotFoundException ex) {
                        RemoteLogger.debug(this.logTag, ex);
                        break;
                    }
                }
            default:
                break;
        }

        return new ItemNull(loadSize, loadDetails);
    }

    /**
     * Removes every occurrence of prefix from path, drops one leading slash, and appends the rest
     * to basePath with a single separator. Example: base "/x", prefix "P" and path "P/sub/a.mp3"
     * give "/x/sub/a.mp3"; when the path equals the prefix, the base comes back unchanged with no
     * slash added.
     */
    private String joinRelativePath(String basePath, String path, String prefix) {
        String relative = path.replace(prefix, "");
        if (relative.startsWith("/")) {
            relative = relative.substring(1);
        }

        if (!relative.isEmpty()) {
            if (!basePath.endsWith("/")) {
                basePath = basePath + "/";
            }

            basePath = basePath + relative;
        }

        return basePath;
    }

    /**
     * Source and target are resolved only while the server runs; otherwise both are null and
     * computeAction skips its location checks.
     */
    public ActionResult buildAction(Context context, String action, List<Item> items, String sourcePath, String targetPath) {
        return this.performAction(action, items, AppConstants.serverRunning ? this.getFileFor(context, sourcePath) : null,
                AppConstants.serverRunning ? this.getFileFor(context, targetPath) : null);
    }

    /**
     * Dispatches on a one-letter action code that fixes which ends are checked, whether free space
     * is checked, and the rate stored in the result. "d" returns OK with no checks, and unknown
     * codes return UNKNOWN. The result is logged when the remote logger is available.
     */
    public ActionResult performAction(String action, List<Item> items, File source, File target) {
        ActionResult result;
        switch (action) {
            case "c":
                // "c", "z" and "u" check only the target and require free space. "m" checks both
                // ends with no space check. "n" and "r" check the source and each selected item
                // for protection, and differ only in rate.
                result = this.computeAction(action, items, 5.0E7D, null, target, true, false);
                break;
            case "m":
                result = this.computeAction(action, items, 5.0E7D, source, target, false, false);
                break;
            case "n":
                result = this.computeAction(action, items, 5.0E7D, source, null, false, true);
                break;
            case "r":
                result = this.computeAction(action, items, 5.0E8D, source, null, false, true);
                break;
            case "d":
                result = new ActionResult(action, ActionResult.Status.OK);
                break;
            case "z":
            case "u":
                result = this.computeAction(action, items, 5.0E7D, null, target, true, false);
                break;
            default:
                result = new ActionResult(action, ActionResult.Status.UNKNOWN);
                break;
        }

        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(this.logTag, "action: " + source + " " + target + " " + result);
        }

        return result;
    }

    /**
     * While the server runs, checks go in a fixed order: a source outside the user area, then a
     * target outside it, then, with checkProtected, each selected item. The first failure is
     * returned with its file. Otherwise selected items are counted and their lengths summed, and
     * with checkSpace the sum is compared with the cached free space.
     */
    private ActionResult computeAction(String action, List<Item> items, double rate, File source, File target, boolean checkSpace, boolean checkProtected) {
        if (AppConstants.serverRunning && source != null && FileUtils.isOutsideUserArea(source)) {
            return new ActionResult(action, ActionResult.Status.FROM_SYSTEM, source);
        } else if (AppConstants.serverRunning && target != null && FileUtils.isOutsideUserArea(target)) {
            return new ActionResult(action, ActionResult.Status.INTO_SYSTEM, target);
        } else {
            int count = 0;
            long totalSize = 0L;

            for (Item item : items) {
                if (item.selected) {
                    if (AppConstants.serverRunning && checkProtected && FileUtils.isProtected(item.getFile())) {
                        return new ActionResult(action, ActionResult.Status.FROM_SYSTEM, item.getFile());
                    }
                    count++;
                    // Example: selected items of 3 and 4 bytes plus one unselected item give count
                    // 2 and size 7; with checkSpace and 5 bytes free, the result is
                    // INSUFFICIENT_STORAGE.
                    totalSize += item.getFile().length();
                }
            }

            return checkSpace && this.hasInsufficientSpace(totalSize) ? new ActionResult(action, ActionResult.Status.INSUFFICIENT_STORAGE) : new ActionResult(action, ActionResult.Status.OK, count, totalSize, rate);
        }
    }

    /**
     * Vets an action of known byte size. The target location is checked only while the server
     * runs, and the space check applies only to sizes above 1, so sizes 0 and 1 always pass it.
     */
    public ActionResult checkAction(Context context, String action, String targetPath, long size) {
        if (AppConstants.serverRunning) {
            File target = this.getFileFor(context, targetPath);
            if (FileUtils.isOutsideUserArea(target)) {
                return new ActionResult(action, ActionResult.Status.INTO_SYSTEM, target);
            }
        }

        return size > 1L && this.hasInsufficientSpace(size) ? new ActionResult(action, ActionResult.Status.INSUFFICIENT_STORAGE) : new ActionResult(action, ActionResult.Status.OK);
    }

    /**
     * A resume position is read only when the matching resume setting is on; the setting being
     * off, or any other media type, yields 0.
     */
    public long getBookmark(Context context, String mediaType, long id) {
        switch (mediaType) {
            case "audio":
                if (!SettingsStore.getInstance().isResumeAudio(context)) {
                    return 0L;
                }

                return MediaScanner.AudioStore.getBookmarkById(context, id);
            case "video":
                if (!SettingsStore.getInstance().isResumeVideo(context)) {
                    return 0L;
                }

                return MediaScanner.VideoStore.getBookmarkById(context, id);
            default:
                return 0L;
        }
    }

    /**
     * Writes a bookmark to the video or audio store and returns that store's result; any other
     * media type returns -1 without writing.
     */
    public int setBookmark(Context context, String mediaType, long id, long bookmark) {
        int result = -1;
        switch (mediaType) {
            case "video":
                result = MediaScanner.VideoStore.setBookmark(context, id, bookmark);
                break;
            case "audio":
                result = MediaScanner.AudioStore.setBookmark(context, id, bookmark);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Formats with the default locale read at each call; the style arguments differ from
     * formatDateTime only in the first value.
     */
    public static String formatDate(long time) {
        return TimeUtil.formatLocalized(new Date(time), 2, 2, Locale.getDefault());
    }

    public static String formatDateTime(long time) {
        if (RemoteLogger.isAvailable()) {
        }

        return TimeUtil.formatLocalized(new Date(time), 3, 2, Locale.getDefault());
    }

    /**
     * Immutable outcome of an action check: a status plus either the file at fault or the counted
     * items, their total size and the rate chosen by performAction. The shorter constructors leave
     * file null and count, size and rate at 0.
     */
    public static class ActionResult {

        public final String action;
        public final Status status;
        public final File file;
        public final int count;
        public final long size;
        public final double rate;

        public ActionResult(String action,
                Status status,
                File file,
                int count,
                long size,
                double rate) {
            this.action = action;
            this.status = status;
            this.file = file;
            this.count = count;
            this.size = size;
            this.rate = rate;
        }

        public ActionResult(String action, Status status, File file) {
            this(action, status, file, 0, 0, 0);
        }

        public ActionResult(String action, Status status, int count, long size, double rate) {
            this(action, status, null, count, size, rate);
        }

        public ActionResult(String action, Status status) {
            this(action, status, null, 0, 0, 0);
        }

        @Override
        public String toString() {
            return "Action{action='" + this.action + '\'' + ", status=" + this.status
                    + ", file=" + this.file + ", count=" + this.count + ", size=" + this.size
                    + ", rate=" + this.rate + '}';
        }

        /**
         * OK and UNKNOWN come from performAction's dispatch; the other three are produced by the
         * space and location checks in computeAction and checkAction.
         */
        public enum Status {
            OK, UNKNOWN, INSUFFICIENT_STORAGE, FROM_SYSTEM, INTO_SYSTEM
        }
    }

    /**
     * Records which media kinds appear among scanned files so that updateAfterChange refreshes
     * only those album caches; every flag starts false.
     */
    class TypeFlags {

        boolean otherFlag;
        boolean videoFlag;
        boolean audioFlag;
        boolean imageFlag;

        boolean allTypesSeen() {
            return this.otherFlag && this.videoFlag && this.audioFlag && this.imageFlag;
        }

        /**
         * Sets the flag for the type's media kind, counting anything not video, audio or image as
         * other, and returns true once all four are set so the caller can stop early.
         */
        boolean recordType(String mimeType) {
            switch (MimeTypes.getMediaType(mimeType)) {
                case "video":
                    this.videoFlag = true;
                    break;
                case "audio":
                    this.audioFlag = true;
                    break;
                case "image":
                    this.imageFlag = true;
                    break;
                default:
                    this.otherFlag = true;
                    break;
            }
            return this.allTypesSeen();
        }
    }
}
