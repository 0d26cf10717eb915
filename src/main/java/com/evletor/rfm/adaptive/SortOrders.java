/*
 * Maps a stored sort key and a direction flag to one of the ready-made comparators for files,
 * media albums, package entries, database records and items. Every method follows one pattern: the
 * key picks the field and the flag picks between the Asc and Desc variants. AdaptiveFileList,
 * AdaptiveAlbumList and AdaptiveItemList call the file and album mappings with the key and flag
 * that AppSettings holds for the current side-menu section.
 */
package com.evletor.rfm.adaptive;

import com.evletor.database.DBRecord;
import com.evletor.media.MediaAlbum;
import com.evletor.rfm.item.Item;
import com.evletor.util.PackageUtils.PackageItem;

import java.io.File;
import java.util.Comparator;

public class SortOrders {

    /**
     * Key "t" selects the modified-time pair, "s" the size pair, and "n" or any other key the path
     * pair; val true returns the Asc variant. For example, ("s", false) gives bySizeDesc and ("x",
     * true) gives byPathAsc. txt must not be null, as a switch on a null String throws
     * NullPointerException.
     */
    public static Comparator<File> fileComparator(boolean val, String txt) {
        Comparator<File> comparator;
        switch (txt) {
            case "t": comparator = val ? com.evletor.util.SortOrders.FileComparators.byModifiedAsc : com.evletor.util.SortOrders.FileComparators.byModifiedDesc; break;
            case "s": comparator = val ? com.evletor.util.SortOrders.FileComparators.bySizeAsc : com.evletor.util.SortOrders.FileComparators.bySizeDesc; break;
            case "n":
            default: comparator = val ? com.evletor.util.SortOrders.FileComparators.byPathAsc : com.evletor.util.SortOrders.FileComparators.byPathDesc; break;
        }
        return comparator;
    }

    /**
     * The same keys apply to albums: "t" maps to year, "s" to length, and any other key to title.
     */
    public static Comparator<MediaAlbum> mediaComparator(boolean val, String txt) {
        Comparator<MediaAlbum> comparator;
        switch (txt) {
            case "t": comparator = val ? com.evletor.util.SortOrders.MediaItemComparators.byYearAsc : com.evletor.util.SortOrders.MediaItemComparators.byYearDesc; break;
            case "s": comparator = val ? com.evletor.util.SortOrders.MediaItemComparators.byLengthAsc : com.evletor.util.SortOrders.MediaItemComparators.byLengthDesc; break;
            case "n":
            default: comparator = val ? com.evletor.util.SortOrders.MediaItemComparators.byTitleAsc : com.evletor.util.SortOrders.MediaItemComparators.byTitleDesc; break;
        }
        return comparator;
    }

    /**
     * For package entries, "t" maps to time, "s" to size and the rest to title, using the
     * RecentEntry comparators.
     */
    public static Comparator<PackageItem> apkComparator(boolean val, String txt) {
        Comparator<PackageItem> comparator;
        switch (txt) {
            case "t": comparator = val ? com.evletor.util.SortOrders.RecentEntryComparators.byTimeAsc : com.evletor.util.SortOrders.RecentEntryComparators.byTimeDesc; break;
            case "s": comparator = val ? com.evletor.util.SortOrders.RecentEntryComparators.bySizeAsc : com.evletor.util.SortOrders.RecentEntryComparators.bySizeDesc; break;
            case "n":
            default: comparator = val ? com.evletor.util.SortOrders.RecentEntryComparators.byTitleAsc : com.evletor.util.SortOrders.RecentEntryComparators.byTitleDesc; break;
        }
        return comparator;
    }

    /**
     * For database records, "t" maps to date, "s" to size and the rest to name.
     */
    public static Comparator<DBRecord> entryComparator(boolean val, String txt) {
        Comparator<DBRecord> comparator;
        switch (txt) {
            case "t": comparator = val ? com.evletor.util.SortOrders.ListEntryComparators.byDateAsc : com.evletor.util.SortOrders.ListEntryComparators.byDateDesc; break;
            case "s": comparator = val ? com.evletor.util.SortOrders.ListEntryComparators.bySizeAsc : com.evletor.util.SortOrders.ListEntryComparators.bySizeDesc; break;
            case "n":
            default: comparator = val ? com.evletor.util.SortOrders.ListEntryComparators.byNameAsc : com.evletor.util.SortOrders.ListEntryComparators.byNameDesc; break;
        }
        return comparator;
    }

    /**
     * Here the comparators come from Item itself, and the descending variants carry a _DESC
     * suffix; val true gives BY_DATE, BY_SIZE or BY_NAME.
     */
    public static Comparator<Item> itemComparator(boolean val, String txt) {
        Comparator<Item> comparator;
        switch (txt) {
            case "t": comparator = val ? Item.BY_DATE : Item.BY_DATE_DESC; break;
            case "s": comparator = val ? Item.BY_SIZE : Item.BY_SIZE_DESC; break;
            case "n":
            default: comparator = val ? Item.BY_NAME : Item.BY_NAME_DESC; break;
        }
        return comparator;
    }
}
