/*
 * Drives the free player end to end under Robolectric. An ACTION_VIEW intent for a local MP3 must
 * resolve to PlayerActivityFree, and the service that activity asks for is built by hand from the
 * recorded started-service intent, since Robolectric records that intent instead of running the
 * service. Each later step pairs an action with a drain before the check that depends on it.
 * Notification buttons are reached by looking up the PendingIntents the service registered,
 * handing their saved intents straight to MainReceiverFree, and delivering the service intent it
 * starts with a rising start id. Player singletons are reset before and after every test, so the
 * player field comes from a fresh instance.
 */
package com.evletor.rfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.evletor.media.PlaybackMediaPlayer.PlayerState;
import com.evletor.rfm.export.MainReceiverFree;
import com.evletor.rfm.export.PlayerActivityFree;
import com.evletor.rfm.export.PlayerServiceFree;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.view.player.PlayManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

/** The player activity as ACTION_VIEW opens it, the player service and its notification buttons. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PlayManager player;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // The reset has to come before getInstance so the player fetched here is not one an
        // earlier test left behind.
        MediaTestSupport.resetSingletons();
        player = PlayerInstance.getInstance(app).getPlayer();
    }

    /** Opens the player for the file and starts the service its CREATE command asks for. */
    private ServiceController<PlayerServiceFree> open(File file, ActivityController<?>[] activity) {
        // The extra_rfm flag rides on the view intent; the notification's play button is later
        // checked to still carry it.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/mpeg")
                .putExtra("extra_rfm", true);
        // Resolving through the package manager checks the manifest filter: a file URI typed
        // audio/mpeg must land on PlayerActivityFree, or the test fails here before any activity
        // is built.
        assertEquals(PlayerActivityFree.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // The controller goes out through the one-element array because the method already returns
        // the service controller.
        activity[0] = Robolectric.buildActivity(PlayerActivityFree.class, view).setup();
        // The activity's startService call is only recorded; the test checks its target, then
        // builds and starts PlayerServiceFree itself with that same intent and start id 1.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PlayerServiceFree.class.getName(), start.getComponent().getClassName());
        ServiceController<PlayerServiceFree> service =
                Robolectric.buildService(PlayerServiceFree.class, start).create().startCommand(0, 1);
        MediaTestSupport.drain();
        return service;
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        MediaTestSupport.resetSingletons();
    }

    @Test
    public void playsPausesSeeksAndGoesOnInTheBackgroundWithWorkingNotificationButtons() throws IOException {
        File song = MediaTestSupport.mediaFile(app, app.getExternalFilesDir("Music"), "song.mp3", 180000);
        ActivityController<?>[] activity = new ActivityController<?>[1];
        ServiceController<PlayerServiceFree> service = open(song, activity);
        View root = activity[0].get().findViewById(android.R.id.content);
        assertTrue(player.isPlaying());

        root.findViewById(R.id.image2).performClick();          // pause
        MediaTestSupport.drain();
        assertEquals(PlayerState.PAUSED, player.getState());
        root.findViewById(R.id.image2).performClick();          // play
        MediaTestSupport.drain();
        assertTrue(player.isPlaying());
        root.findViewById(R.id.image3).performClick();          // forward 20 s
        // No drain runs before this check, so the click has to update text1 at once; a 20 s jump
        // from the start of the song reads 0:20.
        assertEquals("0:20", ((TextView) root.findViewById(R.id.text1)).getText().toString());

        root.findViewById(R.id.image5).performClick();          // background on: notification
        MediaTestSupport.drain();
        // Turning background play on is expected to have moved the service to the foreground, so
        // its last foreground notification is read from the service shadow.
        android.app.Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(PlayerActivityFree.class.getName(),             // a tap reopens the player
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        activity[0].pause().stop().destroy();                    // leaving keeps it playing
        MediaTestSupport.drain();
        assertTrue(player.isPlaying());

        // The notification's pause button goes through MainReceiverFree to the service.
        Item item = player.getCurrentItem();
        // FLAG_NO_CREATE returns only a PendingIntent the notification already registered with the
        // same request code (item.position + 2), component, action, data and type; if none
        // matches, the lookup gives null and the shadow call below fails.
        PendingIntent pause = PendingIntent.getBroadcast(app, item.position + 2,
                new Intent(app, MainReceiverFree.class).setAction("com.evletor.rfm.free.PLAYER_NOTIFICATION_EVENT")
                        .setDataAndType(item.uri, item.getMimeType()), PendingIntent.FLAG_NO_CREATE);
        // The receiver is called directly with the saved intent; the service intent it starts is
        // then delivered by hand with start id 2, and the next one with 3.
        new MainReceiverFree().onReceive(app, shadowOf(pause).getSavedIntent());
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        MediaTestSupport.drain();
        assertFalse(player.isPlaying());
        // The notification's pause stops the service as well as the player.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Stopped, the same button (now play) starts the item again and keeps its extra_rfm.
        PendingIntent play = PendingIntent.getBroadcast(app, item.position + 2,
                new Intent(app, MainReceiverFree.class).setAction("com.evletor.rfm.free.PLAYER_NOTIFICATION_EVENT")
                        .setDataAndType(item.uri, item.getMimeType()), PendingIntent.FLAG_NO_CREATE);
        // Extras take no part in PendingIntent matching, so the same lookup finds the button
        // again; its saved intent must still hold extra_rfm so a restart keeps the flag the player
        // was opened with.
        assertTrue(shadowOf(play).getSavedIntent().getBooleanExtra("extra_rfm", false));
        new MainReceiverFree().onReceive(app, shadowOf(play).getSavedIntent());
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        MediaTestSupport.drain();
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentItem().selectable);
    }

    @Test
    public void aFileNoPlayerCanOpenLeavesThePlayerIdleAndTheServiceStops() throws IOException {
        File broken = MediaTestSupport.mediaFile(app, app.getExternalFilesDir("Music"), "broken.mp3", 1000);
        // Exceptions are registered for both data source forms, the file Uri and the plain path,
        // so the player fails with IOException whichever one it is given.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(broken)), new IOException("no player"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getPath()), new IOException("no player"));
        ActivityController<?>[] activity = new ActivityController<?>[1];
        ServiceController<PlayerServiceFree> service = open(broken, activity);

        // With no loadable file the current item stays unloaded, the service stops itself and the
        // activity keeps showing its play circle.
        assertFalse(player.isCurrentLoaded());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        View root = activity[0].get().findViewById(android.R.id.content);
        assertEquals(View.VISIBLE, root.findViewById(R.id.imagePlayCircle).getVisibility());
    }
}
