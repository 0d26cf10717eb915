/*
 * Binds one media item to a control panel made of a seek bar, time labels, a play/pause button,
 * optional 20-second rewind and forward buttons and an options panel. User actions become
 * PlaybackHost commands and seeks. Player states arrive through onUriEvent or handleEvent and are
 * applied on the Handler, where a player-sent CREATED triggers PREPARE and PREPARED triggers PLAY.
 * While playing, the position refreshes every second. For items that are not readOnly, the
 * BookmarkListener gets onIdle 3 s later, along with the shared ControlVisibilityListener it can
 * use to show, hide or toggle the panel.
 */
package com.evletor.rfm.view.player;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.media.PlaybackMediaPlayer.PlayerCommand;
import com.evletor.media.PlaybackMediaPlayer.PlayerState;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AppSettings.Level;
import com.evletor.rfm.item.AppSettings.RepeatMode;
import com.evletor.rfm.item.Item;
import com.evletor.util.DeviceUtil;
import com.evletor.util.TimeUtil;

public class PlayControl {
	private final String tag = "PlayControl@" + Integer.toHexString(hashCode());
	private final View rootView;
	private final View ghostView1;
	private final View ghostView2;
	private final Item item;
	private final PlaybackHost host;
	/**
	 * Bound to the constructing thread's Looper, so every posted update runs there; the
	 * constructor therefore needs a thread with a Looper.
	 */
	private final Handler handler = new Handler();
	private final PlayOptionsPanel trackOverlay;
	/**
	 * Every entry first cancels a pending hideTask, so an idle callback queued earlier does not
	 * fire after the requested change.
	 */
	private final ControlVisibilityListener visibilityListener = new ControlVisibilityListener() {

        @Override
        public void onShow() {
            cancelHide();
            showControls();
        }

        @Override
        public void onHide() {
            cancelHide();
            hideControls();
        }

        @Override
        public void onToggle() {
            cancelHide();
            toggleControls();
        }
    };
	private final BookmarkListener bookmarkListener;
	private final PlayStateListener stateListener;
	/**
	 * Written only for user drags and sent to the host when the drag ends.
	 */
	private int seekPosition;
	private final TextView positionText;
	private final TextView durationText;
	private final SeekBar seekBar;
	/**
	 * While true, progress ticks leave the bar alone so it does not jump under the finger.
	 */
	private boolean seeking;
	private final ImageView playButton;
	private final JsRunnable hideTask = new JsRunnable() {

		@Override
		protected void execute() {
			bookmarkListener.onIdle(visibilityListener, getItem().count);
		}
	};
	/**
	 * Calls startProgressUpdates, which re-posts this task, giving a 1 s loop until
	 * stopProgressUpdates removes it.
	 */
	private final JsRunnable progressTask = new JsRunnable() {

		@Override
		protected void execute() {
			startProgressUpdates();
		}
	};

	PlayControl(Context context, View rootView, Item item, PlaybackHost host, boolean sub,
				BookmarkListener bookmarkListener, PlayStateListener stateListener) {
		this.rootView = rootView;
		ghostView1 = rootView.findViewById(R.id.layoutGhost1);
		ghostView2 = rootView.findViewById(R.id.layoutGhost2);
		this.item = item;
		this.host = host;
		this.bookmarkListener = bookmarkListener;
		this.stateListener = stateListener;

		// consume clicks so they do not reach the views underneath
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// create seek bar
		positionText = (TextView) rootView.findViewById(R.id.text1);
		durationText = (TextView) rootView.findViewById(R.id.text2);
		seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// The setProgress calls from the ticks land here too, so the label follows both
				// ticks and drags, but only drags move the seek target.
				if (fromUser) {
					seekPosition = progress;
				}
				positionText.setText(TimeUtil.formatDuration(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				seeking = true;
				cancelHide();
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				seeking = false;
				// The host seeks once, on release, not on every drag step.
				host.seekTo(seekPosition);
			}
		});
		// Lollipop and later use the overload that takes a theme, passed as null; readOnly items
		// get the audio thumb, others the video thumb.
		if (DeviceUtil.isLollipopOrLater()) {
			seekBar.setThumb(rootView.getResources().getDrawable(
					item.readOnly ? R.drawable.ic_seek_audio : R.drawable.ic_seek_video, null));
		} else {
			@SuppressWarnings("deprecation")
			Drawable image = rootView.getResources().getDrawable(
					item.readOnly ? R.drawable.ic_seek_audio : R.drawable.ic_seek_video);
			seekBar.setThumb(image);
		}

		// create play buttons
		playButton = (ImageView) rootView.findViewById(R.id.image2);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles by asking the host whether this item is current, not by reading the
				// button's icon.
				if (host.isCurrent(item)) {
					sendCommand(PlayerCommand.PAUSE);
				} else {
					sendCommand(PlayerCommand.PLAY);
				}
			}
		});

		ImageView rewindButton = (ImageView) rootView.findViewById(R.id.image1);
		// Unavailable buttons are set to GONE, so they take no space in the layout.
		if (host.canRewind()) {
			rewindButton.setVisibility(View.VISIBLE);
			rewindButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelHide();
					// The label shows what seekBy returns for -20000. The seek bar catches up
					// on the next progress tick.
					positionText.setText(TimeUtil.formatDuration(host.seekBy(-20000)));
				}
			});
		} else {
			rewindButton.setVisibility(View.GONE);
		}

		ImageView forwardButton = (ImageView) rootView.findViewById(R.id.image3);
		if (host.canFastForward()) {
			forwardButton.setVisibility(View.VISIBLE);
			forwardButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// As with rewind, the label shows the returned position at once and the bar
					// follows on the next tick.
					cancelHide();
					positionText.setText(TimeUtil.formatDuration(host.seekBy(20000)));
				}
			});
		} else {
			forwardButton.setVisibility(View.GONE);
		}

		// create options panel
		trackOverlay = new PlayOptionsPanel(context, rootView, host, sub, handler);

		if (RemoteLogger.isAvailable()) {
			RemoteLogger.verbose(tag, "create: " + item);
		}
		// A readOnly item that the host already has loaded replays CREATED through PLAYING with
		// after false, so the panel catches up without sending any command; any other item starts
		// hidden.
		if (item.readOnly && host.isAvailable(item)) {
			createIfNeeded(false);
			handleEvent(PlayerState.CREATED, false);
			handleEvent(PlayerState.PREPARING, false);
			handleEvent(PlayerState.PREPARED, false);
			handleEvent(PlayerState.PLAYING, false);
		} else {
			hideControls();
		}
	}

	public Item getItem() {
		return item;
	}

	/**
	 * Sends CREATE only when after is true, so the constructor's call with false leaves the player
	 * untouched.
	 */
	void createIfNeeded(boolean after) {
		if (after) {
			sendCommand(PlayerCommand.CREATE);
		}
	}

	/**
	 * Values 1 to 479 keep the ghost views' space as INVISIBLE; 0, negatives and 480 or more
	 * collapse them with GONE. For example, 320 gives INVISIBLE and 480 gives GONE.
	 */
	void updateGhostVisibility(int visibility) {
		if (0 < visibility && visibility < 480) {
			ghostView1.setVisibility(View.INVISIBLE);
			ghostView2.setVisibility(View.INVISIBLE);
		} else {
			ghostView1.setVisibility(View.GONE);
			ghostView2.setVisibility(View.GONE);
		}
	}

	private void showControls() {
		rootView.setVisibility(View.VISIBLE);
	}

	private void hideControls() {
		rootView.setVisibility(View.GONE);
	}

	/**
	 * Posted, so the visibility is read on the Handler's thread after any updates already queued
	 * there.
	 */
	private void toggleControls() {
		handler.post(new JsRunnable() {

			@Override
			protected void execute() {
				if (rootView.getVisibility() == View.VISIBLE) {
					rootView.setVisibility(View.GONE);
				} else {
					rootView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Only events for this item's URI pass, and each is treated as coming from the player; an item
	 * with a null URI ignores all events.
	 */
	void onUriEvent(Uri uri, PlayerState state) {
		if (item.uri != null && item.uri.equals(uri)) {
			handleEvent(state, true);
		}
	}

	/**
	 * after is true for events from the player and false for the constructor's replay; only true
	 * lets CREATED and PREPARED send the next command. Posting keeps the view work on the
	 * Handler's thread in arrival order.
	 */
	void handleEvent(final PlayerState state, final boolean after) {
		if (RemoteLogger.isAvailable()) {
			RemoteLogger.verbose(tag, "onEvent: " + state + " " + after);
		}
		handler.post(new JsRunnable() {

			@Override
			protected void execute() {
				switch (state) {
				case CREATED:
					// CREATED, PREPARED, PAUSED, ERROR and STOPPED each stop the 1 s loop, so no
					// stale position tick follows them.
					stopProgressUpdates();
					stateListener.onCreated();
					if (after) {
						sendCommand(PlayerCommand.PREPARE);
					}
					break;
				case PREPARED:
					stopProgressUpdates();

					// The length sets both the bar's max and its secondary progress, so the whole
					// track shows as buffered.
					int duration = host.getLength();
					seekBar.setMax(duration);
					seekBar.setSecondaryProgress(duration);
					durationText.setText(TimeUtil.formatDuration(duration));
					// The BookmarkListener receives the visibility listener here and is released
					// on ERROR or STOPPED.
					bookmarkListener.onLoad(visibilityListener, item.count);
					stateListener.onPrepared();
					if (after) {
						sendCommand(PlayerCommand.PLAY);
					}
					break;
				case PLAYING:
					startProgressUpdates();
					playButton.setImageResource(R.drawable.ic_button_pause);

					// The replay setting is refreshed only for hosts that offer background play.
					if (host.hasBackgroundOption()) {
						trackOverlay.setReplayEnabled(host.isBackground());
					}
					// Starts the 3 s countdown to onIdle; PAUSED cancels it.
					scheduleHide();
					stateListener.onPlaying();
					break;
				case PAUSED:
					stopProgressUpdates();
					playButton.setImageResource(R.drawable.ic_button_play_arrow);
					cancelHide();
					stateListener.onPaused();
					break;
				case ERROR:
					stopProgressUpdates();
					bookmarkListener.onUnload(visibilityListener, item.count);
					stateListener.onError();
					break;
				case STOPPED:
					stopProgressUpdates();
					bookmarkListener.onUnload(visibilityListener, item.count);
					stateListener.onStopped();
					break;
				default:
					break;
				}

				// Runs after every state, including the ones the switch ignores, keeping the
				// panel's timer level current when the host has a timer.
				if (host.hasTimer()) {
					trackOverlay.setTimerLevel(host.getTimerLevel());
				}
			}
		});
	}

	/**
	 * readOnly items never get onIdle; cancelHide checks the same flag.
	 */
	private void scheduleHide() {
		if (!item.readOnly) {
			handler.postDelayed(hideTask, 3000);
		}
	}

	private void cancelHide() {
		if (!item.readOnly) {
			handler.removeCallbacks(hideTask);
		}
	}

	/**
	 * Removing the task before re-posting keeps at most one tick pending, however often this runs,
	 * whether from PLAYING or from the task itself.
	 */
	private void startProgressUpdates() {
		if (!seeking) {
			int position = host.getPosition();
			seekBar.setProgress(position);
			positionText.setText(TimeUtil.formatDuration(position));
		}
		stopProgressUpdates();
		handler.postDelayed(progressTask, 1000);
	}

	private void stopProgressUpdates() {
		handler.removeCallbacks(progressTask);
	}

	private void sendCommand(PlayerCommand state) {
		host.sendCommand(state);
	}

	public interface ControlVisibilityListener {

		public abstract void onShow();

		public abstract void onHide();

		public abstract void onToggle();
	}

	/**
	 * Each call passes the item's count as tab: onLoad on PREPARED, onUnload on ERROR and STOPPED,
	 * and onIdle after the hide delay.
	 */
	public interface BookmarkListener {

		public abstract void onLoad(ControlVisibilityListener listener, int tab);

		public abstract void onUnload(ControlVisibilityListener listener, int tab);

		public abstract void onIdle(ControlVisibilityListener listener, int tab);
	}

	public interface PlayStateListener {

		public abstract void onCreated();

		public abstract void onPrepared();

		public abstract void onPlaying();

		public abstract void onPaused();

		public abstract void onError();

		public abstract void onStopped();
	}

	public interface PlaybackHost {

		public abstract void setSource(Item item, boolean balanceVolume);

		public abstract void sendCommand(PlayerCommand state);

		public abstract boolean canRewind();

		public abstract boolean isVideo();

		public abstract boolean hasRepeatOption();

		public abstract boolean hasBackgroundOption();

		public abstract boolean isBackground();

		public abstract int getPosition();

		public abstract int getLength();

		public abstract void seekTo(int location);

		public abstract boolean toggleBackground();

		public abstract RepeatMode getRepeatMode();

		public abstract RepeatMode cycleRepeatMode();

		public abstract boolean canFastForward();

		public abstract boolean hasTimer();

		public abstract int seekBy(int milliseconds);

		public abstract void setLooping(boolean loop);

		public abstract void setVolume(float volume);

		public abstract Level getTimerLevel();

		public abstract Level stepTimer(boolean append);

		public abstract void applyOptions(boolean restart, boolean createOnly);

		public abstract void setDisplay(Item item, SurfaceHolder surfaceHolder);

		public abstract void updateVideoSize(Item item, SurfaceHolder surfaceHolder, View view);

		public abstract boolean isAvailable(Item item);

		public abstract boolean isCurrent(Item item);
	}
}
