/*
 * Serializable snapshot of a folder's files for a popup. It holds the file paths, one excluded
 * flag per file, the repeat mode, a tag hashed from the folder path and file names, and eight
 * consecutive numbers reserved with AppSettings.nextCounter. Only AdaptiveFileList content fills
 * it; any other content gives empty arrays, a null tag and path, and zero numbers. matchesTag
 * compares two snapshots by tag, and getUnexcludedIndices lists the positions still included.
 */
package com.evletor.rfm.item;

import android.content.Context;

import com.evletor.rfm.adaptive.AdaptiveFileList;
import com.evletor.rfm.adaptive.ItemSource;
import com.evletor.util.CryptoUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List of files in currently shown folder
 */

public class PopupList implements Serializable {
    /**
     * These eight fields take id..id+7 from one nextCounter call, so a later PopupList gets the
     * next block.
     */
    public final int foreId;
    public final int backId;
    public final int textId;
    public final int shadowId;
    public final int hintId;
    public final int padId;
    public final int dividerId;
    public final int accentId;

    public final String path;
    public final String tag;
    public final String title;

    public boolean background;
    public int position;

    public final String[] paths;
    public final boolean[] excluded;
    /**
     * Left null for content that is not an AdaptiveFileList.
     */
    public AppSettings.RepeatMode repeat;

    public PopupList(Context context, String path, ItemSource content, String title) {
        if (content instanceof AdaptiveFileList) {
            File[] files = ((AdaptiveFileList)content).getFiles();
            // The increase of 8 matches the eight fields below; adding a field needs a larger
            // increase, or blocks overlap.
            int id = AppSettings.getInstance().nextCounter(context, 8);
            this.foreId = id;
            this.backId = id + 1;
            this.textId = id + 2;
            this.shadowId = id + 3;
            this.hintId = id + 4;
            this.padId = id + 5;
            this.dividerId = id + 6;
            this.accentId = id + 7;
            this.repeat = AppSettings.getInstance().getRepeatMode(context);
            this.path = path;
            this.paths = new String[files.length];
            this.excluded = new boolean[files.length];
            String[] names = new String[files.length];
            for (int i = 0; i < paths.length; i++) {
                this.paths[i] = files[i].getPath();
                names[i] = files[i].getName();
            }
            // The tag depends on name order, so the same files in a different order give a
            // different tag.
            this.tag = buildTag(this.path, names);
        } else {
            this.foreId = this.backId = this.textId = this.shadowId = this.hintId =
                    this.padId = this.dividerId = this.accentId = 0;
            this.paths = new String[0];
            this.excluded = new boolean[0];
            this.tag = null;
            this.path = null;
        }
        this.title = title;
    }

    @Override
    public String toString() {
        return "PopupList{" +
                "tag='" + tag + '\'' +
                ", pos=" + position +
                ", fore=" + foreId +
                ", back=" + backId +
                ", background=" + background +
                ", repeat=" + repeat +
                ", paths=" + paths.length +
                ", path='" + path + '\'' +
                '}';
    }

    /**
     * @param obj list to compare with
     * @return if current list contains same files with another.
     */
    public boolean matchesTag(PopupList obj) {
        // A null tag never matches, so two snapshots built from non-adaptive content never match
        // each other.
        return obj != null && tag != null && tag.equals(obj.tag);
    }

    /**
     * Appends the path and then each name with no separator before hashing. For example, names
     * "a","bc" and "ab","c" build the same input string.
     */
    private static String buildTag(String path, String[] files) {
        List<String> list = new ArrayList<>();
        try {
            Collections.addAll(list, files);
            StringBuilder builder = new StringBuilder();
            builder.append(path);
            for (String fileName : list) {
                builder.append(fileName);
            }
            return CryptoUtils.hashIterated(builder.toString(), 0);
        } finally {
            list.clear();
        }
    }

    /**
     * @return indices of files, not marked excluded
     */
    public int[] getUnexcludedIndices() {
        // Counts the included files first to size the array exactly. It returns null, not an empty
        // array, when there are no files or all are excluded. Example: excluded {false,true,false}
        // gives {0,2}.
        int[] indices = null;
        int count = 0;
        for (boolean ex : excluded) {
            if (!ex) {
                count++;
            }
        }
        if (count > 0) {
            indices = new int[count];
            for (int i = 0, k = 0; i < excluded.length; i++) {
                if (!excluded[i]) {
                    indices[k] = i;
                    k++;
                }
            }
        }
        return indices;
    }

    public void clearExcluded() {
        for (int i = 0; i < excluded.length; i++) {
            excluded[i] = false;
        }
    }
}
