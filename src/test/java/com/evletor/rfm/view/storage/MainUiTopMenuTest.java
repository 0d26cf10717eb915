/*
 * Checks the action bar's custom view. Its layout1 row selects MEMORY and its layout2 row selects
 * SERVER, and the mode is read back from the host's TopMenu. SERVER shows the info window and
 * MEMORY hides it again. A tap on the MEMORY row while MEMORY is already current opens a
 * StorageDialog. The first-launch flag is cleared before launch so that the starting mode stays
 * MEMORY.
 */
package com.evletor.rfm.view.storage;

import static com.evletor.rfm.view.storage.MainUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.evletor.rfm.HostActivity;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.rfm.view.dialog.StorageDialog;
import com.evletor.rfm.view.menu.TopMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The action bar's MEMORY / SERVER / CLIENT rows, the used-space label and StorageDialog. */
@RunWith(RobolectricTestRunner.class)
public class MainUiTopMenuTest {
    @After
    public void close() { MainUi.close(); }

    @Test
    public void topMenuSwitchesModesAndOpensStorageDialog() throws Exception {
        // Not the first run, so Home does not switch to the server page by itself.
        SettingsStore.getInstance().setFirstLaunch(RuntimeEnvironment.getApplication(), false);
        HostActivity host = launch(null);
        View bar = host.getSupportActionBar().getCustomView();
        TopMenu top = host.getSideMenuState();
        assertEquals(TopMenu.DataSource.MEMORY, top.getMode());
        // The used-space label, text1, must end in a percent sign.
        assertTrue(((TextView) bar.findViewById(R.id.text1)).getText().toString().endsWith("%"));

        assertTrue(bar.findViewById(R.id.layout2).performClick());
        settle(host);
        assertEquals(TopMenu.DataSource.SERVER, top.getMode());
        assertEquals(View.VISIBLE, view(host, R.id.layoutInfoWindow).getVisibility());

        // Going from SERVER back to MEMORY only switches the mode; the dialog needs a second tap
        // on the row that is already current.
        assertTrue(bar.findViewById(R.id.layout1).performClick());
        settle(host);
        assertEquals(TopMenu.DataSource.MEMORY, top.getMode());
        assertEquals(View.INVISIBLE, view(host, R.id.layoutInfoWindow).getVisibility());

        // A tap on the current MEMORY row opens the storage dialog.
        assertTrue(bar.findViewById(R.id.layout1).performClick());
        settle(host);
        assertTrue(dialog() instanceof StorageDialog);
        assertTrue(dialog().isShowing());
    }
}
