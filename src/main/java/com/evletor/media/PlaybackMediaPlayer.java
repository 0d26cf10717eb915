/*
 * Wraps MediaPlayer with its own state so that calls the current state does not permit are
 * ignored, or answered with 0 or false, instead of reaching the platform. The state starts at
 * STOPPED. setDataSource moves it to CREATED, prepare or prepareAsync to PREPARED or PREPARING,
 * start to PLAYING, pause to PAUSED, and stop back to STOPPED. The wrapped listeners set PREPARED,
 * COMPLETED (PLAYING when looping) or ERROR when the platform reports these events. The order
 * needed is setDataSource, then prepare or prepareAsync, then start. PlayerState and PlayerCommand
 * also travel in Intents as serializable extras, and fitSurface is a separate static helper that
 * sizes a surface to a video's aspect ratio.
 */
package com.evletor.media;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;

import com.evletor.log.RemoteLogger;

import java.io.IOException;

/**
 * A simple wrapper for {@link MediaPlayer} that limits the operation
 * according to the player's state
 */
public class PlaybackMediaPlayer extends MediaPlayer {
    /**
     * Includes the identity hash in hex so log lines from several players can be told apart.
     */
    private final String tag;
    private PlayerState state = PlayerState.STOPPED;

    public enum PlayerState {
        CREATED,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSED,
        COMPLETED,
        ERROR,
        STOPPED;

        /**
         * The extra key is "PlayerState"; fromIntent returns null when the Intent carries no such
         * extra.
         */
        public static String getExtraName() {
            return PlayerState.class.getSimpleName();
        }

        public static PlayerState fromIntent(Intent intent) {
            return (PlayerState) intent.getSerializableExtra(getExtraName());
        }
    }

    public enum PlayerCommand {
        CREATE,
        PREPARE,
        PLAY,
        PAUSE,
        STOP;

        /**
         * Same Intent-extra convention as PlayerState, keyed by "PlayerCommand".
         */
        public static String getExtraName() {
            return PlayerCommand.class.getSimpleName();
        }

        public static PlayerCommand fromIntent(Intent intent) {
            return (PlayerCommand) intent.getSerializableExtra(getExtraName());
        }
    }

    public PlaybackMediaPlayer() {
        super();
        tag = "JSMediaPlayer@" + Integer.toHexString(hashCode());
    }

    public PlayerState getState() {
        // A null state is read as STOPPED.
        if (state == null) state = PlayerState.STOPPED;
        return state;
    }

    private void setState(PlayerState state) {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "setState: " + this.state + "->" + state);
        }
        this.state = state;
    }

    /**
     * The position is asked of the platform only in PREPARED, PLAYING and PAUSED. In COMPLETED
     * this returns 0, even though getDuration still reports the full length.
     */
    @Override
    public int getCurrentPosition() {
        switch (getState()) {
            case PREPARED:
            case PLAYING:
            case PAUSED:
                return super.getCurrentPosition();
            case CREATED:
            case PREPARING:
            case COMPLETED:
            case ERROR:
            case STOPPED:
            default:
                return 0;
        }
    }

    @Override
    public int getDuration() {
        switch (getState()) {
            case PREPARED:
            case PLAYING:
            case PAUSED:
            case COMPLETED:
                return super.getDuration();
            case CREATED:
            case PREPARING:
            case ERROR:
            case STOPPED:
            default:
                return 0;
        }
    }

    /**
     * @return the player's video height in every state except ERROR and STOPPED, else 0
     */
    @Override
    public int getVideoHeight() {
        switch (getState()) {
            case PREPARED:
            case PLAYING:
            case PAUSED:
            case CREATED:
            case PREPARING:
            case COMPLETED:
                return super.getVideoHeight();
            case ERROR:
            case STOPPED:
            default:
                return 0;
        }
    }

    /**
     * The same as getVideoHeight()
     *
     * @return the player's video width in every state except ERROR and STOPPED, else 0
     */
    @Override
    public int getVideoWidth() {
        switch (getState()) {
            case PREPARED:
            case PLAYING:
            case PAUSED:
            case CREATED:
            case PREPARING:
            case COMPLETED:
                return super.getVideoWidth();
            case ERROR:
            case STOPPED:
            default:
                return 0;
        }
    }

    /**
     * @return true in the PLAYING state; asks the player in PREPARED, PAUSED,
     * CREATED and PREPARING; false otherwise
     */
    @Override
    public boolean isPlaying() {
        switch (getState()) {
            case PREPARED:
            case PAUSED:
            case CREATED:
            case PREPARING:
                return super.isPlaying();
            case PLAYING:
                return true;
            case COMPLETED:
            case STOPPED:
            case ERROR:
            default:
                return false;
        }
    }

    /**
     * PAUSED is included, so repeated pause calls still reach the platform; a pause in PREPARED or
     * COMPLETED is ignored.
     */
    @Override
    public void pause() {
        switch (getState()) {
            case PLAYING:
            case PAUSED:
                super.pause();
                setState(PlayerState.PAUSED);
                break;
            default:
                break;
        }
    }

    /**
     * Works only from CREATED; if the platform throws IOException, setState is skipped and the
     * state stays CREATED.
     */
    @Override
    public void prepare() throws IOException {
        switch (getState()) {
            case CREATED:
                super.prepare();
                setState(PlayerState.PREPARED);
                break;
            default:
                break;
        }
    }

    /**
     * The state stays PREPARING until the platform calls the listener installed through
     * setOnPreparedListener. Without that listener nothing here moves to PREPARED, and start keeps
     * being ignored.
     */
    @Override
    public void prepareAsync() {
        switch (getState()) {
            case CREATED:
                super.prepareAsync();
                setState(PlayerState.PREPARING);
                break;
            default:
                break;
        }
    }

    /**
     * The state is set before forwarding, so the listener can call start straight away; the
     * listener must be non-null, since it is called without a check.
     */
    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                setState(PlayerState.PREPARED);
                listener.onPrepared(mp);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        // When looping, the state stays PLAYING because playback starts again; otherwise it
        // becomes COMPLETED, where start and seekTo are still allowed.
        super.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (isLooping()) {
                    setState(PlayerState.PLAYING);
                } else {
                    setState(PlayerState.COMPLETED);
                }
                listener.onCompletion(mp);
            }
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        // The caller's answer goes back to the platform; returning false makes MediaPlayer call
        // the completion listener next, whose wrapper then replaces ERROR with COMPLETED or
        // PLAYING. No overridden call here leaves ERROR.
        super.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                setState(PlayerState.ERROR);
                return listener.onError(mp, what, extra);
            }
        });
    }

    /**
     * COMPLETED is allowed so a finished track can be rewound before start.
     */
    @Override
    public void seekTo(int msec) {
        switch (getState()) {
            case PREPARED:
            case PLAYING:
            case PAUSED:
            case COMPLETED:
                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.verbose("JSMediaPlayer", "seekTo: " + msec);
                }
                super.seekTo(msec);
                break;
            default:
                break;
        }
    }

    /**
     * Seeks relative to the current position, clamped to [0, duration], and returns the target.
     * Example: position 5000, duration 8000 and msec 4000 give 9000, clamped to 8000. It returns 0
     * without seeking when msec is 0, the duration is not positive, or the state does not allow
     * it. In COMPLETED the position reads as 0, so seekBy(3000) lands at 3000.
     */
    public int seekBy(int msec) {
        int currentPosition = 0;
        switch (getState()) {
            case PREPARED:
            case PLAYING:
            case PAUSED:
            case COMPLETED:
                if (msec != 0) {
                    final int duration = getDuration();
                    if (0 < duration) {
                        currentPosition = getCurrentPosition() + msec;
                        if (duration < currentPosition) {
                            currentPosition = duration;
                        } else if (currentPosition < 0) {
                            currentPosition = 0;
                        }
                        seekTo(currentPosition);
                    }
                }
                break;
            case CREATED:
            case PREPARING:
            case ERROR:
            case STOPPED:
            default:
                break;
        }
        return currentPosition;
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        switch (getState()) {
            case STOPPED:
                try {
                    super.setDataSource(context, uri);
                    setState(PlayerState.CREATED);
                } catch (Exception ex) {
                    setState(PlayerState.ERROR);
                    throw ex;
                }
                break;
            case CREATED:
            case PREPARED:
            case PREPARING:
            case PLAYING:
            case PAUSED:
            case COMPLETED:
            case ERROR:
            default:
                break;
        }
    }

    /**
     * Same rules as the Uri overload.
     */
    @Override
    public void setDataSource(String path) throws IOException {
        switch (getState()) {
            case STOPPED:
                try {
                    super.setDataSource(path);
                    setState(PlayerState.CREATED);
                } catch (Exception ex) {
                    setState(PlayerState.ERROR);
                    throw ex;
                }
                break;
            case CREATED:
            case PREPARED:
            case PREPARING:
            case PLAYING:
            case PAUSED:
            case COMPLETED:
            case ERROR:
            default:
                break;
        }
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        switch (getState()) {
            case PREPARED:
            case PLAYING:
            case PAUSED:
            case CREATED:
            case PREPARING:
            case COMPLETED:
                super.setVolume(leftVolume, rightVolume);
                break;
            case ERROR:
            case STOPPED:
            default:
                break;
        }
    }

    /**
     * Allowed before playback as well, in CREATED and PREPARING; the completion wrapper reads
     * isLooping to pick the next state.
     */
    @Override
    public void setLooping(boolean looping) {
        switch (getState()) {
            case PREPARED:
            case PLAYING:
            case PAUSED:
            case CREATED:
            case PREPARING:
            case COMPLETED:
                super.setLooping(looping);
                break;
            case ERROR:
            case STOPPED:
            default:
                break;
        }
    }

    @Override
    public void start() {
        switch (getState()) {
            case PREPARED:
            case PLAYING:
            case PAUSED:
            case COMPLETED:
                // The state becomes PLAYING as soon as super.start returns; starting from
                // COMPLETED plays again from the current position.
                super.start();
                setState(PlayerState.PLAYING);
                break;
            case CREATED:
            case PREPARING:
            case ERROR:
            case STOPPED:
            default:
                break;
        }
    }

    @Override
    public void stop() {
        switch (getState()) {
            case PREPARED:
            case PLAYING:
            case PAUSED:
            case COMPLETED:
                // There is no break here: the states that reached super.stop fall through into
                // setState(STOPPED). CREATED and PREPARING skip the platform stop but still become
                // STOPPED.
                super.stop();
            case CREATED:
            case PREPARING:
                setState(PlayerState.STOPPED);
                break;
            case ERROR:
            case STOPPED:
            default:
                break;
        }
    }

    /**
     * Adjust the aspect ratio of video within a surface
     *
     * @param holder    holds a surface to be fit to
     * @param view      an View that is bound to the holder
     * @param videoW    video width
     * @param videoH    video height
     */
    public static void fitSurface(SurfaceHolder holder, View view, float videoW, float videoH) {
        int adjustW, adjustH;
        final float videoRatio = videoW / videoH;
        float screenW, screenH;

        // videoRatio is computed before this check but is used only inside it, so a zero height
        // never reaches the size calculation.
        if (0 < videoW && 0 < videoH) {
            screenW = holder.getSurfaceFrame().width();
            screenH = holder.getSurfaceFrame().height();

            // The view's size replaces the surface frame only when both of its dimensions are
            // positive.
            if (view != null && 0 < view.getWidth() && 0 < view.getHeight()) {
                screenW = view.getWidth();
                screenH = view.getHeight();
            }

            // The smaller scale factor decides which side fills the area. Example: a 1080x1920
            // screen and 1920x1080 video give 1920/1080 ≈ 1.78 against 1080/1920 = 0.5625, so the
            // width fills: adjustW = 1080 and adjustH = 1080/1.78, about 607.
            if (screenH / videoH < screenW / videoW) {
                adjustW = (int) (screenH * videoRatio);
                adjustH = (int) screenH;
            } else {
                adjustW = (int) screenW;
                adjustH = (int) (screenW / videoRatio);
            }

            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose("JSMediaPlayer", "screen=" + screenW + "x" + screenH
                        + " video=" + videoW + "x" + videoH
                        + " adjust=" + adjustW + "x" + adjustH);
            }

            // Casting to int can truncate a very thin result to 0; the surface size is then left
            // unchanged.
            if (0 < adjustW && 0 < adjustH) {
                holder.setFixedSize(adjustW, adjustH);
            }
        }
    }
}
