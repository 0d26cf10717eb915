/*
 * Runs the lifecycle side of the playback service around the PlayManager taken from the view. The
 * constructor creates a worker thread, hands it to the view as its scheduler and queues the colour
 * scheme load on it. onCreate registers audio broadcasts whose handling moves onto that worker,
 * then takes the Wi-Fi and wake locks. onDestroy releases the locks, unregisters the receiver and
 * quits the worker, so it must follow onCreate. stopIfIdle and onRestart stop the service when no
 * current item is loaded.
 */
package com.evletor.rfm.view.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.evletor.js.JsHandler;
import com.evletor.js.JsReceiver;
import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.media.PlaybackMediaPlayer;
import com.evletor.rfm.MainReceiver;
import com.evletor.rfm.config.ActivityRegistry;
import com.evletor.rfm.item.BitmapCache;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.util.DeviceUtil;
import com.evletor.util.WakeLocks;

public class PlayServiceController {

    /**
     * The hash suffix tells apart log lines from separate instances.
     */
    private final String tag = "PlayService@" + Integer.toHexString(hashCode());

    /** Worker thread */
    private final JsHandler worker = new JsHandler(JsHandler.ThreadMode.WORK, "PlayService", null);

    private final Service service;

    private final PlayManager player;

    private final MainReceiver intentReceiver = ActivityRegistry.createMainReceiver();

    public PlayServiceController(Service service, PlayInstance view) {

        this.service = service;
        this.player = view.getPlayer();

        BitmapCache.getInstance().initDiskCache(this.service);

        // The view schedules its background work on this same worker thread.
        view.setScheduler(worker);

        JsRunnable asyncTask = new JsRunnable() {

            @Override
            protected void execute() {
                ColorScheme.getInstance().load(PlayServiceController.this.service);
            }
        };
        // A zero delay still moves the load off the caller's thread and onto the worker.
        worker.postDelayed(asyncTask, 0);
    }

    public JsHandler getWorker() {
        return worker;
    }

    public PlayManager getPlayer() {
        return player;
    }

    public void onCreate() {

        if (RemoteLogger.isAvailable())
            RemoteLogger.verbose(tag, "onCreate");

        intentReceiver.setListener(new JsReceiver.ReceiverListener() {

            @Override
            public void receive(final Context context, final Intent intent) {

                // The work is deferred to the worker thread instead of running inside receive.
                JsRunnable action = new JsRunnable() {

                    @Override
                    protected void execute() {

                        switch (intent.getAction()) {
                            case AudioManager.ACTION_HEADSET_PLUG:
                                // Headset plug events are only logged; -1 marks a missing extra.
                                int state = intent.getIntExtra("state", -1);
                                if (RemoteLogger.isAvailable()) {
                                    String name = intent.getStringExtra("name");
                                    int microphone = intent.getIntExtra("microphone", -1);
                                    RemoteLogger.verbose(tag, "received: " + intent
                                            + " " + state + " " + name + " " + microphone + " " + context);
                                }
                                break;
                            case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                                if (RemoteLogger.isAvailable())
                                    RemoteLogger.verbose(tag, "received: " + intent);
                                // STOP is sent only while playing, so a player that is already
                                // idle gets no extra command.
                                if (player.isPlaying()) {
                                    player.dispatchCommand(PlaybackMediaPlayer.PlayerCommand.STOP);
                                }
                                break;
                        }
                    }
                };
                worker.postDelayed(action, 0);
            }
        });
        if (DeviceUtil.isLollipopOrLater()) {
            intentReceiver.register(service, AudioManager.ACTION_HEADSET_PLUG);
        } else {
            intentReceiver.register(service, AudioManager.ACTION_HEADSET_PLUG);
        }
        intentReceiver.register(service, AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        // Both locks stay held until onDestroy releases them.
        WakeLocks.getInstance(service).acquireWifi();
        WakeLocks.getInstance(service).acquireWake();
    }

    public void onDestroy() {

        if (RemoteLogger.isAvailable())
            RemoteLogger.verbose(tag, "onDestroy");

        WakeLocks.getInstance(service).releaseWifi();
        WakeLocks.getInstance(service).releaseWake();

        intentReceiver.unregister(service);

        // The worker quits after the receiver is unregistered, so no new broadcast can post work
        // to it afterwards.
        worker.quit();
    }

    public void stopIfIdle() {
        if (!player.isCurrentLoaded()) {
            // With nothing loaded there is nothing to play, so the service stops itself.
            service.stopSelf();
        }
    }

    public void onRestart() {

        boolean loaded = player.isCurrentLoaded();

        if (RemoteLogger.isAvailable())
            RemoteLogger.warning(tag, "restarted player=" + loaded);

        stopIfIdle();
    }
}
