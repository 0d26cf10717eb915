/*
 * Shared base for the server tests. Before each test it clears stale singletons, fakes a connected
 * Wi-Fi network on loopback, stops any server left running, stores the lock password hash, asks
 * for a random free port, installs the web root and empties the web folder under external storage.
 * toggle starts ServerServiceFree or delivers a new command to it, await spins the main looper
 * until a condition holds, and send talks to the running server over HttpURLConnection on the port
 * it reports. login builds the browser's answer from the salt and iteration count in the login
 * page, and the session cookie it returns feeds later requests; after each test the server is
 * closed and the service destroyed.
 */
package com.evletor.rfm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Base64;

import com.evletor.rfm.cache2.DocRoot;
import com.evletor.rfm.cache2.LocalHostServer;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.export.ServerServiceFree;
import com.evletor.util.FileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts ServerServiceFree the way the app's connect control does, with Wi-Fi on loopback. */
public abstract class ServerTestBase {
    /**
     * The lock password; its hash, not the plain text, is what setup stores and what login answers
     * from.
     */
    static final String PASSWORD = "secret";

    Application app;
    ServiceController<ServerServiceFree> service;
    File dir;
    /**
     * Set by login to the timestamp cookie value; lastPage keeps the page login returned.
     */
    String cookie;
    String lastPage;

    /**
     * One HTTP exchange: status, body as raw bytes and as UTF-8 text, and the connection, from
     * which login reads headers.
     */
    static class Resp {
        int code;
        String body;
        byte[] bytes;
        HttpURLConnection conn;

        JSONObject json() throws Exception {
            // A body starting with { is parsed as JSON directly; any other body is taken as Base64
            // of UTF-8 JSON.
            return new JSONObject(body.startsWith("{") ? body : new String(Base64.decode(body, Base64.NO_WRAP), "UTF-8"));
        }
    }

    @Before
    public void wifiAndPassword() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test has its own Application, but process-wide singletons keep the first one's.
        for (String name : new String[]{"connectivityManager", "wifiManager"}) {
            // Nulling these fields on the server singleton drops the managers tied to an earlier
            // test's Application.
            java.lang.reflect.Field f = LocalHostServer.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(server(), null);
        }
        // Clearing LocalBroadcastManager's static instance makes its next getInstance create one
        // for the current Application.
        java.lang.reflect.Field lbm = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        // Wi-Fi is faked on before anything can start the server.
        setWifi(true);
        if (server().isRunning()) server().close(app, "left running");
        // The stored hash is MD5 applied 1001 times, and login later hashes on from that same
        // value.
        SettingsStore.getInstance().setPasswordHash(app, md5(PASSWORD, 1001)); // as LockDialog saves it
        SettingsStore.getInstance().setRandomPort(app, true);     // "random" port: a free one
        DocRoot.getInstance().installDocRoot(app, false);                 // the web files the app's launch installs
        dir = new File(FileUtils.externalStorageDir, "web");           // the storage root as the app computed it
        // The web folder is deleted and recreated so each test starts with an empty one.
        FileUtils.deleteRecursive(dir, new java.util.ArrayList<>());
        dir.mkdirs();
    }

    @After
    public void stopServer() {
        // The same server that server() returns; it is closed before the service is destroyed, and
        // the looper is idled first so queued work runs.
        LocalHostServer server = MainController.getInstance().getUpdateQueue();
        if (server.isRunning()) {
            server.close(app, "test");
        }
        if (service != null) {
            idle();
            service.destroy();
        }
    }

    void setWifi(boolean on) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Off only clears the active network; the Wi-Fi connection info keeps the loopback address
        // in both cases.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    static Intent connectIntent() {
        return new Intent("com.evletor.rfm.free.CONNECT_EVENT")
                .putExtra(AppConstants.ToggleAction.getActionKey(), AppConstants.ToggleAction.TOGGLE_LOCALHOST);
    }

    LocalHostServer server() {
        return MainController.getInstance().getUpdateQueue();
    }

    /** The connect control: startService(ServerServiceFree, CONNECT_EVENT/TOGGLE_LOCALHOST). */
    void toggle(Intent intent) {
        // The service is created once, with the first intent; every call then delivers a new start
        // command, always with start id 1.
        if (service == null) {
            service = Robolectric.buildService(ServerServiceFree.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    int startServer() {
        toggle(connectIntent());
        await(() -> server().isRunning());
        // Waits for the server to run before reading its port.
        return port();
    }

    int port() {
        // getPort returns text, and Integer.parseInt throws if it is not a number.
        return Integer.parseInt(server().getPort(app));
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void await(BooleanSupplier condition) {
        // Polls every 20 ms for up to 30 s, idling the main looper between checks so posted work
        // runs; past the deadline the assertion fails with timed out, and one last idle after
        // success runs what the final change posted.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
    }

    static String md5(String text, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            StringBuilder sb = new StringBuilder();
            // Each round hashes the previous round's lowercase hex string, not raw bytes: times 0
            // returns text unchanged, times 1 gives the 32-character hex of text, times 2 the hex
            // of that hex.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
            text = sb.toString();
        }
        return text;
    }

    /** The browser's login value: salt + b64(md5hex^(iter+1)(salt + secret)) with salt/iter from the login page. */
    String loginValue(String secret) throws Exception {
        Resp page = get("/", null);
        // The login page embeds Base64 JSON as LGN.data='...'; its salt and iter give the answer
        // salt + Base64(md5 applied iter + 1 times to salt + secret), so iter 2 means three
        // rounds.
        Matcher m = Pattern.compile("LGN\\.data='([^']*)'").matcher(page.body);
        assertTrue(page.body, m.find());
        JSONObject data = new JSONObject(new String(Base64.decode(m.group(1), Base64.NO_WRAP), "UTF-8"));
        String salt = data.getString("salt");
        return salt + Base64.encodeToString(md5(salt + secret, data.getInt("iter") + 1).getBytes(), Base64.NO_WRAP);
    }

    /** Logs in with the lock password; returns the session cookie value. */
    String login() throws Exception {
        // The secret passed in is the stored hash, md5 of the password 1001 times, matching what
        // setup saved; the result is URL-encoded into the login query.
        Resp r = get("/?login=" + enc(loginValue(md5(PASSWORD, 1001))), null);
        lastPage = r.body;
        String setCookie = r.conn.getHeaderField("Set-Cookie");
        // String.valueOf turns a missing header into the text null, so a failed login ends in the
        // assertion with that message rather than a NullPointerException.
        Matcher m = Pattern.compile("timestamp=([^;]*)").matcher(String.valueOf(setCookie));
        assertTrue(String.valueOf(setCookie), m.find());
        return cookie = m.group(1);
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    static String b64(String json) {
        return Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
    }

    Resp get(String pathQuery, String cookie) throws Exception {
        return send("GET", pathQuery, cookie, null, null);
    }

    /** headers: name, value, name, value, ... */
    Resp send(String method, String pathQuery, String cookie, byte[] body, String type, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + pathQuery).openConnection();
        c.setRequestMethod(method);
        c.setReadTimeout(20000);
        if (cookie != null) c.setRequestProperty("Cookie", "timestamp=" + cookie);
        // Headers come in name, value pairs; a trailing name without a value is ignored, so three
        // entries set only the first pair.
        for (int i = 0; i + 1 < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            // Fixed-length streaming sends the body with an exact Content-Length.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
        }
        Resp r = new Resp();
        r.conn = c;
        r.code = c.getResponseCode();
        // Status 400 and up reads the error stream, which may be null and then leaves an empty
        // body.
        InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
        }
        r.bytes = out.toByteArray();
        r.body = new String(r.bytes, "UTF-8");
        return r;
    }

    /** The selection the web client posts in j: items by name under a folder path. */
    static String selection(String path, String... names) {
        StringBuilder list = new StringBuilder();
        for (String n : names) {
            // Entries are joined with commas, so selection("/a", "x", "y") encodes
            // {"file":{"path":"/a","list":[{"name":"x","select":true},{"name":"y","select":true}]}}
            // in Base64.
            list.append(list.length() == 0 ? "" : ",").append("{\"name\":\"").append(n).append("\",\"select\":true}");
        }
        return b64("{\"file\":{\"path\":\"" + path + "\",\"list\":[" + list + "]}}");
    }
}
