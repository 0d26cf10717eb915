package com.evletor.rfm.adaptive;

import com.evletor.rfm.item.Item;

/**
 * Indexed list of items with a per-position selection. Positions run from 0 to getLength() - 1,
 * plus an optional extra slot at getLength().
 */
public interface ItemSource {
    // mandatory:

    /** @return Number of items available, length <= slots */
    int getLength();
    Item getItem(int x);

    /**
     * selectedOnly builds the result from the selected positions; share is passed on as each
     * implementation defines.
     */
    ItemSource subset(boolean selectedOnly, boolean share);

    // Selection:

    /**
     * @return Number of item slots: length, or length + 1 when an extra
     *         entry slot was added
     */
    int getSlotCount();

    int getSelectedCount();

    int getLastSelected();

    /** Returns whether all items are selected */
    boolean isAllSelected();

    /** Returns whether item at position is selected */
    boolean isSelected (int pos);

    void select(int pos, boolean exclusive);

    void deselect(int pos);

    void toggle(int pos);

    void selectAll();

    void clearSelection();
}
