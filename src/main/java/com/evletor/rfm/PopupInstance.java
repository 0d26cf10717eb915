/*
 * Keeps one process-wide popup player that tracks two lists, the one shown on screen (viewList)
 * and the one playing (playList), and moves a position through a list's file paths for next,
 * previous and random play. setSource and setPlayList decide which list plays; showCurrent builds
 * an item from the play list's current path and passes it back through setSource, which stores the
 * position and resets the sleep timer when the list changes. Player state changes go out as local
 * broadcasts, and CREATE commands start the popup service while other commands are broadcast to
 * it. The sleep timer reposts itself every hour while its level is above LEVEL_0, and a scheduled
 * step that reaches LEVEL_0 stops playback.
 */
package com.evletor.rfm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.media.PlaybackMediaPlayer.PlayerCommand;
import com.evletor.media.PlaybackMediaPlayer.PlayerState;
import com.evletor.rfm.adaptive.ItemSource;
import com.evletor.rfm.config.ActivityRegistry;
import com.evletor.rfm.item.AppSettings;
import com.evletor.rfm.item.AppSettings.Level;
import com.evletor.rfm.item.AppSettings.RepeatMode;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ItemFile;
import com.evletor.rfm.item.PopupList;
import com.evletor.rfm.view.player.PlayInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide popup player. viewList is the list on screen and playList is the list playing; they
 * are separate objects until setSource or setPlayList makes them the same. A sleep timer steps down
 * once an hour.
 */
public class PopupInstance extends PlayInstance {

	/**
	 * Holds the sleep timer level together with the list it belongs to, so switching to another
	 * list restarts the timer from LEVEL_0.
	 */
	class TimerState {

		PopupList list;

		Level level = Level.LEVEL_0;
		Level lastLevel = Level.LEVEL_0;

		/**
		 * Only a list with a different tag resets the timer; a list with the same tag keeps the
		 * running countdown.
		 */
		void updateList(PopupList newList) {
			if (!newList.matchesTag(list)) {
				reset();

				list = newList;
			}
		}

		/**
		 * Cancels any pending hourly step and drops both levels to LEVEL_0; lastLevel changes
		 * elsewhere only on a user step.
		 */
		void reset() {
			if (RemoteLogger.isAvailable()) {
				RemoteLogger.verbose(logTag, "reset timer");
			}

			if (scheduler != null) {
				scheduler.cancel(timerTask);
			}

			level = Level.LEVEL_0;
			lastLevel = Level.LEVEL_0;
		}

	}

	/**
	 * Created lazily from the application context, so the instance does not hold on to any
	 * activity.
	 */
	private static PopupInstance instance;

	private final String logTag = "PopupInstance@" + Integer.toHexString(hashCode());

	private PopupList viewList;

	private PopupList playList;

	private ItemSource extension;

	/**
	 * Keys are the owner tag followed by the uri, added and removed by registerReceiver and
	 * unregisterReceiver; an ArrayList keeps duplicates, so two registrations need two removals.
	 */
	private final List<String> shownKeys = new ArrayList<>();

	private final TimerState timer = new TimerState();

	/**
	 * Runs one scheduled timer step each time the scheduler fires it.
	 */
	private final JsRunnable timerTask = new JsRunnable() {
		@Override
		protected void execute() {
			updateTimer(true);
		}
	};

	private PopupInstance(Context context) {
		super(context, true);
	}

	/**
	 * Synchronized so that two concurrent first calls still create a single instance.
	 */
	public static synchronized PopupInstance getInstance(Context context) {
		if (instance == null) {
			instance = new PopupInstance(context.getApplicationContext());
		}

		return instance;
	}

	@Override
	public boolean hasRepeatOption() {
		return true;
	}

	@Override
	public boolean hasBackgroundOption() {
		return true;
	}

	@Override
	public boolean isBackground() {
		return playList.background;
	}

	@Override
	public boolean toggleBackground() {
		playList.background = !playList.background;

		return playList.background;
	}

	@Override
	public RepeatMode getRepeatMode() {
		// Outside background mode the stored repeat setting is ignored and SINGLE is reported.
		return isBackground() ?
				playList.repeat :
				RepeatMode.SINGLE;
	}

	@Override
	public RepeatMode cycleRepeatMode() {
		// The new mode is stored on the playing list and also saved as the app-wide default.
		playList.repeat = super.cycleRepeatMode();

		AppSettings.getInstance().setRepeatMode(getPlayer().getContext(), playList.repeat);

		return playList.repeat;
	}

	@Override
	public boolean hasTimer() {
		return true;
	}

	@Override
	public Level getTimerLevel() {
		return timer.level;
	}

	void resetTimer() {
		timer.reset();
	}

	/**
	 * Steps the timer through the parent class and broadcasts SHOW_POPUP_NOTIFICATION so the
	 * notification's timer icon is redrawn. schedule is true when timerTask fired and false when
	 * the user pressed the timer button. Any pending step is cancelled first, so at most one
	 * hourly step is queued. At LEVEL_0 a scheduled step stops playback, while a user step only
	 * leaves the timer off with nothing queued. Levels 1 to 4 queue the next step one hour ahead
	 * and resend the player state.
	 */
	private Level updateTimer(boolean schedule) {
		Context context = getPlayer().getContext();

		timer.level = super.stepTimer(schedule);

		if (RemoteLogger.isAvailable()) {
			RemoteLogger.verbose(logTag, "timer: " + timer.level + " " + schedule);
		}

		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent("com.evletor.rfm.free.SHOW_POPUP_NOTIFICATION"));

		scheduler.cancel(timerTask);

		switch (timer.level) {
			case LEVEL_0:
				if (schedule) {
					sendCommand(PlayerCommand.STOP);
				}

				break;

			case LEVEL_1:
			case LEVEL_2:
			case LEVEL_3:
			case LEVEL_4:
				if (!schedule) {
					timer.lastLevel = timer.level;
				}

				scheduler.postDelayed(timerTask, TimeUnit.HOURS.toMillis(1));

				onPlayerStateChanged(getCurrentItem(), getPlayer().getState());

				break;
		}

		return timer.level;
	}

	@Override
	public Level stepTimer(boolean schedule) {
		return updateTimer(schedule);
	}

	@Override
	public void applyOptions(boolean show, boolean force) {
		Context context = getPlayer().getContext();

		if (show) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(
					new Intent("com.evletor.rfm.free.SHOW_POPUP_NOTIFICATION"));
		} else {
			LocalBroadcastManager.getInstance(context).sendBroadcast(
					new Intent("com.evletor.rfm.free.HIDE_POPUP_NOTIFICATION"));
		}
	}

	@Override
	public PlayerCommand getNextCommand() {
		PlayerCommand result = PlayerCommand.STOP;
		RepeatMode repeat = getRepeatMode();

		if (RemoteLogger.isAvailable()) {
			RemoteLogger.verbose(logTag, "checkRepeat: " + repeat + " " + playList);
		}

		switch (repeat) {
			case SINGLE_REPEAT:
				result = null;

				break;

			case LIST:
				if (moveNext(playList, false)) {
					result = PlayerCommand.CREATE;
				}

				break;

			case LIST_REPEAT:
				if (moveNext(playList, true)) {
					result = PlayerCommand.CREATE;
				}

				break;

			case LIST_BACK:
				if (movePrevious(playList, false)) {
					result = PlayerCommand.CREATE;
				}

				break;

			case LIST_BACK_REPEAT:
				if (movePrevious(playList, true)) {
					result = PlayerCommand.CREATE;
				}

				break;

			case LIST_RANDOM:
				if (pickRandom(playList, false)) {
					result = PlayerCommand.CREATE;
				}

				break;
		}

		if (result == PlayerCommand.CREATE) {
			showCurrent();
		}

		return result;
	}

	@Override
	public void sendCommand(PlayerCommand command) {
		if (RemoteLogger.isAvailable()) {
			RemoteLogger.verbose("PopupInstance", "sendCommand: " + command);
		}

		Context context = getPlayer().getContext();

		switch (command) {
			case CREATE:
				context.startService(
						new Intent(context, ActivityRegistry.getPopupService()).setAction(
								"com.evletor.rfm.free.POPUP_COMMAND").putExtra(
								PlayerCommand.class.getSimpleName(), command));

				break;

			default:
				LocalBroadcastManager.getInstance(context).sendBroadcast(
						new Intent("com.evletor.rfm.free.POPUP_COMMAND").putExtra(
								PlayerCommand.class.getSimpleName(), command));

				break;
		}
	}

	@Override
	public void onPlayerStateChanged(Item item, PlayerState state) {
		boolean sameList = item.owner.matchesTag(this.item.owner);

		if (RemoteLogger.isAvailable()) {
			RemoteLogger.verbose(logTag, "sendEvent: " + state + " " +
					item.count + " " + item.uri + " controller=" + isCurrentItem(item) + " skip=" +
					item.enabled + " list=" + sameList);
		}

		LocalBroadcastManager.getInstance(getPlayer().getContext()).sendBroadcast(
				new Intent("com.evletor.rfm.free.POPUP_EVENT").putExtra("uri",
						item.uri).putExtra(
						"position", item.count).putExtra("this",
						item.owner.matchesTag(viewList)).putExtra(
						state.getExtraName(), state));

		// control is the completion callback the service installs, and calling it redraws the
		// notification.
		if (control != null) {
			// a skipped stop event of the same list leaves the controller untouched
			if (state == PlayerState.STOPPED && sameList && item.enabled) {
				// do nothing
			} else {
				control.onCompleted();
			}
		}

		// Clears the skip flag after each event, so a stop event is skipped only once.
		item.enabled = false;
	}

	@Override
	public void setSource(Item item, boolean state) {
		super.setSource(item, state);

		if (state) {
			if (!viewList.matchesTag(playList)) {
				if (RemoteLogger.isAvailable()) {
					RemoteLogger.verbose(logTag, "play: " + playList);
					RemoteLogger.verbose(logTag, "view: " + viewList);
				}

				playList = viewList;
			}
		}

		playList.position = item.count;

		item.owner = playList;

		timer.updateList(playList);
	}

	@Override
	public boolean isCurrentItem(Item item) {
		return item.owner != null && item.owner.tag != null &&
				shownKeys.contains(item.owner.tag + item.uri);
	}

	/**
	 * Only items with a positive duration and a tagged owner are recorded, and unregisterReceiver
	 * applies the same test so that adds and removes stay paired.
	 */
	public void registerReceiver(BroadcastReceiver receiver, Item item) {
		LocalBroadcastManager.getInstance(getPlayer().getContext()).registerReceiver(receiver,
				new IntentFilter("com.evletor.rfm.free.POPUP_EVENT"));

		if (0 < item.getDuration() && item.owner != null && item.owner.tag != null) {
			shownKeys.add(item.owner.tag + item.uri);
		}
	}

	public void unregisterReceiver(BroadcastReceiver receiver, Item item) {
		LocalBroadcastManager.getInstance(getPlayer().getContext()).unregisterReceiver(receiver);

		if (0 < item.getDuration() && item.owner != null && item.owner.tag != null) {
			shownKeys.remove(item.owner.tag + item.uri);
		}
	}

	void clearShown() {
		shownKeys.clear();
	}

	/**
	 * The item loaded in the player, if any; the thumbnail strip marks it.
	 */
	public List<Item> getMarkedItems() {
		return getPlayer().isCurrentLoaded() ? Collections.singletonList(getPlayer().getCurrentItem()) :
				Collections.<Item>emptyList();
	}

	public PopupList getViewList() {
		return viewList;
	}

	PopupList setViewList(PopupList viewList) {
		this.viewList = viewList;

		return viewList;
	}

	PopupList getPlayList() {
		return playList;
	}

	/**
	 * A list with the same tag keeps the current object and only takes over the new position; any
	 * other list replaces it. Either way showCurrent reloads the item at the position.
	 */
	void setPlayList(PopupList newList) {
		if (newList.matchesTag(playList)) {
			playList.position = newList.position;
		} else {
			if (RemoteLogger.isAvailable()) {
				RemoteLogger.verbose(logTag, "play: " + playList);
				RemoteLogger.verbose(logTag, "list: " + newList);
			}

			playList = newList;
		}

		showCurrent();
	}

	/**
	 * Requires position to be a valid index into paths; with three paths and position 1 it loads
	 * paths[1] and gives the item count 1.
	 */
	private void showCurrent() {
		Item item = new ItemFile(getPlayer().getContext(), new File(playList.paths[playList.position]), true,
				false);

		item.count = playList.position;

		setSource(item, false);
	}

	public ItemSource getExtension() {
		return extension;
	}

	public void setExtension(ItemSource extension) {
		if (RemoteLogger.isAvailable()) {
			RemoteLogger.verbose(logTag, "set: " + extension);
		}

		// Stores the subset derived from the given source, not the source itself.
		this.extension = extension.subset(true, false);

		if (RemoteLogger.isAvailable()) {
			RemoteLogger.verbose(logTag, "ext: " + this.extension);
		}
	}

	/**
	 * Moves list.position as a side effect before returning. With pendingOnly true, moveNext
	 * always returns true because it wraps to 0; hasPrevious works the same way.
	 */
	boolean hasNext(PopupList list) {
		return list.background && list.repeat == RepeatMode.LIST_RANDOM ? pickRandom(list, true) :
				moveNext(list, true);
	}

	boolean hasPrevious(PopupList list) {
		return list.background && list.repeat == RepeatMode.LIST_RANDOM ?
				pickRandom(list, true) : movePrevious(list, true);
	}

	/**
	 * With three paths, position 0 or 1 moves forward by one. Position 2 wraps to 0 when
	 * pendingOnly is set, and otherwise returns false without changing the position.
	 */
	private boolean moveNext(PopupList list, boolean pendingOnly) {
		boolean result = true;
		int position = list.position;

		if (position + 1 < list.paths.length) {
			list.position = position + 1;
		} else if (pendingOnly) {
			list.position = 0;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Position 0 wraps to the last index when pendingOnly is set, and otherwise returns false
	 * without changing the position.
	 */
	private boolean movePrevious(PopupList list, boolean pendingOnly) {
		boolean result = true;
		int position = list.position;

		if (0 <= position - 1) {
			list.position = position - 1;
		} else if (pendingOnly) {
			list.position = list.paths.length - 1;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * The current position counts as played, so the pick avoids repeating it while unplayed
	 * entries remain.
	 */
	private boolean pickRandom(PopupList list, boolean pendingOnly) {
		return pickRandomFrom(list, pendingOnly, list.position);
	}

	// marks the given index as played and picks a random unplayed one,
	// starting over once every entry has been played
	private boolean pickRandomFrom(PopupList list, boolean pendingOnly, int exclude) {
		boolean result = true;

		if (0 <= exclude) {
			list.excluded[exclude] = true;
		}

		int[] keys = list.getUnexcludedIndices();

		// A null result is treated as every entry having been played. The excluded marks are
		// cleared and the pick is retried with -1 so that no index is marked, but only when
		// pendingOnly is set; otherwise the method returns false. With three entries and all three
		// marked, any of 0 to 2 may come next, including the one just played.
		if (keys == null) {
			list.clearExcluded();

			result = pendingOnly ? pickRandomFrom(list, true, -1) : false;
		} else {
			list.position = keys[new Random().nextInt(keys.length)];
		}

		return result;
	}

}
