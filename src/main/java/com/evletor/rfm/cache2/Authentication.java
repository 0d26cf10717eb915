/*
 * Keeps the login state of the local web server in one shared instance. setUp runs when the server
 * starts listening. It draws a fresh random salt and iteration count, salts the stored password
 * hash with them, and derives a session cookie from the start time. cleanUp wipes all of this on
 * close, so hash and login give empty results outside that window. A login key either matches the
 * salted password and gets the cookie, or is a key RecordStore knows and gets a share token kept
 * in sharedKeys. Each request's target comes from the "t" parameter or the timestamp cookie and is
 * then checked against the cookie or the share tokens.
 */
package com.evletor.rfm.cache2;

import android.content.Context;
import android.util.JsonWriter;

import com.evletor.database.UsageTracker;
import com.evletor.http.HttpUtil;
import com.evletor.log.RemoteLogger;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.AppSettings;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.Language;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.item.RecordStore;
import com.evletor.util.CryptoUtils;
import com.evletor.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

public class Authentication {
    private static Authentication instance = new Authentication();

    private final String tag = "Authentication@" + Integer.toHexString(hashCode());
    /**
     * Maps each share token handed out to the key it was issued for; every read and write locks
     * this map.
     */
    private final Map<String, String> sharedKeys = new HashMap<>();
    /**
     * Time setUp ran, in epoch milliseconds; it prefixes both the cookie and every share token.
     */
    private long startTime = 0;
    private int iterations = 1000;
    private String salt = "";
    /**
     * Stored password hash after salting with hash(); empty until setUp and again after cleanUp.
     */
    private String password = "";
    private String cookie = "";

    private Authentication() {
    }

    public static Authentication getInstance() {
        return instance;
    }

    /**
     * Returns the salt followed by the iterated hash of salt plus text, using the current
     * iteration count; with no salt (before setUp or after cleanUp) it returns an empty string
     * instead.
     */
    public String hash(String text) {
        return salt.isEmpty() ? "" : salt + CryptoUtils.encodeHashIterated(salt + text, iterations);
    }

    public void setUp(Context context) {
        // Tokens from the previous session are dropped before a new start time is taken.
        synchronized (this.sharedKeys) {
            this.sharedKeys.clear();
        }
        this.startTime = System.currentTimeMillis();
        // New per-session iteration count and salt. The login page hands both to the browser
        // script, and login expects a key equal to hash() of the stored password hash under these
        // values.
        this.iterations = CryptoUtils.randomInt(950, 100);
        this.salt = CryptoUtils.randomToken(32);
        // Order matters: hash() reads the salt and iteration count set just above.
        this.password = hash(SettingsStore.getInstance().getPasswordHash(context));
        // The cookie is the start time followed by the password's hashCode in decimal, e.g. start
        // 5000 and hashCode -42 give "5000-42".
        this.cookie = "" + this.startTime + this.password.hashCode();
        RecordStore.getInstance().updateDates(context);
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(this.tag, "password: " + this.password.length());
            RemoteLogger.verbose(this.tag, "cookie: " + this.cookie.length());
            RemoteLogger.verbose(this.tag, "salt: " + this.salt + " " + this.salt.length());
        }
    }

    void cleanUp() {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(this.tag, "cleanUp");
        }
        synchronized (this.sharedKeys) {
            this.sharedKeys.clear();
        }
        this.startTime = 0;
        this.salt = "";
        this.password = "";
        this.cookie = "";
    }

    public String getCookie() {
        return this.cookie;
    }

    private void logEvent(String label) {
        AnalyticsTracker.getInstance().trackEvent("login", label, null, null);
    }

    /**
     * Returns the cookie for a correct password, a share token for a key RecordStore recognises
     * via hasMd5, and an empty string otherwise, including for a null key; every branch records a
     * "login" analytics event.
     */
    public String login(Context context, String key) {
        String value;
        if (key == null) {
            value = "";
            logEvent("null");
        } else if (RecordStore.getInstance().hasMd5(context, key)) {
            // The lookup and the insert run under one lock, so two logins with the same key cannot
            // create two tokens.
            synchronized (this.sharedKeys) {
                boolean sharing = this.sharedKeys.containsValue(key);
                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.verbose(this.tag, "share: " + key.length() + " " + sharing);
                }
                // A key already shared gets its existing token back, found by scanning the values,
                // so repeated logins reuse one token.
                if (sharing) {
                    for (Map.Entry<String, String> entry : this.sharedKeys.entrySet()) {
                        if (entry.getValue().equals(key)) {
                            return entry.getKey();
                        }
                    }
                }
                // New token built like the cookie, from the start time and the key's hashCode.
                value = "" + this.startTime + key.hashCode();
                this.sharedKeys.put(value, key);
                logEvent("share");
            }
        } else {
            // The share branch is tested first, so a key known to RecordStore never reaches the
            // password check.
            boolean success = this.password.equals(key);
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose(this.tag, "login: " + key.length() + " " + success);
            }
            logEvent(success ? "success" : "failure");
            // On success the "login" usage counter is raised, and its report callback forwards
            // label, sub-label and count as an analytics event.
            if (success) {
                UsageTracker.getInstance().incrementCount(context, "login", new UsageTracker.EventReporter() {
                    @Override
                    public void report(String label, String subLabel, long count) {
                        AnalyticsTracker.getInstance().trackEvent(label, subLabel, label + "_" + subLabel, count);
                    }
                });
            }
            value = success ? getCookie() : "";
        }
        return value;
    }

    /**
     * Looks up the key behind the request's target token; gives an empty string when the target is
     * not a share token.
     */
    public String getShareKey(RequestInfo request) {
        String key = null;
        if (hasShareKey(request)) {
            synchronized (this.sharedKeys) {
                key = this.sharedKeys.get(request.getTarget());
            }
        }
        return key == null ? "" : key;
    }

    /**
     * True only when the request's target, as set by readTimestampCookie, equals the current
     * cookie.
     */
    boolean matchesCookie(RequestInfo request) {
        return getCookie().equals(request.getTarget());
    }

    public boolean hasShareKey(RequestInfo request) {
        synchronized (this.sharedKeys) {
            return this.sharedKeys.containsKey(request.getTarget());
        }
    }

    /**
     * The name argument becomes the cookie's value. Expiry 0 leaves out the expires attribute, so
     * the browser keeps the cookie only for its session, and path "/" covers every page.
     */
    private void setTimestampCookie(RequestInfo request, String name) {
        CookieUtil.setCookie(request.getResponse(), "timestamp", name, 0L, "/");
    }

    /**
     * The "t" query parameter wins over the timestamp cookie. If neither exists the target becomes
     * null, which matches neither the cookie nor any token.
     */
    void readTimestampCookie(RequestInfo request) {
        String timestamp = request.getParameter("t");
        if (timestamp == null) {
            timestamp = CookieUtil.getCookieValue(request.getRequest(), "timestamp");
        }
        request.setTarget(timestamp);
    }

    @SneakyThrows
    public void sendMainPage(Context context, RequestInfo request, String timestamp) {
        setTimestampCookie(request, timestamp);
        Language lang = LocaleManager.getInstance().getHelperFor(request);
        String html = FileUtils.readFile(DocRoot.getDocFile(context, "/html/main.html"))
                .replace("%TITLE%", lang.getText(R.string.app_label))
                .replace("%JS_COOKIE%", "<script type=\"text/javascript\">RFM.data.setTimestamp = function() {this.timestamp=\"" + escapeJsString(String.valueOf(timestamp)) + "\";};</script>")
                .replace("%BACKGROUND%", "style=\"background-color: " + ColorScheme.toHex(ColorScheme.getInstance().getPalette().code) + ";\"");
        HttpUtil.sendString(request.getHttpContext(), request.getResponse(), html, "text/html", "UTF-8");
    }

    private static String escapeJsString(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 128 && Character.isLetterOrDigit(c)) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Serves html/login.html after deleting the timestamp cookie, so the browser drops any earlier
     * session value; the page gets the title, the welcome data and the background colour.
     */
    @SneakyThrows
    public void sendLoginPage(Context context, RequestInfo request) {
        CookieUtil.deleteCookie(request.getResponse(), "timestamp");
        Language lang = LocaleManager.getInstance().getHelperFor(request);
        String html = FileUtils.readFile(DocRoot.getDocFile(context, "/html/login.html"))
                .replace("%TITLE%", lang.getText(R.string.app_label))
                .replace("%JS_WELCOME%", buildWelcomeScript(context))
                .replace("%BACKGROUND%", "style=\"background-color: " + ColorScheme.toHex(ColorScheme.getInstance().getPalette().code) + ";\"");
        HttpUtil.sendString(request.getHttpContext(), request.getResponse(), html, "text/html", "UTF-8");
    }

    /**
     * Builds the script tag that sets LGN.data to a JSON object holding the welcome text, the salt
     * and the iteration count.
     */
    @SneakyThrows
    private String buildWelcomeScript(Context context) {
        String welcome = AppSettings.getInstance().getWelcomeText(context);
        // Newlines become <br/> so the text renders as separate lines in HTML.
        welcome = welcome.replace("\n", "<br/>");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(bos, "UTF-8"));
        // Indents only when remote logging is available, for readable debug output.
        writer.setIndent(RemoteLogger.isAvailable() ? "    " : "");
        try {
            writer.beginObject();
            writer.name("welcome").value(welcome);
            writer.name("salt").value(this.salt);
            writer.name("iter").value(this.iterations);
            writer.endObject();
        } finally {
            try {
                writer.close();
            } catch (IOException ie) {
                RemoteLogger.warning(this.tag, ie);
            }
        }
        // If encodeIfEnabled returns JSON starting with "{", it is embedded as an object literal;
        // any other result is wrapped in single quotes as a string.
        String localData = AppConstants.encodeIfEnabled(bos.toString());
        return "<script type='text/javascript'>LGN.data=" + (localData.startsWith("{") ? localData : "'" + localData + "'") + ";</script>";
    }
}
