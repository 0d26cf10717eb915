package com.evletor.rfm.view.storage;

import static com.evletor.rfm.view.storage.MainUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.evletor.rfm.HostActivity;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.Favorites;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.view.menu.TopMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Home page's media tiles and its favorites grid, collapsible and switchable. */
@RunWith(RobolectricTestRunner.class)
public class MainUiHomeTest {
    @After
    public void close() { MainUi.close(); }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsTilesAndFavoritesGrid() throws Exception {
        Favorites.getInstance().add(RuntimeEnvironment.getApplication(), dir("liked").getPath());
        HostActivity host = launch(null);
        assertEquals(SideMenu.SectionType.HOME, storage(host).getMenuId());
        // The first Home load ever switches the top menu to the server page once.
        assertEquals(TopMenu.DataSource.SERVER, host.getSideMenuState().getMode());
        assertFalse(SettingsStore.getInstance().isFirstLaunch(host));

        // The recent files and apps parts load off the UI thread and the spinner goes away after.
        assertEquals(View.VISIBLE, view(host, R.id.layoutHomeRecent).getVisibility());
        assertEquals(View.VISIBLE, view(host, R.id.layoutHomeApplication).getVisibility());
        assertEquals(View.GONE, view(host, R.id.jsLayoutProgress).getVisibility());

        View video = view(host, R.id.layoutHomeVideo);
        assertEquals(host.getString(R.string.video), text(video, R.id.textHomeName));
        assertEquals("0", text(video, R.id.textHomeSize));
        View favorites = view(host, R.id.layoutHomeFavorite);
        assertEquals(View.VISIBLE, favorites.getVisibility());
        int count = ((HomeGridView) favorites.findViewById(R.id.homeGrid)).getAdapter().getCount();
        assertTrue(count > 0);
        assertEquals("" + count, text(favorites, R.id.textHomeSize));

        // The arrow collapses the grid and keeps that state; a second tap opens it again.
        View grid = favorites.findViewById(R.id.homeGrid);
        assertTrue(favorites.findViewById(R.id.imageHomeUp).performClick());
        assertEquals(View.GONE, grid.getVisibility());
        assertTrue(SettingsStore.getInstance().isHomeGridCollapsed(host, "1"));
        assertTrue(favorites.findViewById(R.id.imageHomeUp).performClick());
        assertEquals(View.VISIBLE, grid.getVisibility());

        // Switched off in the settings, the favorites part hides.
        SettingsStore.getInstance().setHomeFavoritesEnabled(host, false);
        LocalBroadcastManager.getInstance(host).sendBroadcast(new Intent("com.evletor.rfm.free.UPDATE_HOME_FAVORITES"));
        settle(host);
        assertEquals(View.GONE, view(host, R.id.layoutHomeFavorite).getVisibility());

        // A tile opens its section.
        assertTrue(video.findViewById(R.id.layoutHomeMedia).performClick());
        settle(host);
        assertEquals(SideMenu.SectionType.VIDEO, storage(host).getMenuId());
    }
}
