/*
 * Serves the home request: when remote logging is available and the test parameter is exactly
 * "true", it returns the static test page as UTF-8 HTML. Otherwise it logs in with the login
 * parameter and sends either the login page or the main page, depending on the key that comes
 * back.
 */
package com.evletor.rfm.handler;

import android.content.Context;

import com.evletor.http.HttpUtil;
import com.evletor.log.RemoteLogger;
import com.evletor.rfm.cache2.Authentication;
import com.evletor.rfm.cache2.DocRoot;
import com.evletor.rfm.cache2.RequestInfo;
import com.evletor.util.FileUtils;

import java.io.File;

import lombok.SneakyThrows;

public class HomeHandler
{

    @SneakyThrows
    public void handle(Context context, RequestInfo request)
    {
        // test
        if (RemoteLogger.isAvailable() && "true".equals(request.getParameter("test")))
        {
            // testing output
            File file= DocRoot.getDocFile(context, "/html/test.html");
            HttpUtil.sendString(request.getHttpContext(), request.getResponse(), FileUtils.readFile(file), "text/html", "UTF-8");
        }
        // normal
        else
        {
            // load
            Authentication auth=Authentication.getInstance();
            // An empty key selects the login page; any other key is handed on to the main page.
            String key=auth.login(context, request.getParameter("login"));

            // check
            if (key.isEmpty())
            {
                // send
                auth.sendLoginPage(context, request);
            }
            else
            {
                // send
                auth.sendMainPage(context, request, key);
            }
        }
    }

}
