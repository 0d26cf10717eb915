/*
 * Runs the local HTTP server and ties its lifecycle to the rest of the app. open builds and starts
 * an HttpServer whose callbacks fan out to Authentication, LocalHostInfo and LocalHostWatcher, and
 * close undoes each of those steps. The server field is volatile and copied into a local before
 * use, so each check works on one value even though error callbacks may null the field. The
 * remaining methods report the bound port and the active Wi-Fi address and SSID.
 */
package com.evletor.rfm.cache2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.evletor.http.HttpServer;
import com.evletor.log.AppInfo;
import com.evletor.log.RemoteLogger;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.util.DeviceUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.HttpContext;

public class LocalHostServer {
    private final String logTag = "LocalHost@" + Integer.toHexString(hashCode());
    /**
     * One info and one watcher per server object, reused across opens.
     */
    private final LocalHostInfo info = new LocalHostInfo();
    private final LocalHostWatcher watcher = new LocalHostWatcher();
    private volatile HttpServer server;
    private volatile boolean failed;
    private volatile long openTime;
    /**
     * Both system services are looked up on first use and cached.
     */
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;

    private ConnectivityManager getConnectivityManager(Context context) {
        if (this.connectivityManager == null) {
            this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return this.connectivityManager;
    }

    private WifiManager getWifiManager(Context context) {
        if (this.wifiManager == null) {
            this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }
        return this.wifiManager;
    }

    public LocalHostInfo getInfo() {
        return this.info;
    }

    public void open(final Context context, String actionName) {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(this.logTag, "open " + actionName);
        }
        // Port 0 is passed when the random-port setting is on; otherwise the configured port is
        // used.
        int serverPort = SettingsStore.getInstance().isRandomPort(context) ? 0 : SettingsStore.getInstance().getServerPort(context);
        // Each open starts unfailed and records its start time for the timing report in close.
        this.failed = false;
        this.openTime = System.currentTimeMillis();
        this.server = new HttpServer(context, true, serverPort, 0, 10000, new HttpServer.ServerCallback() {
            @Override
            public void onListening(String address, int port) {
                AppConstants.serverRunning = true;
                Authentication.getInstance().setUp(context);
                LocalHostServer.this.info.onOpen(context, address, port);
                LocalHostServer.this.watcher.start(port);
            }

            @Override
            public void onConnected(HttpContext httpContext, HttpServerConnection connection, Socket socket, InetAddress remoteAddress, int remotePort) {
                LocalHostServer.this.info.onConnected(httpContext);
            }

            @Override
            public void onDisconnected(HttpContext httpContext, HttpServerConnection connection, Socket socket, InetAddress remoteAddress, int remotePort) {
                // Disconnects and connection errors both count the client down through the delayed
                // onRequestEnd.
                LocalHostServer.this.info.onRequestEnd(context, httpContext);
            }

            @Override
            public void onConnectionError(HttpContext httpContext, HttpServerConnection connection, Socket socket, InetAddress remoteAddress, int remotePort, Exception cause) {
                LocalHostServer.this.info.onRequestClosed(context, httpContext);
            }

            @Override
            public void onOpenError(Exception cause) {
                // An open failure drops the server, so isRunning and isStopped report false, and
                // it marks the run failed, which suppresses the timing report in close.
                LocalHostServer.this.failed = true;
                LocalHostServer.this.server = null;
                LocalHostServer.this.info.onError(context, cause);
                AnalyticsTracker.getInstance().trackEvent("error", "port_open", null, null);
            }

            @Override
            public void onListenError(Exception cause) {
                // Listen failures do the same and also clear the global running flag.
                LocalHostServer.this.failed = true;
                LocalHostServer.this.server = null;
                AppConstants.serverRunning = false;
                LocalHostServer.this.info.onFailure(context, cause);
                AnalyticsTracker.getInstance().trackEvent("error", "port_run", null, null);
            }

        });
        // The Server header carries the app version name.
        this.server.setServerHeader("rfm" + AppInfo.getVersionName());
        this.server.addHandler(null, new RequestRouter(context, this));
        this.server.start();
    }

    /**
     * Also runs when the server is already null: shutdown is skipped, but authentication, client
     * state and the watcher are still reset. A shutdown error is logged and the rest continues.
     */
    public void close(Context context, String actionName) {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(this.logTag, "close " + actionName);
        }
        try {
            if (this.server != null) {
                this.server.shutdown();
                this.server = null;
            }
        } catch (IOException ie) {
            RemoteLogger.error(this.logTag, ie);
        }
        AppConstants.serverRunning = false;
        Authentication.getInstance().cleanUp();
        this.info.onClose(context);
        this.watcher.stop();
        // Timing is reported only for runs that did not fail.
        if (!this.failed) {
            AnalyticsTracker.getInstance().ignoreTiming("host", this.openTime);
        }
    }

    /**
     * Running means created and listening, while isStopped means created but not listening; both
     * are false when no server exists.
     */
    public boolean isRunning() {
        HttpServer current = this.server;
        return current != null && current.isListening();
    }

    public boolean isStopped() {
        HttpServer current = this.server;
        return current != null && !current.isListening();
    }

    public boolean hasFailed() {
        return this.failed;
    }

    public void clearFailure() {
        this.failed = false;
    }

    /**
     * Shows the bound port while listening, since port 0 only resolves then; otherwise the
     * "random" label or the configured port.
     */
    public String getPort(Context context) {
        HttpServer current = this.server;
        return current != null && current.isListening() ? "" + current.getServerSocket().getLocalPort() :
                SettingsStore.getInstance().isRandomPort(context) ? context.getString(R.string.random) :
                        "" + SettingsStore.getInstance().getServerPort(context);
    }

    /**
     * Returns the device's local IP only when the active network is available Wi-Fi; otherwise
     * null.
     */
    public String getNetworkAddress(Context context) {
        String address = null;
        NetworkInfo networkInfo = getConnectivityManager(context).getActiveNetworkInfo();
        boolean available = (networkInfo != null) && networkInfo.isAvailable();
        boolean phone = available && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
        boolean wifi = available && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        if (wifi) {
            address = HttpServer.getLocalIp(context);
        }
        // the emulator reports its network as mobile
        if (RemoteLogger.isAvailable() && DeviceUtil.isEmulator()) {
            if (phone) {
                address = HttpServer.getLocalIp(context);
            }

        }
        return address;
    }

    public WifiInfo getWifiInfo(Context context) {
        return getWifiManager(context).getConnectionInfo();
    }

    /**
     * Returns the SSID of the active Wi-Fi network without quotes, or null when not on Wi-Fi; in
     * an emulator with remote logging, a mobile network reports "Emulator".
     */
    public String getSsid(Context context) {
        String ssid = null;
        NetworkInfo networkInfo = getConnectivityManager(context).getActiveNetworkInfo();
        boolean available = (networkInfo != null) && networkInfo.isAvailable();
        boolean phone = available && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
        boolean wifi = available && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        if (wifi) {
            ssid = ssidOf(getWifiManager(context).getConnectionInfo());
        }
        if (RemoteLogger.isAvailable() && DeviceUtil.isEmulator()) {
            if (phone) {
                ssid = "Emulator";
            }
        }

        return ssid;
    }

    /**
     * Android wraps UTF-8 SSIDs in double quotes, and every quote is removed; a null info or SSID
     * gives null.
     */
    public static String ssidOf(WifiInfo info) {
        String ssid = null;
        if (info != null && info.getSSID() != null) {
            ssid = info.getSSID().replace("\"", "");
        }
        return ssid;
    }

    /**
     * Same quote stripping and null handling for the BSSID and, below, the MAC address.
     */
    public static String bssidOf(WifiInfo info) {
        String bssid = null;
        if (info != null && info.getBSSID() != null) {
            bssid = info.getBSSID().replace("\"", "");
        }
        return bssid;
    }

    public static String macOf(WifiInfo info) {
        String mac = null;
        if (info != null && info.getMacAddress() != null) {
            mac = info.getMacAddress().replace("\"", "");
        }
        return mac;
    }
}
