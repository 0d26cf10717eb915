/*
 * Sends the file named by parameter "p", resolved through StorageManager, with a MIME type
 * carrying a UTF-8 charset, or answers 404 when nothing is resolved.
 */
package com.evletor.rfm.handler;

import android.content.Context;

import com.evletor.http.HttpUtil;
import com.evletor.log.RemoteLogger;
import com.evletor.media.MimeTypes;
import com.evletor.rfm.cache2.RequestInfo;
import com.evletor.rfm.cache2.StorageManager;

import java.io.File;

import lombok.SneakyThrows;

public class HandleFile {

    private final String tag = "HandleFile@" + Integer.toHexString(this.hashCode()); // 태그


    /* Public Methods */


    @SneakyThrows
    public void handle(Context context, RequestInfo requestInfo) {
        File file = StorageManager.getInstance().getFileFor(context, requestInfo.getParameter("p"));
        // Only a null result gives 404; whether the file exists is not checked here.
        if (null == file) {
            requestInfo.getResponse().setStatusCode(404);
        } else {
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose(this.tag, "handle: " + "file=" + file);
            }

            HttpUtil.sendFileResponse(requestInfo.getHttpContext(),
                requestInfo.getRequest(), requestInfo.getResponse(), file,
                MimeTypes.getMimeTypeWithCharset(context, file, "UTF-8"), null, 0L, null);
        }
    }

}
