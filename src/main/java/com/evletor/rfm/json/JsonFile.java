/*
 * Builds JSON listings for side-menu sections and reads back the entries a client selected from
 * them. The create methods fill a new instance in one of two ways. populate takes a menu path and
 * lists the files, downloads, installed apps, media albums, favourites, recent files or share
 * records of that section; for the home section it fills a seven-slot family of sub-listings
 * instead. expand takes an instance filled by read and resolves each selected entry back into full
 * items. write emits the header fields, a "list" array of display attributes and a parallel "data"
 * array using the id, name and path keys that readItem accepts, and nests any family members
 * through recursive write calls.
 */
package com.evletor.rfm.json;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.evletor.log.RemoteLogger;
import com.evletor.media.MediaAlbum;
import com.evletor.rfm.adaptive.SortOrders;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.Favorites;
import com.evletor.rfm.item.FavoriteRecord;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ItemAlbum;
import com.evletor.rfm.item.ItemApk;
import com.evletor.rfm.item.ItemFile;
import com.evletor.rfm.item.ItemMenu;
import com.evletor.rfm.item.ItemNull;
import com.evletor.rfm.item.Language;
import com.evletor.rfm.item.RecordStore;
import com.evletor.rfm.item.ShareRecord;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.item.SideMenu.MenuItem2;
import com.evletor.rfm.item.SideMenu.SectionType;
import com.evletor.rfm.cache.FavoritesCache;
import com.evletor.rfm.cache.RecentAppsCache;
import com.evletor.rfm.cache.RecentFilesCache;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.util.FileUtils;
import com.evletor.util.PackageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

///
/// Json data serialization and deserialization
///
public class JsonFile {

    /**
     * Ordinal of SideMenu.SectionType for this listing; expand and the family branch of write
     * index SectionType.values() with it, so it must be a valid ordinal there.
     */
    public int menu;
    /**
     * Menu path of the listing; write appends a slash when it is missing, so "/sdcard" is emitted
     * as "/sdcard/" while "/" stays "/".
     */
    public String path;
    public String name;
    /**
     * Entries to emit; addItem keeps Kind.NULL entries out, and write skips any null element in
     * both arrays.
     */
    public final List<Item> items = new ArrayList<>();
    /**
     * Filled only by read; write always emits 0 for "size" and ignores this value.
     */
    public int size;
    /**
     * Emitted only when true; populate sets it when a filtered share points at an audio, document,
     * image or video section menu.
     */
    public boolean media;
    /**
     * Emitted only when positive; family members take it from their cache's last-update time.
     */
    public long timestamp;
    public boolean home;
    public boolean back;
    /**
     * -1 means the favourite state does not apply and 1 or 0 means the path is or is not a
     * favourite; it is written as-is, including -1.
     */
    private int favor;
    /**
     * Same -1, 0 and 1 scheme as favor for the share state; any value above -1 also makes write
     * look up favourite and share flags for every item.
     */
    public int share;
    /**
     * Entry count shown for the listing; family members set it from their item count or from a
     * media set's visible size.
     */
    public int count;

    /**
     * Set only for the home section; slots may stay null and write skips them.
     */
    private JsonFile[] family;
    /**
     * Options text of a share record, emitted as "opt" only when non-null.
     */
    private String opt;

    /**
     * Used during write for thumbnail loading and for the per-item favourite and share lookups.
     */
    private final Context context;

    public JsonFile(Context ctxt) {
        context = ctxt;
    }

    /**
     * Empties only the item list; header fields, family and opt keep their values.
     */
    public void clear() {
        items.clear();
    }

    //==============================================================================================
    // Json read
    //==============================================================================================
    public void read(final JsonReader reader) throws IOException {
        // Expects the reader to be at the start of an object; parsed list entries are appended to
        // items, so reading without clear accumulates entries from earlier reads.
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "menu":
                    menu = reader.nextInt();
                    break;
                case "path":
                    path = reader.nextString();
                    break;
                // Each array element goes through readItem, which returns null for unselected
                // entries, so only selected ones are added.
                case "list":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        final Item item = this.readItem(reader);
                        if (null != item) {
                            this.items.add(item);
                        }
                    }
                    reader.endArray();
                    break;
                case "size":
                    this.size = reader.nextInt();
                    break;
                // Skipping the value, nested objects and arrays included, keeps the reader aligned
                // when unknown keys appear.
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
    }

    // Only selected entries become items
    private Item readItem(final JsonReader reader) throws IOException {
        // Keys may come in any order, so values are collected first and applied only after
        // endObject. Note the remapping: "copy" goes to path, "id" to packageName and "path" to
        // hidden, which is where expand later looks for them.
        ItemNull item = null;
        String copy=null, hidden=null, id=null, name=null;
        boolean select = false;
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "copy":
                    copy = reader.nextString();
                    break;
                case "id":
                    id = reader.nextString();
                    break;
                case "name":
                    name = reader.nextString();
                    break;
                case "path":
                    hidden = reader.nextString();
                    break;
                case "select":
                    select = reader.nextBoolean();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        // An entry whose "select" is false or missing yields null, so read drops it after still
        // consuming its whole object.
        if (select) {
            item = new ItemNull(false, false);
            item.setName(name);
            item.path = copy;
            item.packageName = id;
            item.hidden = hidden;
            item.selected = true;
        }
        return item;
    }

    //==============================================================================================
    // Json write
    //==============================================================================================
    public void write(final JsonWriter writer) throws IOException {
        // Starts with a name, so the writer must already be inside an open object; the whole
        // listing is nested under the "file" key.
        writer.name("file");
        writer.beginObject();
        writer.name("menu").value(menu);
        writer.name("home").value(home);
        writer.name("path").value(path + (path.endsWith("/") ? "" : "/"));
        writer.name("name").value(name);
        writer.name("back").value(back);
        if (media) {
            writer.name("media").value(media);
        }
        if (null != opt) {
            writer.name("opt").value(opt);
        }
        if (0L < timestamp) {
            writer.name("timestamp").value(timestamp);
        }
        // Unlike the optional keys above, favor and share are always emitted, so a reader sees -1
        // when the state does not apply.
        writer.name("favor").value(favor);
        writer.name("share").value(share);
        writer.name("list");
        writer.beginArray();
        // One object per non-null item, with each key emitted only when its value is meaningful:
        // typeCode as "auth", a positive modified time as a formatted "date", and so on.
        for (final Item item : items) {
            if (null != item) {
                writer.beginObject();
                if (null != item.getTypeCode()) {
                    writer.name("auth").value(item.getTypeCode());
                }
                if (0L < item.modifiedTime) {
                    writer.name("date").value(StorageManager.formatDateTime(item.modifiedTime));
                }
                // A length of zero is still written; only negative lengths are omitted.
                if (-1L < item.getLength()) {
                    writer.name("size").value(item.getLength());
                }
                if (item.pinned) {
                    writer.name("load").value(true);
                }
                if (0L < item.getDuration()) {
                    writer.name("duration").value(item.getDuration());
                }
                if (null != item.getMimeType()) {
                    writer.name("mime").value(item.getMimeType());
                }
                if (null != item.getAlias()) {
                    writer.name("type").value(item.getAlias());
                }
                // Kind-specific keys; the APK branch casts to ItemApk and the FILE branch casts to
                // ItemFile, so items of those kinds are expected to be those classes.
                switch (item.kind) {
                    case APK:
                        if (PackageUtils.isSystemApp(((ItemApk)item).info.packageInfo)) {
                            writer.name("system").value(true);
                        }
                        break;
                    case FILE:
                        if (null != item.getDisplayName() && !item.getDisplayName().isEmpty()) {
                            writer.name("name").value(item.getDisplayName());
                        }
                        if (null != item.iconPath && !item.iconPath.isEmpty()) {
                            writer.name("path").value(item.iconPath);
                        }
                        // Writing can trigger thumbnail loading. When a thumbnail exists "full" is
                        // set; otherwise a non-generic file has its main icon label cleared, which
                        // happens here before the icon key below, so no "icon" is emitted for it.
                        ItemFile.loadThumbnail(context, (ItemFile) item, null);
                        if (null != item.getThumbnail()) {
                            writer.name("full").value(true);
                        } else if (!((ItemFile) item).generic) {
                            item.labels.values[0] = null;
                        }
                        break;
                    case ALBUM:
                        // Albums carry up to two extra icon labels in slots 1 and 2, beside the
                        // main icon in slot 0.
                        if (null != item.labels.values[1]) {
                            writer.name("icon2").value(item.labels.values[1]);
                        }
                        if (null != item.labels.values[2]) {
                            writer.name("icon3").value(item.labels.values[2]);
                        }
                        writer.name("album").value(true);
                        // For albums columnIndex holds the entry count; -1 means none is known.
                        if (-1 < item.columnIndex) {
                            writer.name("count").value(item.columnIndex);
                        }
                        break;
                    default:
                        break;
                }
                // Favorite / Share
                if (-1 < share) {
                    if (Favorites.getInstance().isFavorite(context, item.getRelativePath())) {
                        writer.name("favor").value(1);
                    } else {
                        writer.name("favor").value(0);
                    }
                    if (RecordStore.getInstance().hasPath(context, item.getRelativePath())) {
                        writer.name("share").value(1);
                    } else {
                        writer.name("share").value(0);
                    }
                }
                // Main icon
                if (null != item.labels.values[0]) {
                    writer.name("icon").value(item.labels.values[0]);
                }
                // Item key
                if (null != item.label) {
                    writer.name("key").value(item.label);
                }
                // Item option
                if (null != item.name) {
                    writer.name("opt").value(item.name);
                }
                // Menu row
                if (-1 < item.rowIndex) {
                    writer.name("menu").value(item.rowIndex);
                }
                // Side menu
                if (item.kind == Item.Kind.MENU) {
                    writer.name("side").value(true);
                }
                writer.endObject();
            }
        }
        writer.endArray();
        // Always zero, whatever the size field holds.
        writer.name("size").value(0L);
        // Parallel to "list": the same items in the same order with the same null skipping, so
        // index i in both arrays describes one item. Favourite and share entries have packageName
        // cleared, so they carry no "id".
        writer.name("data");
        writer.beginArray();
        for (final Item item : items) {
            if (null != item) {
                writer.beginObject();
                if (null != item.packageName) {
                    writer.name("id").value(item.packageName);
                }
                if (null != item.getName()) {
                    writer.name("name").value(item.getName());
                }
                if (null != item.hidden) {
                    writer.name("path").value(item.hidden);
                }
                writer.endObject();
            }
        }
        writer.endArray();
        // Each member is keyed by its section name in lower case, for example FAVORITE becomes
        // "favorite". The extra beginObject is needed because the recursive write opens with its
        // own "file" name, giving "family": {"favorite": {"file": {...}}}.
        if (null != family) {
            writer.name("family");
            writer.beginObject();
            for (final JsonFile file : family) {
                if (null != file) {
                    writer.name(SideMenu.SectionType.values()[file.menu].name().toLowerCase(Locale.ENGLISH));
                    writer.beginObject();
                    file.write(writer);
                    writer.endObject();
                }
            }
            writer.endObject();
        }
        writer.name("count").value(count);
        writer.endObject();
    }

    /**
     * Lists the section that mainPath belongs to; filterPath is only read for share paths and must
     * not be null there.
     */
    public static JsonFile create(final Context context, final Language language, final String mainPath,
                                  final String filterPath, final boolean dotFiles, final boolean reverse, final String sortOrder,
                                  final boolean mediaStore) {
        final JsonFile payload = new JsonFile(context);
        populate(context, language, mainPath, filterPath, payload, dotFiles, reverse, sortOrder, mediaStore);
        return payload;
    }

    /**
     * Resolves the selected entries held in the input's file, as parsed by read, into a full
     * listing.
     */
    public static JsonFile create(final Context context, final Language language, final Payload input,
                                  final boolean dotFiles, final boolean reverse, final String sortOrder,
                                  final boolean mediaStore) {
        final JsonFile payload = new JsonFile(context);
        expand(context, language, input, payload, dotFiles, reverse, sortOrder, mediaStore);
        return payload;
    }

    /**
     * Header fields are set first and the section is taken from the incoming menu ordinal. Each
     * section then decides how a selected entry maps back to items. Unlike populate, home, back,
     * favor and share keep their constructor defaults.
     */
    private static void expand(final Context context, final Language language, final Payload item, final JsonFile payload,
                               final boolean dotFiles, final boolean reverse, final String sortOrder,
                               final boolean mediaStore) {
        // An ordinal outside the SectionType range throws ArrayIndexOutOfBoundsException here,
        // before anything is added.
        final SectionType menuType = SectionType.values()[item.file.menu];
        final StorageManager fileFinder = StorageManager.getInstance();
        if (RemoteLogger.isAvailable())
            RemoteLogger.verbose("JsonFile","expand: " + menuType + " " + item.file.path);
        payload.menu = item.file.menu;
        payload.path = item.file.path;
        payload.name = language.getText(SideMenu.itemFor(menuType).titleRes);
        switch (menuType) {
            case DOWNLOAD:
            case STORAGE:
                // Each entry is resolved against the listing path. A directory contributes its
                // children, listed and sorted by addFiles with folder creation allowed; any other
                // item is added as itself.
                for (final Item parent : item.file.items) {
                    final Item folder = fileFinder.resolveItemFor(context, item.file.path, parent, true, false);
                    if (folder.isDirectory()) {
                        addFiles(context, folder.getFile(), payload, dotFiles, true, SortOrders.fileComparator(reverse, sortOrder));
                    } else {
                        addItem(payload, folder);
                    }
                }
                break;
            case RECENT:
                for (final Item parent : item.file.items) {
                    addItem(payload, fileFinder.resolveItemFor(context, item.file.path, parent, true, false));
                }
                break;
            case APPLICATION:
                for (final Item parent : item.file.items) {
                    addItem(payload, fileFinder.resolveItemFor(context, item.file.path, parent, true, false));
                }
                break;
            case FAVORITE:
            case SHARE:
                // hidden holds the favourite or share path written earlier in the "path" key.
                // Directory targets of album, file or menu kind are listed through expandPath with
                // their relative path; other kinds of directory add nothing, and non-directories
                // are added directly.
                for (final Item parent : item.file.items) {
                    final Item folder = fileFinder.createItem(context, menuType, parent.hidden, true, false);
                    if (folder.isDirectory()) {
                        switch (folder.kind) {
                            case ALBUM:
                            case FILE:
                            case MENU:
                                expandPath(context, folder.getRelativePath(), payload, dotFiles, reverse, sortOrder, mediaStore);
                                break;
                            default:
                                break;
                        }
                    } else {
                        addItem(payload, folder);
                    }
                }
                // Keeps the result labelled with the favourite or share section and the incoming
                // path, whatever section the targets belong to.
                payload.menu = menuType.ordinal();
                payload.path = item.file.path;
                break;
            case AUDIO:
            case DOCUMENT:
            case IMAGE:
            case VIDEO:
                // With the media store, the entry's id is passed to listFilesByType as its album
                // key and all matching files are added. Without it, the id is appended to the
                // listing path, so path "/video/" and id "clip.mp4" resolve "/video/clip.mp4" as
                // one file.
                if (mediaStore) {
                    for (final Item parent : item.file.items) {
                        addFileList(context, fileFinder.listFilesByType(context, menuType, parent.packageName, dotFiles),
                                payload, SortOrders.fileComparator(reverse, sortOrder));
                    }
                } else {
                    for (final Item parent : item.file.items) {
                        addItem(payload, new ItemFile(context, new File(fileFinder.resolvePath(context, item.file.path + parent.packageName)), true, false));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds the content for a target path without touching any header field. Only one item kind per
     * section produces output; for example a STORAGE path that resolves to a menu adds nothing.
     */
    private static void expandPath(final Context context, final String menuPath, final JsonFile payload,
                                   final boolean dotFiles, final boolean reverse, final String sortOrder,
                                   final boolean mediaStore) {
        final SectionType menuType = SideMenu.sectionOf(menuPath);
        final StorageManager fileFinder = StorageManager.getInstance();
        final Item menuItem = fileFinder.createItem(context, menuType, menuPath, false, false);
        switch (menuType) {
            case DOWNLOAD:
                switch (menuItem.kind) {
                    case MENU:
                        // The downloads directory is listed with folder creation off, unlike
                        // storage directories.
                        addFiles(context, FileUtils.downloadsDir, payload, dotFiles, false, SortOrders.fileComparator(reverse, sortOrder));
                        break;
                    default:
                        break;
                }
                break;
            case STORAGE:
                switch (menuItem.kind) {
                    case FILE:
                        addFiles(context, menuItem.getFile(), payload, dotFiles, true, SortOrders.fileComparator(reverse, sortOrder));
                        break;
                    default:
                        break;
                }
                break;
            case RECENT:
                switch (menuItem.kind) {
                    case MENU:
                        addRecent(payload, dotFiles, reverse, sortOrder);
                        break;
                    default:
                        break;
                }
                break;
            case AUDIO:
            case DOCUMENT:
            case IMAGE:
            case VIDEO:
                switch (menuItem.kind) {
                    // An album path lists only that album's files, using the path's second segment
                    // as the album root; a section menu lists the albums themselves.
                    case ALBUM:
                        addMedia(context, menuType, payload, dotFiles, mediaStore,
                                StorageManager.getSecondSegment(menuPath),
                                SortOrders.mediaComparator(reverse, sortOrder), SortOrders.fileComparator(reverse, sortOrder));
                        break;
                    case MENU:
                        addMedia(context, menuType, payload, dotFiles, mediaStore, null,
                                SortOrders.mediaComparator(reverse, sortOrder), SortOrders.fileComparator(reverse, sortOrder));
                        break;
                    default:
                        break;
                }
                break;
            case APPLICATION:
                switch (menuItem.kind) {
                    case MENU:
                        addApps(context, payload, dotFiles, SortOrders.apkComparator(reverse, sortOrder));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Header defaults are set first: home true, back false, and favourite and share not
     * applicable. When createItem returns null a warning is logged and the payload keeps these
     * defaults with no items. Favourite and share entry paths recurse with the target's path, and
     * that inner call resets every header field.
     */
    private static void populate(final Context context, final Language language, final String menuPath, final String filterPath,
                                 final JsonFile payload, final boolean dotFiles, final boolean reverse, final String sortOrder,
                                 final boolean mediaStore) {
        final Favorites favStore = Favorites.getInstance();
        final RecordStore shareStore = RecordStore.getInstance();
        final SectionType menuType = SideMenu.sectionOf(menuPath);
        final MenuItem2 menuEntry = SideMenu.itemFor(menuType);
        payload.menu = menuType.ordinal();
        payload.path = menuPath;
        payload.name = language.getText(menuEntry.titleRes);
        payload.home = true;
        payload.back = false;
        payload.favor = -1;
        payload.share = -1;
        final Item menuItem = StorageManager.getInstance().createItem(context, menuType, menuPath, false, false);
        if (RemoteLogger.isAvailable())
            RemoteLogger.verbose("JsonFile","make: " + menuType + " " + menuPath + " " + menuItem);
        if (null == menuItem) {
            if (RemoteLogger.isAvailable())
                RemoteLogger.warning("JsonFile","item=null " + menuType + " " + menuPath);
        } else {
            switch (menuType) {
                case STORAGE:
                    switch (menuItem.kind) {
                        case FILE:
                            // home is true only at the section's root path, and back is offered
                            // everywhere except "/".
                            payload.home = menuEntry.path.equals(menuPath);
                            payload.name = menuItem.getName();
                            payload.back = !"/".equals(menuPath);
                            // Storage folders report their own favourite and share state, so write
                            // also adds per-item flags.
                            payload.favor = favStore.isFavorite(context, menuPath) ? 1 : 0;
                            payload.share = shareStore.hasPath(context, menuPath) ? 1 : 0;
                            addFiles(context, menuItem.getFile(), payload, dotFiles, true, SortOrders.fileComparator(reverse, sortOrder));
                            break;
                        default:
                            break;
                    }
                    break;
                case DOWNLOAD:
                    switch (menuItem.kind) {
                        case MENU:
                            payload.favor = favStore.isFavorite(context, menuPath) ? 1 : 0;
                            payload.share = shareStore.hasPath(context, menuPath) ? 1 : 0;
                            addFiles(context, FileUtils.downloadsDir,
                                    payload, dotFiles, false, SortOrders.fileComparator(reverse, sortOrder));
                            break;
                        default:
                            break;
                    }
                    break;
                // The home listing has no items of its own; its content is the family
                // sub-listings.
                case HOME:
                    addFamily(context, payload, language);
                    break;
                case APPLICATION:
                    switch (menuItem.kind) {
                        case MENU:
                            payload.favor = favStore.isFavorite(context, menuPath) ? 1 : 0;
                            payload.share = shareStore.hasPath(context, menuPath) ? 1 : 0;
                            addApps(context, payload, dotFiles, SortOrders.apkComparator(reverse, sortOrder));
                            break;
                        default:
                            break;
                    }
                    break;
                case AUDIO:
                case DOCUMENT:
                case IMAGE:
                case VIDEO:
                    switch (menuItem.kind) {
                        // An album is a sub-level, so the name comes from the album, home is off
                        // and back is on.
                        case ALBUM:
                            payload.home = false;
                            payload.back = true;
                            payload.favor = favStore.isFavorite(context, menuPath) ? 1 : 0;
                            payload.share = shareStore.hasPath(context, menuPath) ? 1 : 0;
                            payload.name = menuItem.getName();
                            addMedia(context, menuType, payload, dotFiles, mediaStore,
                                    StorageManager.getSecondSegment(menuPath),
                                    SortOrders.mediaComparator(reverse, sortOrder), SortOrders.fileComparator(reverse, sortOrder));
                            break;
                        case MENU:
                            payload.home = true;
                            payload.back = false;
                            payload.favor = favStore.isFavorite(context, menuPath) ? 1 : 0;
                            payload.share = shareStore.hasPath(context, menuPath) ? 1 : 0;
                            addMedia(context, menuType, payload, dotFiles, mediaStore, null,
                                    SortOrders.mediaComparator(reverse, sortOrder), SortOrders.fileComparator(reverse, sortOrder));
                            break;
                        default:
                            break;
                    }
                    break;
                case FAVORITE:
                    // The favourites root lists every favourite. Any deeper path names one
                    // favourite, and its target is listed by recursing with the target's own
                    // relative path.
                    if (menuEntry.path.equals(menuPath)) {
                        payload.favor = favStore.isFavorite(context, menuPath) ? 1 : 0;
                        payload.share = shareStore.hasPath(context, menuPath) ? 1 : 0;
                        addFavorites(context, payload, dotFiles, reverse, sortOrder);
                    } else {
                        switch (menuItem.kind) {
                            case ALBUM:
                            case MENU:
                            case FILE:
                                populate(context, language, menuItem.getRelativePath(), filterPath, payload, dotFiles, reverse, sortOrder, mediaStore);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case RECENT:
                    switch (menuItem.kind) {
                        case MENU:
                            payload.favor = favStore.isFavorite(context, menuPath) ? 1 : 0;
                            payload.share = shareStore.hasPath(context, menuPath) ? 1 : 0;
                            addRecent(payload, dotFiles, reverse, sortOrder);
                            break;
                        default:
                            break;
                    }
                    break;
                case SHARE:
                    // At the share root only the favourite state is computed, so share stays -1
                    // and write adds no per-item flags.
                    if (menuEntry.path.equals(menuPath)) {
                        payload.favor = favStore.isFavorite(context, menuPath) ? 1 : 0;
                        addShares(context, payload, dotFiles, reverse, sortOrder, filterPath);
                    } else {
                        switch (menuItem.kind) {
                            case ALBUM:
                            case MENU:
                            case FILE:
                                populate(context, language, menuItem.getRelativePath(), filterPath, payload, dotFiles, reverse, sortOrder, mediaStore);
                                // With a filter the result is shown as the share entry itself
                                if (!filterPath.isEmpty()) {
                                    // The recursion has filled items and header from the target's
                                    // section; these lines restore the share entry's section, path
                                    // and navigation. They also set favor and share back to -1 so
                                    // write skips per-item flags.
                                    payload.menu = menuType.ordinal();
                                    payload.path = menuPath;
                                    payload.name = menuItem.getName();
                                    payload.home = false;
                                    payload.back = true;
                                    payload.favor = -1;
                                    payload.share = -1;
                                    // The second segment of the menu path is taken as the share
                                    // record id; an unknown id leaves the menu item's name and no
                                    // opt.
                                    final String recordId = StorageManager.getSecondSegment(menuPath);
                                    final ShareRecord prevShare = shareStore.findById(context, recordId);
                                    if (null != prevShare) {
                                        final Item menuItem2 = StorageManager.getInstance().resolveItem(context, prevShare.item.path, false, false);
                                        if (null != menuItem2) {
                                            payload.name = menuItem2.getName();
                                        }
                                        payload.opt = prevShare.item.options;
                                    }
                                    // Only a target that is a section menu is checked, and only
                                    // the four media sections set the media flag.
                                    if (menuItem.kind == Item.Kind.MENU) {
                                        switch (SideMenu.sectionOf(menuItem.getRelativePath())) {
                                            case AUDIO:
                                            case DOCUMENT:
                                            case IMAGE:
                                            case VIDEO:
                                                payload.media = true;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Drops Kind.NULL items; item itself must not be null, since its kind is read directly.
     */
    private static void addItem(final JsonFile payload, final Item item) {
        if (Item.Kind.NULL != item.kind) {
            payload.items.add(item);
        }
    }

    /**
     * Fixed slot order sets the order of the family in the output. Slots 0 to 3 always hold media
     * summaries with a count and no items. Slots 4 to 6 stay null when their home setting is off.
     */
    private static void addFamily(final Context context, final JsonFile payload, final Language language) {
        payload.family = new JsonFile[7];
        addDefaultMember(context, payload, language, 0, SectionType.VIDEO);
        addDefaultMember(context, payload, language, 1, SectionType.AUDIO);
        addDefaultMember(context, payload, language, 2, SectionType.IMAGE);
        addDefaultMember(context, payload, language, 3, SectionType.DOCUMENT);
        addFamilyMember(context, payload, language, 4, SectionType.FAVORITE);
        addFamilyMember(context, payload, language, 5, SectionType.RECENT);
        addFamilyMember(context, payload, language, 6, SectionType.APPLICATION);
    }

    /**
     * Copies the cached items of one home section into a new member when its setting allows it.
     * Recent apps and recent files use their own title strings, while favourites use the section
     * title; other sections leave the slot null.
     */
    private static void addFamilyMember(final Context context, final JsonFile payload, final Language language, final int index,
                                        final SectionType item) {
        JsonFile memberBean = null;
        switch (item) {
            case APPLICATION:
                if (SettingsStore.getInstance().isHomeRecentAppsEnabled(context)) {
                    final RecentAppsCache folder = StorageManager.getInstance().getApps();
                    memberBean = new JsonFile(context);
                    memberBean.name = language.getText(R.string.recent_app_update);
                    memberBean.timestamp = folder.getLastUpdated();
                    for (final Item ff : folder.getItems()) {
                        addItem(memberBean, ff);
                    }
                }
                break;
            case FAVORITE:
                if (SettingsStore.getInstance().isHomeFavoritesEnabled(context)) {
                    final FavoritesCache folder = StorageManager.getInstance().getFavorites();
                    memberBean = new JsonFile(context);
                    memberBean.name = language.getText(SideMenu.itemFor(item).titleRes);
                    memberBean.timestamp = folder.getLastUpdated();
                    for (final Item ff : folder.getItems()) {
                        addItem(memberBean, ff);
                    }
                }
                break;
            case RECENT:
                if (SettingsStore.getInstance().isHomeRecentFilesEnabled(context)) {
                    final RecentFilesCache folder = StorageManager.getInstance().getFolders();
                    memberBean = new JsonFile(context);
                    memberBean.name = language.getText(R.string.recent_file_update);
                    memberBean.timestamp = folder.getLastUpdated();
                    for (final Item ff : folder.getItems()) {
                        addItem(memberBean, ff);
                    }
                }
                break;
            default:
                break;
        }
        // Shared header for any member that was built; count is taken after addItem has dropped
        // NULL-kind entries, so it matches what write emits.
        if (null != memberBean) {
            memberBean.menu = item.ordinal();
            memberBean.path = SideMenu.itemFor(item).path;
            memberBean.home = true;
            memberBean.back = false;
            memberBean.favor = -1;
            memberBean.share = -1;
            memberBean.count = memberBean.items.size();
            payload.family[index] = memberBean;
        }
    }

    /**
     * Always fills the slot. Only the four media sections get a count, the visible size of their
     * media set; other sections keep count at zero.
     */
    private static void addDefaultMember(final Context context, final JsonFile payload, final Language language, final int index,
                                         final SectionType item) {
        final StorageManager fileFinder = StorageManager.getInstance();
        final MenuItem2 menuItem = SideMenu.itemFor(item);
        payload.family[index] = new JsonFile(context);
        payload.family[index].menu = item.ordinal();
        payload.family[index].path = menuItem.path;
        payload.family[index].name = language.getText(menuItem.titleRes);
        payload.family[index].home = true;
        payload.family[index].back = false;
        payload.family[index].favor = -1;
        payload.family[index].share = -1;
        switch (item) {
            case AUDIO:
                payload.family[index].count = fileFinder.getAudios().getVisibleSize();
                break;
            case DOCUMENT:
                payload.family[index].count = fileFinder.getDocuments().getVisibleSize();
                break;
            case IMAGE:
                payload.family[index].count = fileFinder.getImages().getVisibleSize();
                break;
            case VIDEO:
                payload.family[index].count = fileFinder.getVideos().getVisibleSize();
                break;
            default:
                break;
        }
    }

    /**
     * Order and dot-file filtering come from the recent-files cache itself; no comparator is
     * applied here.
     */
    private static void addRecent(final JsonFile payload, final boolean dotFiles, final boolean reverse, final String sortOrder) {
        for (final Item item : StorageManager.getInstance().getFolders().getRecentItems(dotFiles, reverse, sortOrder)) {
            addItem(payload, item);
        }
    }

    /**
     * Each listed file becomes an ItemFile. The list is cleared in finally, so it is emptied even
     * when building an item throws.
     */
    private static void addFiles(final Context context, final File parent, final JsonFile payload,
                                 final boolean dotFiles, final boolean mkFolder, final Comparator<File> comparator) {
        final List<File> folderList = FileUtils.listFilesFiltered(parent, false,
                mkFolder, true, dotFiles, comparator);
        try {
            for (final File item : folderList) {
                addItem(payload, new ItemFile(context, item, true, false));
            }
        } finally {
            folderList.clear();
        }
    }

    /**
     * With the media store, a null rootPath lists albums using the album comparator, while a root
     * lists that album's files. Without the store, every file of the type is listed and rootPath
     * is ignored.
     */
    private static void addMedia(final Context context, final SectionType itemType, final JsonFile payload,
                                 final boolean dotFiles, final boolean mediaStore, final String rootPath,
                                 final Comparator<MediaAlbum> comparator1, final Comparator<File> comparator2) {
        final StorageManager fileFinder = StorageManager.getInstance();
        if (mediaStore) {
            if (null == rootPath) {
                addMediaList(context, fileFinder.getMediaList(itemType, dotFiles), payload, comparator1);
            } else {
                addFileList(context, fileFinder.listFilesByType(context, itemType, rootPath, dotFiles), payload, comparator2);
            }
        } else {
            addFileList(context, fileFinder.listFilesByType(context, itemType, null, dotFiles), payload, comparator2);
        }
    }

    /**
     * dotFiles is passed straight to the package lister; a null comparator keeps the lister's
     * order. The list is sorted in place and then cleared.
     */
    private static void addApps(final Context context, final JsonFile payload, final boolean dotFiles,
                                final Comparator<PackageUtils.PackageItem> comparator) {
        final List<PackageUtils.PackageItem> appsList = PackageUtils.listPackages(context, dotFiles);
        try {
            if (!appsList.isEmpty()) {
                if (null != comparator) {
                    Collections.sort(appsList, comparator);
                }
                for (final PackageUtils.PackageItem item : appsList) {
                    addItem(payload, new ItemApk(item, true, false));
                }
            }
        } finally {
            appsList.clear();
        }
    }

    /**
     * Favourites whose path no longer resolves, or that resolve to a kind other than album, menu
     * or file, are skipped. A file favourite inside the storage section is replaced by the storage
     * menu item.
     */
    private static void addFavorites(final Context context, final JsonFile payload, final boolean dotFiles, final boolean reverse,
                                     final String sortOrder) {
        final List<FavoriteRecord> favors = Favorites.getInstance().getFavorites(context, dotFiles, reverse, sortOrder);
        final StorageManager fileFinder = StorageManager.getInstance();
        try {
            for (final FavoriteRecord favor : favors) {
                Item item = fileFinder.resolveItem(context, favor.item.itemPath, true, false);
                if (null == item) {
                    continue;
                }
                switch (item.kind) {
                    case ALBUM:
                    case MENU:
                        break;
                    case FILE:
                        if (SideMenu.matchesSection(SectionType.STORAGE, favor.item.itemPath)) {
                            item = new ItemMenu(SectionType.STORAGE, true, false);
                        }
                        break;
                    default:
                        continue;
                }
                // A zero time and a null package name make write omit "date" and the "data" id for
                // these entries.
                item.modifiedTime = 0L;
                item.packageName = null;
                item.rowIndex = SideMenu.sectionOf(favor.item.itemPath).ordinal();
                // The favourite root path concatenated with the record id goes out as "path" in
                // the data array. readItem stores it in hidden and expand passes it to createItem,
                // which completes the round trip.
                item.hidden = SideMenu.itemFor(SectionType.FAVORITE).path + favor.item.itemId;
                addItem(payload, item);
            }
        } finally {
            favors.clear();
        }
    }

    /**
     * Records that do not resolve, or resolve to a kind other than album, file or menu, are
     * skipped. filterPath must not be null because isEmpty is called on it.
     */
    private static void addShares(final Context context, final JsonFile payload, final boolean dotFiles, final boolean reverse,
                                  final String sortOrder, final String filterPath) {
        final List<ShareRecord> shares = RecordStore.getInstance().getItems(context, dotFiles, reverse, sortOrder);
        final StorageManager fileFinder = StorageManager.getInstance();
        try {
            for (final ShareRecord record : shares) {
                final Item item = fileFinder.resolveItem(context, record.item.path, true, false);
                if (null == item) {
                    continue;
                }
                switch (item.kind) {
                    case ALBUM:
                    case FILE:
                    case MENU:
                        break;
                    default:
                        continue;
                }
                item.modifiedTime = 0L;
                item.packageName = null;
                item.hidden = SideMenu.itemFor(SectionType.SHARE).path + record.item.id;
                // Without a filter each entry shows its target's section, a masked password as
                // "key" and the record options as "opt". With a filter every entry reports the
                // share section and carries neither.
                if (filterPath.isEmpty()) {
                    item.rowIndex = SideMenu.sectionOf(record.item.path).ordinal();
                    item.label = RecordStore.maskPath(record.item.password);
                    item.name = record.item.options;
                } else {
                    item.rowIndex = SectionType.SHARE.ordinal();
                }
                addItem(payload, item);
            }
        } finally {
            shares.clear();
        }
    }

    /**
     * Sorts the caller's list in place and then empties it, so the caller gets an empty list back;
     * an empty input is left untouched.
     */
    private static void addFileList(final Context context, final List<File> fileList, final JsonFile payload,
                                    final Comparator<File> comparator) {
        if (!fileList.isEmpty()) {
            try {
                if (null != comparator) {
                    Collections.sort(fileList, comparator);
                }
                for (final File item : fileList) {
                    addItem(payload, new ItemFile(context, item, true, false));
                }
            } finally {
                fileList.clear();
            }
        }
    }

    /**
     * Sorts the caller's album list in place, but unlike addFileList it leaves the list populated
     * afterwards.
     */
    private static void addMediaList(final Context context, final List<MediaAlbum> mediaList, final JsonFile payload,
                                     final Comparator<MediaAlbum> comparator) {
        if (!mediaList.isEmpty()) {
            if (null != comparator) {
                Collections.sort(mediaList, comparator);
            }
            for (final MediaAlbum item : mediaList) {
                addItem(payload, new ItemAlbum(context, item, true, false));
            }
        }
    }
}
