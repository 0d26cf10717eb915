package com.evletor.rfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.evletor.rfm.config.ActivityRegistry;
import com.evletor.rfm.export.PlayerServiceFree;
import com.evletor.rfm.export.PopupServiceFree;
import com.evletor.rfm.export.ServerServiceFree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J22: MainReceiverFree, the manifest receiver, forwards the buttons' broadcasts and the power broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class StartReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent press(String action) throws Exception {
        PendingIntent.getBroadcast(app, 0, new Intent(app, ActivityRegistry.getMainReceiver()).setAction(action).putExtra("x", 1),
                PendingIntent.FLAG_IMMUTABLE).send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void notificationAndWidgetButtonsReachTheirServices() throws Exception {
        String[][] cases = {
                {"com.evletor.rfm.free.WIDGET_EVENT", ServerServiceFree.class.getName()},
                {"com.evletor.rfm.free.SERVER_NOTIFICATION_EVENT", ServerServiceFree.class.getName()},
                {"com.evletor.rfm.free.PLAYER_NOTIFICATION_EVENT", PlayerServiceFree.class.getName()},
                {"com.evletor.rfm.free.POPUP_NOTIFICATION_EVENT", PopupServiceFree.class.getName()}};
        for (String[] c : cases) {
            Intent started = press(c[0]);
            assertEquals(c[1], started.getComponent().getClassName());
            assertEquals(c[0], started.getAction());
            assertEquals(1, started.getIntExtra("x", 0));
        }
    }

    @Test
    public void powerDisconnectedRefreshesTheClockWebClientsPoll() throws Exception {
        MainController controller = MainController.getInstance();
        long before = controller.getLastUpdate();
        Thread.sleep(2);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.getLastMinute().isEmpty());
        assertTrue(controller.isChangedSince(before));
    }
}
