/*
 * Adapts an array of media albums to the selectable ItemSource contract. An ItemAlbum for a
 * position is built only when that position is first requested, then cached in the shared items
 * array. Selection state lives in AdaptiveList, and this class keeps the parallel albums array
 * aligned with items by position, also when a subset copy compacts both. A selected-only subset
 * leaves the album level: each selected album is expanded into its files and the files are handed
 * to an AdaptiveFileList.
 */
package com.evletor.rfm.adaptive;

import android.content.Context;

import com.evletor.media.MediaAlbum;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.item.AppSettings;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ItemAlbum;
import com.evletor.rfm.item.SideMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdaptiveAlbumList extends AdaptiveList {
    private final MediaAlbum albums[];

    public AdaptiveAlbumList(Context ctx, MediaAlbum list[]) {
        super(ctx, list.length, false);
        albums = list;
    }

    /**
     * Every element of is must be an ItemAlbum, or the cast throws ClassCastException; the given
     * items are kept as the cached items and every position starts selected.
     */
    public AdaptiveAlbumList(Context context, Item[] is) {
        super(context, is);
        albums = new MediaAlbum[length];
        for (int i = 0; i < length; i ++)
            albums[i] = ((ItemAlbum)is[i]).album;
        selectAll();                                        // Default
    }

    public MediaAlbum[] getAlbums() {
        return albums;
    }

    /**
     * With samePass the albums and items arrays are shared and only the selection starts empty.
     * Otherwise both arrays are compacted to the selected positions, so selections at 1 and 3 of
     * five albums give a two-album list holding them at 0 and 1.
     */
    private AdaptiveAlbumList(AdaptiveAlbumList list, boolean samePass) {
        super(list, samePass);
        if (samePass)
            albums = list.albums;
        else {
            albums = new MediaAlbum[length];
            for (int n = 0, i = 0; i < list.length; i ++)
                if (list.isSelected(i))
                    albums[n ++] = list.albums[i];
        }
    }

    // --------------------------------------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        return "AdaptiveAlbumList" + super.toString();
    }

    @Override
    public Item getItem(int pos) {
        Item item = items[pos];
        if (item == null)
            items[pos] = item = new ItemAlbum(context, albums[pos], false, true);
        return item;
    }

    // With selectedOnly, the files of the selected albums are collected into a file list
    @Override
    public ItemSource subset(boolean selectedOnly, boolean samePass) {
        ItemSource subset;
        if (selectedOnly) {
            subset = null;
            List<File> list = new ArrayList<>();
            try {
                // Albums are visited in list order, so each album's files follow those of earlier
                // selected albums; for example, two selected albums with 3 and 4 files give a
                // seven-file list with no selection.
                for (int n = 0; n < length; n++)
                    if (isSelected(n))
                        addAlbumFiles(list, albums[n]);
            } finally {
                // An empty list becomes a zero-length array, since toArray into a one-slot array
                // would return that array with a null in its single slot.
                File[] subArray = list.isEmpty() ? new File[0] : list.toArray(new File[1]);
                list.clear();
                subset = new AdaptiveFileList(context, subArray, false);
            }
        } else
            subset = new AdaptiveAlbumList(this, samePass);
        return subset;
    }

    /**
     * Files of one album are listed for the current side-menu section using that section's level
     * flag, then ordered by the section's sort key and direction; the listed collection is emptied
     * once its contents are copied.
     */
    private void addAlbumFiles(List<File> files, MediaAlbum album) {
        SideMenu.SectionType type = SideMenu.getInstance().getSection();
        AppSettings preferences = AppSettings.getInstance();
        List<File> entries = StorageManager.getInstance().listFilesInCategory(context, album.albumId, album.type, preferences.isLevelSet(type));
        if (!entries.isEmpty()) try {
            Collections.sort(entries, SortOrders.fileComparator(preferences.readSortDescending(context, type), preferences.readSortKey(context, type)));
            files.addAll(entries);
        } finally {
            entries.clear();
        }
    }
}
