/*
 * Checks the hidden debug menu: three taps on each of the network, server and client rows open
 * DebugDialog2 only after a Favorites entry of the side drawer has been chosen. The drawer is
 * scanned for entries in the FAVORITE section and each is clicked. The debug dialog's buttons are
 * then found by their text: one toggles the static encode flag, and "DB" opens DebugDialog, whose
 * log must mention "launch".
 */
package com.evletor.rfm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.view.dialog.DebugDialog;
import com.evletor.rfm.view.dialog.DebugDialog2;
import com.evletor.rfm.view.drawer.SideMenuAdapter;
import com.evletor.rfm.view.storage.MainUi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Three taps on each of the network, server and client rows in the Favorites section open the debug menu. */
@RunWith(RobolectricTestRunner.class)
public class MiscSecretMenuTest extends MiscTestBase {

    @Test
    public void tapSequenceInFavoritesOpensDebugMenuAndDebugDialog() throws Exception {
        AppCompatActivity main = MainUi.launch(null);
        main.getSupportActionBar().getCustomView().findViewById(R.id.layout2).performClick();
        // The first run is the negative case: before a Favorites entry is chosen the same taps
        // must not open DebugDialog2.
        tapRows(main);
        assertFalse(ShadowDialog.getLatestDialog() instanceof DebugDialog2); // not in Favorites

        ListView drawer = main.findViewById(R.id.navigation_drawer).findViewById(R.id.list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            SideMenuAdapter.MenuEntry entry = (SideMenuAdapter.MenuEntry) drawer.getAdapter().getItem(i);
            // Entries with null data are skipped; every entry in the FAVORITE section is clicked.
            if (entry.data != null && entry.data.section == SideMenu.SectionType.FAVORITE) drawer.performItemClick(null, i, i);
        }
        idle(0);
        // The drawer selection changes the screen, so the info window is opened again before the
        // taps.
        main.getSupportActionBar().getCustomView().findViewById(R.id.layout2).performClick();
        tapRows(main);
        Dialog debug = ShadowDialog.getLatestDialog();
        assertTrue(debug instanceof DebugDialog2);

        boolean encode = AppConstants.encodeEnabled;
        // The label shows the current state of the static flag, so the button is looked up by that
        // state and clicking it must flip the flag.
        button(debug, encode ? "Encode ON" : "Encode OFF").performClick();
        assertTrue(encode != AppConstants.encodeEnabled);
        button(debug, "DB").performClick();
        Dialog log = ShadowDialog.getLatestDialog();
        assertTrue(log instanceof DebugDialog);
        assertTrue(((DebugDialog) log).getLogView().getText().toString().contains("launch"));
    }

    /**
     * Nine clicks in a fixed order: three on network, then three on server, then three on client.
     */
    private static void tapRows(AppCompatActivity main) {
        for (int id : new int[]{R.id.layoutMenuNetwork, R.id.layoutMenuServer, R.id.layoutMenuClient}) {
            for (int i = 0; i < 3; i++) main.findViewById(id).performClick();
        }
    }

    /**
     * Searches only the direct children of R.id.layout; contentEquals compares the label's text
     * without converting it, and a missing label fails the test with its text.
     */
    private static View button(Dialog dialog, String text) {
        ViewGroup layout = dialog.findViewById(R.id.layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) return child;
        }
        throw new AssertionError("no button " + text);
    }
}
