/*
 * Android service that hosts popup playback: it wraps the PopupInstance singleton in a
 * PlayServiceController and turns intents into player commands and notification updates. Started
 * intents for commands or notification actions are rebroadcast locally, so they reach the same
 * receiver as in-process broadcasts. Each received intent is handled on the controller's worker.
 * The notification is built only for background lists, and each of its buttons sends a
 * POPUP_NOTIFICATION_EVENT back through the main receiver with the list attached. onDestroy undoes
 * the timer, callback and receiver setup done in onCreate.
 */
package com.evletor.rfm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.evletor.database.UsageTracker;
import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.media.PlaybackMediaPlayer.PlayerCommand;
import com.evletor.rfm.config.ActivityRegistry;
import com.evletor.rfm.config.AppConstants.AppearanceAction;
import com.evletor.rfm.config.AppConstants.PlaybackAction;
import com.evletor.rfm.config.AppConstants.ThemeAction;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.AnalyticsTracker.Section;
import com.evletor.rfm.item.AppSettings.RepeatMode;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.PopupList;
import com.evletor.rfm.view.player.PlayInstance;
import com.evletor.rfm.view.player.PlayNotification;
import com.evletor.rfm.view.player.PlayOptionsPanel;
import com.evletor.rfm.view.player.PlayServiceController;

public class PopupService extends Service {

	private final String tag = "PopupService@" + Integer.toHexString(hashCode());

	private PlayServiceController controller;
	private PlayNotification popupView;

	/**
	 * Start of the service's lifetime, passed to the analytics timing call in onDestroy.
	 */
	private long startTime;

	/**
	 * One receiver serves all six actions registered in onCreate. Posting with a zero delay moves
	 * the handling off the broadcast call and onto the controller's worker, which is why the
	 * intent is captured as final. The appearance and theme events act only on UPDATE_COLOR, and
	 * only while playing.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			controller.getWorker().postDelayed(new JsRunnable() {
				@Override
				protected void execute() {
					switch (intent.getAction()) {
						case "com.evletor.rfm.free.POPUP_COMMAND":
							forwardCommand(intent);

							break;

						case "com.evletor.rfm.free.POPUP_NOTIFICATION_EVENT":
							handleNotification(intent);

							break;

						case "com.evletor.rfm.free.SHOW_POPUP_NOTIFICATION":
							showNotification();

							break;

						case "com.evletor.rfm.free.HIDE_POPUP_NOTIFICATION":
							hideNotification();

							break;

						case "com.evletor.rfm.free.CHECK_EVENT":
							switch (AppearanceAction.fromIntent(intent)) {
								case UPDATE_COLOR:
									if (controller.getPlayer().isPlaying()) {
										showNotification();
									}

									break;
							}

							break;

						case "com.evletor.rfm.free.COLOR_EVENT":
							switch (ThemeAction.fromIntent(intent)) {
								case UPDATE_COLOR:
									if (controller.getPlayer().isPlaying()) {
										showNotification();
									}

									break;
							}

					}
				}
			}, 0);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		RemoteLogger.bind(this);
		AnalyticsTracker.getInstance().updateService(Section.popup, true);

		UsageTracker.getInstance().startSession(this, "popup");

		startTime = System.currentTimeMillis();

		popupView = new PlayNotification(this, this);

		controller = new PlayServiceController(this, PopupInstance.getInstance(this));

		PopupInstance.getInstance(this).setCompletionCallback(new PlayInstance.CompletionCallback() {
			@Override
			public void onCompleted() {
				showNotification();
			}
		});

		controller.onCreate();

		// The same receiver is registered once per action; the single unregisterReceiver call in
		// onDestroy drops all six filters.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(
				"com.evletor.rfm.free.POPUP_COMMAND"));

		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(
				"com.evletor.rfm.free.POPUP_NOTIFICATION_EVENT"));

		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(
				"com.evletor.rfm.free.SHOW_POPUP_NOTIFICATION"));

		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(
				"com.evletor.rfm.free.HIDE_POPUP_NOTIFICATION"));

		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(
				"com.evletor.rfm.free.CHECK_EVENT"));

		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(
				"com.evletor.rfm.free.COLOR_EVENT"));
		
		if (AnalyticsTracker.getInstance().checkInstallValid()) {
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		UsageTracker.getInstance().stopSession(this, "popup", new UsageTracker.EventReporter() {
			@Override
			public void report(String category, String action, long value) {
				AnalyticsTracker.getInstance().trackEvent(category,
						action,
						category + "_" + action,
						value);
			}

		});

		AnalyticsTracker.getInstance().updateService(Section.popup, false);
		AnalyticsTracker.getInstance().ignoreTiming("popup_service", startTime);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

		PopupInstance.getInstance(this).resetTimer();

		PopupInstance.getInstance(this).setCompletionCallback(null);

		controller.onDestroy();

		RemoteLogger.unbind(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (RemoteLogger.isAvailable()) {
			RemoteLogger.verbose(tag, "onStartCommand: " + flags + " " + startId + " " + intent);
		}

		if (intent == null) {
			controller.onRestart();
		} else {
			switch (intent.getAction()) {
				case "com.evletor.rfm.free.POPUP_COMMAND":
				case "com.evletor.rfm.free.POPUP_NOTIFICATION_EVENT":
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

					break;

				default:
					if (RemoteLogger.isAvailable()) {
						RemoteLogger.warning(tag, "unexpected " + intent);
					}

					break;
			}
		}

		return START_STICKY;
	}

	/**
	 * The player handles the command extra, and then the service stops if nothing is left to play.
	 */
	private void forwardCommand(Intent intent) {
		controller.getPlayer().handleIntent(intent);

		controller.stopIfIdle();
	}

	/**
	 * The list arrives in "extra_list". For next and previous, hasNext and hasPrevious first move
	 * that list's position, and setPlayList then copies it into the playing list when the tags
	 * match. Repeat and timer actions apply only when the sent list is the one playing. Looping is
	 * switched on only for SINGLE_REPEAT. Every action ends with an idle check that may stop the
	 * service.
	 */
	private void handleNotification(Intent intent) {
		PopupInstance popup = PopupInstance.getInstance(this);
		PlaybackAction action = PlaybackAction.fromIntent(intent);
		PopupList list = (PopupList) intent.getSerializableExtra("extra_list");

		if (RemoteLogger.isAvailable()) {
			RemoteLogger.verbose(tag, "onNotification: " + action + " " + list);
		}

		switch (action) {
			case START_PLAYING:
				popup.setPlayList(list);
				controller.getPlayer().handleCommand(PlayerCommand.CREATE);

				break;

			case STOP_PLAYING:
				if (controller.getPlayer().isPlaying()) {
					controller.getPlayer().handleCommand(PlayerCommand.STOP);
				}

				break;

			case PLAY_NEXT:
				if (popup.hasNext(list)) {
					popup.setPlayList(list);
					controller.getPlayer().handleCommand(PlayerCommand.CREATE);
				}

				break;

			case PLAY_PREVIOUS:
				if (popup.hasPrevious(list)) {
					popup.setPlayList(list);
					controller.getPlayer().handleCommand(PlayerCommand.CREATE);
				}

				break;

			case REPEAT:
				if (list.matchesTag(popup.getPlayList())) {
					controller.getPlayer().setLooping(popup.cycleRepeatMode() == RepeatMode.SINGLE_REPEAT);
					controller.getPlayer().notifyState();
				}

				break;

			case TIMER:
				if (list.matchesTag(popup.getPlayList())) {
					popup.stepTimer(false);
				}

				break;
		}

		controller.stopIfIdle();
	}

	/**
	 * Cancels the notification by the playing list's backId, which is the id showNotification uses
	 * for the stopped state.
	 */
	private void hideNotification() {
		PopupList list = PopupInstance.getInstance(this).getPlayList();

		if (RemoteLogger.isAvailable()) {
			RemoteLogger.verbose(tag, "hide " + list);
		}

		popupView.cancel(list.backId);
	}

	/**
	 * Reads the list from the player's current item, and does nothing for lists that are not in
	 * background mode. album shows a one-based index over the total, so position 1 of five paths
	 * gives "2/5". Each button takes its request code from a different id field of the list. The
	 * stop slot carries the repeat action with the repeat icon, and the right slot carries the
	 * timer action with the icon for the current timer level.
	 */
	private void showNotification() {
		Item item = controller.getPlayer().getCurrentItem();
		PopupList list = item.owner;

		if (RemoteLogger.isAvailable()) {
			RemoteLogger.verbose(tag, "show " + list);
		}

		if (list.background) {
			PlayNotification.NotificationInfo info = new PlayNotification.NotificationInfo();

			info.idPlaying = list.foreId;
			info.idStopped = list.backId;

			info.state = controller.getPlayer().getState();

			info.album = (list.position + 1) + "/" + list.paths.length;

			info.uri = item.uri;
			info.mime = item.getMimeType();
			info.title = item.getDisplayName();
			info.artist = item.iconPath;
			info.extra = item.tag;

			info.artwork = item.getThumbnail();

			info.contentRequestCode = list.accentId;

			info.contentIntent = new Intent(this, ActivityRegistry.getPopupActivity()).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("extra_list", list);

			info.playRequestCode = list.textId;

			info.playIntent = new Intent(this, ActivityRegistry.getMainReceiver()).setAction(
					"com.evletor.rfm.free.POPUP_NOTIFICATION_EVENT").putExtra(
					PlaybackAction.STOP_PLAYING.getActionKey(),
					PlaybackAction.STOP_PLAYING).putExtra("extra_list", list);

			info.pauseIntent = new Intent(this, ActivityRegistry.getMainReceiver()).setAction(
					"com.evletor.rfm.free.POPUP_NOTIFICATION_EVENT").putExtra(
					PlaybackAction.START_PLAYING.getActionKey(),
					PlaybackAction.START_PLAYING).putExtra("extra_list", list);

			info.prevRequestCode = list.shadowId;

			info.prevIntent = new Intent(this, ActivityRegistry.getMainReceiver()).setAction(
					"com.evletor.rfm.free.POPUP_NOTIFICATION_EVENT").putExtra(
					PlaybackAction.PLAY_PREVIOUS.getActionKey(),
					PlaybackAction.PLAY_PREVIOUS).putExtra("extra_list", list);

			info.nextRequestCode = list.hintId;

			info.nextIntent = new Intent(this, ActivityRegistry.getMainReceiver()).setAction(
					"com.evletor.rfm.free.POPUP_NOTIFICATION_EVENT").putExtra(
					PlaybackAction.PLAY_NEXT.getActionKey(),
					PlaybackAction.PLAY_NEXT).putExtra("extra_list", list);

			info.stopRequestCode = list.padId;

			info.stopIntent = new Intent(this, ActivityRegistry.getMainReceiver()).setAction(
					"com.evletor.rfm.free.POPUP_NOTIFICATION_EVENT").putExtra(
					PlaybackAction.REPEAT.getActionKey(),
					PlaybackAction.REPEAT).putExtra("extra_list", list);

			info.leftIconRes = PlayOptionsPanel.getRepeatIconRes(list.repeat);

			info.rightRequestCode = list.dividerId;

			info.rightIntent = new Intent(this, ActivityRegistry.getMainReceiver()).setAction(
					"com.evletor.rfm.free.POPUP_NOTIFICATION_EVENT").putExtra(
					PlaybackAction.TIMER.getActionKey(),
					PlaybackAction.TIMER).putExtra("extra_list", list);

			info.rightIconRes = PlayOptionsPanel.getTimerIconRes(
					PopupInstance.getInstance(this).getTimerLevel());

			info.expanded = true;

			popupView.updateNotification(info);
		}
	}

}
