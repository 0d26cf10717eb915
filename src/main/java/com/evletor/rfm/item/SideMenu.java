/*
 * Tracks which side-menu section is current and the last path visited in each, as a singleton
 * built over a fixed table of section entries. ITEMS must stay in SectionType declaration order,
 * because every lookup indexes both ITEMS and the per-section paths array by section ordinal.
 * setPath() picks the first entry whose normalised path prefixes the given one, falls back to
 * STORAGE for other absolute paths and to HOME otherwise, then records the path in paths and saves
 * it through SettingsStore; restore() rebuilds the defaults and replays the saved path. The
 * navigation helpers and the favourite and stored-state queries all read the current section's
 * slot in paths.
 */
package com.evletor.rfm.item;

import android.content.Context;

import com.evletor.log.RemoteLogger;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.util.FileUtils;

import java.io.File;

public class SideMenu {

    /**
     * Results of getFavoriteState and getStoredState: GONE for sections where no check is made,
     * otherwise ACTIVE when the current path is found and INACTIVE when it is not.
     */
    public static enum ItemState {GONE, INACTIVE, ACTIVE};
    /**
     * Declaration order must match ITEMS, since ordinal() indexes both that array and paths.
     */
    public static enum SectionType {HOME, STORAGE, VIDEO, AUDIO, IMAGE, DOCUMENT, APPLICATION, DOWNLOAD, RECENT, FAVORITE, SHARE};
    /**
     * Constant names double as the sortBy strings in ITEMS through name().
     */
    public static enum SortKey {name, size, time};
    /**
     * Immutable description of one menu section; ITEMS holds one per SectionType.
     */
    public static class MenuItem2 {
        public final SectionType section;
        public final String shortcut;
        public final int titleRes;
        public final String path;
        public final String key;
        public final String iconActive;
        public final String iconInactive;
        public final int iconActiveRes;
        public final int iconInactiveRes;
        public final boolean expandable;
        public final boolean hidden;
        public final boolean pinned;
        /**
         * Filled from the constructor's option argument; in ITEMS it always holds a SortKey name,
         * "name" or "time".
         */
        public final String sortBy;
        public MenuItem2(
                final SectionType section,
                final String shortcut,
                final int titleRes,
                final String path,
                final String key,
                final String iconActive,
                final String iconInactive,
                final int iconActiveRes,
                final int iconInActiveRes,
                final boolean expandable,
                final boolean hidden,
                final boolean pinned,
                final String option
        ) {
            this.section = section;
            this.shortcut = shortcut;
            this.titleRes = titleRes;
            this.path = path;
            this.key = key;
            this.iconActive = iconActive;
            this.iconInactive = iconInactive;
            this.iconActiveRes = iconActiveRes;
            this.iconInactiveRes = iconInActiveRes;
            this.expandable = expandable;
            this.hidden = hidden;
            this.pinned = pinned;
            this.sortBy = option;
        }//construct
    }//entity

    /**
     * Entry i must describe SectionType.values()[i], which every ordinal-based lookup relies on.
     * Virtual sections use relative paths ending in '/', which stripTrailingSlash leaves
     * untouched, while STORAGE uses the external storage directory, read when this class is
     * initialised.
     */
    private final static MenuItem2 ITEMS[] = {
            new MenuItem2(
                    SectionType.HOME,
                    "<ctrl+0>",
                    R.string.home,
                    "Home/", // virtual
                    "home",
                    "img/ic_menu_home_a.png",
                    null,
                    R.drawable.ic_menu_home_a,
                    0,
                    false, // not expandable
                    false,
                    true,
                    SortKey.name.name()
            ),
            new MenuItem2(
                    SectionType.STORAGE,
                    "<ctrl+1>",
                    R.string.storage,
                    FileUtils.externalStorageDir.getPath() + '/',
                    "storage",
                    "img/ic_menu_storage_a.png",
                    "img/ic_menu_storage_i.png",
                    R.drawable.ic_menu_storage_a,
                    R.drawable.ic_menu_storage_i,
                    false, // not expandable
                    false,
                    true,
                    SortKey.name.name()
            ),
            new MenuItem2(
                    SectionType.VIDEO,
                    "<ctrl+2>",
                    R.string.video,
                    "Video/", // virtual
                    "video",
                    "img/ic_menu_video_a.png",
                    "img/ic_menu_video_i.png",
                    R.drawable.ic_menu_video_a,
                    R.drawable.ic_menu_video_i,
                    true, // expandable
                    true,
                    true,
                    SortKey.name.name() // NAME
            ),
            new MenuItem2(
                    SectionType.AUDIO,
                    "<ctrl+3>",
                    R.string.audio,
                    "Audio/", // virtual
                    "audio",
                    "img/ic_menu_audio_a.png",
                    "img/ic_menu_audio_i.png",
                    R.drawable.ic_menu_audio_a,
                    R.drawable.ic_menu_audio_i,
                    true, // expandable
                    true,
                    true,
                    SortKey.name.name()
            ),
            new MenuItem2(
                    SectionType.IMAGE,
                    "<ctrl+4>",
                    R.string.images,
                    "Image/", // virtual
                    "image",
                    "img/ic_menu_image_a.png",
                    "img/ic_menu_image_i.png",
                    R.drawable.ic_menu_image_a,
                    R.drawable.ic_menu_image_i,
                    true, // expandable
                    true,
                    true,
                    SortKey.name.name()
            ),
            new MenuItem2(
                    SectionType.DOCUMENT,
                    "<ctrl+5>",
                    R.string.documents,
                    "Document/", // virtual
                    "files",
                    "img/ic_menu_document_a.png",
                    "img/ic_menu_document_i.png",
                    R.drawable.ic_menu_document_a,
                    R.drawable.ic_menu_document_i,
                    true, // expandable
                    true,
                    true,
                    SortKey.name.name()
            ),
            new MenuItem2(
                    SectionType.APPLICATION,
                    "<ctrl+6>",
                    R.string.apps,
                    "Application/", // virtual
                    "app",
                    "img/ic_menu_application_a.png",
                    "img/ic_menu_application_i.png",
                    R.drawable.ic_menu_application_a,
                    0,
                    true, // expandable
                    false,
                    false,
                    SortKey.time.name() // TIME
            ),
            new MenuItem2(
                    SectionType.DOWNLOAD,
                    "<ctrl+7>",
                    R.string.downloads,
                    "Download/", // virtual
                    "down",
                    "img/ic_menu_download_a.png",
                    "img/ic_menu_download_i.png",
                    R.drawable.ic_menu_download_a,
                    0,
                    false, // not expandable
                    false,
                    false,
                    SortKey.time.name() // TIME
            ),
            new MenuItem2(
                    SectionType.RECENT,
                    "<ctrl+8>",
                    R.string.recent,
                    "Recent/", // virtual
                    "recent",
                    "img/ic_menu_recent_a.png",
                    "img/ic_menu_recent_i.png",
                    R.drawable.ic_menu_recent_a,
                    0,
                    false, // not expandable
                    false,
                    false,
                    SortKey.time.name()
            ),
	    new MenuItem2(
	            SectionType.FAVORITE,
	            "<ctrl+9>",
	            R.string.favorites,
	            "Favorite/", // virtual
	            "favor",
	            "img/ic_menu_favorite_a.png",
	            "img/ic_menu_favorite_i.png",
	            R.drawable.ic_menu_favorite_a,
	            R.drawable.ic_menu_favorite_i,
	            false, // not expandable
	            false,
	            true,
		        SortKey.name.name()
	    ),
            new MenuItem2(
                    SectionType.SHARE,
                    "",
                    R.string.shares,
                    "Share/", // virtual
                    "share",
                    "img/ic_menu_share_a.png",
                    "img/ic_menu_share_i.png",
                    R.drawable.ic_menu_share_a,
                    R.drawable.ic_menu_share_i,
                    false, // not expandable
                    true,
                    true,
                    SortKey.name.name()
            )
    };
    /**
     * Declared after ITEMS so the static array exists when the constructor reads its length and
     * entry paths.
     */
    private static SideMenu INSTANCE = new SideMenu();
    /**
     * Last path per section, indexed by ordinal; starts as each entry's normalised default path.
     */
    private final String[] paths;
    /**
     * Section whose slot in paths getPath and the navigation helpers read; HOME until setPath or
     * setSection changes it.
     */
    private SectionType currentSection;

    public static SideMenu getInstance() {
        return INSTANCE;
    }

    private SideMenu() {
         paths = new String[ITEMS.length];
         currentSection = SectionType.HOME; // default
         initPaths();
    }

    /**
     * Resets every section to its default, e.g. STORAGE to the storage directory without its
     * trailing '/', while "Home/" stays as is because it is not absolute.
     */
    private void initPaths() {
         for (int i = 0; i< paths.length; i++) {
              paths[i] = stripTrailingSlash(ITEMS[i].path);
         }//for
    }

    /**
     * Drops paths remembered this session, then routes the saved last path (defaulting to the HOME
     * path) or the HOME path through setPath, which also writes it back to settings.
     */
    public void restore(Context context) {
         initPaths();
         SettingsStore s = SettingsStore.getInstance();
         if (s.isOpenLastFolder(context)) {
             setPath(context, s.getLastPath(context, ITEMS[SectionType.HOME.ordinal()].path));
         } else {
             setPath(context, ITEMS[SectionType.HOME.ordinal()].path);
         }
    }

    public void setPath(Context context, String path) {
         // Null and empty values skip normalisation because stripTrailingSlash reads charAt(0);
         // both then match no entry and end in the HOME branch.
         path = null == path || path.isEmpty() ? path : stripTrailingSlash(path);
         // The first entry whose path prefixes this one wins, e.g. "/storage/emulated/0/DCIM"
         // selects STORAGE when that is the storage directory.
         int result = indexOfPath(path);
         if (-1 < result) {
             currentSection = ITEMS[result].section;
             if (RemoteLogger.isAvailable()) {
                 RemoteLogger.verbose(SideMenu.class.getSimpleName(), "set path: " + result + " " + currentSection + " " + path);
             }
         } else if (null != path && path.startsWith("/")) {
             currentSection = SectionType.STORAGE;
             if (RemoteLogger.isAvailable()) {
                 RemoteLogger.verbose(SideMenu.class.getSimpleName(), "set path: " + result + " " + currentSection + " " + path);
             }
         } else { // set HOME for any missing value
             if (RemoteLogger.isAvailable()) {
                 RemoteLogger.warning(SideMenu.class.getSimpleName(), "set path: " + result + " " + currentSection + " " + path);
             }
             // Null, empty and unknown relative values all reset to HOME and its default path; the
             // warning above logs the section as it was before this reset.
             currentSection = SectionType.HOME;
             path = stripTrailingSlash(ITEMS[currentSection.ordinal()].path);
         }//if
         // The path replaces the remembered location of whichever section was chosen and is saved
         // as the last path so restore() can reopen it.
         paths[currentSection.ordinal()] = path;
        SettingsStore s = SettingsStore.getInstance();
        s.setLastPath(context, path);

    }

    public void setSection(Context context, SectionType section) {
         // Choosing the section that is already current does nothing; otherwise the new section's
         // remembered path becomes the saved last path.
         if (currentSection != section) {
             if (RemoteLogger.isAvailable()) {
                 RemoteLogger.verbose(SideMenu.class.getSimpleName(), "update: " + currentSection + " " + section);
             }
             currentSection = section;
             SettingsStore s = SettingsStore.getInstance();
             s.setLastPath(context, paths[currentSection.ordinal()]);
         }
    }

    public SectionType getSection() {
         return currentSection;
    }

    public String getPath() {
         return paths[currentSection.ordinal()];
    }

    public File getFile() {
         return new File(getPath());
    }

    public MenuItem2 getItem() {
         return ITEMS[currentSection.ordinal()];
    }

    /**
     * Storage browsing can climb until the filesystem root "/"; other sections only while away
     * from their default path.
     */
    public boolean canGoUp() {
         if (currentSection == SectionType.STORAGE) {
             return !paths[currentSection.ordinal()].equals("/");
         } else {
             return !isAtDefault();
         }//currentSection
    }

    /**
     * True when the current section still shows its own default path.
     */
    public boolean isAtDefault() {
         return matchesSection(currentSection, paths[currentSection.ordinal()]);
    }

    public boolean isPath(String path) {
         // Plain string comparison with no normalisation, so a trailing '/' on only one side makes
         // it false.
         return getPath().equals(path);
    }

    /**
     * Both sides are normalised, so "/storage/emulated/0/" and "/storage/emulated/0" both count as
     * the STORAGE default.
     */
    public static boolean matchesSection(SectionType section, String path) {
         return stripTrailingSlash(ITEMS[section.ordinal()].path).equals(stripTrailingSlash(path));
    }

    /**
     * Only absolute paths longer than "/" lose one trailing slash: "/sdcard/" becomes "/sdcard",
     * while "/" and the relative "Video/" stay unchanged. The path must be non-null and non-empty
     * because charAt(0) is read first.
     */
    static String stripTrailingSlash(String path) {
         return
             path.charAt(0) == '/'
             && 1 < path.length()
             && path.charAt(path.length() - 1) == '/'
             ? path.substring(0, path.length() - 1)
             : path;
    }

    public static MenuItem2[] getItems() {
        // Hands out the shared array itself rather than a copy, so a write to one of its slots
        // would change every later lookup.
        return ITEMS;
    }

    public static MenuItem2 itemFor(SectionType section) {
        return ITEMS[section.ordinal()];
    }

    private static int indexOfPath(String path) {
        int result = -1;
        if (null != path) {
            for (int i = 0; i < ITEMS.length; i++) {
                // Prefix test against the normalised entry path, e.g. "Video/clip" matches
                // "Video/" but a bare "Video" does not.
                if (path.startsWith(stripTrailingSlash(ITEMS[i].path))) {
                    result = i;
                    break;
                }//for
            }//if
        }//if
        return result;
    }

    public static SectionType sectionOf(String path) {
         // Unlike setPath, any path that no entry prefixes maps to STORAGE, whether it is relative
         // or absolute.
         int index = indexOfPath(stripTrailingSlash(path));
         return -1 < index ? ITEMS[index].section : SectionType.STORAGE;
    }

    /**
     * Cuts the current path after its last '/' and keeps that slash: "/sdcard/DCIM" gives
     * "/sdcard/" and "/sdcard" gives "/". A path ending in '/' drops that slash first, so
     * "Video/clips" gives "Video/" and "Video/" gives "".
     */
    public String getParentPath() {
        String parent = getPath();
        int sepIndex = parent.lastIndexOf('/');
        // False only for paths of one character or less, such as "/", which come back unchanged.
        if (0 < sepIndex || 1 < parent.length()) {
            if (sepIndex == parent.length() - 1) {
                parent = parent.substring(0, sepIndex);
                sepIndex = parent.lastIndexOf('/');
            }//if
            parent = parent.substring(0, sepIndex + 1);
        }//if
        return parent;
    }

    public ItemState getFavoriteState(Context context) {
         ItemState result;
         // HOME reports GONE; every other section asks Favorites about the current path exactly as
         // stored.
         switch (currentSection) {
         case HOME:
             result = ItemState.GONE;
             break;
         default:
             result = Favorites.getInstance().isFavorite(context, getPath()) ? ItemState.ACTIVE : ItemState.INACTIVE;
         }//switch
         return result;
    }

    public ItemState getStoredState(Context context) {
         ItemState result;
         // HOME and SHARE report GONE; other sections look the current path up in RecordStore,
         // which strips a trailing '/' before matching.
         switch (currentSection) {
         case HOME:
         case SHARE:
             result = ItemState.GONE;
             break;
         default:
             result = RecordStore.getInstance().hasPath(context, getPath()) ? ItemState.ACTIVE : ItemState.INACTIVE;
         }//switch
         return result;
    }

}
