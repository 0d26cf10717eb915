/*
 * Adapts a PlayManager to the PlaybackHost interface used by PlayControl and acts as the manager's
 * PlayManagerHost in return. Panel commands therefore reach the manager, and manager states go
 * back to the attached PlayControl. Rewind and forward are on; background, repeat and timer are
 * off. For video, once a JsHandler scheduler is set, bookmarks are saved during playback and on
 * stop, and getBookmark gives the resume position. Items with a positive duration use
 * StorageManager; other items use the overridable hooks.
 */
package com.evletor.rfm.view.player;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.View;

import com.evletor.js.JsHandler;
import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.media.PlaybackMediaPlayer.PlayerCommand;
import com.evletor.media.PlaybackMediaPlayer.PlayerState;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.item.AppSettings.Level;
import com.evletor.rfm.item.AppSettings.RepeatMode;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ItemFile;

public class PlayInstance implements PlayControl.PlaybackHost, PlayManager.PlayManagerHost {
	public interface CompletionCallback {

		public abstract void onCompleted();
	}

	private final String tag = "PlayInstance@" + Integer.toHexString(hashCode());
	private final boolean video;
	protected CompletionCallback control;
	private final PlayManager player;
	protected JsHandler scheduler;
	protected Item item;
	/**
	 * Receives every player state with after true; null means no panel is attached.
	 */
	private PlayControl listener;
	/**
	 * Saves the current position and re-arms itself. For video, a bookmark is written about every
	 * 20 s until onPlayStopped cancels it.
	 */
	private JsRunnable restartTask = new JsRunnable() {

		@Override
		protected void execute() {
			setBookmark(getPosition(), false);
			onPlayStarted();
		}
	};

	public PlayInstance(Context context, boolean video) {
		this.video = video;
		player = new PlayManager(context, this);
	}

	public void setCompletionCallback(CompletionCallback callback) {
		control = callback;
	}

	public PlayManager getPlayer() {
		return player;
	}

	public void setScheduler(JsHandler scheduler) {
		this.scheduler = scheduler;
	}

	public void setListener(PlayControl listener) {
		this.listener = listener;
	}

	@Override
	public boolean isVideo() {
		return video;
	}

	@Override
	public boolean canRewind() {
		return true;
	}

	@Override
	public boolean canFastForward() {
		return true;
	}

	@Override
	public boolean hasRepeatOption() {
		return false;
	}

	@Override
	public boolean hasBackgroundOption() {
		return false;
	}

	@Override
	public boolean isBackground() {
		return false;
	}

	@Override
	public boolean toggleBackground() {
		return false;
	}

	@Override
	public RepeatMode getRepeatMode() {
		return RepeatMode.SINGLE;
	}

	/**
	 * Walks SINGLE, SINGLE_REPEAT, LIST, LIST_REPEAT, LIST_BACK, LIST_BACK_REPEAT, LIST_RANDOM and
	 * back to SINGLE; with this class's fixed SINGLE it returns SINGLE_REPEAT and stores nothing.
	 */
	@Override
	public RepeatMode cycleRepeatMode() {
		RepeatMode next = getRepeatMode();
		switch (next) {
		case SINGLE:
			next = RepeatMode.SINGLE_REPEAT;
			break;
		case SINGLE_REPEAT:
			next = RepeatMode.LIST;
			break;
		case LIST:
			next = RepeatMode.LIST_REPEAT;
			break;
		case LIST_REPEAT:
			next = RepeatMode.LIST_BACK;
			break;
		case LIST_BACK:
			next = RepeatMode.LIST_BACK_REPEAT;
			break;
		case LIST_BACK_REPEAT:
			next = RepeatMode.LIST_RANDOM;
			break;
		case LIST_RANDOM:
			next = RepeatMode.SINGLE;
			break;
		default:
			break;
		}
		return next;
	}

	@Override
	public boolean hasTimer() {
		return false;
	}

	@Override
	public Level getTimerLevel() {
		return Level.LEVEL_0;
	}

	/**
	 * increase moves one level toward LEVEL_0 and stops there; otherwise the level rises by one,
	 * wrapping from LEVEL_4 to LEVEL_0. From the fixed LEVEL_0, true gives LEVEL_0 and false gives
	 * LEVEL_1; nothing is stored.
	 */
	@Override
	public Level stepTimer(boolean increase) {
		Level next = getTimerLevel();
		if (increase) {
			switch (next) {
			case LEVEL_0:
				next = Level.LEVEL_0;
				break;
			case LEVEL_1:
				next = Level.LEVEL_0;
				break;
			case LEVEL_2:
				next = Level.LEVEL_1;
				break;
			case LEVEL_3:
				next = Level.LEVEL_2;
				break;
			case LEVEL_4:
				next = Level.LEVEL_3;
				break;
			default:
				break;
			}
		} else {
			switch (next) {
			case LEVEL_0:
				next = Level.LEVEL_1;
				break;
			case LEVEL_1:
				next = Level.LEVEL_2;
				break;
			case LEVEL_2:
				next = Level.LEVEL_3;
				break;
			case LEVEL_3:
				next = Level.LEVEL_4;
				break;
			case LEVEL_4:
				next = Level.LEVEL_0;
				break;
			default:
				break;
			}
		}
		return next;
	}

	@Override
	public void applyOptions(boolean move, boolean sub) {
	}

	@Override
	public boolean isAvailable(Item item) {
		return player.isLoaded(item);
	}

	@Override
	public boolean isCurrent(Item item) {
		return player.isPlayingItem(item);
	}

	@Override
	public int getPosition() {
		return player.getPosition();
	}

	@Override
	public int getLength() {
		return player.getDuration();
	}

	@Override
	public void seekTo(int location) {
		player.seekTo(location);
	}

	@Override
	public int seekBy(int milliseconds) {
		return player.seekBy(milliseconds);
	}

	@Override
	public void setLooping(boolean loop) {
		player.setLooping(loop);
	}

	@Override
	public void setVolume(float volume) {
		player.setVolume(volume);
	}

	@Override
	public void setDisplay(Item item, SurfaceHolder surfaceHolder) {
		player.setDisplay(item, surfaceHolder);
	}

	@Override
	public void updateVideoSize(Item item, SurfaceHolder surfaceHolder, View view) {
		player.updateVideoSize(item, surfaceHolder, view);
	}

	/**
	 * The item must be an ItemFile or the cast throws; its thumbnail load is started with the
	 * scheduler before the item is remembered.
	 */
	@Override
	public void setSource(Item item, boolean balanceVolume) {
		ItemFile.loadThumbnail(player.getContext(), (ItemFile) item, scheduler);
		this.item = item;
	}

	@Override
	public Item getCurrentItem() {
		return item;
	}

	@Override
	public PlayerCommand getNextCommand() {
		return PlayerCommand.STOP;
	}

	/**
	 * True for any item whenever a PlayControl is attached; the argument is not compared.
	 */
	@Override
	public boolean isCurrentItem(Item item) {
		return listener != null;
	}

	@Override
	public void sendCommand(PlayerCommand state) {
		if (RemoteLogger.isAvailable()) {
			RemoteLogger.verbose(tag, "sendCommand: " + state);
		}
		player.handleCommand(state);
	}

	/**
	 * Routed through sendCommand so that commands raised by the manager are logged like those from
	 * the panel.
	 */
	@Override
	public void onPlaybackCommand(PlayerCommand command) {
		sendCommand(command);
	}

	/**
	 * after is true, so on the panel CREATED and PREPARED go on to send PREPARE and PLAY.
	 */
	@Override
	public void onPlayerStateChanged(Item item, PlayerState state) {
		if (RemoteLogger.isAvailable()) {
			RemoteLogger.verbose(tag, "sendEvent: " + state + " " + item.uri + " " + isCurrentItem(item));
		}
		if (listener != null) {
			listener.handleEvent(state, true);
		}
	}

	/**
	 * Cancelling first keeps a single pending restartTask, so each start resets the 20 s delay
	 * instead of stacking; audio instances and those without a scheduler skip this.
	 */
	@Override
	public void onPlayStarted() {
		if (video && scheduler != null) {
			scheduler.cancel(restartTask);
			scheduler.postDelayed(restartTask, 20000);
		}
	}

	/**
	 * Ends the periodic saves and writes the final position with logging on.
	 */
	@Override
	public void onPlayStopped() {
		if (video && scheduler != null) {
			scheduler.cancel(restartTask);
			setBookmark(getPosition(), true);
		}
	}

	/**
	 * Resume position for items without a positive duration; subclasses may override it.
	 */
	protected int getDefaultBookmark(Context context, Item item) {
		return 0;
	}

	/**
	 * Audio instances resume at 0. For video, a stored value counts only if it is below the
	 * length; for example, stored 90000 with length 60000 gives 0. Any exception, such as a null
	 * current item, is logged and gives 0.
	 */
	@Override
	public int getBookmark() {
		long bookmark = 0;
		try {
			if (video) {
				Item item = player.getCurrentItem();
				// A positive duration reads the stored position from StorageManager; otherwise
				// the subclass default is used.
				long stored = 0 < item.getDuration() ?
						StorageManager.getInstance().getBookmark(player.getContext(), item.getMediaType(),
								item.getMediaId()) :
						getDefaultBookmark(player.getContext(), item);
				if (getLength() > stored) {
					bookmark = stored;
				}
				if (RemoteLogger.isAvailable()) {
					RemoteLogger.verbose(tag, "getBookmark: bookmark=" + bookmark + " " + item.uri);
				}
			}
		} catch (Exception e) {
			RemoteLogger.warning(tag, e);
		}
		return (int) bookmark;
	}

	protected void saveBookmark(Context context, Item item, int bookmark) {
	}

	/**
	 * A position at or past the length is saved as 0, so with a length of 0 every save is 0. rows
	 * stays -1 when the hook is used. Only the stop-time save logs, keeping the periodic saves
	 * quiet; exceptions are logged and dropped.
	 */
	private void setBookmark(int bookmark, boolean logResult) {
		try {
			int rows = -1;
			if (getLength() <= bookmark) {
				bookmark = 0;
			}
			Item item = player.getCurrentItem();
			if (0 < item.getDuration()) {
				rows = StorageManager.getInstance().setBookmark(player.getContext(), item.getMediaType(),
						item.getMediaId(), bookmark);
			} else {
				saveBookmark(player.getContext(), item, bookmark);
			}
			if (RemoteLogger.isAvailable() && logResult) {
				RemoteLogger.verbose(tag, "setBookmark: rows=" + rows + " bookmark=" + bookmark + " " + item.uri);
			}
		} catch (Exception e) {
			RemoteLogger.warning(tag, e);
		}
	}
}
