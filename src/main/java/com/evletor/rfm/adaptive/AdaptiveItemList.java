/*
 * Holds a fixed array of already built items and, through its static helpers, turns a selection
 * from another source into such an array. collectSelected walks the selection flags, fetches each
 * selected item from its source and expands it by kind; the favorite and share lists hand that
 * result to this class as their selected-only subset. Because every item is present from the
 * start, getItem is a plain lookup and subset returns the list itself.
 */
package com.evletor.rfm.adaptive;

import android.content.Context;

import com.evletor.media.MediaAlbum;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.item.AppSettings;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ItemAlbum;
import com.evletor.rfm.item.ItemFile;
import com.evletor.rfm.item.ItemMenu;
import com.evletor.rfm.item.SideMenu;
import com.evletor.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fixed list of already created items.
 */
public class AdaptiveItemList extends AdaptiveList {

    /**
     * The given items are copied into a fresh array of the same size, so later changes to the
     * caller's array are not seen here; selection starts empty.
     */
    AdaptiveItemList(Context ctx, Item list[]) {
        super(ctx, list.length, false);
        System.arraycopy(list, 0, items, 0, list.length);
    }

    // --------------------------------------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        return "AdaptiveItemList" + super.toString();
    }

    @Override
    public Item getItem(int pos) {
        return items[pos];
    }

    @Override
    public ItemSource subset(boolean selectedOnly, boolean samePass) {
        // Both flags are ignored: the list is already fixed, so the same instance serves every
        // subset request.
        return this;
    }

    //-------------------------------------------------------------------------
    // Expands the selected items of source: directories, albums and media menus into their entries
    static Item[] collectSelected(Context context, ItemSource source, boolean[] selected) {
        Item array[] = null;
        List<Item> list = new ArrayList<>();
        try {
            // selected.length bounds the walk, and the source is only asked for selected
            // positions. For example, flags true, false, true over a directory holding three files
            // and an APK yield four items, with the three files first.
            for (int pos = 0; pos < selected.length; pos ++)
                if (selected[pos]) {
                    Item item = source.getItem(pos);
                    // FILE, ALBUM and MENU items are expanded, APK items are kept as they are, and
                    // every other kind is dropped.
                    switch (item.kind) {
                        case FILE:      addFileItems(context, list, (ItemFile)item); break;
                        case ALBUM:     addAlbumItems(context, list, (ItemAlbum)item); break;
                        case MENU:      addMenuItems(context, list, (ItemMenu)item); break;
                        case APK: list.add(item); break;
                        default: break;
            }   }
        } finally {
            // An empty result becomes a zero-length array, because toArray into a one-slot array
            // would return one null element.
            array = list.isEmpty() ? new Item[0] : list.toArray(new Item[1]);
            list.clear();
        }
        return array;
    }

    //-------------------------------------------------------------------------
    private static void addAlbumItems(Context context, List<Item> items, ItemAlbum item) {
        SideMenu.SectionType type = SideMenu.getInstance().getSection();
        AppSettings preferences = AppSettings.getInstance();
        // The album's files are listed for the current section, sorted by its file sort settings
        // and wrapped as new ItemFiles; the listed collection is emptied afterwards.
        List<File> files = StorageManager.getInstance().listFilesInCategory(context, item.album.albumId, item.album.type, preferences.isLevelSet(type));
        if (!files.isEmpty()) try {
            Collections.sort(files, SortOrders.fileComparator(preferences.readSortDescending(context, type), preferences.readSortKey(context, type)));
            for (File file : files)
                items.add(new ItemFile(context, file, false, true));
        } finally {
            files.clear();
        }
    }

    //-------------------------------------------------------------------------
    private static void addFileItems(Context context, List<Item> items, ItemFile item) {
        // Only a directory is expanded; a non-directory keeps the item it came with rather than
        // getting a new one.
        if (item.file.isDirectory())
            addDirectoryFiles(context, items, item.file);
        else
            items.add(item);
    }

    //-------------------------------------------------------------------------
    private static void addDirectoryFiles(Context context, List<Item> items, File directory) {
        SideMenu.SectionType type = SideMenu.getInstance().getSection();
        AppSettings preferences = AppSettings.getInstance();
        // Each listed entry becomes a new ItemFile, in the order the section's comparator gives.
        for (File file : FileUtils.listFilesSorted(directory, false, true, true, preferences.isLevelSet(type),
                SortOrders.fileComparator(preferences.readSortDescending(context, type), preferences.readSortKey(context, type))))
            items.add(new ItemFile(context, file, false, true));
    }

    //-------------------------------------------------------------------------
    private static void addMenuItems(Context context, List<Item> items, ItemMenu item) {
        // DOWNLOAD expands to the files of the download directory, and the four media menus expand
        // to their albums rather than to the albums' files; any other menu adds nothing.
        switch (item.menuId) {
            case DOWNLOAD:
                addDirectoryFiles(context, items, FileUtils.downloadsDir);
                break;

            case IMAGE:
            case AUDIO:
            case VIDEO:
            case DOCUMENT:
                SideMenu.SectionType st = SideMenu.getInstance().getSection();
                AppSettings ap = AppSettings.getInstance();
                List<MediaAlbum> albums = StorageManager.getInstance().getMediaList(item.menuId, ap.isLevelSet(st));

                // The list returned by getMediaList is sorted in place, using the section's album
                // ordering, before the albums are wrapped.
                Collections.sort(albums, SortOrders.mediaComparator(ap.readSortDescending(context, st), ap.readSortKey(context, st)));
                for (MediaAlbum album : albums)
                    items.add(new ItemAlbum(context, album, false, true));
                break;

            default:
                break;
    }   }
}
