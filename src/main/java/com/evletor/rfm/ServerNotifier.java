/*
 * Builds the server status notification as RemoteViews and shows it through NotificationHelper.
 * Each call picks one of four states: booting, no network address, server running or server
 * stopped. Each state sets the two images, the status text and an icon resource (imageRemote).
 * Only the running state uses the foreground notification id and the themed background; every
 * other state uses the background id, and the switch below cancels or stops whichever of the two
 * the state does not use.
 */
package com.evletor.rfm;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import com.evletor.log.RemoteLogger;
import com.evletor.rfm.cache2.LocalHostServer;
import com.evletor.rfm.config.ActivityRegistry;
import com.evletor.rfm.config.AppConstants.ComponentId;
import com.evletor.rfm.config.AppConstants.SyncAction;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.util.DeviceUtil;
import com.evletor.util.NotificationHelper;

public class ServerNotifier {

	private final String logTag = "ServerNotification@" + Integer.toHexString(hashCode());

	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static ServerNotifier instance;
	private ServerNotifier() {}
	public static ServerNotifier getInstance() {
		if (null == instance) {
			instance = new ServerNotifier();
		}
		return instance;
	}
	
	/**
	 * boot selects the waiting layout. A non-null service is handed to NotificationHelper for the
	 * after-boot notification, or has its foreground status stopped in the background state.
	 */
	public void updateNotification(Context context, Service service, boolean boot) {
		RemoteViews layout = new RemoteViews(context.getPackageName(), R.layout.notification);

		ComponentId forceCloseType = ComponentId.SERVER_BACKGROUND;
		LocalHostServer updateQueue = MainController.getInstance().getUpdateQueue();
		SettingsStore settingsStore = SettingsStore.getInstance();
		// imageRemote also serves as the state marker: ic_noti_connected later selects the themed
		// background.
		int imageRemote = 0;
		String title = null;

		if (boot) {
			layout.setImageViewResource(R.id.image1, R.drawable.ic_logo);
			layout.setImageViewResource(R.id.image2, R.drawable.js_progress);
			imageRemote = R.drawable.ic_noti_wifi;
			title = context.getString(R.string.waiting) +"...";//Dot dot
		} else {
			String networkIp = updateQueue.getNetworkAddress(context);
			if (null == networkIp) {
				layout.setImageViewResource(R.id.image1, R.drawable.ic_logo_base);
				layout.setImageViewResource(R.id.image2, R.drawable.ic_icon_connect_wi);
				imageRemote = R.drawable.ic_noti_disabled;
				title = context.getString(R.string.no_wifi);
			} else {
				layout.setImageViewResource(R.id.image1, R.drawable.ic_logo);
				if (updateQueue.isRunning()) {
					//Localhost server enabled
					layout.setImageViewResource(R.id.image2, R.drawable.ic_icon_connected_w);
					imageRemote = R.drawable.ic_noti_connected;
					title = "http://"+ networkIp +":"+ updateQueue.getPort(context);
					forceCloseType = ComponentId.SERVER_FOREGROUND;
				} else {
					//Localhost server disabled
					layout.setImageViewResource(R.id.image2, R.drawable.ic_icon_connect_w);
					imageRemote = R.drawable.ic_noti_wifi;
					// A port failure takes priority over a missing password. With neither, the
					// text is empty.
					if (updateQueue.hasFailed()) {
						title = updateQueue.getPort(context) +" "+ context.getString(R.string.port_error);
					} else if (settingsStore.getPasswordHash(context).isEmpty()) {
						title = context.getString(R.string.no_password);
					} else {
						title = "";
					}
				}
				// Only when a network address exists does tapping image2 broadcast
				// TOGGLE_LOCALHOST to the main receiver with the SERVER_NOTIFICATION_EVENT action.
				// FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent.
				layout.setOnClickPendingIntent(R.id.image2,
						PendingIntent.getBroadcast(context, ComponentId.MAIN_BROADCAST.ordinal(),
								new Intent(context, ActivityRegistry.getMainReceiver())
										.setAction("com.evletor.rfm.free.SERVER_NOTIFICATION_EVENT")
										.putExtra(SyncAction.getActionKey(), SyncAction.TOGGLE_LOCALHOST),
								PendingIntent.FLAG_UPDATE_CURRENT));
			}
		}
		layout.setTextViewText(R.id.text2, title);

		//Layout background
		if (R.drawable.ic_noti_connected == imageRemote) {
			// The running state puts the palette colour behind white text (-1 is 0xFFFFFFFF). All
			// other states use mercury with gray text.
			layout.setInt(R.id.layout, "setBackgroundColor", ColorScheme.getInstance().getPalette().code);
			layout.setTextColor(R.id.text2, -1);
			layout.setTextColor(R.id.text1, -1);
		} else {
			layout.setInt(R.id.layout, "setBackgroundColor", DeviceUtil.getColor(context, R.color.mercury));
			layout.setTextColor(R.id.text2, Color.GRAY);
			layout.setTextColor(R.id.text1, Color.GRAY);
		}

		//Safety
		switch (forceCloseType) {
			// Notifications are posted under forceCloseType.ordinal(), so the two states use
			// separate ids. The foreground state cancels the background id, and the background
			// state drops the service's foreground notification.
			case SERVER_FOREGROUND:
				NotificationHelper.cancelNotification(context, ComponentId.SERVER_BACKGROUND.ordinal());
				break;

			case SERVER_BACKGROUND:
				if (null != service) {
					service.stopForeground(true);
					// Clearing the local makes the later showNotification call receive null
					// instead of the service.
					service = null;
				}
				break;
		}

		// During boot the notification is shown only if the server is not running or the switch that
		// keeps it (option_etc_4, isKeepNotification) is on.
		// It never gets a tap action or a service.
		if (boot) {
			if (!updateQueue.isRunning() || settingsStore.isKeepNotification(context)) {
				NotificationHelper.showNotification(context, forceCloseType.ordinal(),
						false, false, imageRemote, null, null, title, title, layout,//contentTitle, contentText,
						null, null, null);
			}
		} else {
			// After boot, a background notification is skipped when the keep switch is off, a
			// password exists and the port did not fail.
			if (ComponentId.SERVER_FOREGROUND == forceCloseType ||
					settingsStore.isKeepNotification(context) ||
					settingsStore.getPasswordHash(context).isEmpty() ||
					updateQueue.hasFailed()) {
				// Passes isRunning and a pending intent that opens the main activity, reusing an
				// existing instance at the top of the stack and clearing activities above it.
				NotificationHelper.showNotification(context, forceCloseType.ordinal(),
						false, updateQueue.isRunning(), imageRemote, null, null, title, title, layout,//contentTitle, contentText,
						null,
						PendingIntent.getActivity(context, ComponentId.MAIN_ACTIVITY.ordinal(),
								new Intent(context, ActivityRegistry.getMainActivity()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT),
						service);
			}
		}

		if (RemoteLogger.isAvailable()) {
			RemoteLogger.verbose(logTag, "update "+ boot +" "+ title);
		}
	}
}
