/*
 * Runs an unbound Android service that owns media playback and its notification. Start intents are
 * rebroadcast locally, and one local receiver takes them plus other app events and posts each onto
 * the player controller's worker, so all handling happens there in post order. Player commands go
 * straight to the player. Notification events either build a file item from the intent and start
 * playback, or stop it. After either, the controller may stop the service if idle. The
 * notification is rebuilt from the player's current item on show requests, on color updates while
 * playing, and on playback completion.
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
import com.evletor.media.MediaScanner;
import com.evletor.media.PlaybackMediaPlayer;
import com.evletor.rfm.config.ActivityRegistry;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ItemFile;
import com.evletor.rfm.view.player.PlayInstance;
import com.evletor.rfm.view.player.PlayNotification;
import com.evletor.rfm.view.player.PlayServiceController;

import java.io.File;

/** Internal player service component */
public class PlayerService extends Service {
    /**
     * The hash code keeps log lines from separate service instances apart.
     */
    private final String logTag = "PlayerService@" + Integer.toHexString(hashCode());
    /**
     * Set in onCreate and handed to the timing call in onDestroy.
     */
    private long startTime;

    private PlayNotification notificationHelper;
    private PlayServiceController playerController;

    /**
     * A single receiver is registered under six filters and dispatches on the action string, so
     * every path below shares the worker thread.
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // send control commands through the job worker
            playerController.getWorker().postDelayed(new JsRunnable() {
                @Override
                protected void execute() {
                    // Posting with a zero delay still queues the work behind whatever the worker
                    // already holds, so handlers never run on the broadcast thread.
                    switch(intent.getAction()) {
                        case "com.evletor.rfm.free.PLAYER_COMMAND":
                            onCommand(intent);
                            break;
                        case "com.evletor.rfm.free.PLAYER_NOTIFICATION_EVENT":
                            onNotification(intent);
                            break;
                        case "com.evletor.rfm.free.SHOW_PLAYER_NOTIFICATION":
                            onNotificationShow();
                            break;
                        case "com.evletor.rfm.free.HIDE_PLAYER_NOTIFICATION":
                            onNotificationHide();
                            break;
                        case "com.evletor.rfm.free.CHECK_EVENT":
                            // Only UPDATE_COLOR matters, and only while playing, so a theme change
                            // does not re-post a notification for a stopped player.
                            switch (AppConstants.AppearanceAction.fromIntent(intent)) {
                                case UPDATE_COLOR:
                                    if (playerController.getPlayer().isPlaying()) {
                                        onNotificationShow();
                                    }
                                    break;
                                default: break;
                            }
                            break;
                        case "com.evletor.rfm.free.COLOR_EVENT":
                            switch (AppConstants.ThemeAction.fromIntent(intent)) {
                                case UPDATE_COLOR:
                                    if (playerController.getPlayer().isPlaying()) {
                                        onNotificationShow();
                                    }
                                    break;
                                default: break;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }, 0L);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable; it is driven only by start intents and
        // local broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        RemoteLogger.bind(this);
        AnalyticsTracker.getInstance().updateService(AnalyticsTracker.Section.player, true);

        UsageTracker.getInstance().startSession(this, "player");
        startTime = System.currentTimeMillis();

        notificationHelper = new PlayNotification(this, this);
        // The controller wraps the shared PlayerInstance singleton, the same object that receives
        // the completion callback below.
        playerController = new PlayServiceController(this, PlayerInstance.getInstance(this));
        // On completion the notification is redrawn so it shows the player's new state instead of
        // the last playing one.
        PlayerInstance.getInstance(this).setCompletionCallback(new PlayInstance.CompletionCallback() {
            @Override
            public void onCompleted() {
                onNotificationShow();
            }
        });
        // The controller is set up before any receiver is registered, so no queued command can
        // reach an uninitialised worker or player.
        playerController.onCreate();
        // bind to commands
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, new IntentFilter("com.evletor.rfm.free.PLAYER_COMMAND"));
        // An intent carrying a data URI and MIME type only matches a filter that declares a
        // matching scheme and type, so these are needed for notification intents built with
        // setDataAndType.
        IntentFilter notificationFilter = new IntentFilter("com.evletor.rfm.free.PLAYER_NOTIFICATION_EVENT");
        try {
            notificationFilter.addDataScheme("file");
            notificationFilter.addDataScheme("http");
            notificationFilter.addDataScheme("https");
            notificationFilter.addDataScheme("content");
            notificationFilter.addDataType("video/*");
            notificationFilter.addDataType("audio/*");
            notificationFilter.addDataType("application/ogg");
        } catch (IntentFilter.MalformedMimeTypeException ex) {
            RemoteLogger.warning(logTag, ex);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, notificationFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, new IntentFilter("com.evletor.rfm.free.SHOW_PLAYER_NOTIFICATION"));
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, new IntentFilter("com.evletor.rfm.free.HIDE_PLAYER_NOTIFICATION"));
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, new IntentFilter("com.evletor.rfm.free.CHECK_EVENT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, new IntentFilter("com.evletor.rfm.free.COLOR_EVENT"));

        // When checkInstallValid returns true, the service stops itself right after completing
        // setup.
        if (AnalyticsTracker.getInstance().checkInstallValid()) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each reported event is forwarded with a label joining category and action, e.g. category
        // "a" and action "b" give "a_b".
        UsageTracker.getInstance().stopSession(this, "player", new UsageTracker.EventReporter() {
            @Override
            public void report(String category, String action, long value) {
                AnalyticsTracker.getInstance().trackEvent(category, action, category + "_" + action, value);
            }
        });

        AnalyticsTracker.getInstance().updateService(AnalyticsTracker.Section.player, false);
        AnalyticsTracker.getInstance().ignoreTiming("player_service", startTime);
        // One unregister call removes the receiver from all six filters at once.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        // Clearing the callback keeps the singleton from calling into this destroyed service.
        PlayerInstance.getInstance(this).setCompletionCallback(null);
        playerController.onDestroy();
        RemoteLogger.unbind(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (RemoteLogger.isAvailable()) RemoteLogger.verbose(logTag, "onStartCommand: " + flags + " " + startId + " " + intent);
        // A sticky service recreated by the system receives a null intent, which is why null means
        // restart here.
        if (intent == null) {
            // restart service if stopped by the OS
            playerController.onRestart();
        } else {
            // Only these two actions are forwarded; they then reach the receiver and the worker
            // like in-process broadcasts. Any other action is only logged.
            switch (intent.getAction()) {
                case "com.evletor.rfm.free.PLAYER_COMMAND":
                case "com.evletor.rfm.free.PLAYER_NOTIFICATION_EVENT":
                    // forward the intent to the local receiver
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    break;
                default:
                    if (RemoteLogger.isAvailable()) RemoteLogger.warning(logTag, "unexpected " + intent);
                    break;
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-intent branch above.
        return START_STICKY;
    }

    private void onCommand(Intent intent) {
        playerController.getPlayer().handleIntent(intent);
        // Each command gives the controller a chance to shut the service down once nothing is
        // playing.
        playerController.stopIfIdle();
    }

    private void onNotification(Intent intent) {
        AppConstants.PlayerAction action = AppConstants.PlayerAction.fromIntent(intent);
        if (RemoteLogger.isAvailable()) RemoteLogger.verbose(logTag, "onNotification: " + action + " " + intent);
        // process in player service
        switch (action) {
            case START_PLAYING:
                // If the URI cannot be resolved to a local path, the item is built from the intent
                // itself; otherwise it is built from the file.
                String path = MediaScanner.getPathFromUri(this, intent.getData());
                Item item = path == null ?
                        new ItemFile(intent, false, true) :
                        new ItemFile(this, new File(path), false, true);
                // These three extras are written back under the same keys in onNotificationShow,
                // so tapping the notification brings back the item's visibility, id base and
                // selectable flag.
                item.visible = intent.getBooleanExtra("extra_background", false);
                item.position = intent.getIntExtra("extra_notification", 0);
                item.selectable = intent.getBooleanExtra("extra_rfm", false);
                // The source must be set before CREATE so the player creates itself for this item.
                PlayerInstance.getInstance(this).setSource(item, false);
                playerController.getPlayer().handleCommand(PlaybackMediaPlayer.PlayerCommand.CREATE);
                break;
            case STOP_PLAYING:
                // STOP is sent only while playing; on an idle player the event just falls through
                // to the idle check.
                if (playerController.getPlayer().isPlaying()) {
                    playerController.getPlayer().handleCommand(PlaybackMediaPlayer.PlayerCommand.STOP);
                }
                break;
            default:
                break;
        }
        playerController.stopIfIdle();
    }

    private void onNotificationHide() {
        // The notification id comes from the current item's position, the same base that
        // onNotificationShow uses.
        Item item = playerController.getPlayer().getCurrentItem();
        if (RemoteLogger.isAvailable()) RemoteLogger.verbose(logTag, "hide " + item.position);
        notificationHelper.cancel(item.position);
    }

    private void onNotificationShow() {
        Item item = playerController.getPlayer().getCurrentItem();
        if (RemoteLogger.isAvailable()) RemoteLogger.verbose(logTag, "show " + item.position + " " + item.visible);
        // Items whose visible flag is false get no notification at all.
        if (item.visible) {
            PlayNotification.NotificationInfo notificationInfo = new PlayNotification.NotificationInfo();
            // The ids come from the position p: stopped uses p, playing uses p+1, and the play
            // request code uses p+2, e.g. position 10 gives 10, 11 and 12.
            notificationInfo.idStopped = item.position;
            notificationInfo.idPlaying = item.position + 1;
            notificationInfo.state = playerController.getPlayer().getState();
            notificationInfo.uri = item.uri;
            notificationInfo.mime = item.getMimeType();
            notificationInfo.title = item.getDisplayName();
            notificationInfo.artist = item.iconPath;
            notificationInfo.extra = item.tag;
            notificationInfo.artwork = item.getThumbnail();

            // The activity component's ordinal serves as a fixed request code for the content
            // intent.
            notificationInfo.contentRequestCode = AppConstants.ComponentId.PLAYER_ACTIVITY.ordinal();
            // CLEAR_TOP reuses an existing player activity in the task instead of stacking another
            // copy.
            notificationInfo.contentIntent = new Intent(this, ActivityRegistry.getPlayerActivity())
                    .setDataAndType(notificationInfo.uri, notificationInfo.mime)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("extra_background", item.visible)
                    .putExtra("extra_notification", item.position)
                    .putExtra("extra_rfm", item.selectable);
            notificationInfo.playRequestCode = item.position + 2;
            // Both button intents target the main receiver with the notification-event action and
            // differ only in the PlayerAction extra, which onNotification reads through
            // fromIntent.
            notificationInfo.playIntent = new Intent(this, ActivityRegistry.getMainReceiver())
                    .setAction("com.evletor.rfm.free.PLAYER_NOTIFICATION_EVENT")
                    .setDataAndType(notificationInfo.uri, notificationInfo.mime)
                    .putExtra(AppConstants.PlayerAction.getActionKey(), AppConstants.PlayerAction.STOP_PLAYING)
                    .putExtra("extra_background", item.visible)
                    .putExtra("extra_notification", item.position)
                    .putExtra("extra_rfm", item.selectable);
            notificationInfo.pauseIntent = new Intent(this, ActivityRegistry.getMainReceiver())
                    .setAction("com.evletor.rfm.free.PLAYER_NOTIFICATION_EVENT")
                    .setDataAndType(notificationInfo.uri, notificationInfo.mime)
                    .putExtra(AppConstants.PlayerAction.getActionKey(), AppConstants.PlayerAction.START_PLAYING)
                    .putExtra("extra_background", item.visible)
                    .putExtra("extra_notification", item.position)
                    .putExtra("extra_rfm", item.selectable);

            // All fields are filled before the single update call, which receives the whole state
            // at once.
            notificationHelper.updateNotification(notificationInfo);
        }
    }
}
