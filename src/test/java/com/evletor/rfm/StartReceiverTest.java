/*
 * Sends ACTION_POWER_DISCONNECTED to the application and idles the main looper. It then checks
 * that MainController's clock string is set and that its change stamp is later than the value read
 * before the broadcast.
 */
package com.evletor.rfm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MainReceiverFree, the manifest receiver, forwards the power broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class StartReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void powerDisconnectedRefreshesTheClockWebClientsPoll() throws Exception {
        MainController controller = MainController.getInstance();
        long before = controller.getLastUpdate();
        // Sleeps 2 ms so that a stamp taken after the broadcast can be later than the one read
        // before it.
        Thread.sleep(2);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.getLastMinute().isEmpty());
        assertTrue(controller.isChangedSince(before));
    }
}
