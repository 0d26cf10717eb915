/*
 * Full-screen player screen. It builds one ItemFile from its intent, picks the audio or video
 * layout, and attaches a PlayViewController to the process-wide PlayerInstance. The instance's
 * listener is set in onCreate and cleared in onDestroy, so the instance holds no controller of a
 * destroyed screen. The bookmark callbacks keep the current control listener, which a tap on the
 * view toggles.
 */
package com.evletor.rfm;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.evletor.js.JsHandler;
import com.evletor.media.MediaScanner;
import com.evletor.media.PlaybackMediaPlayer;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AppSettings;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ItemFile;
import com.evletor.rfm.view.player.PlayControl;
import com.evletor.rfm.view.player.PlayManager;
import com.evletor.rfm.view.player.PlayViewController;
import com.evletor.util.ScreenUtil;

import java.io.File;

/**
 * Plays one audio or video item full screen (ACTION_VIEW target and the player notification's
 * content intent). Playback runs in PlayerService through PlayerInstance.
 */
public class PlayerActivity extends FragmentActivity implements PlayControl.BookmarkListener {
    /**
     * A worker thread handed to the controller and quit in onDestroy.
     */
    private final JsHandler worker = new JsHandler(JsHandler.ThreadMode.WORK, "PlayerActivity", null);
    private PlayViewController player;
    private PlayControl.ControlVisibilityListener controls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ColorScheme.getInstance().load(this);

        // The item is built as PlayerService builds it from a notification intent, with the same
        // extras. A new notification id base is reserved when the intent carries none.
        Intent intent = getIntent();
        // When the Uri gives no file path, the item is rebuilt from the intent's extras instead.
        String path = MediaScanner.getPathFromUri(this, intent.getData());
        ItemFile item = path == null ?
                new ItemFile(intent, false, true) :
                new ItemFile(this, new File(path), false, true);
        item.visible = intent.getBooleanExtra("extra_background", false);
        item.position = intent.hasExtra("extra_notification") ?
                intent.getIntExtra("extra_notification", 0) : AppSettings.getInstance().nextCounter(this, 3);
        item.selectable = intent.getBooleanExtra("extra_rfm", false);

        if (intent.hasExtra("extra_orientation")) {
            ScreenUtil.setOrientation(this, intent.getIntExtra("extra_orientation", getResources().getConfiguration().orientation));
        }

        // readOnly picks the audio layout; any other item gets the video layout.
        setContentView(item.readOnly ? R.layout.preview_audio : R.layout.preview_video);
        View rootView = findViewById(android.R.id.content);

        // An item the player already has loaded (e.g. reopened from the notification) keeps playing.
        PlayerInstance instance = PlayerInstance.getInstance(this);
        // The click listener reads controls at click time, so taps do nothing until onLoad has
        // stored a listener.
        player = new PlayViewController(this, rootView, item, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controls != null) {
                    controls.onToggle();
                }
            }
        }, instance, this, worker, false, !instance.isAvailable(item), getResources().getConfiguration().screenWidthDp);
        // Player state changes now go to this screen's controller until onDestroy clears it.
        instance.setListener(player.getController());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback stops unless the item is in background mode and still playing.
        PlayManager manager = PlayerInstance.getInstance(this).getPlayer();
        if (manager.isCurrentLoaded()) {
            Item item = manager.getCurrentItem();
            // A foreground item, or a background one that is paused, is stopped when the screen
            // leaves view.
            if (!item.visible || !manager.isPlaying()) {
                manager.dispatchCommand(PlaybackMediaPlayer.PlayerCommand.STOP);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PlayerInstance.getInstance(this).setListener(null);
        // Quit after the listener is cleared, so no work is left queued for the dead screen.
        worker.quit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        player.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLoad(PlayControl.ControlVisibilityListener listener, int position) {
        // Kept for taps on the view, with the controls shown as loading starts.
        controls = listener;
        listener.onShow();
    }

    @Override
    public void onUnload(PlayControl.ControlVisibilityListener listener, int position) {
        // Cleared so taps stop toggling, yet the controls are still shown.
        controls = null;
        listener.onShow();
    }

    @Override
    public void onIdle(PlayControl.ControlVisibilityListener listener, int position) {
        // An idle player hides its controls until the next tap.
        listener.onHide();
    }
}
