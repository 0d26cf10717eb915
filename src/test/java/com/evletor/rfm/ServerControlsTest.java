/*
 * Tests the free server's outside controls: the home-screen widget, the server notifications and
 * the system broadcasts MainReceiverFree passes on. A tap on a widget or notification view fires
 * its PendingIntent at the receiver; tapAndForward then takes the ServerServiceFree intent it
 * started and delivers it through the base class's toggle, after which await polls the server
 * state and the views. Wi-Fi, port and password setup come from ServerTestBase.
 */
package com.evletor.rfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evletor.rfm.config.AppConstants.ComponentId;
import com.evletor.rfm.export.MainAppWidgetFree;
import com.evletor.rfm.export.ServerServiceFree;
import com.evletor.rfm.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;

/** The widget, the server notification and MainReceiverFree's forwarding. */
@RunWith(RobolectricTestRunner.class)
public class ServerControlsTest extends ServerTestBase {

    /** A tap sends the view's PendingIntent to MainReceiverFree, which starts ServerServiceFree. */
    private void tapAndForward(View view) throws Exception {
        // On a device an explicit broadcast reaches only the manifest receiver; Robolectric also hands it
        // to the service's dynamically registered MainReceiverFree (battery monitor), so that one sits out.
        BroadcastReceiver monitor = null;
        // Before the first start there is no service and so no battery monitor to set aside.
        if (service != null) {
            // The field is declared on ServerService, so the lookup uses that class and reads the
            // value from the built service instance.
            Field f = ServerService.class.getDeclaredField("batteryMonitor");
            f.setAccessible(true);
            monitor = (BroadcastReceiver) f.get(service.get());
            app.unregisterReceiver(monitor);
        }
        view.performClick();
        idle();
        // The monitor is registered again with the battery filter right after the click and idle,
        // so later battery broadcasts still reach it.
        if (monitor != null) {
            app.registerReceiver(monitor, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        // The click must have started ServerServiceFree; toggle then creates the service on first
        // use and delivers the intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(new ComponentName(app, ServerServiceFree.class), started.getComponent());
        toggle(started);
    }

    @Test
    public void widgetShowsStateAndToggles() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MainAppWidgetFree.class, R.layout.appwidget);
        TextView text = widgets.getViewFor(id).findViewById(R.id.text);
        // Before any start the widget label shows the app name.
        assertEquals(app.getString(R.string.app_name), text.getText().toString());

        tapAndForward(widgets.getViewFor(id).findViewById(R.id.layout2));
        await(() -> server().isRunning());
        // The widget view is fetched again on each poll so its updated text is read; once running
        // it shows the loopback host and the chosen port.
        await(() -> ((TextView) widgets.getViewFor(id).findViewById(R.id.text)).getText().toString()
                .equals("127.0.0.1:" + port()));

        tapAndForward(widgets.getViewFor(id).findViewById(R.id.layout2));
        await(() -> !server().isRunning());
    }

    @Test
    public void notificationShowsUrlAndToggles() throws Exception {
        startServer();
        await(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // The RemoteViews are applied into a throwaway FrameLayout to get real views whose text
        // can be read and whose click sends the button's PendingIntent.
        View view = n.contentView.apply(app, new FrameLayout(app));
        assertEquals("http://127.0.0.1:" + port(), ((TextView) view.findViewById(R.id.text2)).getText().toString());

        tapAndForward(view.findViewById(R.id.image2));
        await(() -> !server().isRunning());

        // The keep-notification switch (option_etc_4) is on by default: a stopped-state notification stays.
        await(() -> background() != null);
        // The stopped-state notification is applied afresh, and its image2 tap starts the server
        // again.
        tapAndForward(background().contentView.apply(app, new FrameLayout(app)).findViewById(R.id.image2));
        await(() -> server().isRunning());
    }

    private Notification background() {
        // The background notification is posted under the ordinal of ComponentId.SERVER_BACKGROUND
        // and is null until it appears, hence the awaits before each use.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(ComponentId.SERVER_BACKGROUND.ordinal());
    }

    @Test
    public void receiverForwardsSystemBroadcasts() throws Exception {
        startServer();
        // With scale 100, level 42 is also 42 percent, so the controller should hold 42 once the
        // receiver has forwarded the broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        await(() -> MainController.getInstance().getBatteryLevel() == 42);
    }

    @Test
    public void wifiLossStopsServerWithMainScreenClosed() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MainAppWidgetFree.class, R.layout.appwidget);
        tapAndForward(widgets.getViewFor(id).findViewById(R.id.layout2));
        await(() -> server().isRunning());

        setWifi(false);
        // The broadcast is sent by hand after the network change, so the receiver sees the network
        // already gone.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // as the system sends it
        await(() -> !server().isRunning());
        // A stop caused by losing Wi-Fi does not count as a failure; the widget and the background
        // notification show the no_wifi text instead.
        assertFalse(server().hasFailed());
        String noWifi = app.getString(R.string.no_wifi);
        await(() -> noWifi.equals(((TextView) widgets.getViewFor(id).findViewById(R.id.text)).getText().toString()));
        await(() -> background() != null);
        View view = background().contentView.apply(app, new FrameLayout(app));
        assertEquals(noWifi, ((TextView) view.findViewById(R.id.text2)).getText().toString());
    }
}
