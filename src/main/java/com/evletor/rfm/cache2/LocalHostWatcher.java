/*
 * Probes the local server over HTTP while it runs. start builds a URL to the server root carrying
 * the session cookie as "t" and "q=w", which LocalHostInfo skips when counting clients, then posts
 * the first probe on its own worker handler after 4 s. Each 200 answer schedules the next probe 4
 * s later; any other status or an IOException ends the chain. stop cancels the pending probe and
 * quits the handler.
 */
package com.evletor.rfm.cache2;

import com.evletor.http.HttpServer;
import com.evletor.js.JsHandler;
import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.util.UrlUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public class LocalHostWatcher {
    private final String logTag = "LocalHostWatcher@" + Integer.toHexString(hashCode());
    private JsHandler scheduler;
    private URL probeUrl;

    LocalHostWatcher() {
    }

    public void start(int port) {
        try {
            // Authentication must already be set up so that this cookie is the current one.
            String cookie = Authentication.getInstance().getCookie();
            URI uri = HttpServer.buildUri(port, "/",
                    new UrlUtil.UrlParam("t", cookie),
                    new UrlUtil.UrlParam("q", "w"));
            this.probeUrl = new URL(uri.toString());
            this.scheduler = new JsHandler(JsHandler.ThreadMode.WORK, "LocalHostWatcher", null);
            this.scheduler.postDelayed(this.probeTask, 4000L);
        } catch (MalformedURLException mue) {
            RemoteLogger.error(this.logTag, mue);
        }
    }

    /**
     * Does nothing if start never created a handler.
     */
    public void stop() {
        if (this.scheduler != null) {
            this.scheduler.cancel(this.probeTask);
            this.scheduler.quit();
        }
    }

    // keeps probing the local server while it answers with 200
    private void probe() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) this.probeUrl.openConnection();
        try {
            int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    this.scheduler.postDelayed(this.probeTask, 4000L);
                    break;
                default:
                    RemoteLogger.verbose(this.logTag, responseCode + " " + connection.getResponseMessage());
                    break;
            }
        } finally {
            // The connection is released whatever the status was.
            connection.disconnect();
        }
    }

    private JsRunnable probeTask = new JsRunnable() {
        @Override
        protected void execute() {
            try {
                probe();
            } catch (IOException ie) {
                // Logged at debug level only; no retry is posted, so probing stops here.
                RemoteLogger.debug(LocalHostWatcher.this.logTag, ie);
            }
        }
    };
}
