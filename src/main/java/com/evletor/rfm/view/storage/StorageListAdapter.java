/*
 * Abstract BaseAdapter that adds a checked-selection API by position; subclasses keep the
 * selection state and must implement checking, toggling, counting, clearing and select-all, and
 * expose the selection as a DelegatingList.
 */
package com.evletor.rfm.view.storage;

import android.widget.BaseAdapter;

import com.evletor.rfm.adaptive.DelegatingList;

public abstract class StorageListAdapter extends BaseAdapter {

    public abstract DelegatingList getSelection();

    public abstract void setChecked(int position, boolean checked);

    public abstract boolean isChecked(int position);

    public abstract int getSelectedCount();

    public abstract void deselect(int position);

    public abstract int getLastSelected();

    public abstract void toggleChecked(int position);

    public abstract boolean isAllSelected();

    public abstract void clearSelection();

    public abstract void toggleSelectAll();

}
