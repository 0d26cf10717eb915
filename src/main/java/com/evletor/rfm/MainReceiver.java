/*
 * Routes broadcasts by action. Battery, connectivity and power broadcasts go to
 * ServerService.onSystemBroadcast. Widget and notification button actions are copied into an
 * explicit intent for the matching service from ActivityRegistry. Every intent then reaches
 * JsReceiver.onReceive.
 */
package com.evletor.rfm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.evletor.js.JsReceiver;
import com.evletor.rfm.config.ActivityRegistry;

/**
 * As the manifest receiver it hands notification and widget buttons to their services and
 * system broadcasts to ServerService; as a dynamic receiver it also calls its listener.
 */
public class MainReceiver extends JsReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case Intent.ACTION_BATTERY_CHANGED:
                case ConnectivityManager.CONNECTIVITY_ACTION:
                case Intent.ACTION_POWER_CONNECTED:
                case Intent.ACTION_POWER_DISCONNECTED:
                    ServerService.onSystemBroadcast(context, intent);
                    break;
                case "com.evletor.rfm.free.WIDGET_EVENT":
                case "com.evletor.rfm.free.SERVER_NOTIFICATION_EVENT":
                    // The copy keeps the action and extras, and setClass makes it explicit, so the
                    // service sees the same event.
                    context.startService(new Intent(intent).setClass(context, ActivityRegistry.getServerService()));
                    break;
                case "com.evletor.rfm.free.PLAYER_NOTIFICATION_EVENT":
                    context.startService(new Intent(intent).setClass(context, ActivityRegistry.getPlayerService()));
                    break;
                case "com.evletor.rfm.free.POPUP_NOTIFICATION_EVENT":
                    context.startService(new Intent(intent).setClass(context, ActivityRegistry.getPopupService()));
                    break;
            }
        }
        // Runs for each intent, including one with a null or unlisted action.
        super.onReceive(context, intent);
    }
}
