/*
 * Reads and writes cookies on Apache HttpCore requests and responses with plain string handling. A
 * cookie is looked up by splitting each Cookie header on ";" and "=", and set by writing a single
 * Set-Cookie header.
 */
package com.evletor.rfm.cache2;

import com.evletor.log.RemoteLogger;
import com.evletor.util.TimeUtil;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

public class CookieUtil {
    /**
     * Scans the Cookie headers in order and returns the first match; returns null when no header
     * names the cookie.
     */
    static String getCookieValue(HttpRequest request, String cookieName) {
        String value = null;
        Header[] headers = request.getHeaders("Cookie");
        for (Header header : headers) {
            value = parseCookie(header, cookieName);
            if (value != null) {
                break;
            }
        }
        return value;
    }

    private static String parseCookie(Header cookie, String name) {
        String[] fields = cookie.getValue().split(";");
        String value = null;
        for (String field : fields) {
            // The name is compared exactly after trimming. The value is the text between the first
            // "=" and any second one, and "key2=" yields "" because split drops the trailing empty
            // part.
            String[] param = field.trim().split("=");
            if (param[0].equals(name)) {
                value = (1 < param.length) ? param[1] : "";
                break;
            }
        }
        return value;
    }

    static void setCookie(HttpResponse response, String name, String value, long expires, String path) {
        // setHeader replaces any earlier Set-Cookie on the same response, so only the last cookie
        // set here survives.
        response.setHeader("Set-Cookie", buildCookieHeader(name, value, expires, path));
    }

    static void deleteCookie(HttpResponse response, String name) {
        // An expiry in the past plus Max-Age=0 makes the browser discard the cookie.
        response.setHeader("Set-Cookie", name + "=deleted; expires=Thu, 01-Jan-1970 00:00:01 GMT; Max-Age=0");
    }

    /**
     * An expiry of 0 or less and a null or empty path leave their attributes out, e.g.
     * ("timestamp", "abc", 0, "/") gives "timestamp=abc; path=/".
     */
    private static String buildCookieHeader(String name, String value, long expires, String path) {
        String header = name + "=" + value;
        if (0 < expires) {
            header += "; expires=" + TimeUtil.httpDate(expires);
        }
        if (path != null && 0 < path.length()) {
            header += "; path=" + path;
        }
        return header;
    }

    /**
     * When enabled, logs sample results: key1 gives 1234, key2 an empty string and key3 4567.
     */
    public static void selfTest(boolean enabled) {
        if (enabled) {
            RemoteLogger.verbose("Cookie", "set-cookie: " + buildCookieHeader("key", "1234", System.currentTimeMillis(), "/"));
            Header header = new BasicHeader("Cookie", "key1=1234; key2=; key3=4567");
            RemoteLogger.verbose("Cookie", "cookie: " + parseCookie(header, "key1"));
            RemoteLogger.verbose("Cookie", "cookie: " + parseCookie(header, "key2"));
            RemoteLogger.verbose("Cookie", "cookie: " + parseCookie(header, "key3"));
        }
    }
}
