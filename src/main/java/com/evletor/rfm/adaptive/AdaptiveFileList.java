/*
 * Adapts files to ItemSource, accepting them as path strings, File objects or existing items, and
 * turns each position into an ItemFile on first access. An optional extra slot past the last file
 * serves an ItemNull, while selection covers only the real files. A selected-only subset flattens
 * the selection: directories are replaced by their listed entries and plain files are kept, giving
 * a new list with nothing selected.
 */
package com.evletor.rfm.adaptive;

import android.content.Context;

import com.evletor.rfm.item.AppSettings;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ItemFile;
import com.evletor.rfm.item.ItemNull;
import com.evletor.rfm.item.SideMenu;
import com.evletor.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * When built with an extra slot, position == files.length holds an ItemNull.
 */
public class AdaptiveFileList extends AdaptiveList {
    private final File files[];

    /**
     * Each path string is wrapped in a File; no extra slot is added and nothing starts selected.
     */
    public AdaptiveFileList(Context ctx, String f[]) {
        super(ctx, f.length, false);
        files = new File[length];
        for (int i = 0; i < length; i ++)
            files[i] = new File(f[i]);
    }

    /**
     * The array is kept as given rather than copied; addEntry reserves the trailing ItemNull slot.
     */
    public AdaptiveFileList(Context ctx, File f[], boolean addEntry) {
        super(ctx, f.length, addEntry);
        files = f;
    }

    /**
     * The items are reused as the cached items and their files are read back through getFile;
     * isSelected decides whether every position starts selected.
     */
    public AdaptiveFileList(Context ctx, Item f[], boolean isSelected) {
        super(ctx, f);
        files = new File[length];
        for (int i = 0; i < length; i ++)
            files[i] = f[i].getFile();
        if (isSelected)
            selectAll();
    }

    public AdaptiveFileList(Context ctx, Item f[]) { this(ctx, f, true); }

    /**
     * samePass shares files and items, including any extra slot; otherwise the selected files are
     * compacted, which drops the extra slot.
     */
    private AdaptiveFileList (AdaptiveFileList list, boolean samePass) {
        super(list, samePass);
        if (samePass)
            files = list.files;
        else {
            files = new File[length];
            for (int n = 0, i = 0; i < list.length; i ++)
                if (list.selection[i])
                    files[n ++] = list.files[i];
        }
    }

    // ============================================================================================
    public File[] getFiles() {
        return files;
    }

    @Override
    public String toString() {
        return "AdaptiveFileList" + super.toString();
    }

    @Override
    public Item getItem(int pos) {
        Item item = items[pos];
        // Positions below files.length get an ItemFile, and the one just past them gets an
        // ItemNull; that position exists only with the extra slot, because without it the items
        // lookup above already throws.
        if (item == null)
            if (pos < files.length)
                items[pos] = item = new ItemFile(context, files[pos], false, true);
            else
            if (pos == files.length)
                items[pos] = item = new ItemNull(false, true);

        return item;
    }

    // With selectedOnly, selected directories are expanded into their files
    @Override
    public ItemSource subset(boolean selectedOnly, boolean samePass) {
        ItemSource subset;
        if (selectedOnly) {
            subset = null;
            List<File> list = new ArrayList<>();
            try {
                for (int n = 0; n < length; n ++)
                    if (isSelected(n))
                        collectFiles(list, files[n]);
            } finally {
                // A one-slot toArray target would otherwise come back holding a single null. For
                // example, a selected directory with three entries plus one selected file gives a
                // four-file list.
                File[] subArray = list.isEmpty() ? new File[0] : list.toArray(new File[1]);
                list.clear();
                subset = new AdaptiveFileList(context, subArray, false);
            }
        } else
            subset = new AdaptiveFileList(this, samePass);
        return subset;
    }

    /**
     * A directory contributes the entries FileUtils.listFilesSorted returns for it, under the
     * current section's level flag and sort comparator; anything else, including a path that no
     * longer exists, is added unchanged.
     */
    private void collectFiles(List<File> list, File file) {
        if (file.isDirectory()) {
            SideMenu.SectionType type = SideMenu.getInstance().getSection();
            AppSettings preferences = AppSettings.getInstance();
            File[] subFile = FileUtils.listFilesSorted(file, false, true, true,
                    AppSettings.getInstance().isLevelSet(type),
                    SortOrders.fileComparator(preferences.readSortDescending(context, type), preferences.readSortKey(context, type)));
            if (subFile.length > 0)
                list.addAll(Arrays.asList(subFile));
        } else
            list.add(file);
    }
}
