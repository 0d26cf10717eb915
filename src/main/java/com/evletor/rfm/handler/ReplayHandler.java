/*
 * Reads or stores the playback bookmark of one media file. The file comes from parameter p and
 * must exist and have a positive media-store id; otherwise nothing is done and no response is
 * sent. Without parameter b, the stored bookmark is returned as JSON; with b, it is saved and no
 * body is sent. Requests that carry a share key never touch stored bookmarks: reads answer 0 and
 * writes are ignored.
 */
package com.evletor.rfm.handler;

import android.content.Context;
import android.util.JsonWriter;

import com.evletor.http.HttpUtil;
import com.evletor.log.RemoteLogger;
import com.evletor.media.MediaScanner;
import com.evletor.media.MimeTypes;
import com.evletor.rfm.cache2.Authentication;
import com.evletor.rfm.cache2.RequestInfo;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.config.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;

import lombok.SneakyThrows;

public class ReplayHandler
{

    /**
     * The tag includes the identity hash so that log lines from different handler instances can be
     * told apart.
     */
    private final String logTag="HandleReplay@"+Integer.toHexString(hashCode());

    public void handle(Context context, RequestInfo request)
    {
        // load
        boolean log=Authentication.getInstance().hasShareKey(request);
        String bookmarkStr=request.getParameter("b");

        // check
        String path=request.getParameter("p");
        File file= StorageManager.getInstance().getFileFor(context, path);
        String mimeType=MimeTypes.queryMimeType(context, file);
        long fileId=MediaScanner.FileStore.getIdByPath(context, file);
        if (RemoteLogger.isAvailable())
        {
            RemoteLogger.verbose(logTag, "handle: " + log + " " + fileId + " " + mimeType + " " + bookmarkStr + " " + file);
        }
        if (null != file && file.exists() && 0<fileId)
        {
            // bookmark
            if (null == bookmarkStr)
            {
                double bookmark=0;
                // A request with a share key gets 0 instead of the stored bookmark.
                if (!log)
                {
                    bookmark=StorageManager.getInstance().getBookmark(context, MimeTypes.getMediaType(mimeType), fileId);
                    if (RemoteLogger.isAvailable())
                    {
                        RemoteLogger.verbose(logTag, "get bookmark: bookmark=" + bookmark + " " + file);
                    }
                }
                // send
                sendBookmark(request, bookmark);
            }
            // set
            else if (!log)
            {
                // The value is parsed as a double and truncated toward zero, so "12.9" is stored
                // as 12 and "-0.5" as 0.
                long bookmark=(long)Double.parseDouble(bookmarkStr);
                int rows=StorageManager.getInstance().setBookmark(context, MimeTypes.getMediaType(mimeType), fileId, bookmark);
                if (RemoteLogger.isAvailable())
                {
                    RemoteLogger.verbose(logTag, "set bookmark: rows=" + rows + " bookmark=" + bookmark + " " + file);
                }
            }
        }
    }

    /**
     * Sends {"play":{"bookmark":value}}, indented with four spaces when remote logging is
     * available and compact otherwise, then passed through encodeIfEnabled.
     */
    @SneakyThrows
    private void sendBookmark(RequestInfo request, double bookmark)
    {
    	// load
        ByteArrayOutputStream jsonStream=new ByteArrayOutputStream();
        JsonWriter jsonWriter=new JsonWriter(new OutputStreamWriter(jsonStream, "UTF-8"));
        jsonWriter.setIndent(RemoteLogger.isAvailable() ? "    " : "");
        try {
            jsonWriter.beginObject();
            jsonWriter.name("play");
            jsonWriter.beginObject();
            {
                jsonWriter.name("bookmark").value(bookmark);
            }
            jsonWriter.endObject();
            jsonWriter.endObject();
        } catch (Exception e) {
            RemoteLogger.error("HandleReplay", e);
            throw e;
        } finally {
            try {
                // Closing flushes the writer into jsonStream; reading the stream before this could
                // return incomplete JSON.
                jsonWriter.close();
            } catch (IOException e) {
                RemoteLogger.warning(logTag, e);
            }
        }
        // send
        HttpUtil.sendString(request.getHttpContext(), request.getResponse(), AppConstants.encodeIfEnabled(jsonStream.toString()), "application/json", "UTF-8");
    }

}
