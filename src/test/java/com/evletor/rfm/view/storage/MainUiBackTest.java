package com.evletor.rfm.view.storage;

import static com.evletor.rfm.view.storage.MainUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evletor.rfm.HostActivity;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.view.drawer.SideMenuFragment;
import com.evletor.rfm.view.menu.TopMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Back closes the drawer, leaves the server page, climbs to the section root, then exits. */
@RunWith(RobolectricTestRunner.class)
public class MainUiBackTest {
    @After
    public void close() { MainUi.close(); }

    @Test
    public void backStepsUpThenExits() throws Exception {
        File inner = dir("outer/inner");
        HostActivity host = launch(null);
        // The first Home load opened the server page: back returns to MEMORY.
        assertEquals(TopMenu.DataSource.SERVER, host.getSideMenuState().getMode());
        host.onBackPressed();
        settle(host);
        assertEquals(TopMenu.DataSource.MEMORY, host.getSideMenuState().getMode());

        host.navigateTo(inner.getPath());
        settle(host);
        SideMenuFragment drawer = (SideMenuFragment) host.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        android.support.v4.widget.DrawerLayout layout = (android.support.v4.widget.DrawerLayout) view(host, R.id.drawer_layout);
        layout.openDrawer(drawer.getView(), false);
        settle(host);
        assertTrue(drawer.isDrawerOpen());
        // With the drawer open, back only starts closing it (the slide itself needs drawing).
        host.onBackPressed();
        settle(host);
        assertEquals(inner.getPath(), SideMenu.getInstance().getPath());
        layout.closeDrawer(drawer.getView(), false);
        assertFalse(drawer.isDrawerOpen());

        // Back climbs folder by folder up to the storage root, then leaves the app.
        host.onBackPressed();
        settle(host);
        assertEquals(inner.getParent(), SideMenu.getInstance().getPath());
        host.navigateTo(SideMenu.itemFor(SideMenu.SectionType.STORAGE).path);
        settle(host);
        assertTrue(SideMenu.getInstance().isAtDefault());
        assertFalse(host.isFinishing());
        host.onBackPressed();
        settle(host);
        assertTrue(host.isFinishing());
    }
}
