/*
 * Builds the launcher activity from the package's own launch intent with an extra_path added. It
 * then idles the main looper until that activity starts the next one. The test checks that the
 * next activity is MainActivityFree and carries the same extra, that setup loaded a palette and a
 * locale, and that the document root holds the login page.
 */
package com.evletor.rfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evletor.rfm.cache2.DocRoot;
import com.evletor.rfm.export.MainActivityFree;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.LocaleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher's intent starts IntroActivityFree, MainController.setUp sets the app up, MainActivityFree follows. */
@RunWith(RobolectricTestRunner.class)
public class StartLaunchTest {

    @Test
    public void launcherIntentSetsUpAndHandsOverToMainScreenWithExtraPath() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("extra_path", "/sdcard/Download");
        // The activity class comes from the launch intent, so the test follows whatever activity
        // the manifest names as launcher.
        Activity intro = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();

        // Polls up to 500 times with 20 ms sleeps, about ten seconds in all, so work on other
        // threads can post back to the looper. If nothing starts, next stays null.
        Intent next = null;
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(intro).getNextStartedActivity();
        }

        assertEquals(MainActivityFree.class.getName(), next.getComponent().getClassName());
        assertEquals("/sdcard/Download", next.getStringExtra("extra_path"));
        assertNotNull(ColorScheme.getInstance().getPalette());
        assertNotNull(LocaleManager.getInstance().getCurrent());
        assertTrue(DocRoot.getDocFile(app, "/html/login.html").isFile());
    }
}
