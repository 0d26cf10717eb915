/*
 * Base of the adaptive lists. It holds the item slots, the per-position selection flags and two
 * counters, the number selected and the last position selected, which the selection methods update
 * together. Subclasses supply getItem and subset and fill items lazily. The copy constructor
 * either shares the slots with a cleared selection or compacts the selected items into new arrays.
 */
package com.evletor.rfm.adaptive;

import android.content.Context;

import com.evletor.rfm.item.Item;

public abstract class AdaptiveList implements ItemSource {
    /**
     * One slot per position plus an optional trailing extra slot; entries stay null until a
     * subclass builds them.
     */
    protected final Item items[];

    protected final Context context;
    protected final int length;
    protected final boolean selection[];

    /**
     * numSel counts the true flags in selection; lastSel is the most recently selected position,
     * or -1 when none is selected.
     */
    private int numSel = 0, lastSel = -1;

    @Override
    public String toString() {
        return "{length=" + length + ", num=" + numSel + ", last=" + lastSel + '}';
    }

    AdaptiveList(Context ctx, int len, boolean NUL) {           // Slots are len or len+1
        context = ctx;
        length = len;
        items = new Item[NUL ? length + 1 : length];
        selection = new boolean[length];
    }

    /**
     * The caller's array becomes items directly, so no extra slot exists; nothing starts selected.
     */
    AdaptiveList(Context context, Item[] is) {
        this.context = context;
        length = is.length;
        items = is;
        selection = new boolean[length];
    }

    /**
     * Without samePass the new length is list.numSel, so that counter must equal the number of
     * true flags for the copy loop to fill the new arrays exactly.
     */
    AdaptiveList(AdaptiveList list, boolean samePass) {
        context = list.context;
        if (samePass) {
            length = list.length;
            selection = new boolean[length];
            items = list.items;
        } else {
            length = list.numSel;
            selection = new boolean[length];
            items = new Item[length];
            for (int n = 0, i = 0; i < list.length; i ++)
                if (list.selection[i])
                    items[n ++] = list.items[i];
        }
    }

    @Override
    public int getSlotCount() {
        return items.length;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public int getSelectedCount() {
        return numSel;
    }

    @Override
    public int getLastSelected() {
        return lastSel;
    }

    @Override
    public boolean isAllSelected() {
        return getSelectedCount() == length;
    }

    @Override
    public void selectAll() {
        for (int n = 0; n < length; n ++)
            selection[n] = true;
        numSel = length;
        // For an empty list this gives numSel 0 and lastSel -1, and isAllSelected then reports
        // true.
        lastSel = length - 1;
    }

    @Override
    public void clearSelection() {
        for (int n = 0; n < length; n ++)
            selection[n] = false;
        numSel = 0;
        lastSel = -1;
    }

    @Override
    public void select(int pos, boolean clear) {
        if (clear)
            clearSelection();
        // Positions at or past length, such as the extra slot, are ignored; reselecting a position
        // does not raise the count but does make it the last selected.
        if (pos < length) {
            if (!selection[pos])
                numSel ++;
            selection[pos] = true;
            lastSel = pos;
        }
    }

    @Override
    public void deselect(int pos) {
        if (pos < length) {
            selection[pos] = false;
            numSel --;
            // When one selection remains, lastSel is moved onto it by scanning for the only true
            // flag.
            if (numSel == 1)
                for (int n = 0; n < length; n ++)
                    if (selection[n]) {
                        lastSel = n;
                        break;
                    }
        }
    }

    @Override
    public void toggle(int pos) {
        if (pos < length)
            if (selection[pos])
                deselect(pos);
            else
                select(pos, false);
    }

    @Override
    public boolean isSelected(int pos) {
        // The length check makes the extra slot and any higher position read as unselected.
        return pos < length && selection[pos];
    }
}
