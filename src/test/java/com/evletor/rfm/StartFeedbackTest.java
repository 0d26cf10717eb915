/*
 * Checks that the feedback row in the settings dialog starts a mail intent. The test first
 * registers a mail activity whose filter accepts ACTION_SENDTO with the mailto scheme. It then
 * launches the main screen through MainUi and taps the settings image and the feedback row.
 * Finally it checks the started intent: its action, its data string, and the first EXTRA_EMAIL
 * address, which must equal R.string.mailto.
 */
package com.evletor.rfm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.evletor.rfm.free.R;
import com.evletor.rfm.view.storage.MainUi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings dialog's feedback row opens a mail app through EmailUtil. */
@RunWith(RobolectricTestRunner.class)
public class StartFeedbackTest extends MiscTestBase {

    @Test
    public void feedbackRowOpensMailAppAddressedToTheApp() throws Exception {
        // Both the activity and its SENDTO filter are added, so that a mailto intent can resolve
        // to it.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);

        Activity main = MainUi.launch(null);

        // Opens the settings dialog; option_info_3 is the feedback row in that dialog.
        main.findViewById(R.id.imageMenuSetting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.option_info_3).performClick();

        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:", sent.getDataString());
        assertEquals(app.getString(R.string.mailto), sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
