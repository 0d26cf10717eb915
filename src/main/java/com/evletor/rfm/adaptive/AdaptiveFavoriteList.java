/*
 * Adapts favorite records to ItemSource. On first access, the item for a position is resolved from
 * the record's stored path, cached, and tagged with its record through the item's listener field.
 * A selected-only subset is expanded by AdaptiveItemList.collectSelected into a fixed item list.
 */
package com.evletor.rfm.adaptive;

import android.content.Context;

import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.item.FavoriteRecord;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ItemMenu;
import com.evletor.rfm.item.SideMenu;

public class AdaptiveFavoriteList extends AdaptiveList {
    private final FavoriteRecord favorites[];

    public AdaptiveFavoriteList(Context ctx, FavoriteRecord list[]) {
        super(ctx, list.length, false);
        favorites = list;
    }

    /**
     * The record is read back from each item's listener field, matching what getItem stores there,
     * and every position then starts selected.
     */
    public AdaptiveFavoriteList(Context context, Item is[]) {
        super(context, is);
        favorites = new FavoriteRecord[length];
        for (int i = 0; i < length; i++)
            favorites[i] = is[i].listener;          // entry
        selectAll();                                        // Default
    }

    /**
     * samePass shares the records and items with a cleared selection; otherwise only the selected
     * records are kept, packed in order.
     */
    private AdaptiveFavoriteList(AdaptiveFavoriteList list, boolean samePass) {
        super(list, samePass);
        if (samePass)
            favorites = list.favorites;
        else {
            favorites = new FavoriteRecord[length];
            for (int n = 0, i = 0; i < list.length; i ++)
                if (list.selection[i])
                    favorites[n ++] = list.favorites[i];
    }   }

    // --------------------------------------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        return "AdaptiveFavoriteList" + super.toString();
    }

    @Override
    public Item getItem(int pos) {
        Item item = items[pos];
        if (item == null) {
            FavoriteRecord entry = favorites[pos];
            // The item is resolved through StorageManager from the path stored in the favorite
            // record.
            item = StorageManager.getInstance().resolveItem(context, entry.item.itemPath, false, true);
            // A resolved file item whose path matches the storage section is swapped for a storage
            // menu entry; the record is attached afterwards, so either kind of item keeps its
            // favorite.
            if (item.kind == Item.Kind.FILE && SideMenu.matchesSection(SideMenu.SectionType.STORAGE, entry.item.itemPath))
                item = new ItemMenu(SideMenu.SectionType.STORAGE, false, true);
            item.listener = entry;
            items[pos] = item;
        }
        return item;
    }

    @Override
    public ItemSource subset(boolean selectedOnly, boolean samePass) {
        return selectedOnly ? new AdaptiveItemList(context, AdaptiveItemList.collectSelected(context, this, selection)) :
                  new AdaptiveFavoriteList(this, samePass);
    }
}
