/*
 * Tests the connect control on the info window end to end against a real loopback socket. Each
 * test switches to SERVER mode, taps connect and works the LockDialog; the stored password hash
 * decides whether anything starts. The app only records its startService requests under
 * Robolectric, so runStartedService builds the service once and feeds it each recorded intent, and
 * the second connect tap reaches the same instance to stop the server. The @After method closes
 * the server and destroys that service so no socket or service outlives a test.
 */
package com.evletor.rfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.evletor.rfm.cache2.LocalHostServer;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.rfm.view.dialog.GuideDialog;
import com.evletor.rfm.view.dialog.LockDialog;
import com.evletor.rfm.view.storage.MainUi;
import com.evletor.util.CryptoUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The connect control: with no password it asks for one (LockDialog); an empty one starts
 * nothing; a password starts the web server and the guide shows until a browser connects; the
 * client dialog lists that browser; a second tap stops the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MiscConnectTest extends MiscTestBase {
    /**
     * Built on the first runStartedService call and reused afterwards, so the stop command lands
     * on the service that started the server; stays null in a test that never starts one.
     */
    private ServiceController<? extends Service> service;

    @After
    public void stop() {
        // The server is a shared singleton, so a port still bound here would carry over into the
        // next test.
        LocalHostServer server = MainController.getInstance().getUpdateQueue();
        if (server.isRunning()) server.close(app, "test");
        if (service != null) service.destroy();
    }

    @Test
    public void connectAsksPasswordStartsServerShowsGuideAndStops() throws Exception {
        wifi();
        // A free port is chosen at start, so the test does not depend on any fixed port being
        // available.
        SettingsStore.getInstance().setRandomPort(app, true); // the "random" port: a free one
        AppCompatActivity main = MainUi.launch(null);
        main.getSupportActionBar().getCustomView().findViewById(R.id.layout2).performClick(); // SERVER mode
        assertTrue(main.findViewById(R.id.layoutInfoWindow).isShown());

        // an empty password (harmless mistake): the dialog closes, nothing starts
        main.findViewById(R.id.layoutMenuConnect).performClick();
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock instanceof LockDialog);
        lock.dismiss();
        // Runs tasks already due, so a start request posted by the dismissal would be recorded
        // before the null check.
        idle(0);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("", SettingsStore.getInstance().getPasswordHash(app));

        main.findViewById(R.id.layoutMenuConnect).performClick();
        lock = ShadowDialog.getLatestDialog();
        EditText field = lock.findViewById(R.id.editText);
        field.setText("secret");
        // Submits the field as the keyboard's done key would, which stores the hash of the typed
        // text.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(0);
        // The expected value is recomputed with the same 1000 iterations, so the stored hash must
        // come from exactly "secret".
        assertEquals(CryptoUtils.hashIterated("secret", 1000), SettingsStore.getInstance().getPasswordHash(app));

        // Consumes the start request recorded by the password submission.
        runStartedService();
        LocalHostServer server = MainController.getInstance().getUpdateQueue();
        await(server::isRunning);
        // Polls both conditions because the guide is shown only after the server reports it is
        // running.
        await(() -> ShadowDialog.getLatestDialog() instanceof GuideDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog guide = ShadowDialog.getLatestDialog();

        // a browser opens the page: it is listed in the client dialog, and the guide closes
        HttpURLConnection browser = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort(app) + "/").openConnection();
        // A real GET on the loopback address; the port is read from the server because the
        // random-port setting picked it at start.
        assertEquals(200, browser.getResponseCode());
        browser.getInputStream().close();
        // The first browser request is what closes the guide.
        await(() -> !guide.isShowing());
        main.findViewById(R.id.imageMenuClient).performClick();
        // One entry: the single browser connection made above.
        assertEquals(1, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).getAdapter().getCount());
        ShadowDialog.getLatestDialog().dismiss();

        // The second tap records another start request; running it on the same service is what
        // stops the server.
        main.findViewById(R.id.layoutMenuConnect).performClick();
        runStartedService();
        await(() -> !server.isRunning());
    }

    @Test
    public void passwordTypedThenTappingBesideTheFieldIsKept() throws Exception {
        wifi();
        AppCompatActivity main = MainUi.launch(null);
        main.getSupportActionBar().getCustomView().findViewById(R.id.layout2).performClick(); // SERVER mode
        main.findViewById(R.id.layoutMenuConnect).performClick();
        Dialog lock = ShadowDialog.getLatestDialog();
        EditText field = lock.findViewById(R.id.editText);
        assertTrue(field.requestFocus());
        field.setText("secret");
        assertTrue(lock.findViewById(R.id.layout).requestFocus()); // the field loses the focus
        assertEquals("secret", field.getText().toString());
        lock.dismiss();
        idle(0);
        assertEquals(CryptoUtils.hashIterated("secret", 1000), SettingsStore.getInstance().getPasswordHash(app));
    }

    /** The host's part: run the service the app asked for with startService. */
    private void runStartedService() throws Exception {
        // Takes the oldest recorded start request, so each call consumes one; a null here means
        // the app requested no start.
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) {
            // The service class is read from the intent's component rather than named in the test.
            service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class), intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
    }
}
