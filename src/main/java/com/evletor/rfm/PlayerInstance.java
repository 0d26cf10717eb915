package com.evletor.rfm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evletor.log.RemoteLogger;
import com.evletor.media.PlaybackMediaPlayer.PlayerCommand;
import com.evletor.media.PlaybackMediaPlayer.PlayerState;
import com.evletor.rfm.config.ActivityRegistry;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.view.player.PlayInstance;

/**
 * Process-wide single-item player, the counterpart of PopupInstance for PlayerActivity and
 * PlayerService. Commands go to the service; the background flag is the item's visible field.
 */
public class PlayerInstance extends PlayInstance {

	private static PlayerInstance instance;

	private PlayerInstance(Context context) {
		super(context, true);
	}

	/**
	 * Holds only the application context, so the singleton never keeps a caller's activity alive.
	 */
	public static synchronized PlayerInstance getInstance(Context context) {
		if (instance == null) {
			instance = new PlayerInstance(context.getApplicationContext());
		}

		return instance;
	}

	@Override
	public boolean hasBackgroundOption() {
		return true;
	}

	@Override
	public boolean isBackground() {
		return item.visible;
	}

	@Override
	public boolean toggleBackground() {
		item.visible = !item.visible;

		return item.visible;
	}

	@Override
	public void applyOptions(boolean show, boolean force) {
		LocalBroadcastManager.getInstance(getPlayer().getContext()).sendBroadcast(new Intent(show ?
				"com.evletor.rfm.free.SHOW_PLAYER_NOTIFICATION" : "com.evletor.rfm.free.HIDE_PLAYER_NOTIFICATION"));
	}

	/**
	 * CREATE starts the service; every later command reaches it as a local broadcast.
	 */
	@Override
	public void sendCommand(PlayerCommand command) {
		if (RemoteLogger.isAvailable()) {
			RemoteLogger.verbose("PlayerInstance", "sendCommand: " + command);
		}

		Context context = getPlayer().getContext();
		Intent intent = new Intent("com.evletor.rfm.free.PLAYER_COMMAND").putExtra(
				PlayerCommand.getExtraName(), command);

		if (command == PlayerCommand.CREATE) {
			context.startService(intent.setClass(context, ActivityRegistry.getPlayerService()));
		} else {
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	/**
	 * After the attached control, the service's callback re-posts the notification.
	 */
	@Override
	public void onPlayerStateChanged(Item item, PlayerState state) {
		super.onPlayerStateChanged(item, state);

		if (control != null) {
			control.onCompleted();
		}
	}
}
