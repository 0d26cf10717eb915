/*
 * Walks the server dialog as a user would, on one activity with a stored password. It checks the
 * closed lock and that an unchanged lock dialog keeps the hash, then enters a fixed port through
 * five digit pickers and switches back to random. It also sets a welcome text and picks a logo
 * through a gallery activity registered with the package manager. The picked PNG must become the
 * custom logo, and a second tap on the logo must reset it.
 */
package com.evletor.rfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AppSettings;
import com.evletor.rfm.view.dialog.LockDialog;
import com.evletor.rfm.view.dialog.PortDialog;
import com.evletor.rfm.view.storage.MainUi;
import com.evletor.util.CryptoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The server dialog: lock state, fixed port (one below 1024 is raised), random port, welcome text, logo pick and reset. */
@RunWith(RobolectricTestRunner.class)
public class MiscServerDialogTest extends MiscTestBase {

    @Test
    public void serverDialogPortLockWelcomeAndLogo() throws Exception {
        wifi();
        String stored = CryptoUtils.hashIterated("secret", 1000);
        SettingsStore.getInstance().setPasswordHash(app, stored);
        AppCompatActivity main = MainUi.launch(null);
        main.getSupportActionBar().getCustomView().findViewById(R.id.layout2).performClick();
        main.findViewById(R.id.imageMenuServer).performClick();
        Dialog server = ShadowDialog.getLatestDialog();
        // A stored hash shows the closed-lock icon.
        assertEquals(R.drawable.ic_icon_lock_w, resId(server.findViewById(R.id.image2)));

        // opening and closing the lock dialog keeps the stored password
        server.findViewById(R.id.image2).performClick();
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock instanceof LockDialog);
        // Lets tasks due within 100 ms run before the dialog is closed untouched.
        idle(100);
        lock.dismiss();
        idle(0);
        assertEquals(stored, SettingsStore.getInstance().getPasswordHash(app));

        // a fixed port of 1000 (below 1024, a harmless mistake): the pickers keep it at 1024 or above
        TextView port = server.findViewById(R.id.text2);
        port.performClick();
        PortDialog ports = (PortDialog) ShadowDialog.getLatestDialog();
        ports.findViewById(R.id.radio2).performClick();
        // Digits 0,1,0,0,0 read as the port 01000, which is 1000.
        int[] digits = {0, 1, 0, 0, 0};
        for (int i = 0; i < 5; i++) {
            NumberPicker picker = ports.findViewById(new int[]{R.id.picker0, R.id.picker1, R.id.picker2, R.id.picker3, R.id.picker4}[i]);
            int old = picker.getValue();
            picker.setValue(digits[i]);
            // NumberPicker.setValue does not notify its listener, so the dialog's handler is
            // called by hand with the old and new value.
            ports.onValueChange(picker, old, digits[i]);
        }
        ports.dismiss();
        idle(0);
        int fixed = SettingsStore.getInstance().getServerPort(app);
        // 1000 is below 1024, so the stored port must be raised to at least 1024; the upper bound
        // only checks it stayed in the same thousand.
        assertTrue(fixed >= 1024 && fixed < 2000);
        assertEquals(String.valueOf(fixed), port.getText().toString());

        port.performClick();
        // radio1 selects the random port; the port text then shows the random label instead of a
        // number.
        ShadowDialog.getLatestDialog().findViewById(R.id.radio1).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        idle(0);
        assertEquals(app.getString(R.string.random), port.getText().toString());

        server.findViewById(R.id.text3).performClick();
        EditText welcome = ShadowDialog.getLatestDialog().findViewById(R.id.editText);
        welcome.setText("Hello from the phone");
        // The done action stores the text and the dialog row shows it.
        welcome.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(0);
        assertEquals("Hello from the phone", ((TextView) server.findViewById(R.id.text3)).getText().toString());

        // logo: a picked image is saved as the custom logo; the next tap resets it
        ComponentName gallery = new ComponentName("org.example.gallery", "org.example.gallery.Pick");
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, filter);
        server.findViewById(R.id.image1).performClick();
        // The pick is recorded as a start for result; the same intent is needed to deliver the
        // result below.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = new File(app.getCacheDir(), "logo-in.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 64 by 64 bitmap written as PNG gives the app a real image file to read.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns the file Uri as if the gallery had answered RESULT_OK.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Polls because the saved logo is only checked after the result has been handled.
        await(() -> AppSettings.getInstance().isCustomLogo(app));
        server.findViewById(R.id.image1).performClick();
        await(() -> !AppSettings.getInstance().isCustomLogo(app));
        assertFalse(AppSettings.getInstance().isCustomLogo(app));
    }

    /**
     * The resource the drawable was inflated from, as recorded by Robolectric.
     */
    private static int resId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
