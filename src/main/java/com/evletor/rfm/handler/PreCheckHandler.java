package com.evletor.rfm.handler;

import android.content.Context;
import android.util.JsonReader;

import com.evletor.http.HttpUtil;
import com.evletor.log.RemoteLogger;
import com.evletor.rfm.cache2.RequestInfo;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.json.JsonFile;
import com.evletor.rfm.json.Payload;
import com.evletor.rfm.json.WarningData;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.free.R;
import com.evletor.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import lombok.SneakyThrows;

/**
 * Checks a file operation before it is run.
 *
 * <p>Delegates to {@link com.evletor.rfm.cache2.StorageManager} and returns a
 * {@link WarningData} payload for system files, insufficient storage, or the
 * totals of the operation.</p>
 */
public class PreCheckHandler {
    private final String tag = "HandlePreCheck@" + Integer.toHexString(hashCode());


    /**
     * Dispatches to the appropriate pre-check routine based on the requested action code.
     *
     * <p>The actions {@code c}, {@code m}, {@code n}, {@code r} and {@code d} check the
     * items posted in the JSON list; {@code u} checks the declared size.</p>
     *
     * @param context     Android Context
     * @param requestInfo the current request
     */
    @SneakyThrows
    public void handle(Context context, RequestInfo requestInfo) {
        String destination = TextUtil.normalizePath(requestInfo.getParameter("p"));
        String action = requestInfo.getParameter("a");
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "handle: " + action + " " + destination);
        }
        Payload payload = new Payload();
        try {
            switch (String.valueOf(action)) {
                case "c":
                case "m":
                case "n":
                case "r":
                case "d":
                    payload.setWarning(checkFiles(context, requestInfo, action, destination, requestInfo.getParameter("j")));
                    break;
                case "u":
                    payload.setWarning(checkSize(context, requestInfo, action, destination, requestInfo.getParameter("j")));
                    break;
            }
            HttpUtil.sendString(requestInfo.getHttpContext(), requestInfo.getResponse(), payload.toJson(), "application/json", "UTF-8");
        } finally {
            payload.reset();
        }
    }

    /**
     * Resolves each selected file from the posted JSON and checks the action.
     *
     * @return a {@link WarningData} for the result, or {@code null}
     */
    private WarningData checkFiles(Context context, RequestInfo requestInfo, String action, String destination, String json) {
        Payload payload = new Payload(new JsonFile(context));
        try {
            payload.read(json);
            StorageManager storageManager = StorageManager.getInstance();
            // resolve the files of the selected items
            for (Item item : payload.file.items) {
                if (item.selected) {
                    item.assignFile(storageManager.resolveFile(context, payload.file.path, item));
                }
            }
            return toResult(requestInfo, storageManager.buildAction(context, action, payload.file.items, payload.file.path, destination));
        } finally {
            payload.reset();
        }
    }

    /**
     * Checks the action for the {@code size} given in the posted JSON.
     *
     * @return a {@link WarningData} for the result, or {@code null}
     */
    @SneakyThrows
    private WarningData checkSize(Context context, RequestInfo requestInfo, String action, String path, String json) {
        long size = 0L;
        ByteArrayInputStream is = new ByteArrayInputStream(AppConstants.decodeIfNeeded(json).getBytes());
        JsonReader jr = new JsonReader(new InputStreamReader(is, "UTF-8"));
        try {
            jr.beginObject();
            while (jr.hasNext()) {
                switch (jr.nextName()) {
                    case "size":
                        size = jr.nextLong();
                        break;
                    default:
                        jr.skipValue();
                        break;
                }
            }
            jr.endObject();
            return toResult(requestInfo, StorageManager.getInstance().checkAction(context, action, path, size));
        } catch (Exception x) {
            RemoteLogger.error("HandlePreCheck", x);
            throw x;
        } finally {
            try {
                jr.close();
            } catch (IOException e) {
                RemoteLogger.warning(tag, e);
            }
        }
    }

    /**
     * Converts an {@link com.evletor.rfm.cache2.StorageManager.ActionResult} into a
     * {@link WarningData} for JSON serialization, or {@code null} for any other status.
     */
    private WarningData toResult(RequestInfo requestInfo, StorageManager.ActionResult result) {
        WarningData warning = null;
        switch (result.status) {
            case OK:
                warning = WarningData.createFileWarning(result.count, result.size, result.rate);
                break;
            case FROM_SYSTEM:
            case INTO_SYSTEM:
                warning = WarningData.createWarning(result.status.ordinal(),
                        "img/ic_icon_system.png", result.file.getName());
                break;
            case INSUFFICIENT_STORAGE:
                warning = WarningData.createWarning(result.status.ordinal(),
                        "img/ic_storage.png",
                        LocaleManager.getInstance().getHelperFor(requestInfo).getText(R.string.insufficient_storage));
                break;
        }
        return warning;
    }

}
