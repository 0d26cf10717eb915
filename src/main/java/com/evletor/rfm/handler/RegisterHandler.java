package com.evletor.rfm.handler;

import android.content.Context;

import com.evletor.log.RemoteLogger;
import com.evletor.rfm.cache2.RequestInfo;
import com.evletor.rfm.item.Favorites;
import com.evletor.rfm.item.RecordStore;

/**
 * Manages bookmarks and shared-record entries.
 *
 * <p>Supports two actions dispatched through the {@code a} parameter:</p>
 * <ul>
 *   <li>{@code "f"} &mdash; toggle a favorite bookmark for the path in {@code p}</li>
 *   <li>{@code "s"} &mdash; toggle a shared-item record for the path in {@code p},
 *       passing the {@code k} and {@code s} parameters</li>
 * </ul>
 */
public class RegisterHandler {
    private final String tag = "HandleRegister@" + Integer.toHexString(hashCode());


    /**
     * Dispatches a register request to the appropriate toggle action.
     *
     * @param context     Android Context
     * @param requestInfo the current request
     */
    public void handle(Context context, RequestInfo requestInfo) {
        String action = requestInfo.getParameter("a");
        String destination = requestInfo.getParameter("p");
        if (action == null || destination == null) {
            return;
        }
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "handle: " + action + " " + destination);
        }
        switch (action) {
            case "f":                         // favorites
                toggleBookmark(context, destination);
                break;
            case "s":                         // shared items
                toggleSharedItem(context, destination, requestInfo.getParameter("k"),
                        requestInfo.getParameter("s"));
                break;
        }
    }

    /**
     * Toggles a favorite bookmark: removes it if already present, adds it otherwise.
     */
    private void toggleBookmark(Context context, String path) {
        if (Favorites.getInstance().isFavorite(context, path)) {
            Favorites.getInstance().remove(context, path);
        } else {
            Favorites.getInstance().add(context, path);
        }
    }

    /**
     * Toggles a shared-item record: removes it if present, adds it otherwise.
     *
     * @param context           Android Context
     * @param path              the file or folder path to register
     * @param authenticationSum the {@code k} parameter
     * @param search            the {@code s} parameter
     */
    private void toggleSharedItem(Context context, String path, String authenticationSum, String search) {
        if (RecordStore.getInstance().hasPath(context, path)) {
            RecordStore.getInstance().removeByPath(context, path);
        } else {
            RecordStore.getInstance().add(context, path, authenticationSum, search);
        }
    }

}
