/*
 * Adapts share records to ItemSource, resolving each record's path to an item on first access and
 * copying record fields onto that item. Selected-only subsets go through
 * AdaptiveItemList.collectSelected, so the resolved items are expanded by kind.
 */
package com.evletor.rfm.adaptive;

import android.content.Context;

import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ShareRecord;

public class AdaptiveShareList extends AdaptiveList {
    private final ShareRecord shares[];

    public AdaptiveShareList(Context ctx, ShareRecord list[]) {
        super(ctx, list.length, false);
        shares = list;
    }

    /**
     * The record is read back from each item's meta field, where getItem stores it; every position
     * starts selected.
     */
    public AdaptiveShareList(Context context, Item is[]) {
        super(context, is);
        shares = new ShareRecord[length];
        for (int i = 0; i < length; i++)
            shares[i] = is[i].meta;
        selectAll();                        // Default
    }

    /**
     * samePass shares records and items with a cleared selection; otherwise the selected records
     * are packed in order.
     */
    private AdaptiveShareList(AdaptiveShareList list, boolean samePass) {
        super(list, samePass);
        if (samePass)
            shares = list.shares;
        else {
            shares = new ShareRecord[length];
            for (int n = 0, i = 0; i < list.length; i ++)
                if (list.selection[i])
                    shares[n ++] = list.shares[i];
    }   }

    @Override
    public String toString() {
        return "AdaptiveShareList" + super.toString();
    }

    @Override
    public Item getItem(int pos) {
        Item item = items[pos];
        if (item == null) {
            ShareRecord record = shares[pos];
            item = StorageManager.getInstance().resolveItem(context, record.item.path, false, true);

            // The item's label and name are overwritten from the record's password and options
            // fields. The record itself is kept in meta for the constructor that rebuilds this
            // list from items.
            item.label = record.item.password;
            item.name = record.item.options;
            item.meta = record;
            items[pos] = item;
        }
        return item;
    }

    @Override
    public ItemSource subset(boolean selectedOnly, boolean samePass) {
        return selectedOnly ? new AdaptiveItemList(context, AdaptiveItemList.collectSelected(context, this, selection)) :
                new AdaptiveShareList(this, samePass);
    }
}
