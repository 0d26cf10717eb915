package com.evletor.rfm.view.storage;

import static com.evletor.rfm.view.storage.MainUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.view.View;
import android.widget.ListView;

import com.evletor.rfm.HostActivity;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.SideMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every drawer section rebuilds the storage fragment for that section. */
@RunWith(RobolectricTestRunner.class)
public class MainUiDrawerTest {
    @After
    public void close() { MainUi.close(); }

    @Test
    public void eachDrawerRowOpensItsSection() throws Exception {
        HostActivity host = launch(null);
        ListView rows = host.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)
                .getView().findViewById(R.id.list);
        assertEquals(SideMenu.SectionType.values().length, rows.getAdapter().getCount());
        for (SideMenu.SectionType section : SideMenu.SectionType.values()) {
            ItemListener before = storage(host);
            rows.performItemClick(null, section.ordinal(), section.ordinal());
            settle(host);
            assertEquals(section, SideMenu.getInstance().getSection());
            assertEquals(section, storage(host).getMenuId());
            assertNotSame(before, storage(host));
            // Home shows its page; every other section its listing.
            boolean home = section == SideMenu.SectionType.HOME;
            assertEquals(home, view(host, R.id.layoutHomePage).getVisibility() == View.VISIBLE);
            assertEquals(!home, view(host, R.id.listStorage).getVisibility() == View.VISIBLE
                    || view(host, R.id.gridStorage).getVisibility() == View.VISIBLE);
        }
    }
}
