package com.evletor.rfm.handler;

import android.content.Context;

import com.evletor.http.HttpUtil;
import com.evletor.log.RemoteLogger;
import com.evletor.rfm.cache2.Authentication;
import com.evletor.rfm.cache2.RequestInfo;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.json.InfoData;
import com.evletor.rfm.json.JsonFile;
import com.evletor.rfm.json.Payload;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.item.SideMenu;
import com.evletor.util.TextUtil;

import java.io.File;

import lombok.SneakyThrows;

/**
 * Lists the contents of a folder as a JSON response.
 */
public class ListHandler {
    private final String tag = "HandleList@" + Integer.toHexString(hashCode());
    private final HandleAction helper = new HandleAction();


    /**
     * Lists the contents of the requested folder.
     *
     * <p>If the {@code p} parameter is absent the root listing is written instead.
     * Resolves the effective path string (supporting {@code "."} home/share shorthand),
     * checks that a local folder exists, scans the folder and writes the JSON response.</p>
     *
     * @param context     Android Context
     * @param requestInfo the current request
     */
    @SneakyThrows
    public void handle(Context context, RequestInfo requestInfo) {
        Authentication authentication = Authentication.getInstance();
        String parent = requestInfo.getParameter("p");
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "handle: " + parent);
        }
        if (parent == null) {
            listRoot(context, requestInfo);
            return;
        }
        String sharedChecksum = authentication.getShareKey(requestInfo);
        final String path = ".".equals(parent) ?
                (sharedChecksum.isEmpty() ?
                        SideMenu.itemFor(SideMenu.SectionType.HOME).path : SideMenu.itemFor(SideMenu.SectionType.SHARE).path) :
                TextUtil.normalizePath(parent);
        if (path.charAt(0) == '/') {
            final File file = new File(path);
            if (!file.exists() || !file.isDirectory()) {
                requestInfo.getResponse().setStatusCode(404);
                return;
            }
            String folder = file.getCanonicalPath() + "/";
            scanFolder(context, folder, requestInfo.getParameter("n"));
            helper.handle(context, requestInfo, folder);
            writeListing(context, requestInfo, folder, sharedChecksum);
        } else {
            String folder = path;
            scanFolder(context, folder, requestInfo.getParameter("n"));
            helper.handle(context, requestInfo, folder);
            writeListing(context, requestInfo, folder, sharedChecksum);
        }
    }

    private void scanFolder(Context context, String path, String tag) {
        StorageManager storageManager = StorageManager.getInstance();
        storageManager.listFilesByType(context, SideMenu.sectionOf(path), tag, false);
    }

    /**
     * Serializes the file list for {@code dir} as a JSON response.
     *
     * <p>Parses the {@code o} option string (all/hidden/blank/sort) and builds a
     * {@link Payload} with a {@link JsonFile} listing and {@link InfoData}.</p>
     *
     * @param context     Android Context
     * @param requestInfo the current request
     * @param dir         the path of the directory being listed
     */
    @SneakyThrows
    private void writeListing(Context context, RequestInfo requestInfo, String dir, String sharedChecksum) {
        boolean showHidden = false, showAll = true, showBlank = false;
        String sort = "n";
        String option = requestInfo.getParameter("o");
        if (option != null) {
            showAll = option.contains("a") && !option.contains("d");
            showHidden = option.contains("h");
            showBlank = option.contains("b");
            sort = option.substring(1, 2);          // order by
        }
        Payload payload = new Payload();
        try {
            payload.setFile(JsonFile.create(context,
                    LocaleManager.getInstance().getHelperFor(requestInfo),
                    dir, sharedChecksum, showHidden, showAll, sort, showBlank));
            payload.setInfo(InfoData.create(context,
                    requestInfo, !sharedChecksum.isEmpty()));
            HttpUtil.sendString(requestInfo.getHttpContext(), requestInfo.getResponse(), payload.toJson(), "application/json", "UTF-8");
            if ("menu".equals(requestInfo.getParameter("m"))) {
                // Report the section opened from the menu
                AnalyticsTracker.getInstance().trackScreen("web", AnalyticsTracker.toSection(
                        SideMenu.sectionOf(dir)).name());
            }
        } finally {
            payload.reset();
        }
    }

    /**
     * Serializes the root listing, built from the folder data posted in {@code j},
     * as a JSON response.
     *
     * @param context     Android Context
     * @param requestInfo the current request
     */
    @SneakyThrows
    private void listRoot(Context context, RequestInfo requestInfo) {
        boolean showHidden = false, showAll = true, showBlank = false;
        String sort = "n";
        String option = requestInfo.getParameter("o");
        if (option != null) {
            showAll = option.contains("a") && !option.contains("d");
            showHidden = option.contains("h");
            showBlank = option.contains("b");
            sort = option.substring(1, 2);          // order by
        }
        Payload payload = new Payload();
        Payload left = new Payload(new JsonFile(context));
        try {
            left.read(requestInfo.getParameter("j"));
            payload.setFile(JsonFile.create(context,
                    LocaleManager.getInstance().getHelperFor(requestInfo), left, showHidden, showAll, sort, showBlank));
            HttpUtil.sendString(requestInfo.getHttpContext(), requestInfo.getResponse(), payload.toJson(), "application/json", "UTF-8");
        } finally {
            payload.reset();
            left.reset();
        }
    }

}
