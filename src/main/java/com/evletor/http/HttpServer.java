/*
 * Runs a small HTTP server on its own worker thread, built on the Apache HttpCore blocking API.
 * Callers register path handlers and set the Server header first, then start the thread. work()
 * opens the listening socket, then the accept loop builds one HttpService from a snapshot of the
 * handlers and gives each accepted socket to a new ConnectionHandler. ConnectionListener callbacks
 * keep the list of open connections current, so shutdown() can close the socket and every tracked
 * connection. ServerCallback receives open, listen and per-connection events.
 */
package com.evletor.http;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.evletor.js.JsThread;
import com.evletor.log.RemoteLogger;
import com.evletor.util.DeviceUtil;
import com.evletor.util.UrlUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.net.ServerSocketFactory;

import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class HttpServer extends JsThread {

    /**
     * The identity hash in hex tells instances apart in the log output.
     */
    private final String tag;
    private final boolean anyAddress;
    private final int port;

    private final Context context;
    private ServerSocket serverSocket;
    /**
     * Read only once, when the accept loop starts, so a handler added after that point is never
     * registered with the running service.
     */
    private final List<HandlerEntry> handlers = new ArrayList<>();
    private final int connectTimeout;
    private final int socketTimeout;
    private final ServerCallback callback;
    /**
     * Volatile because it is written by the server thread and read by any caller of isListening().
     */
    private volatile boolean listening;
    /**
     * Guarded by synchronizing on the list itself; connection threads change it through
     * connectionListener while shutdown() iterates over it.
     */
    private final List<ConnectionHandler> connections = new ArrayList<>();
    /**
     * Passed to every ConnectionHandler so it can report its own opening and closing, which keeps
     * connections in step with the live handlers.
     */
    private final HttpServer.ConnectionListener connectionListener = new HttpServer.ConnectionListener() {
        @Override
        public void onOpened(ConnectionHandler connectionHandler) {
            addConnection(connectionHandler);
        }

        @Override
        public void onClosed(ConnectionHandler connectionHandler) {
            removeConnection(connectionHandler);
        }
    };
    /**
     * Sent through the ORIGIN_SERVER parameter, which the ResponseServer interceptor copies into
     * each response's Server header.
     */
    private String serverHeader = "HttpComponents/1.1";

    public HttpServer(Context context, boolean anyAddress, int port, int connectTimeout, int socketTimeout,
                      ServerCallback callback) {
        super("LocalHost");
        this.tag = "LocalHost@" + Integer.toHexString(this.hashCode());
        this.context = context;
        this.anyAddress = anyAddress;
        this.port = port;
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
        this.callback = callback;
    }

    private void addConnection(ConnectionHandler connectionHandler) {
        synchronized (connections) {
            connections.add(connectionHandler);
        }
    }

    private void removeConnection(ConnectionHandler connectionHandler) {
        synchronized (connections) {
            connections.remove(connectionHandler);
        }
    }

    /**
     * Closes each tracked handler and empties the list while holding the lock, so a connection
     * cannot be added halfway through.
     */
    private void closeConnections() {
        synchronized (connections) {
            for (ConnectionHandler connectionHandler : connections) {
                connectionHandler.close();
            }
            connections.clear();
        }
    }

    public boolean isListening() {
        return listening;
    }

    public ServerSocket getServerSocket() {
        return serverSocket;
    }

    public void setServerHeader(String serverHeader) {
        this.serverHeader = serverHeader;
    }

    /**
     * A null pattern becomes "*", which HttpRequestHandlerRegistry treats as a match for any
     * request path that has no more specific pattern.
     */
    public void addHandler(final String pattern, final HttpRequestHandler handler) {
        synchronized (handlers) {
            handlers.add(new HandlerEntry(pattern == null ? "*" : pattern, handler));
        }
    }

    /**
     * Can run twice: once from a caller and once from the finally block of listenLoop. Closing the
     * server socket makes a blocked accept() throw SocketException, and that ends the loop.
     */
    public void shutdown() throws IOException {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "shutdown " + serverSocket);
        }
        synchronized (handlers) {
            handlers.clear();
        }
        if (serverSocket != null) {
            serverSocket.close();
        }
        closeConnections();
    }

    @Override
    protected void work() {
        try {
            //Create a server socket, bound to the specified port
            openSocket();
        } catch (Exception e) {
            if (callback != null) {
                callback.onOpenError(e);
            }
        }
        try {
            //start listening on the server socket
            listenLoop();
        } catch (final Exception e) {
            if (callback != null) {
                callback.onListenError(e);
            }
        }
    }

    private void openSocket() throws IOException {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "opening " + port + " " + anyAddress);
        }
        // With anyAddress the socket binds on every interface; otherwise it binds only to the
        // address from InetAddress.getLocalHost(). A backlog of 0 leaves the queue length to the
        // implementation's default.
        if (anyAddress) {
            serverSocket = ServerSocketFactory.getDefault().createServerSocket(port);
        } else {
            serverSocket = ServerSocketFactory.getDefault().createServerSocket(port, 0, InetAddress.getLocalHost());
        }
        serverSocket.setReuseAddress(true);
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "opened " + serverSocket);
        }
    }

    private void listenLoop() throws IOException {
        try {
            if (serverSocket != null) {
                // The same parameters apply to every accepted connection: connect and read
                // timeouts, 8 KiB socket buffers, no stale-connection check, and Nagle's algorithm
                // turned off.
                final HttpParams httpParams = new BasicHttpParams();
                httpParams.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeout);
                httpParams.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, socketTimeout);
                httpParams.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024);
                httpParams.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false);
                httpParams.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true);
                httpParams.setParameter(CoreProtocolPNames.ORIGIN_SERVER, serverHeader);

                // Set up the HTTP protocol processor
                final BasicHttpProcessor httpProcessor = new BasicHttpProcessor();
                httpProcessor.addInterceptor(new ResponseDate());
                httpProcessor.addInterceptor(new ResponseServer());
                httpProcessor.addInterceptor(new ResponseContent());
                httpProcessor.addInterceptor(new ResponseConnControl());

                // Set up request handlers
                final HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
                // The handler list is copied into the registry under its lock, so a concurrent
                // addHandler or shutdown cannot change it mid-iteration.
                synchronized (handlers) {
                    for (HandlerEntry entry : handlers) {
                        registry.register(entry.path, entry.handler);
                    }
                }

                // Set up the HTTP service
                final HttpService httpService = new HttpService(httpProcessor, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
                httpService.setParams(httpParams);
                httpService.setHandlerResolver(registry);

                // Set before onListening is called, so a callback that checks isListening() sees
                // true.
                listening = true;
                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.verbose(tag, "started listening on " + serverSocket);
                }
                if (callback != null) {
                    // The host reported is the Wi-Fi address, not the bound address. The port
                    // comes from the socket, so a requested port of 0 reports the port the system
                    // actually chose.
                    callback.onListening(HttpServer.getLocalIp(context), serverSocket.getLocalPort());
                }

                // accept() blocks here; shutdown() breaks the loop by closing the socket, which
                // throws SocketException.
                while (isAlive()) {
                    Socket socket = serverSocket.accept();
                    DefaultHttpServerConnection serverConnection = new DefaultHttpServerConnection();
                    serverConnection.bind(socket, httpParams);
                    if (RemoteLogger.isAvailable()) {
                        RemoteLogger.verbose(tag, "connected on " + serverConnection + " " + socket);
                    }
                    // Each connection is served on its own ConnectionHandler, started here, while
                    // this thread goes straight back to accept().
                    new ConnectionHandler(httpService, serverConnection, socket, callback, connectionListener).start();
                }
            }
        } catch (SocketException e) {
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.debug(tag, e);
            }
        } finally {
            listening = false;
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose(tag, "stopped listening on " + serverSocket);
            }
            try {
                shutdown();
            } catch (IOException e) {
                RemoteLogger.warning("LocalHost", e);
            }
        }
    }

    /**
     * Reads the current Wi-Fi connection's IPv4 address as an int and formats it with
     * DeviceUtil.intToIp. Returns an empty string when there is no connection info.
     */
    public static String getLocalIp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo != null ? DeviceUtil.intToIp(wifiInfo.getIpAddress()) : "";
    }

    /**
     * Builds an http URI with host localhost, the given port and path, and the params added
     * through UrlUtil.createUri.
     */
    public static URI buildUri(int port, String path, UrlUtil.UrlParam... params) {
        return UrlUtil.createUri("http", "localhost", port, path, params);
    }

    /**
     * onOpenError and onListenError come from work(), onListening from the accept loop, and the
     * remaining events are passed on to each ConnectionHandler.
     */
    public interface ServerCallback {
        void onOpenError(Exception e);

        void onListening(String host, int port);

        void onConnected(HttpContext context, HttpServerConnection connection, Socket socket, InetAddress address, int port);

        void onConnectionError(HttpContext context, HttpServerConnection connection, Socket socket, InetAddress address, int port, Exception e);

        void onListenError(Exception e);

        void onDisconnected(HttpContext context, HttpServerConnection connection, Socket socket, InetAddress address, int port);
    }

    public interface ConnectionListener {
        void onOpened(ConnectionHandler connectionHandler);

        void onClosed(ConnectionHandler connectionHandler);
    }

    /**
     * Holds a pattern and its handler until the accept loop copies them into the
     * HttpRequestHandlerRegistry.
     */
    private class HandlerEntry {
        String path;
        public HttpRequestHandler handler;

        HandlerEntry(String path, HttpRequestHandler handler) {
            this.path = path;
            this.handler = handler;
        }
    }
}
