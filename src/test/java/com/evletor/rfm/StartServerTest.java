package com.evletor.rfm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.evletor.rfm.cache2.Authentication;
import com.evletor.rfm.cache2.LocalHostServer;
import com.evletor.rfm.config.ActivityRegistry;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.export.ServerServiceFree;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.util.CryptoUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Scanner;

/** W1 and W3: the connect control's intent sets up and opens MainController's server; the status poll shows the battery and clock. */
@RunWith(RobolectricTestRunner.class)
public class StartServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalHostServer server = MainController.getInstance().getUpdateQueue();

    @After
    public void close() {
        server.close(app, "test");
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    // the status answer is Base64-coded JSON
    private static String poll(String url) throws Exception {
        return new String(Base64.getDecoder().decode(get(url).trim()), "UTF-8");
    }

    @Test
    public void connectIntentOpensServerAndPollShowsBatteryAndClock() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        SettingsStore.getInstance().setUserName(app, CryptoUtils.hashIterated("secret", 1000));
        SettingsStore.getInstance().setNotificationsEnabled(app, true); // PortDialog's "random port"

        Intent connect = new Intent(app, ActivityRegistry.getServerService()).setAction("com.evletor.rfm.free.CONNECT_EVENT")
                .putExtra(AppConstants.ToggleAction.getActionKey(), AppConstants.ToggleAction.TOGGLE_LOCALHOST);
        Robolectric.buildService(ServerServiceFree.class, connect).create().startCommand(0, 1);
        for (int i = 0; i < 500 && !server.isRunning(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String base = "http://127.0.0.1:" + server.getPort(app) + "/";
        assertTrue(get(base).contains("<html"));

        // the browser's login, then the status poll
        Authentication auth = Authentication.getInstance();
        get(base + "?login=" + URLEncoder.encode(auth.hash(SettingsStore.getInstance().getUserName(app)), "UTF-8"));
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        String poll = base + "?q=c&t=" + auth.getCookie() + "&j=";
        String changed = poll(poll + URLEncoder.encode("{\"conf\":{\"time\":0,\"color\":{\"index\":"
                + ColorScheme.getInstance().getIndex() + "}}}", "UTF-8"));
        assertTrue(changed, changed.contains("\"level\":42"));
        assertTrue(changed, changed.contains("\"time\":\"" + MainController.getInstance().getLastMinute() + "\""));
    }
}
