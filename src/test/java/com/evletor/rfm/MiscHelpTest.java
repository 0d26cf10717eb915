/*
 * Checks the help screen reached from the info window's help icon. The icon only records an
 * activity start, so MiscTestBase.start builds and sets up that activity from the intent. Moving
 * the pager to the last of its three pages must update the toolbar title and the page dots, and
 * the home item must finish the activity.
 */
package com.evletor.rfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evletor.rfm.free.R;
import com.evletor.rfm.view.storage.MainUi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The info window's help icon opens the three help pages; paging moves title and dot; home closes. */
@RunWith(RobolectricTestRunner.class)
public class MiscHelpTest extends MiscTestBase {

    @Test
    public void helpIconOpensThreePagesWithTitleAndDots() throws Exception {
        Activity main = MainUi.launch(null);
        main.findViewById(R.id.imageMenuHelp).performClick();
        // Robolectric records the intent instead of launching it; start(intent) runs it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity help = start(intent);

        ViewPager pager = help.findViewById(R.id.viewpager);
        Toolbar toolbar = help.findViewById(R.id.toolbar);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(help.getString(R.string.help_0), toolbar.getTitle().toString());

        pager.setCurrentItem(2);
        // Runs the page-change callbacks posted by setCurrentItem before the title is read.
        idle(0);
        assertEquals(help.getString(R.string.help_2), toolbar.getTitle().toString());
        // The dot of the current page (index 2) is the filled circle while the others, such as
        // index 0, use the outline.
        assertEquals(R.drawable.ic_checkbox_blank_circle_white_24dp,
                shadowOf(((android.widget.ImageView) help.findViewById(R.id.image2)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_checkbox_blank_circle_outline_white_24dp,
                shadowOf(((android.widget.ImageView) help.findViewById(R.id.image0)).getDrawable()).getCreatedFromResId());

        // The home item is delivered directly, as the toolbar's up arrow would deliver it.
        help.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(help.isFinishing());
    }
}
