/*
 * Tracks which browsers use the local server and closes the server after a quiet spell.
 * onConnected tags the connection's HttpContext directly. onOpen, onClose, onRequest, onRequestEnd
 * and onError post their work onto the listener handler, so the client list, the report string and
 * the timeout are changed inside those tasks. Clients are keyed by remote IP, platform and
 * browser. A connection's first counted request registers or revives its client, and each
 * connection end counts down two seconds later until the client is marked closed. When no client
 * is active, scheduleTimeout arms a task that shuts the server down; each change is announced by a
 * local SERVER_EVENT broadcast.
 */
package com.evletor.rfm.cache2;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evletor.http.HttpUtil;
import com.evletor.js.JsHandler;
import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.rfm.MainController;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.view.dialog.SettingDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.protocol.HttpContext;

public class LocalHostInfo {
    private final String logTag = "LocalHostInfo@" + Integer.toHexString(hashCode());

    /**
     * Both collections hold the same ClientInfo objects: the map finds a client by its key, and
     * the list keeps registration order and is what getClients exposes.
     */
    private final Map<String, ClientInfo> clientsByKey = new HashMap<>();
    private final List<ClientInfo> clients = new ArrayList<>();
    private Context context;
    /**
     * Must be set through setListener before the posting callbacks run, since they all post to it.
     */
    private JsHandler listener;
    /**
     * Concatenation of the platform/browser ids already sent to analytics since the last open, so
     * each id is reported once per open.
     */
    private String reportedClients = "";
    /**
     * Epoch milliseconds when the auto-close task will fire, or 0 when none is pending.
     */
    private long nextTimeout;

    LocalHostInfo() {
    }

    public List<ClientInfo> getClients() {
        return this.clients;
    }

    public void setListener(JsHandler listener) {
        this.listener = listener;
    }

    /**
     * On open, clients from an earlier run are dropped and the auto-close countdown starts, since
     * no one is connected yet.
     */
    void onOpen(final Context context, final String address, final int port) {
        this.listener.post(new JsRunnable() {
            @Override
            protected void execute() {
                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.verbose(LocalHostInfo.this.logTag, "open " + address + ":" + port);
                }
                LocalHostInfo.this.clientsByKey.clear();
                LocalHostInfo.this.clients.clear();
                LocalHostInfo.this.scheduleTimeout(context);
                SettingsStore.getInstance().setServerOpen(context, true);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.evletor.rfm.free.SERVER_EVENT")
                        .putExtra(AppConstants.ServerEvent.getActionKey(), AppConstants.ServerEvent.LOCALHOST_OPEN)
                        .putExtra("EXTRA_IP", address)
                        .putExtra("EXTRA_PORT", port));
                LocalHostInfo.this.reportedClients = "";
            }
        });
    }

    void onClose(final Context context) {
        this.listener.post(new JsRunnable() {
            @Override
            protected void execute() {
                // Every client still open is marked closed with its count zeroed and is reported
                // before the closed broadcast goes out.
                for (ClientInfo client : LocalHostInfo.this.clients) {
                    if (!client.closed) {
                        client.closed = true;
                        client.requestCount = 0;
                        LocalHostInfo.this.reportClient(client);
                    }
                }
                LocalHostInfo.this.cancelTimeout();
                SettingsStore.getInstance().setServerOpen(context, false);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.evletor.rfm.free.SERVER_EVENT")
                        .putExtra(AppConstants.ServerEvent.getActionKey(), AppConstants.ServerEvent.LOCALHOST_CLOSED));
            }
        });
    }

    /**
     * The id joins the values held in host and port, which registerClient fills with platform and
     * browser. The client is reported as "guest" or "user" from its guest flag.
     */
    private void reportClient(ClientInfo client) {
        final String uniqueId = client.host + "/" + client.port;
        if (this.reportedClients != null && !this.reportedClients.contains(uniqueId)) {
            this.reportedClients += uniqueId;
            AnalyticsTracker.getInstance().trackEvent("client", client.guest ? "guest" : "user", "client=" + uniqueId, 0L);
        }
    }

    /**
     * onRequest unboxes "requests" and onRequestEnd reads "key", so this must run first for each
     * connection.
     */
    void onConnected(HttpContext httpContext) {
        httpContext.setAttribute("requests", 0);
        httpContext.setAttribute("key", "");
        httpContext.setAttribute("shared", false);
    }

    /**
     * Runs 2000 ms after a connection ends. A connection that never registered keeps key "", which
     * matches no client because every real key contains "@". When the count drops below 1, the
     * client is closed and reported, and the countdown is re-armed if no client remains active.
     */
    void onRequestEnd(final Context context, final HttpContext httpContext) {
        this.listener.postDelayed(new JsRunnable() {
            @Override
            protected void execute() {
                String key = (String) httpContext.getAttribute("key");
                if (LocalHostInfo.this.clientsByKey.containsKey(key)) {
                    ClientInfo client = LocalHostInfo.this.clientsByKey.get(key);
                    if (--client.requestCount < 1) {
                        client.closed = true;
                        LocalHostInfo.this.reportClient(client);
                        LocalHostInfo.this.scheduleTimeout(context);
                        MainController.getInstance().markUpdated();
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.evletor.rfm.free.SERVER_EVENT")
                                .putExtra(AppConstants.ServerEvent.getActionKey(), AppConstants.ServerEvent.LOCALHOST_INFO));
                    }
                }
            }
        }, 2000L);
    }

    /**
     * A connection error is treated like a normal connection end.
     */
    void onRequestClosed(Context context, HttpContext httpContext) {
        onRequestEnd(context, httpContext);
    }

    void onError(final Context context, final Exception cause) {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.warning(this.logTag, cause);
        }
        this.listener.post(new JsRunnable() {
            @Override
            protected void execute() {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.evletor.rfm.free.SERVER_EVENT")
                        .putExtra(AppConstants.ServerEvent.getActionKey(), AppConstants.ServerEvent.LOCALHOST_ERROR)
                        .putExtra("exception", cause));
            }
        });
    }

    /**
     * Listen failures use the same ERROR broadcast as open failures.
     */
    void onFailure(Context context, Exception cause) {
        onError(context, cause);
    }

    /**
     * Per connection, the first counted request registers the client as a page request, as a guest
     * when its target is a share token. Request 2 or 3 may register it once more as a guest if a
     * share token shows up then, tracked by "shared". Requests from the fourth on change nothing.
     */
    void onRequest(final Context context, final RequestInfo info) {
        this.listener.post(new JsRunnable() {
            @Override
            protected void execute() {
                String command = info.getParameter("q");
                // requests of the watcher are not counted as clients
                if (!"w".equals(command)) {
                    int count = ((Integer) info.getHttpContext().getAttribute("requests")) + 1;
                    info.getHttpContext().setAttribute("requests", count);
                    if (count < 2) {
                        LocalHostInfo.this.registerClient(context, info, true, Authentication.getInstance().hasShareKey(info));
                    } else if (count < 4 && !(Boolean) info.getHttpContext().getAttribute("shared") && Authentication.getInstance().hasShareKey(info)) {
                        info.getHttpContext().setAttribute("shared", true);
                        LocalHostInfo.this.registerClient(context, info, false, true);
                    }
                }
            }
        });
    }

    /**
     * An existing client is reopened and takes the new guest flag. Only page requests raise
     * requestCount, so each connection adds exactly the one that its own end takes away.
     */
    private void registerClient(Context context, RequestInfo info, boolean isPageRequest, boolean guest) {
        HttpUtil.ClientInfo client = HttpUtil.ClientInfo.fromRequest(info.getRequest());
        String key = info.getRemoteAddress().getHostAddress() + "@" + client.platform + "@" + client.browser;
        info.getHttpContext().setAttribute("key", key);
        if (this.clientsByKey.containsKey(key)) {
            ClientInfo data = this.clientsByKey.get(key);
            data.closed = false;
            if (isPageRequest) {
                data.requestCount++;
            }
            data.guest = guest;
        } else {
            // Argument order puts the host address in address, the platform in host, the browser
            // in port and the mobile flag in secure; a new client starts with a count of 1.
            ClientInfo data = new ClientInfo(guest, info.getRemoteAddress().getHostAddress(), client.platform, client.browser, client.mobile);
            data.requestCount++;
            this.clientsByKey.put(key, data);
            this.clients.add(data);
        }
        // A registering client is active, so any pending auto-close is called off.
        cancelTimeout();
        MainController.getInstance().markUpdated();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.evletor.rfm.free.SERVER_EVENT")
                .putExtra(AppConstants.ServerEvent.getActionKey(), AppConstants.ServerEvent.LOCALHOST_INFO));
    }

    /**
     * Counts clients not marked closed; scheduleTimeout arms only when this is 0.
     */
    public int countActive() {
        int count = 0;
        for (ClientInfo client : this.clients) {
            if (!client.closed) {
                count++;
            }
        }
        return count;
    }

    public long getTimeout() {
        return this.nextTimeout;
    }

    /**
     * The 0 check skips cancelling when nothing is pending.
     */
    private void cancelTimeout() {
        if (this.nextTimeout != 0) {
            this.nextTimeout = 0;
            this.listener.cancel(this.timeoutTask);
        }
    }

    /**
     * Arms auto-close only when the setting is on, the server is running and no client is active;
     * otherwise it disarms. The delay is the minutes mapped from the waiting-time index times
     * 60000, e.g. 5 minutes gives 300000 ms. Any earlier task is cancelled first so only one stays
     * pending, and the context is kept for the task.
     */
    public void scheduleTimeout(Context context) {
        if (SettingsStore.getInstance().isAutoCloseEnabled(context) && MainController.getInstance().getUpdateQueue().isRunning() && countActive() < 1) {
            long delay = 60 * 1000 * SettingDialog.indexToMinutes(SettingsStore.getInstance().getWaitingTimeIndex(context));
            this.nextTimeout = System.currentTimeMillis() + delay;
            this.listener.cancel(this.timeoutTask);
            this.context = context;
            this.listener.postDelayed(this.timeoutTask, delay);
        } else {
            cancelTimeout();
        }
    }

    /**
     * Closes the server with reason "timeout" if it is still running when the delay expires.
     */
    private JsRunnable timeoutTask = new JsRunnable() {
        @Override
        protected void execute() {
            LocalHostServer server = MainController.getInstance().getUpdateQueue();
            if (server.isRunning()) {
                server.close(LocalHostInfo.this.context, "timeout");
            }
        }
    };

    /**
     * Serializable record of one client. registerClient stores the platform in host, the browser
     * in port and the mobile flag in secure, and createdAt is the construction time.
     */
    public static class ClientInfo implements Serializable {
        public final long createdAt = System.currentTimeMillis();
        public final String address;
        public final String host;
        public final String port;
        public final boolean secure;
        public boolean guest;
        public boolean closed;
        /**
         * Connections still counted for this client; raised by page registrations and lowered in
         * onRequestEnd.
         */
        int requestCount;

        public ClientInfo(boolean guest, String address, String host, String port, boolean secure) {
            this.guest = guest;
            this.address = address;
            this.host = host;
            this.port = port;
            this.secure = secure;
        }

        @Override
        public String toString() {
            return "Data{" +
                    guest + " " +
                    address + " " +
                    host + " " +
                    port + " " +
                    secure + " " +
                    requestCount + "}";
        }
    }
}
