/*
 * Finds child views by id and caches them in a sparse array stored as the parent's tag, so later
 * lookups skip findViewById.
 */
package com.evletor.js;

import android.support.v4.util.SparseArrayCompat;
import android.view.View;

public final class ViewFinder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View parentView, int id) {
        // The parent's tag must be unused or already this cache; a tag of any other type fails the
        // cast.
        SparseArrayCompat<View> views = (SparseArrayCompat<View>) parentView.getTag();
        if (views == null) {
            views = new SparseArrayCompat<>();
            parentView.setTag(views);
        }
        View requestedView = views.get(id);
        if (requestedView == null) {
            requestedView = parentView.findViewById(id);
            // Views that are not found are not cached, so they are searched for again on the next
            // call.
            if (requestedView != null) {
                views.put(id, requestedView);
            }
        }
        return (T) requestedView;
    }
}
