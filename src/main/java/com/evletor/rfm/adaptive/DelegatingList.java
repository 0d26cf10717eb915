/*
 * Forwards every ItemSource call to a replaceable delegate, so a holder can keep one source while
 * the list behind it changes. With no delegate it acts as an empty source: counts are zero, the
 * last selection is -1, selection checks are false, items and subsets are null, and the mutating
 * calls do nothing.
 */
package com.evletor.rfm.adaptive;

import com.evletor.rfm.item.Item;

public class DelegatingList implements ItemSource {
    /**
     * Volatile, so a delegate set on one thread is visible to calls made on another.
     */
    private volatile ItemSource delegate = null;

    public void setDelegate(ItemSource source) {
        delegate = source;
    }

    public ItemSource getDelegate() {
        return delegate;
    }

    @Override
    public int getSlotCount() {
        return delegate == null ? 0 : delegate.getSlotCount();
    }

    @Override
    public int getLength() {
        return delegate == null ? 0 : delegate.getLength();
    }

    @Override
    public Item getItem(int x) {
        // With no delegate any position yields null rather than an exception, so callers must
        // check the result.
        return delegate == null ? null : delegate.getItem(x);
    }

    @Override
    public ItemSource subset(boolean selectedOnly, boolean allItems) {
        // A missing delegate yields null here rather than an empty source, so callers must check
        // the result.
        return delegate == null ? null : delegate.subset(selectedOnly, allItems);
    }

    @Override
    public int getSelectedCount() {
        return delegate == null ? 0 : delegate.getSelectedCount();
    }

    @Override
    public int getLastSelected() {
        return delegate == null ? -1 : delegate.getLastSelected();
    }

    @Override
    public boolean isAllSelected() {
        return delegate != null && delegate.isAllSelected();
    }

    @Override
    public void selectAll() {
        if (delegate != null)
            delegate.selectAll();
    }

    @Override
    public void clearSelection() {
        if (delegate != null)
            delegate.clearSelection();
    }

    @Override
    public void select(int pos, boolean clear) {
        if (delegate != null)
            delegate.select(pos, clear);
    }

    @Override
    public void deselect(int pos) {
        if (delegate != null)
            delegate.deselect(pos);
    }

    @Override
    public void toggle(int pos) {
        if (delegate != null)
            delegate.toggle(pos);
    }

    @Override
    public boolean isSelected(int pos) {
        return delegate != null && delegate.isSelected(pos);
    }
}
