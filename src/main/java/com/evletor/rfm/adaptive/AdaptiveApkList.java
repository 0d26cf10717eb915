/*
 * Adapts an array of package entries to ItemSource, creating each ItemApk lazily on first access
 * and keeping the apks array index-aligned with the shared items array.
 */
package com.evletor.rfm.adaptive;

import android.content.Context;

import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ItemApk;
import com.evletor.util.PackageUtils.PackageItem;

public class AdaptiveApkList extends AdaptiveList {
    private final PackageItem apks[];

    public AdaptiveApkList(Context ctx, PackageItem list[]) {
        super(ctx, list.length, false);
        apks = list;
    }

    /**
     * Each element of is must be an ItemApk; its package info is read back into apks and every
     * position starts selected.
     */
    public AdaptiveApkList(Context context, Item[] is) {
        super(context, is);
        apks = new PackageItem[length];
        for (int i = 0; i < length; i ++)
            apks[i] = ((ItemApk)is[i]).info;
        selectAll();                                        // Default
    }

    /**
     * Unlike the sibling lists, this copy constructor is public; samePass shares both arrays,
     * otherwise the selected positions are packed to the front in their original order.
     */
    public AdaptiveApkList(AdaptiveApkList list, boolean samePass) {
        super(list, samePass);
        if (samePass)
            apks = list.apks;
        else {
            apks = new PackageItem[length];
            for (int n = 0, i = 0; i < list.length; i ++)
                if (list.isSelected(i))
                    apks[n ++] = list.apks[i];
        }
    }

    // ============================================================================================

    public PackageItem[] getApks() {
        return apks;
    }
    @Override
    public String toString() {
        return "AdaptiveApkList" + super.toString();
    }

    @Override
    public Item getItem(int i) {
        Item item = items[i];
        if (item == null)
            items[i] = item = new ItemApk(apks[i], false, true);
        return item;
    }

    @Override
    public ItemSource subset(boolean selectedOnly, boolean allItems) {
        // A selected-only request returns this list itself rather than a copy; the second flag is
        // passed on as samePass.
        return selectedOnly ? this :
                new AdaptiveApkList(this, allItems);
    }
}
