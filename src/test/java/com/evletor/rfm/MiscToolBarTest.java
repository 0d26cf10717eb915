/*
 * Tests the info window's toolbar icons, each test first reporting Wi-Fi with the loopback address
 * and switching to the info window. One test reads the network dialog, flips the orientation and
 * exits. The other picks a palette colour, builds a custom colour from six hex digit pickers and
 * checks that it reaches the stored setting and the action bar. It then toggles settings rows and
 * sets the auto-close wait time.
 */
package com.evletor.rfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.view.dialog.ColorPickerDialog;
import com.evletor.rfm.view.dialog.SettingDialog;
import com.evletor.rfm.view.storage.MainUi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The info window: network info, colours and picker, settings rows, orientation, exit. */
@RunWith(RobolectricTestRunner.class)
public class MiscToolBarTest extends MiscTestBase {

    /**
     * Wi-Fi is set before launch so the network dialog has the loopback address to show.
     */
    private AppCompatActivity openInfoWindow() throws Exception {
        wifi();
        AppCompatActivity main = MainUi.launch(null);
        main.getSupportActionBar().getCustomView().findViewById(R.id.layout2).performClick();
        return main;
    }

    @Test
    public void networkInfoOrientationAndExit() throws Exception {
        AppCompatActivity main = openInfoWindow();
        main.findViewById(R.id.imageMenuNetwork).performClick();
        Dialog network = ShadowDialog.getLatestDialog();
        // The address reported by wifi() appears in layout4's second text.
        assertEquals("127.0.0.1", ((TextView) network.findViewById(R.id.layout4).findViewById(R.id.text2)).getText().toString());
        network.dismiss();

        int before = main.getRequestedOrientation();
        main.findViewById(R.id.imageMenuOrientation).performClick();
        // Any change of the requested orientation passes; the exact value is not checked.
        assertNotEquals(before, main.getRequestedOrientation());

        main.findViewById(R.id.imageMenuExit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void colourPickAndSettingsRows() throws Exception {
        AppCompatActivity main = openInfoWindow();
        main.findViewById(R.id.imageMenuColors).performClick();
        Dialog colors = ShadowDialog.getLatestDialog();
        GridView grid = colors.findViewById(R.id.colorsGrid);
        // Grid item 2 selects palette 2, and the bar's background must take that palette's colour.
        grid.performItemClick(null, 2, 2);
        idle(0);
        assertEquals(2, ColorScheme.getInstance().getIndex());
        View bar = main.getSupportActionBar().getCustomView();
        assertEquals(ColorScheme.getInstance().getPalette().code, ((ColorDrawable) bar.getBackground()).getColor());

        // Item 0 opens the custom colour picker instead of a fixed palette.
        grid.performItemClick(null, 0, 0);
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        int[] ids = {R.id.picker0, R.id.picker1, R.id.picker2, R.id.picker3, R.id.picker4, R.id.picker5};
        // Read as hex digits 15, 15, 8, 0, 0, 0 give F, F, 8, 0, 0, 0, the colour #FF8000 asserted
        // below.
        int[] digits = {15, 15, 8, 0, 0, 0};
        for (int i = 0; i < ids.length; i++) {
            NumberPicker wheel = picker.findViewById(ids[i]);
            int old = wheel.getValue();
            wheel.setValue(digits[i]);
            // setValue does not call the listener, so the picker's handler is called by hand for
            // each wheel.
            picker.onValueChange(wheel, old, digits[i]);
        }
        idle(0);
        assertEquals(0, ColorScheme.getInstance().getIndex());
        // The resulting colour has full alpha, 0xFF in front of FF8000.
        assertEquals(0xFFFF8000, ColorScheme.getInstance().getPalette().code);
        // The custom colour is stored as a "#RRGGBB" string; the empty default only shows when
        // nothing was stored.
        assertEquals("#FF8000", SettingsStore.getInstance().getDefaultColorCode(app, ""));
        assertEquals(0xFFFF8000, ((ColorDrawable) bar.getBackground()).getColor());
        picker.dismiss();
        colors.dismiss();

        main.findViewById(R.id.imageMenuSetting).performClick();
        SettingDialog settings = (SettingDialog) ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.settingBar_home).performClick();
        assertTrue(settings.findViewById(R.id.settingTab_home).isShown());
        boolean favorites = SettingsStore.getInstance().isHomeFavoritesEnabled(app);
        // The option toggles, so the check compares with the value read just before.
        settings.findViewById(R.id.option_home_0).performClick();
        assertEquals(!favorites, SettingsStore.getInstance().isHomeFavoritesEnabled(app));

        settings.findViewById(R.id.settingBar_etc).performClick();
        boolean autoClose = SettingsStore.getInstance().isAutoCloseEnabled(app);
        settings.findViewById(R.id.option_etc_5).performClick();
        assertEquals(!autoClose, SettingsStore.getInstance().isAutoCloseEnabled(app));
        // The wait-time row is shown only while auto close is on.
        assertEquals(!autoClose, settings.findViewById(R.id.option_etc_5_1).isShown());
        settings.findViewById(R.id.option_etc_5_1).findViewById(R.id.option_radio_3).performClick();
        // The stored value is an index; indexToMinutes turns the index picked by radio 3 into 5
        // minutes.
        assertEquals(5, SettingDialog.indexToMinutes(SettingsStore.getInstance().getWaitingTimeIndex(app)));
        settings.dismiss();
        assertFalse(settings.isShowing());
    }
}
