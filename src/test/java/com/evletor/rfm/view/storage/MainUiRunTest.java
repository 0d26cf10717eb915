/*
 * Checks the preview's run button for a file that another app can open and for one that no app can
 * open. Robolectric's package manager is given one outside activity whose filter takes ACTION_VIEW
 * intents for file URIs of type text/plain, so only n.txt can resolve to it. The first run must
 * start an ACTION_VIEW intent carrying the file's URI and the extra_rfm flag. The second must
 * start nothing and show a WarningDialog.
 */
package com.evletor.rfm.view.storage;

import static com.evletor.rfm.view.storage.MainUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.evletor.rfm.HostActivity;
import com.evletor.rfm.free.R;
import com.evletor.rfm.view.dialog.WarningDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

/** The preview's run button opens a file in another app, or warns that there is none. */
@RunWith(RobolectricTestRunner.class)
public class MainUiRunTest {
    @After
    public void close() { MainUi.close(); }

    @Test
    public void runOpensAnotherAppOrWarnsNoApp() throws Exception {
        File folder = dir("docs");
        file(folder, "n.txt", 4);
        file(folder, "x.zzq", 4);
        ComponentName viewer = new ComponentName("org.other", "org.other.View");
        ShadowPackageManager pm = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        // The filter needs the default category, the file scheme and text/plain together for an
        // implicit view intent on n.txt to match; x.zzq gets no match, as the assertions expect.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType("text/plain");
        pm.addIntentFilterForActivity(viewer, filter);
        HostActivity host = launch(folder.getPath());

        select(host, "n.txt");
        assertTrue(view(host, R.id.layoutPreviewPort).findViewById(R.id.imagePreviewPopupRun).performClick());
        settle(host);
        // getNextStartedActivity hands back the next recorded intent and removes it, so the later
        // null check sees only what the second run started.
        Intent run = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, run.getAction());
        assertEquals(Uri.fromFile(new File(folder, "n.txt")), run.getData());
        // The outgoing intent must also carry the boolean extra "extra_rfm" set to true.
        assertTrue(run.getBooleanExtra("extra_rfm", false));

        select(host, "x.zzq");
        assertTrue(view(host, R.id.layoutPreviewPort).findViewById(R.id.imagePreviewPopupRun).performClick());
        settle(host);
        // Nothing was started after the first intent was taken, so the missing app leads to a
        // dialog and not to a launch.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(dialog() instanceof WarningDialog);
        assertTrue(dialog().isShowing());
    }
}
