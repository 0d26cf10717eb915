/*
 * Drives one Android media player through create, prepare, play, pause and stop commands for the
 * item a host names, and reports each state change back to that host. Commands come in through
 * handleCommand, either directly or from an Intent. Commands the manager raises itself go out
 * through dispatchCommand to the host, which decides when to feed them back. The player's listener
 * callbacks land here: preparation applies bookmark, repeat and volume, while completion and
 * errors ask the host what comes next. Audio focus is requested when a player is created from none
 * and abandoned when playback ends, both posted on executor.
 */
package com.evletor.rfm.view.player;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.view.SurfaceHolder;
import android.view.View;

import com.evletor.js.JsHandler;
import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.media.AudioFocusHelper;
import com.evletor.media.PlaybackMediaPlayer;
import com.evletor.media.PlaybackMediaPlayer.PlayerCommand;
import com.evletor.media.PlaybackMediaPlayer.PlayerState;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.AppSettings.RepeatMode;
import com.evletor.rfm.item.Item;
import com.evletor.util.DeviceUtil;

import java.io.File;
import java.io.IOException;

public class PlayManager
        implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener {
    /**
     * Tags log lines with this instance's hash in hex so several managers can be told apart.
     */
    private final String logTag;
    private final Context context;
    private final AudioFocusHelper audioFocus;
    private final JsHandler executor;
    /**
     * Null whenever no player is loaded; stopPlayer releases and clears it, initPlayer replaces
     * it.
     */
    private PlaybackMediaPlayer mediaPlayer;
    private final PlayManagerHost host;
    /**
     * Set only when a player is created for it and kept after a stop, so any check for a live item
     * must also test mediaPlayer, as isLoaded does.
     */
    private Item currentItem;

    PlayManager(final Context context, final PlayManagerHost callback) {
        this.logTag = "PlayManager@" + Integer.toHexString(hashCode());
        this.audioFocus = new AudioFocusHelper();
        this.executor = new JsHandler(JsHandler.ThreadMode.MAIN, "PlayManager", null);
        this.context = context;
        this.host = callback;
    }

    public Context getContext() {
        return this.context;
    }

    public Item getCurrentItem() {
        return currentItem;
    }

    /**
     * With no player the state reads STOPPED, so callers need no null check.
     */
    public PlayerState getState() {
        return mediaPlayer == null ? PlayerState.STOPPED : mediaPlayer.getState();
    }

    /**
     * Matches on equal URIs; the owner test runs only when the current item has an owner, so an
     * owner-less current item matches any item with the same URI. False when either item or the
     * current URI is null.
     */
    public boolean isSameItem(final Item item) {
        return currentItem != null
                && item != null
                && currentItem.uri != null
                && currentItem.uri.equals(item.uri)
                && (currentItem.owner == null || currentItem.owner.matchesTag(item.owner));
    }

    public boolean isLoaded(final Item item) {
        return isSameItem(item) && mediaPlayer != null;
    }

    public boolean isCurrentLoaded() {
        return isLoaded(currentItem);
    }

    boolean isPlayingItem(final Item item) {
        return isLoaded(item) && mediaPlayer.isPlaying();
    }

    public boolean isPlaying() {
        return isPlayingItem(currentItem);
    }

    /**
     * Duration and position read 0 instead of touching a missing player.
     */
    public int getDuration() {
        return isCurrentLoaded() ? mediaPlayer.getDuration() : 0;
    }

    int getPosition() {
        return isCurrentLoaded() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void setLooping(final boolean loop) {
        if (isCurrentLoaded()) {
            mediaPlayer.setLooping(loop);
        }
    }

    public void setVolume(final float volume) {
        if (isCurrentLoaded()) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    void seekTo(final int milliseconds) {
        if (isCurrentLoaded()) {
            mediaPlayer.seekTo(milliseconds);
        }
    }

    /**
     * Returns what PlaybackMediaPlayer.seekBy reports, or 0 when nothing is loaded.
     */
    int seekBy(final int milliseconds) {
        return isCurrentLoaded() ? mediaPlayer.seekBy(milliseconds) : 0;
    }

    /**
     * Acts only when item is the one loaded, so a view for another item cannot attach its surface;
     * the screen stays on exactly while a surface is attached.
     */
    void setDisplay(final Item item, final SurfaceHolder surfaceHolder) {
        if (isLoaded(item)) {
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setScreenOnWhilePlaying(surfaceHolder != null);
        }
    }

    /**
     * Scales the view to the player's current video dimensions; skipped without a surface or when
     * item is not loaded.
     */
    void updateVideoSize(final Item item, final SurfaceHolder surfaceHolder, final View view) {
        if (surfaceHolder != null && isLoaded(item)) {
            PlaybackMediaPlayer.fitSurface(
                    surfaceHolder, view,
                    mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight()
            );
        }
    }

    public void handleIntent(final Intent intent) {
        handleCommand(PlayerCommand.fromIntent(intent));
    }

    /**
     * Null commands are ignored. PREPARE, PLAY and PAUSE assume CREATE has already produced a
     * player, since mediaPlayer is used without a check.
     */
    public void handleCommand(final PlayerCommand command) {
        if (command != null) {
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose(logTag, "onCommand: " + command);
            }

            switch (command) {
                case CREATE:
                    initPlayer();
                    break;

                case PREPARE:
                    mediaPlayer.prepareAsync();
                    notifyState();
                    break;

                case PLAY:
                    mediaPlayer.start();
                    host.onPlayStarted();
                    notifyState();
                    break;

                case PAUSE:
                    mediaPlayer.pause();
                    host.onPlayStopped();
                    notifyState();
                    break;

                case STOP:
                    // Focus is abandoned only if a player actually existed, so a repeated STOP
                    // posts no second abandon.
                    if (stopPlayer(true)) {
                        abandonFocus();
                    }
                    break;
            }
        }
    }

    @Override
    public void onBufferingUpdate(final MediaPlayer mediaPlayer, final int percent) {

    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        // The host picks the follow-up when the item ends, such as loading the next one; a null
        // answer just publishes the finished state.
        final PlayerCommand command = host.getNextCommand();
        if (command == null) {
            notifyState();

        } else {
            dispatchCommand(command);
        }
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(logTag, "onError: " + what + " " + extra);
        }
        // STOP is routed through the host rather than calling stopPlayer here, so it takes the
        // same path as any other STOP.
        dispatchCommand(PlayerCommand.STOP);
        AnalyticsTracker.getInstance().trackEvent(
                "error",
                "play_" + currentItem.getMediaType(),
                "error_play_" + currentItem.getMimeType(),
                null
        );
        // Returning false tells MediaPlayer the error was not handled, which under the platform
        // contract makes it call onCompletion afterwards.
        return false;
    }

    @Override
    public boolean onInfo(final MediaPlayer mediaPlayer, final int what, final int extra) {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(logTag, "onInfo: " + what + " " + extra);
        }
        return false;
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // Published first, so the host sees the prepared state, and onStateChanged may queue PLAY,
        // before bookmark, looping and volume are applied.
        notifyState();

        final int position = host.getBookmark();
        // A bookmark of 0 or less means start from the beginning; the value is milliseconds for
        // seekTo.
        if (position > 0) {
            seekTo(position);
        }
        setLooping(host.getRepeatMode() == RepeatMode.SINGLE_REPEAT);

        // A stored volume below 10 is divided by ten, e.g. 7 gives 0.7 on both channels; 10 or
        // more leaves the player's volume untouched.
        final int volume = SettingsStore.getInstance().getVolume(context);
        if (volume < 10) {
            setVolume(volume / 10f);
        }
    }

    @Override
    public void onSeekComplete(final MediaPlayer mediaPlayer) {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(logTag, "onSeekComplete");
        }
    }

    @Override
    public void onVideoSizeChanged(final MediaPlayer mediaPlayer, final int width, final int height) {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(logTag, "onVideoSizeChanged: " + width + "x" + height + " " + mediaPlayer.getVideoWidth() + "x" + mediaPlayer.getVideoHeight());
        }
    }

    /**
     * Accepts an item whose getFile() is null or names an existing file and whose media type is
     * video or audio. A rejection also dispatches the host's next command, so a bad item is
     * skipped instead of stalling playback; callers get that side effect with the false result.
     */
    private boolean isValidSource(final Item item) {
        final File file = item.getFile();
        if (file == null || file.exists()) {
            switch (item.getMediaType()) {
                case "video":
                case "audio":
                    return true;

                default:
                    break;
            }
        }

        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(logTag, "check: file=" + file + " " + item);
        }
        dispatchCommand(host.getNextCommand());
        return false;
    }

    private void initPlayer() {
        final Item item = host.getCurrentItem();
        // notify is false when the host's item matches the one already loaded. That value goes to
        // the outgoing item's enabled flag and suppresses the stop notification, so reloading the
        // same item does not publish STOPPED first.
        final boolean notify = !isSameItem(item);
        if (currentItem != null) {
            currentItem.enabled = notify;
        }

        // stopped records whether a player existed. A prior player already held focus, so focus is
        // requested only when starting from none and abandoned only if something was stopped
        // before an unusable item.
        final boolean stopped = stopPlayer(notify);
        if (!isValidSource(item) || item.uri == null) {
            if (stopped) {
                abandonFocus();
            }
        } else {
            if (!stopped) {
                requestFocus();
            }
            // Assigned before the new player is built, so its callbacks and the host see the new
            // item.
            currentItem = item;

            this.mediaPlayer = new PlaybackMediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            // The timed-text listener does nothing and is registered only on Jelly Bean or later,
            // where that listener exists.
            if (DeviceUtil.isJellyBeanOrLater()) {
                mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                    @Override
                    public void onTimedText(final MediaPlayer mediaPlayer, final TimedText timedText) {
                    }
                });
            }

            try {
                mediaPlayer.setDataSource(context, item.uri);
                // Publishes the created state; onStateChanged may then issue PREPARE directly.
                notifyState();

            } catch (IOException e) {
                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.debug(logTag, e);
                }
                // Releases the half-built player and, since one existed, gives focus back.
                if (stopPlayer(true)) {
                    abandonFocus();
                }
                AnalyticsTracker.getInstance().trackEvent(
                        "error",
                        "create_" + item.getMediaType(),
                        "error_create_" + item.getMimeType(),
                        null
                );
            }
        }
    }

    /**
     * Returns true when a player was released. The host hears onPlayStopped before the stop. The
     * optional notification runs while the field still holds the released player, so getState
     * reports that player's state, not the null-player STOPPED.
     */
    private boolean stopPlayer(final boolean notify) {
        if (mediaPlayer != null) {
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose(logTag, "stop " + notify);
            }
            host.onPlayStopped();
            mediaPlayer.stop();
            mediaPlayer.release();
            if (notify) {
                notifyState();
            }
            this.mediaPlayer = null;
            return true;

        } else {
            return false;
        }
    }

    /**
     * Every state goes to the host first. When host.isCurrentItem(currentItem) is false the
     * manager advances on its own: CREATED runs PREPARE in place and PREPARED asks the host for
     * PLAY; other states take no further step.
     */
    public void onStateChanged(final PlayerState state) {
        host.onPlayerStateChanged(currentItem, state);
        if (!host.isCurrentItem(currentItem)) {
            switch (state) {
                case CREATED:
                    handleCommand(PlayerCommand.PREPARE);
                    break;

                case PREPARED:
                    dispatchCommand(PlayerCommand.PLAY);
                    break;
            }
        }
    }

    public void notifyState() {
        onStateChanged(getState());
    }

    /**
     * Null commands are dropped, so callers can pass host.getNextCommand() straight through.
     */
    public void dispatchCommand(final PlayerCommand command) {
        if (command != null) {
            host.onPlaybackCommand(command);
        }
    }

    private void requestFocus() {
        // Posted with zero delay, so the request runs on a later turn of executor rather than
        // inside the current command.
        executor.postDelayed(new JsRunnable() {
            @Override
            protected void execute() {
                // Regaining focus sets full volume, a transient loss mutes, ducking drops to 0.1
                // and a permanent loss asks the host to STOP; volume changes apply only while the
                // current item is loaded.
                final boolean result = audioFocus.requestFocus(context, new AudioFocusHelper.AudioFocusListener() {
                    @Override
                    public void onFocusGained(final int focusChange) {
                        if (RemoteLogger.isAvailable()) {
                            RemoteLogger.verbose(logTag, "focus gain: " + focusChange);
                        }
                        if (isLoaded(currentItem)) {
                            mediaPlayer.setVolume(1, 1);
                        }
                    }

                    @Override
                    public void onFocusLost(final int focusChange) {
                        if (RemoteLogger.isAvailable()) {
                            RemoteLogger.verbose(logTag, "focus loss: " + focusChange);
                        }
                        dispatchCommand(PlayerCommand.STOP);
                    }

                    @Override
                    public void onFocusLostTransient(final int focusChange) {
                        if (RemoteLogger.isAvailable()) {
                            RemoteLogger.verbose(logTag, "focus tran: " + focusChange);
                        }
                        if (isLoaded(currentItem)) {
                            mediaPlayer.setVolume(0, 0);
                        }
                    }

                    @Override
                    public void onFocusDuck(final int focusChange) {
                        if (RemoteLogger.isAvailable()) {
                            RemoteLogger.verbose(logTag, "focus duck: " + focusChange);
                        }
                        if (isLoaded(currentItem)) {
                            mediaPlayer.setVolume(0.1f, 0.1f);
                        }
                    }
                });
                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.verbose(logTag, "request focus " + result);
                }
            }
        }, 0);
    }

    private void abandonFocus() {
        // Posted the same way as requestFocus, so both focus calls run on executor.
        executor.postDelayed(new JsRunnable() {
            @Override
            protected void execute() {
                audioFocus.abandonFocus(context);
                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.verbose(logTag, "abandon focus");
                }
            }
        }, 0);
    }

    /**
     * Supplies what to play and what follows it, and receives state changes, start and stop
     * notices and the commands the manager raises.
     */
    public interface PlayManagerHost {
        /**
         * Receives STOP on errors or focus loss, PLAY after preparation and the host's own next
         * commands; the manager does not run these itself.
         */
        void onPlaybackCommand(PlayerCommand command);

        void onPlayerStateChanged(Item item, PlayerState state);

        boolean isCurrentItem(Item item);

        RepeatMode getRepeatMode();

        /**
         * Null means nothing follows; dispatchCommand then does nothing.
         */
        PlayerCommand getNextCommand();

        Item getCurrentItem();

        void onPlayStarted();

        void onPlayStopped();

        /**
         * Position in milliseconds to seek to after preparation; 0 or less means no seek.
         */
        int getBookmark();
    }
}
