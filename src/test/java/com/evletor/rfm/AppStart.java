package com.evletor.rfm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evletor.rfm.cache2.LocalHostServer;
import com.evletor.rfm.config.ActivityRegistry;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.util.CryptoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;

/**
 * The app's start on Robolectric (not a test): mvn -B test -Dtest=AppStart [-Dserve=SECONDS -Dpassword=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Integer.getInteger falls back to 0 when the property is absent or not a number, which
        // skips both serve steps.
        int serve = Integer.getInteger("serve", 0);
        if (serve > 0) {
            // the host's part: Wi-Fi on this machine's loopback, the password stored as LockDialog stores it
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
            shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
            SettingsStore.getInstance().setPasswordHash(app, CryptoUtils.hashIterated(System.getProperty("password", ""), 1000));
        }

        // the launcher's intent, resolved through the manifest
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Built from the component the manifest resolved, so the real launcher activity runs.
        Activity intro = start(launch);
        Intent next;
        while ((next = shadowOf(intro).getNextStartedActivity()) == null) idle(50);
        Activity main = start(next);
        // Three seconds of looper time lets posted start-up work finish before the drawer opens.
        idle(3000);
        // the user opens the drawer, over the Home section
        ((android.support.v4.widget.DrawerLayout) main.findViewById(com.evletor.rfm.free.R.id.drawer_layout)).openDrawer(android.view.Gravity.START);
        idle(1000);

        // Walks the tree depth first, so texts print in layout order.
        print(main.getWindow().getDecorView());
        View root = main.getWindow().getDecorView();
        // The size comes from the qualifiers: 360x640dp at xhdpi (2x) gives a 720x1280 bitmap.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File(System.getProperty("build.dir", "target"), "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());

        if (serve > 0) {
            // the intent the connect control sends (ConnectMenu.startConnectService), run by the host
            Intent connect = new Intent(app, ActivityRegistry.getServerService())
                    .setAction("com.evletor.rfm.free.CONNECT_EVENT")
                    .putExtra(AppConstants.ToggleAction.getActionKey(), AppConstants.ToggleAction.TOGGLE_LOCALHOST);
            // Passes flags 0 and start id 1 to onStartCommand, as a first start of the service
            // would.
            Robolectric.buildService(ActivityRegistry.getServerService().asSubclass(Service.class), connect).create().startCommand(0, 1);
            LocalHostServer server = MainController.getInstance().getUpdateQueue();
            while (!server.isRunning() && !server.hasFailed()) idle(50);
            System.out.println(server.isRunning() ? "serving: http://127.0.0.1:" + server.getPort(app) + "/" : "server failed (port busy?)");
            // 1000L keeps the product a long, so a large serve value does not overflow int.
            if (server.isRunning()) idle(serve * 1000L);
        }
    }

    private static Activity start(Intent intent) throws Exception {
        // setup() drives the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    // lets the main looper's clock run with real time
    private static void idle(long millis) throws InterruptedException {
        // Steps of 20 ms round up: idle(50) runs at t = 0, 20 and 40, three steps or 60 ms in all.
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static void print(View view) {
        // isShown drops text in hidden views and their hidden ancestors, so only what the screen
        // shows is printed.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
