/*
 * Serves one accepted socket on its own JsThread. work seeds a per-connection HttpContext, fires
 * the optional listener and callback hooks, and then has HttpService handle requests until the
 * peer closes or the connection shuts down. The connection is shut down however the loop ends, and
 * a set listener always gets onClosed.
 */
package com.evletor.http;

import com.evletor.js.JsThread;
import com.evletor.log.RemoteLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpService;

public class ConnectionHandler extends JsThread {

    private final String tag = "LocalConnection@" + Integer.toHexString(hashCode());

    private final HttpService service;
    private final HttpServerConnection connection;
    private final Socket socket;

    private final HttpServer.ServerCallback callback;
    private final HttpServer.ConnectionListener listener;

    public ConnectionHandler(HttpService service, HttpServerConnection connection,
            Socket socket,
            HttpServer.ServerCallback callback,
            HttpServer.ConnectionListener listener) {
        super("LocalConnection");
        this.service = service;
        this.connection = connection;
        this.socket = socket;
        this.callback = callback;
        this.listener = listener;
    }

    /**
     * Only an open connection is shut down, and an IOException from shutdown is logged when
     * possible, never rethrown, so a second call does nothing.
     */
    public void close() {
        if (connection.isOpen()) {
            try {
                connection.shutdown();
            } catch (IOException e) {
                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.verbose(tag, "shutdown: " + e.toString());
                }
            }
        }
    }

    @Override
    protected void work() {
        InetAddress socketInet = socket.getInetAddress();
        int port = socket.getPort();
        // This context is reused for every request on the connection. HttpUtil.updateKeepAlive
        // reads "timeout" and "count", counts "count" down and refills it from "max". The "ip"
        // attribute holds the peer port.
        BasicHttpContext context = new BasicHttpContext();
        context.setAttribute("address", socketInet);
        context.setAttribute("ip", port);
        context.setAttribute("timeout", 5);
        context.setAttribute("max", 100);
        context.setAttribute("count", 100);
        // On success the order is onConnected, the requests, then onDisconnected. Any exception
        // skips onDisconnected and reports onConnectionError instead.
        try {
            if (listener != null) {
                listener.onOpened(this);
            }
            if (callback != null) {
                callback.onConnected(context, connection, socket, socketInet, port);
            }
            serveRequests(context);
            if (callback != null) {
                callback.onDisconnected(context, connection, socket, socketInet, port);
            }
        } catch (Exception ex) {
            if (callback != null) {
                callback.onConnectionError(context, connection, socket, socketInet,
                        port, ex);
            }
        } finally {
            if (listener != null) {
                listener.onClosed(this);
            }
        }
    }

    private void serveRequests(BasicHttpContext context) throws IOException, HttpException {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "started " + connection + " " + socket);
        }
        try {
            while (isAlive() && connection.isOpen()) {
                try {
                    // One call handles one request/response exchange. ConnectionClosedException
                    // means the peer ended the connection and leaves quietly, while other errors
                    // reach work.
                    service.handleRequest(connection, context);
                } catch (ConnectionClosedException e) {
                    break;
                }
            }
        } finally {
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose(tag, "stopped " + connection + " " + socket);
            }
            // The connection is shut before work reports onDisconnected or onConnectionError.
            close();
        }
    }
}
