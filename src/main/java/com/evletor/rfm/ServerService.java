/*
 * Runs the local host server as an Android started service: onCreate wires up listeners, wake
 * locks and session tracking, and onDestroy undoes them. Start commands from the notification,
 * widget and app are rebroadcast locally. eventReceiver then moves every local broadcast onto
 * workQueue, where handleEvent maps each action and its enum extra to a toggle, a notification and
 * widget redraw, or a colour refresh. toggleServer either closes the running server or scans media
 * and then opens it. The server's SERVER_EVENT broadcasts bring the notification up to date and,
 * after a close or error, stop the service if nothing runs.
 */
package com.evletor.rfm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.evletor.database.UsageTracker;
import com.evletor.js.JsHandler;
import com.evletor.js.JsReceiver;
import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.media.MediaScanner;
import com.evletor.rfm.cache2.LocalHostServer;
import com.evletor.rfm.config.ActivityRegistry;
import com.evletor.rfm.config.AppConstants.AppearanceAction;
import com.evletor.rfm.config.AppConstants.LocalhostAction;
import com.evletor.rfm.config.AppConstants.ServerEvent;
import com.evletor.rfm.config.AppConstants.SyncAction;
import com.evletor.rfm.config.AppConstants.ThemeAction;
import com.evletor.rfm.config.AppConstants.ToggleAction;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.config.TaskRunner;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.Favorites;
import com.evletor.rfm.item.RecordStore;
import com.evletor.rfm.item.ScanManager;
import com.evletor.util.WakeLocks;

public class ServerService extends Service {
	
	private final String logTag = "ServerService@"+ Integer.toHexString(hashCode());

	private TaskRunner hostController;

	private final Handler handler = new Handler();
	/**
	 * Events from eventReceiver are re-posted here with zero delay, so handleEvent runs from
	 * workQueue rather than inside onReceive. The server info listener is also set to it in
	 * onCreate.
	 */
	private final JsHandler workQueue = new JsHandler(JsHandler.ThreadMode.WORK, "ServerService", null);
	/**
	 * Its listener calls handleEvent directly. handleEvent has no case for ACTION_BATTERY_CHANGED,
	 * so it ignores those intents.
	 */
	private final MainReceiver batteryMonitor = ActivityRegistry.createMainReceiver();
	private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			workQueue.postDelayed(new JsRunnable() {
				@Override
				protected void execute() {
					handleEvent(context, intent);
				}
			}, 0);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		RemoteLogger.bind(this);
		if (RemoteLogger.isAvailable()) {
			RemoteLogger.verbose(logTag, "onCreate");
		}

		AnalyticsTracker.getInstance().updateService(AnalyticsTracker.Section.host, true);
		UsageTracker.getInstance().startSession(this, "host");

		MainController.getInstance().getUpdateQueue().getInfo().setListener(workQueue);
		this.batteryMonitor.setListener(new JsReceiver.ReceiverListener() {
			@Override
			public void receive(Context context, Intent intent) {
				handleEvent(context, intent);
			}
		});

		batteryMonitor.register(this, Intent.ACTION_BATTERY_CHANGED);

		// One receiver holds six filters, and the single unregisterReceiver call in onDestroy
		// removes all of them.
		LocalBroadcastManager.getInstance(this).registerReceiver(this.eventReceiver, new IntentFilter("com.evletor.rfm.free.SERVER_EVENT"));
		LocalBroadcastManager.getInstance(this).registerReceiver(this.eventReceiver, new IntentFilter("com.evletor.rfm.free.CONNECT_EVENT"));
		LocalBroadcastManager.getInstance(this).registerReceiver(this.eventReceiver, new IntentFilter("com.evletor.rfm.free.SERVER_NOTIFICATION_EVENT"));
		//Widget
		LocalBroadcastManager.getInstance(this).registerReceiver(this.eventReceiver, new IntentFilter("com.evletor.rfm.free.WIDGET_EVENT"));
		LocalBroadcastManager.getInstance(this).registerReceiver(this.eventReceiver, new IntentFilter("com.evletor.rfm.free.CHECK_EVENT"));
		LocalBroadcastManager.getInstance(this).registerReceiver(this.eventReceiver, new IntentFilter("com.evletor.rfm.free.COLOR_EVENT"));

		// Both locks are held for the service's lifetime and released in onDestroy.
		WakeLocks.getInstance(this).acquireWifi();
		WakeLocks.getInstance(this).acquireWake();

		this.hostController = new TaskRunner(this);
		// The callback is empty, and the runner is started only at the end of onDestroy.
		this.hostController.setCallback(new TaskRunner.Callback() {});

		// When checkInstallValid returns true, the service stops itself right after creation.
		if (AnalyticsTracker.getInstance().checkInstallValid()) {
			stopSelf();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (RemoteLogger.isAvailable()) {
			RemoteLogger.verbose(logTag, "onDestroy");
		}

		// Each usage value is reported as an analytics event whose label joins category and action
		// with an underscore; for example, category a and action b give a_b.
		UsageTracker.getInstance().stopSession(this, "host", new UsageTracker.EventReporter() {
			@Override
			public void report(String category, String action, long value) {
				AnalyticsTracker.getInstance().trackEvent(category, action, category +"_"+ action, value);
			}
		});
		AnalyticsTracker.getInstance().updateService(AnalyticsTracker.Section.host, false);

		WakeLocks.getInstance(this).releaseWifi();
		WakeLocks.getInstance(this).releaseWake();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.eventReceiver);
		this.batteryMonitor.unregister(this);

		// Shared singletons are released or reset before the worker quits and the logger unbinds.
		Favorites.getInstance().release();
		RecordStore.getInstance().init();
		ScanManager.getInstance().reset();
		workQueue.quit();

		RemoteLogger.unbind(this);

		this.hostController.start();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service is started only; binding is not supported.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (RemoteLogger.isAvailable()) {
			RemoteLogger.verbose(logTag, "onStartCommand: "+ flags +" "+ startId +" "+ intent);
		}

		//Restarted by the system
		if (null == intent) {
			final boolean firstRun = SettingsStore.getInstance().isServerOpen(this);
			if (RemoteLogger.isAvailable()) {
				RemoteLogger.warning(logTag, "restarted host="+ firstRun);
			}
			if (firstRun) {
				SettingsStore.getInstance().setServerOpen(this, false);
				ServerNotifier.getInstance().updateNotification(this, this, false);
				ActivityRegistry.updateWidgets(this, false);
			}
			stopIfInactive();

			return START_STICKY;
		}

		switch (intent.getAction()) {
			case "com.evletor.rfm.free.SERVER_NOTIFICATION_EVENT":
			case "com.evletor.rfm.free.WIDGET_EVENT":
			case "com.evletor.rfm.free.CONNECT_EVENT": {
				// These three actions are forwarded as local broadcasts, reaching eventReceiver
				// and then handleEvent on workQueue. Every other action is only logged.
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				break;
			}
			default:
				if (RemoteLogger.isAvailable()) {
					RemoteLogger.warning(logTag, "unexpected " + intent);
				}
				break;
		}

		//Restart automatically if terminated
		return START_STICKY;
	}

	/**
	 * Each action reads its own enum from the intent. The string passed to toggleServer names the
	 * source and reaches open or close.
	 */
	private void handleEvent(Context context, Intent intent) {
		switch (intent.getAction()) {
			case "com.evletor.rfm.free.SERVER_NOTIFICATION_EVENT": {
				switch (SyncAction.fromIntent(intent)) {
					case TOGGLE_LOCALHOST:
						toggleServer("notification");
						break;
				}
				break;
			}
			case "com.evletor.rfm.free.WIDGET_EVENT": {
				switch (LocalhostAction.fromIntent(intent)) {
					case TOGGLE_LOCALHOST:
						toggleServer("widget");
						break;
				}
				break;
			}
			case "com.evletor.rfm.free.SERVER_EVENT": {
				switch (ServerEvent.fromIntent(intent)) {
					case LOCALHOST_ERROR:
					case LOCALHOST_CLOSED:
						ServerNotifier.getInstance().updateNotification(context, this, false);
						ActivityRegistry.updateWidgets(context, false);

						// After a close or error, the stop check waits one second on workQueue
						// before stopping the service when the server is not running.
						workQueue.postDelayed(new JsRunnable() {
							@Override
							protected void execute() {
								stopIfInactive();
							}
						}, 1000);
						break;

					case LOCALHOST_OPEN:
						ServerNotifier.getInstance().updateNotification(context, this, false);
						ActivityRegistry.updateWidgets(context, false);
						break;
				}
				break;
			}
			case "com.evletor.rfm.free.CONNECT_EVENT": {
				switch (ToggleAction.fromIntent(intent)) {
					case TOGGLE_LOCALHOST:
						toggleServer("app");
						break;
				}
				break;
			}
			case "com.evletor.rfm.free.CHECK_EVENT": {
				switch (AppearanceAction.fromIntent(intent)) {
					case TOGGLE_LOCALHOST:
						//From web interface
						toggleServer("web");
						break;

					case UPDATE_COLOR:
						refreshState();
						int index = ColorScheme.getInstance().getIndex();
						String[][] colorTable = ColorScheme.getInstance().getColorTable();
						// Logs the selected row of the colour table, with columns 1 and 0 joined
						// by a slash.
						AnalyticsTracker.getInstance().trackEvent("settings", "color", "color="+ colorTable[index][1] +"/"+ colorTable[index][0], 0L);
						break;
				}
				break;
			}
			case "com.evletor.rfm.free.COLOR_EVENT": {
				switch (ThemeAction.fromIntent(intent)) {
					case UPDATE_COLOR:
						refreshState();
						break;
				}
				break;
			}
		}
	}

	/**
	 * Static, so it works without a service instance. Losing the network address while the server
	 * runs closes it with the source connectivity; any other connectivity change only redraws the
	 * widgets.
	 */
	public static void onSystemBroadcast(Context context, Intent intent) {
		switch (intent.getAction()) {
			case Intent.ACTION_BATTERY_CHANGED:
				MainController.getInstance().onBatteryChanged(context, intent);
				break;

			case ConnectivityManager.CONNECTIVITY_ACTION:
				LocalHostServer updateQueue = MainController.getInstance().getUpdateQueue();
				if (null == updateQueue.getNetworkAddress(context) && updateQueue.isRunning()) {
					updateQueue.close(context, "connectivity");
				} else {
					ActivityRegistry.updateWidgets(context, false);
				}
				break;

			case Intent.ACTION_POWER_CONNECTED:
				MainController.getInstance().onTimeTick(context, intent);
				break;

			case Intent.ACTION_POWER_DISCONNECTED:
				MainController.getInstance().onDateChanged(context, intent);
				break;
		}
	}

	/**
	 * Redraws only while the server runs, since the stopped notification does not use the palette
	 * colour.
	 */
	private void refreshState() {
		if (MainController.getInstance().getUpdateQueue().isRunning()) {
			ServerNotifier.getInstance().updateNotification(this, this, false);
			ActivityRegistry.updateWidgets(this, false);
		}
	}
	
	/**
	 * action labels the source of the toggle: notification, widget, app or web.
	 */
	private void toggleServer(final String action) {
		final LocalHostServer updateQueue = MainController.getInstance().getUpdateQueue();
		// With no network address or no password the server is never started. LOCALHOST_CLOSED is
		// sent instead, so the notification and widgets redraw and the service may stop.
		if (null == updateQueue.getNetworkAddress(this) ||
				SettingsStore.getInstance().getPasswordHash(this).isEmpty()) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.evletor.rfm.free.SERVER_EVENT").putExtra(ServerEvent.getActionKey(), ServerEvent.LOCALHOST_CLOSED));
		} else if (updateQueue.isRunning()) {
			updateQueue.close(this, action);
		} else {
			//Start server after scanning media
			MainController.getInstance().setUp(this, true, false, new MediaScanner.ScanProgressListener() {
				@Override
				public void onStart() {}

				@Override
				public void onCount(int total) {}

				@Override
				public void onFileScanned(int current, int total, String path, Uri uri) {}

				@Override
				public void onFinish() {
					// open is called right away in onFinish, without waiting for the posted
					// markAdShown.
					handler.post(new JsRunnable() {
						@Override
						protected void execute() {
							AnalyticsTracker.getInstance().markAdShown(ServerService.this);
						}
					});
					updateQueue.open(ServerService.this, action);
				}
			}, handler);
		}
	}

	/**
	 * Called after a restart and one second after a close or error. It stops the service only when
	 * the server is not running.
	 */
	private void stopIfInactive() {
		if (!MainController.getInstance().getUpdateQueue().isRunning()) {
			stopSelf();
		}
	}
}
