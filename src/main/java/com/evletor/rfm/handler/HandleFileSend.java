/*
 * Serves web assets: DocRoot.getVersionedFile maps the request path to a file, and
 * HttpUtil.sendFile writes it with UTF-8 as the charset.
 */
package com.evletor.rfm.handler;

import android.content.Context;

import com.evletor.http.HttpUtil;
import com.evletor.rfm.cache2.DocRoot;
import com.evletor.rfm.cache2.RequestInfo;

import java.io.File;

import lombok.SneakyThrows;

public class HandleFileSend {

    /* Public Methods */


    @SneakyThrows
    public void handle(Context context, RequestInfo requestInfo) {
        File file = DocRoot.getVersionedFile(context, requestInfo.getPath());
        HttpUtil.sendFile(context, requestInfo.getHttpContext(), requestInfo.getRequest(), requestInfo.getResponse(), file, "UTF-8");
    }

}
