/*
 * Holds a real socket on a free port and sets it as the app's fixed server port, so starting the
 * server must fail. After the recorded start request is run on a built service, the server dialog
 * is checked for the closed lock, the error icon and a port text whose colour changes over time.
 * Opening and closing the port dialog must clear the failure flag and hide the icon.
 */
package com.evletor.rfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.rfm.cache2.LocalHostServer;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.rfm.view.storage.MainUi;
import com.evletor.util.CryptoUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

/**
 * A mistake the code checks for: a fixed port another program holds. The server fails; the
 * server dialog shows the closed lock, the error icon and a blinking port; the port dialog clears it.
 */
@RunWith(RobolectricTestRunner.class)
public class MiscPortBusyTest extends MiscTestBase {
    private ServiceController<? extends Service> service;

    @After
    public void stop() {
        // Destroys the service built in the test; it stays null if the test fails before building
        // it.
        if (service != null) service.destroy();
    }

    @Test
    public void busyFixedPortShowsBlinkingPortErrorUntilPortDialog() throws Exception {
        // Port 0 asks the system for a free port; the socket stays bound for the whole test and is
        // closed on exit.
        try (ServerSocket other = new ServerSocket(0)) {
            wifi();
            SettingsStore.getInstance().setPasswordHash(app, CryptoUtils.hashIterated("secret", 1000));
            SettingsStore.getInstance().setRandomPort(app, false); // fixed port
            // The occupied port becomes the fixed port, so the server's bind collides with it.
            SettingsStore.getInstance().setServerPort(app, other.getLocalPort());
            AppCompatActivity main = MainUi.launch(null);
            main.getSupportActionBar().getCustomView().findViewById(R.id.layout2).performClick();
            main.findViewById(R.id.layoutMenuConnect).performClick();
            Intent intent = shadowOf(app).getNextStartedService();
            service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class), intent).create();
            service.withIntent(intent).startCommand(0, 1);
            LocalHostServer server = MainController.getInstance().getUpdateQueue();
            // Polls until the server records the failed start.
            await(server::hasFailed);

            main.findViewById(R.id.imageMenuServer).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The closed-lock icon follows from the password hash set above.
            assertEquals(R.drawable.ic_icon_lock_w,
                    shadowOf(((ImageView) dialog.findViewById(R.id.image2)).getDrawable()).getCreatedFromResId());
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.imageMenuServerError).getVisibility());
            TextView port = dialog.findViewById(R.id.text2);
            idle(1000);
            // Two samples 1000 ms apart on the looper's clock; differing colours show the text
            // blinks.
            int first = port.getCurrentTextColor();
            idle(1000);
            assertNotEquals(first, port.getCurrentTextColor());

            // Opens the port dialog; dismissing it without a change is enough to clear the
            // failure.
            port.performClick();
            ShadowDialog.getLatestDialog().dismiss();
            idle(0);
            assertFalse(server.hasFailed());
            assertEquals(View.GONE, dialog.findViewById(R.id.imageMenuServerError).getVisibility());
        }
    }
}
