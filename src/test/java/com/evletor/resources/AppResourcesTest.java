/*
 * Runs under Robolectric with a plain Application and makes two passes. The first pass compares
 * each number pinned in AppResources with the generated R constant. The second asks the runtime
 * resource table which entry name each pinned number resolves to.
 */
package com.evletor.resources;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.evletor.rfm.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * AppResources names resources by number; res/values/public.xml pins them. Fails when a number
 * drifts from the linked resource of that name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppResourcesTest {

    @Test
    public void pinnedNumbersNameTheirResources() {
        // assertEquals takes the R constant as the expected value, so a failure prints the correct
        // number next to the pinned one.
        assertEquals(R.string.href_blank, AppResources.ResourceIds.href_blank);
        assertEquals(R.string.href_market, AppResources.ResourceIds.href_market);
        assertEquals(R.string.href_store, AppResources.ResourceIds.href_store);
        assertEquals(R.string.jsProgress, AppResources.ResourceIds.jsProgress);
        assertEquals(R.id.jsLayoutProgress, AppResources.ProgressIds.jsLayoutProgress);
        assertEquals(R.id.jsImageProgress, AppResources.ProgressIds.jsImageProgress);

        // The resource table is loaded from the built resources, so this pass checks the numbers
        // against what is really linked.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("href_blank", res.getResourceEntryName(AppResources.ResourceIds.href_blank));
        assertEquals("href_market", res.getResourceEntryName(AppResources.ResourceIds.href_market));
        assertEquals("href_store", res.getResourceEntryName(AppResources.ResourceIds.href_store));
        assertEquals("jsProgress", res.getResourceEntryName(AppResources.ResourceIds.jsProgress));
        assertEquals("jsLayoutProgress", res.getResourceEntryName(AppResources.ProgressIds.jsLayoutProgress));
        assertEquals("jsImageProgress", res.getResourceEntryName(AppResources.ProgressIds.jsImageProgress));
    }
}
