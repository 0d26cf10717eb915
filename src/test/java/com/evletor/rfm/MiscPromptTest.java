package com.evletor.rfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.evletor.database.UsageTracker;
import com.evletor.log.AppInfo;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.rfm.view.dialog.RateDialog;
import com.evletor.rfm.view.dialog.UpdateDialog;
import com.evletor.rfm.view.storage.MainUi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rate prompt after 5 launches (days since install: the host's install time is far back),
 * the upgrade prompt when the config's version_code is above the app's, and the banner slot's
 * progress hidden once the ad stand-in has answered (no ad ever loads).
 */
@RunWith(RobolectricTestRunner.class)
public class MiscPromptTest extends MiscTestBase {

    @Test
    public void ratePromptAfterFiveLaunchesAndEmptyBanner() throws Exception {
        for (int i = 0; i < 4; i++) UsageTracker.getInstance().incrementCount(app, "launch", (c, a, v) -> { });
        Activity main = MainUi.launch(null); // the fifth launch
        await(() -> main.findViewById(R.id.layoutPrompt).isShown());
        assertEquals(app.getString(R.string.rate_this_app_please), ((TextView) main.findViewById(R.id.textPrompt)).getText().toString());

        main.findViewById(R.id.layoutPrompt).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate instanceof RateDialog);
        rate.findViewById(R.id.imageNo).performClick();
        idle(0);
        assertEquals(30 + UsageTracker.getInstance().daysSinceInstall(), SettingsStore.getInstance().getRatePromptDay(app, 5));

        assertTrue(main.findViewById(R.id.progressBanner).isShown());   // the banner slot waits for its ad
        idle(11000); // the banner loads 10 s after the session starts; the stand-in serves nothing
        assertFalse(main.findViewById(R.id.progressBanner).isShown());
    }

    @Test
    public void upgradePromptWhenConfigNamesNewerVersion() throws Exception {
        // an older install: the host's package manager holds a lower versionCode than the config's
        PackageInfo installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        installed.versionCode = AppInfo.getVersionCode() - 1;
        shadowOf(app.getPackageManager()).installPackage(installed);
        app.onCreate(); // the process starts again and reads its installed version
        Activity main = MainUi.launch(null);
        await(() -> main.findViewById(R.id.layoutPrompt).isShown());
        assertEquals(app.getString(R.string.upgrade_to_new_version), ((TextView) main.findViewById(R.id.textPrompt)).getText().toString());

        main.findViewById(R.id.layoutPrompt).performClick();
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update instanceof UpdateDialog);
        update.findViewById(R.id.imageYes).performClick();
        idle(0);
        assertFalse(SettingsStore.getInstance().isUpgradePromptEnabled(app));
    }
}
