/*
 * Draws the home-screen widget that shows the state of the local server. onUpdate stores the
 * number of widget ids under "N" and each id under "n0", "n1" and so on, so refreshAllWidgets can
 * redraw every widget outside a system update. onDeleted resets that count to 0. updateWidget
 * builds one RemoteViews per id for one of four states (loading, no network address, server
 * running, server stopped) and attaches click intents that toggle the server or open the app.
 */
package com.evletor.rfm;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.evletor.rfm.cache2.LocalHostServer;
import com.evletor.rfm.config.ActivityRegistry;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.log.RemoteLogger;

/**
 * Implementation of App Widget functionality.
 */
public class MainAppWidget extends AppWidgetProvider {

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // The count drops to 0 whichever ids were removed, so any widgets that remain are skipped
        // by refreshAllWidgets until the next onUpdate stores them again.
        SettingsStore.getInstance().setWidgetValue(context, "N", 0);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds)
    {
        // Track how many widget IDs to update
        final int N = appWidgetIds.length;
        final SettingsStore settings = SettingsStore.getInstance();

        // For example, ids {12, 15} store N=2, n0=12 and n1=15. Older entries beyond N are left in
        // place but never read, because the loops stop at the stored count.
        settings.setWidgetValue(context, "N", N);
        for (int i = 0; i < N; ++i)
        {
            settings.setWidgetValue(context, "n" + i, appWidgetIds[i]);
            updateWidget(context, appWidgetManager, appWidgetIds[i], false);
        }
    }

    /**
     * Redraws every stored widget id; with loading true they all show the waiting text and
     * progress image.
     */
    public static void refreshAllWidgets(Context context, boolean loading)
    {
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        final SettingsStore settings = SettingsStore.getInstance();
        final int count = settings.getWidgetValue(context, "N");

        for (int i = 0; i < count; ++i)
        {
            updateWidget(context, manager, settings.getWidgetValue(context, "n" + i), loading);
        }
    }

    private static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                     int appWidgetId, boolean loading)
    {
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
        String text;

        // The loading state sets images and text only, and no click intents.
        if (loading)
        {
            views.setImageViewResource(R.id.image1, R.drawable.ic_logo);
            views.setImageViewResource(R.id.image2, R.drawable.js_progress);
            text = context.getString(R.string.waiting) + "...";
        }
        else
        {
            LocalHostServer updateQueue = MainController.getInstance().getUpdateQueue();

            // Check WiFi network first
            String networkAddress = updateQueue.getNetworkAddress(context);
            // The server toggle intent is attached only when a network address exists; the
            // open-app intent on image1 is attached in both the address and no-address cases.
            if (networkAddress == null)
            {
                // No WiFi network
                views.setImageViewResource(R.id.image1, R.drawable.ic_logo_base);
                views.setImageViewResource(R.id.image2, R.drawable.ic_icon_connect_wi);
                text = context.getString(R.string.no_wifi);
            }
            else
            {
                // Has WiFi network
                views.setImageViewResource(R.id.image1, R.drawable.ic_logo);
                if (updateQueue.isRunning())
                {
                    // Server is running
                    views.setImageViewResource(R.id.image2, R.drawable.ic_icon_connected_w);
                    // Shows the address and port joined by a colon, which is what a client needs
                    // to connect.
                    text = networkAddress + ":" + updateQueue.getPort(context);
                }
                else
                {
                    // Server has stopped
                    views.setImageViewResource(R.id.image2, R.drawable.ic_icon_connect_w);
                    // Text priority: port failure, then an empty password, then the app name.
                    // getPasswordHash must not return null here.
                    if (updateQueue.hasFailed())
                    {
                        // Show port error
                        text = updateQueue.getPort(context) + " " + context.getString(R.string.port_error);
                    }
                    else if (SettingsStore.getInstance().getPasswordHash(context).isEmpty())
                    {
                        // Show no password
                        text = context.getString(R.string.no_password);
                    }
                    else
                    {
                        // Show app name
                        text = context.getString(R.string.app_name);
                    }
                }

                // Toggle the local server on click
                views.setOnClickPendingIntent(R.id.layout2,
                        PendingIntent.getBroadcast(context,
                                AppConstants.ComponentId.WIDGET_BROADCAST.ordinal(),
                                new Intent(context, ActivityRegistry.getMainReceiver())
                                        .setAction("com.evletor.rfm.free.WIDGET_EVENT")
                                        .putExtra(AppConstants.LocalhostAction.getActionKey(),
                                                AppConstants.LocalhostAction.TOGGLE_LOCALHOST),
                                PendingIntent.FLAG_UPDATE_CURRENT));
            }

            // Enable full app launch screen
            views.setOnClickPendingIntent(R.id.image1,
                    PendingIntent.getActivity(
                            context,
                            AppConstants.ComponentId.WIDGET_ACTIVITY.ordinal(),
                            new Intent(context, ActivityRegistry.getIntroActivity())
                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // Set the status text
        views.setTextViewText(R.id.text, text);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);

        // Logs the loading flag and the final text for each redrawn widget id.
        if (RemoteLogger.isAvailable())
        {
            RemoteLogger.verbose("AppWidget", "update " + loading + " " + text);
        }
    }
}
