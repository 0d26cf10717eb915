package com.evletor.js;

import android.support.v4.f.j;
import android.view.View;

public final class ViewFinder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View parentView, int id) {
        // The parent's tag is cast unchecked, so any other tag object set on it makes this throw.
        j<View> views = (j<View>) parentView.getTag();
        if (views == null) {
            views = new j<>();
            // Stored on the parent so later calls reuse the same object.
            parentView.setTag(views);
        }
        View requestedView = views.a(id);
        if (requestedView == null) {
            requestedView = parentView.findViewById(id);
            // A missing id is not stored, so it is searched again on every call.
            if (requestedView != null) {
                views.b(id, requestedView);
            }
        }
        return (T) requestedView;
    }
}
