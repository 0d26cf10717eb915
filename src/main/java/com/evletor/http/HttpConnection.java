/*
 * Holds an HTTP client connection, its target host and its socket, and formats them as one
 * debugging line. The nested enum turns a method name into a constant or throws a
 * MethodNotSupportedException.
 */
package com.evletor.http;

import java.net.Socket;

import org.apache.http.HttpHost;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.impl.DefaultHttpClientConnection;

/**
 * HTTP connection.
 *
 */
public class HttpConnection {
	
	private DefaultHttpClientConnection connection;
	private HttpHost host;
	private volatile Socket socket;
	
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("host=").append(host).append(" conn=").append(connection)
        .append(" ").append(socket).append(socket == null ? ""
                : (Object) socket.getLocalAddress());
        return sb.toString();
    }
    
    public enum HttpMethod {
        GET,
        POST,
        PUT,
        HEAD,
        OPTIONS,
        TRACE,
        DELETE;
        
        public static HttpMethod parse(String method) throws MethodNotSupportedException {
            try {
                // The match is exact and case-sensitive, so "get" is rejected.
                return valueOf(method);
            } catch (IllegalArgumentException e) {
                throw new MethodNotSupportedException(method + " not supprted");
            }
        }
    }

}
