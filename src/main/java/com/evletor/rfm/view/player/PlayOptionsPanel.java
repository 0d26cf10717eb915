/*
 * Wires the player's option buttons to a PlaybackHost and keeps their icons in step with it.
 * Clicks on timer, repeat and replay ask the host to change its state, then redraw from the value
 * the host returns. The volume buttons and the inverted seek bar both go through setVolume, which
 * saves the level, passes a 0..1 fraction to the host and restarts a five-second hide timer on the
 * speaker layout. The constructor looks up every view, installs the listeners and syncs volume and
 * options visibility from SettingsStore, so the panel is ready when it returns.
 */
package com.evletor.rfm.view.player;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.evletor.js.JsRunnable;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AppSettings.Level;
import com.evletor.rfm.item.AppSettings.RepeatMode;

/**
 * Option strip of the player: timer, repeat, replay, volume and options buttons. The volume level
 * 0..10 is stored through SettingsStore getVolume/setVolume, and the options flag through
 * isReplayOptionsVisible/setReplayOptionsVisible.
 */
public class PlayOptionsPanel {

    private final Context context;

    /**
     * Supplied by the caller and used only to post and cancel hideSpeakerTask.
     */
    private final Handler handler;

    /**
     * Host that is asked for every state change and for which options exist (repeat, timer,
     * background).
     */
    private final PlayControl.PlaybackHost callback;

    private final View replayOptionsLayout;

    private final View replayBackground;

    private final View speakerLayout;

    private final SeekBar volumeBar;

    private final ImageView timerIcon;

    private final ImageView repeatIcon;

    private final ImageView replayIcon;

    private final ImageView volumeIcon;

    /**
     * Hides the volume slider layout. setVolume and the volume icon post it with a five-second
     * delay, and each first removes any pending copy, so this panel queues at most one hide.
     */
    private JsRunnable hideSpeakerTask = new JsRunnable() {

        @Override
        protected void execute() {
            speakerLayout.setVisibility(View.GONE);
        }
    };

    /**
     * With miniPlayer the options button is hidden and the replay options start hidden, whatever
     * SettingsStore holds.
     */
    PlayOptionsPanel(Context context, final View rootView,
                     final PlayControl.PlaybackHost host,
                     final boolean miniPlayer, final Handler handler) {

        this.context = context;
        this.callback = host;
        this.handler = handler;

        replayOptionsLayout = rootView.findViewById(R.id.layoutReplayOptions);
        replayBackground = rootView.findViewById(R.id.layoutReplayBG);

        speakerLayout = rootView.findViewById(R.id.layoutSpeaker);
        volumeBar = (SeekBar) rootView.findViewById(R.id.volume);

        timerIcon = (ImageView) rootView.findViewById(R.id.image6);
        repeatIcon = (ImageView) rootView.findViewById(R.id.image4);
        replayIcon = (ImageView) rootView.findViewById(R.id.image5);

        ImageView volumePlus = (ImageView) rootView.findViewById(R.id.image10);
        ImageView volumeMinus = (ImageView) rootView.findViewById(R.id.image9);
        volumeIcon = (ImageView) rootView.findViewById(R.id.image7);
        ImageView optionsIcon = (ImageView) rootView.findViewById(R.id.image8);

        if (miniPlayer) {
            optionsIcon.setVisibility(View.GONE);
        }

        timerIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The icon is drawn from the level the host returns, so the panel keeps no timer
                // state of its own that could drift from the host.
                Level level = host.stepTimer(false);
                setTimerLevel(level);
            }
        });

        repeatIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RepeatMode mode = host.cycleRepeatMode();
                setRepeatIcon(mode);
                // The track loops only in SINGLE_REPEAT. Every other mode stops looping.
                host.setLooping(mode == RepeatMode.SINGLE_REPEAT);
                host.applyOptions(true, false);
            }
        });

        replayIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The icon and options follow the host's background state as the toggle leaves it,
                // not a value kept here.
                boolean replay = host.toggleBackground();
                setReplayEnabled(replay);
                host.applyOptions(replay, true);
            }
        });

        volumePlus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Steps from the stored level rather than from the bar; at 10 the click does
                // nothing.
                int volume = SettingsStore.getInstance().getVolume(PlayOptionsPanel.this.context);
                if (volume < 10) {
                    setVolume(volume + 1, true);
                }
            }
        });

        volumeMinus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // At 0 the click does nothing, so the stored level never goes below 0.
                int volume = SettingsStore.getInstance().getVolume(PlayOptionsPanel.this.context);
                if (volume > 0) {
                    setVolume(volume - 1, true);
                }
            }
        });

        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress in setVolume also fires this callback, but with fromUser false, so
                // that path does not re-enter setVolume.
                if (fromUser) {
                    // The bar is inverted: progress 3 stores volume 7, and progress 0 is the
                    // loudest.
                    setVolume(10 - progress, true);
                }
            }
        });

        int volume = SettingsStore.getInstance().getVolume(PlayOptionsPanel.this.context);
        // Only syncs the bar and icon with the stored value. No save, no hide timer and no
        // host volume call at construction.
        setVolume(volume, false);

        volumeIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling first means a tap that hides the layout leaves no stale hide queued,
                // and a tap that shows it gets a fresh five seconds.
                handler.removeCallbacks(hideSpeakerTask);
                if (speakerLayout.getVisibility() == View.VISIBLE) {
                    speakerLayout.setVisibility(View.GONE);
                } else {
                    speakerLayout.setVisibility(View.VISIBLE);
                    handler.postDelayed(hideSpeakerTask, 5 * 1000);
                }
            }
        });

        optionsIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips and saves the persisted flag, then applies it to the views.
                boolean optionsVisible = !SettingsStore.getInstance().isReplayOptionsVisible(
                        PlayOptionsPanel.this.context);
                SettingsStore.getInstance().setReplayOptionsVisible(PlayOptionsPanel.this.context,
                        optionsVisible);
                setReplayOptionsVisible(optionsVisible);
            }
        });

        // The mini player starts with the options hidden even when the stored flag is true.
        boolean optionsVisible = !miniPlayer && SettingsStore.getInstance().isReplayOptionsVisible(
                this.context);
        setReplayOptionsVisible(optionsVisible);
    }

    /**
     * Expects volume in 0..10. The bar gets 10 - volume, so volume 4 sets progress 6. With
     * updatePref the level is saved, the host gets volume / 10f (4 gives 0.4) and the speaker
     * layout's hide timer restarts. The icon is set in both cases: 6..10 shows up, 1..5 shows
     * down, 0 shows mute.
     */
    private void setVolume(int volume, boolean updatePref) {
        volumeBar.setProgress(10 - volume);
        if (updatePref) {
            handler.removeCallbacks(hideSpeakerTask);
            handler.postDelayed(hideSpeakerTask, 5 * 1000);
            SettingsStore.getInstance().setVolume(this.context, volume);
            callback.setVolume(volume / 10f);
        }
        if (5 < volume) {
            volumeIcon.setImageResource(R.drawable.ic_volume_up);
        } else if (0 < volume) {
            volumeIcon.setImageResource(R.drawable.ic_volume_down);
        } else {
            volumeIcon.setImageResource(R.drawable.ic_volume_mute);
        }
    }

    private void setReplayOptionsVisible(boolean visible) {
        if (visible) {
            replayOptionsLayout.setVisibility(View.VISIBLE);
            // Shown only when the host offers background play. This method never hides it.
            if (callback.hasBackgroundOption()) {
                replayBackground.setVisibility(View.VISIBLE);
            }
        } else {
            // Hiding the options also hides the speaker layout; showing them leaves the speaker
            // layout as it is.
            replayOptionsLayout.setVisibility(View.GONE);
            speakerLayout.setVisibility(View.GONE);
        }
    }

    void setTimerLevel(Level level) {
        timerIcon.setImageResource(getTimerIconRes(level));
    }

    private void setRepeatIcon(RepeatMode mode) {
        repeatIcon.setImageResource(getRepeatIconRes(mode));
    }

    /**
     * With replay off, both the repeat and timer icons are hidden. With replay on, repeat shows
     * only when the host has a repeat option and the timer only when it has a timer.
     */
    void setReplayEnabled(boolean replay) {
        if (replay) {
            replayIcon.setImageResource(R.drawable.ic_replay_bg_on);
            if (callback.hasRepeatOption()) {
                repeatIcon.setVisibility(View.VISIBLE);
                // The repeat and timer icons are redrawn from the host on each enable, so they are
                // current again after being hidden.
                setRepeatIcon(callback.getRepeatMode());
            } else {
                repeatIcon.setVisibility(View.GONE);
            }
            if (callback.hasTimer()) {
                timerIcon.setVisibility(View.VISIBLE);
                setTimerLevel(callback.getTimerLevel());
            } else {
                timerIcon.setVisibility(View.GONE);
            }
        } else {
            replayIcon.setImageResource(R.drawable.ic_replay_bg_off);
            repeatIcon.setVisibility(View.GONE);
            timerIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a timer level to its drawable. A level not listed leaves the result at 0, and a null
     * level throws NullPointerException at the switch.
     */
    public static int getTimerIconRes(Level level) {
        int icon = 0;
        switch (level) {
            case LEVEL_0:
                icon = R.drawable.ic_timer0_no;
                break;
            case LEVEL_1:
                icon = R.drawable.ic_timer1_no;
                break;
            case LEVEL_2:
                icon = R.drawable.ic_timer2_no;
                break;
            case LEVEL_3:
                icon = R.drawable.ic_timer3_no;
                break;
            case LEVEL_4:
                icon = R.drawable.ic_timer4_no;
                break;
        }
        return icon;
    }

    /**
     * Maps a repeat mode to its drawable. A mode not listed returns 0, and a null mode throws
     * NullPointerException at the switch.
     */
    public static int getRepeatIconRes(RepeatMode mode) {
        int icon = 0;
        switch (mode) {
            case SINGLE:
                icon = R.drawable.ic_repeat_0;
                break;
            case SINGLE_REPEAT:
                icon = R.drawable.ic_repeat_1;
                break;
            case LIST:
                icon = R.drawable.ic_repeat_list_1;
                break;
            case LIST_REPEAT:
                icon = R.drawable.ic_repeat_list_10;
                break;
            case LIST_BACK:
                icon = R.drawable.ic_repeat_list_back_1;
                break;
            case LIST_BACK_REPEAT:
                icon = R.drawable.ic_repeat_list_back_10;
                break;
            case LIST_RANDOM:
                icon = R.drawable.ic_repeat_list_random;
                break;
        }
        return icon;
    }
}
