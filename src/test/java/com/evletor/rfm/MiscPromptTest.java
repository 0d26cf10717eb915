package com.evletor.rfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evletor.database.UsageTracker;
import com.evletor.log.AppInfo;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.FirebaseTracker;
import com.evletor.rfm.view.dialog.RateDialog;
import com.evletor.rfm.view.dialog.UpdateDialog;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/**
 * J17: the rate prompt after 5 launches (days since install: the host's install time is far back),
 * the upgrade prompt when the config's version_code is above the app's, and the banner slot with
 * the ad stand-in (no ad ever loads).
 */
@RunWith(RobolectricTestRunner.class)
public class MiscPromptTest extends MiscTestBase {

    @After
    public void configDefaults() {
        FirebaseTracker.getInstance().getRemoteConfig().setDefaults(R.xml.remote_config);
    }

    @Test
    public void ratePromptAfterFiveLaunchesAndEmptyBanner() throws Exception {
        for (int i = 0; i < 4; i++) UsageTracker.getInstance().incrementCount(app, "launch", (c, a, v) -> { });
        Activity main = startMain(); // the fifth launch
        await(() -> main.findViewById(R.id.layoutPrompt).isShown());
        assertEquals(app.getString(R.string.rate_this_app_please), ((TextView) main.findViewById(R.id.textPrompt)).getText().toString());

        main.findViewById(R.id.layoutPrompt).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate instanceof RateDialog);
        rate.findViewById(R.id.imageNo).performClick();
        idle(0);
        assertEquals(30 + UsageTracker.getInstance().daysSinceInstall(), SettingsStore.getInstance().getRefreshInterval(app, 5));

        ViewGroup banner = main.findViewById(R.id.layoutBanner);
        View ad = null;
        for (int i = 0; i < banner.getChildCount(); i++) if (banner.getChildAt(i) instanceof AdView) ad = banner.getChildAt(i);
        assertEquals(0, ((AdView) ad).getChildCount());
        idle(11000); // the banner loads 10 s after the session starts; the stand-in serves nothing
        assertFalse(main.findViewById(R.id.progressBanner) != null && main.findViewById(R.id.progressBanner).isShown());
        assertEquals(0, ((AdView) ad).getChildCount());
    }

    @Test
    public void upgradePromptWhenConfigNamesNewerVersion() throws Exception {
        FirebaseTracker.getInstance().getRemoteConfig().setDefaults(
                Collections.singletonMap("version_code", (Object) (AppInfo.getVersionCode() + 1)));
        Activity main = startMain();
        await(() -> main.findViewById(R.id.layoutPrompt).isShown());
        assertEquals(app.getString(R.string.upgrade_to_new_version), ((TextView) main.findViewById(R.id.textPrompt)).getText().toString());

        main.findViewById(R.id.layoutPrompt).performClick();
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update instanceof UpdateDialog);
        update.findViewById(R.id.imageYes).performClick();
        idle(0);
        assertFalse(SettingsStore.getInstance().isLegacyModeEnabled(app));
    }
}
