/*
 * Stores an uploaded file: the target path from parameter p is resolved, the multipart body is
 * written into it, and the storage index is refreshed before an upload event is tracked. A path
 * that resolves to null ends the request with no write.
 */
package com.evletor.rfm.handler;

import android.content.Context;

import com.evletor.http.HttpUtil;
import com.evletor.log.RemoteLogger;
import com.evletor.rfm.cache2.RequestInfo;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.item.AnalyticsTracker;

import java.io.File;
import java.io.FileOutputStream;

import lombok.SneakyThrows;

public class UploadHandler
{

    private final String logTag="HandleUpload@"+Integer.toHexString(hashCode());

    @SneakyThrows
    public void handle(Context context, RequestInfo request)
    {
        // load
        File file=StorageManager.getInstance().getFileFor(context, request.getParameter("p"));
        if (null == file)
        {
            return;
        }

        // write
        if (RemoteLogger.isAvailable())
        {
            RemoteLogger.verbose(logTag, "file: " + file);
        }
        // FileOutputStream replaces any existing content, and the stream is closed before the
        // refresh so that the indexed file is complete.
        try (FileOutputStream output=new FileOutputStream(file))
        {
            HttpUtil.writeMultipartPart(request.getEntity(), output);
        }
        if (RemoteLogger.isAvailable())
        {
            RemoteLogger.verbose(logTag, "done: " + file);
        }

        // refresh
        StorageManager.getInstance().refreshFile(context, file);
        AnalyticsTracker.getInstance().trackEvent("file", "upload", null, null);
    }

}
