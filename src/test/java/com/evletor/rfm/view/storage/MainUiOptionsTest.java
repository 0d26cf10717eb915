/*
 * Checks that the storage option bar reorders, filters and switches the listing of a launched host
 * activity. The MainUi static helpers create the folder and files, start the activity and press
 * views, and MainUi.close runs after each test. After each option, names() reads the fragment's
 * current list adapter and turns it into one string that the assertions compare.
 */
package com.evletor.rfm.view.storage;

import static com.evletor.rfm.view.storage.MainUi.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.evletor.rfm.HostActivity;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AppSettings;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.SideMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Sort key and direction, hidden files, grid/list and album view rebuild the listing. */
@RunWith(RobolectricTestRunner.class)
public class MainUiOptionsTest {
    @After
    public void close() { MainUi.close(); }

    /**
     * Items of kind NULL are skipped so that only real entries count, and trim drops the last
     * space; for example, items a.txt and b.txt give "a.txt b.txt".
     */
    private static String names(HostActivity host) {
        StringBuilder names = new StringBuilder();
        StorageListAdapter list = storage(host).getListAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            Item item = (Item) list.getItem(i);
            if (item.kind != Item.Kind.NULL) names.append(item.getName()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void sortHiddenGridAndAlbumOptions() throws Exception {
        File top = dir("sorted");
        // b.txt is given 10 against a.txt's 300, so the size sort puts b.txt first, while .h.txt
        // starts with a dot and stays out of the listing until hidden files are shown.
        file(top, "a.txt", 300);
        file(top, "b.txt", 10);
        file(top, ".h.txt", 20);
        HostActivity host = launch(top.getPath());
        // The first listing is in name order and has no hidden file.
        assertEquals("a.txt b.txt", names(host));

        // The sort button opens the sort panel.
        click(host, R.id.imageOptionSort);
        assertEquals(View.VISIBLE, view(host, R.id.imageOptionSortSize).getVisibility());
        // The down arrow (the default here) sorts smallest first, the up arrow largest first.
        click(host, R.id.imageOptionSortSize);
        assertEquals("b.txt a.txt", names(host));
        click(host, R.id.imageOptionSortUp);
        assertEquals("a.txt b.txt", names(host));
        // Switching the key keeps the chosen direction: name with the up arrow lists b.txt before
        // a.txt.
        click(host, R.id.imageOptionSortName);
        assertEquals("b.txt a.txt", names(host));
        click(host, R.id.imageOptionSortDown);
        assertEquals("a.txt b.txt", names(host));

        // With hidden files on, ".h.txt" sorts ahead of "a.txt" in ascending name order.
        click(host, R.id.imageOptionHidden);
        assertEquals(".h.txt a.txt b.txt", names(host));

        click(host, R.id.imageOptionGrid);
        assertEquals(View.VISIBLE, view(host, R.id.gridStorage).getVisibility());
        assertEquals(View.GONE, view(host, R.id.listStorage).getVisibility());

        // Album view exists only in the media sections.
        assertEquals(View.GONE, view(host, R.id.imageOptionAlbum).getVisibility());
        host.navigateTo(SideMenu.itemFor(SideMenu.SectionType.VIDEO).path);
        settle(host);
        click(host, R.id.imageOptionSort);
        assertEquals(View.VISIBLE, view(host, R.id.imageOptionAlbum).getVisibility());
        // The stored album flag is read first, so the toggle assertion holds whatever its starting
        // value.
        boolean album = AppSettings.getInstance().readAlbumView(host, SideMenu.SectionType.VIDEO);
        // The fragment is kept so that the next assertion can show the album toggle puts a new one
        // in its place.
        ItemListener before = storage(host);
        click(host, R.id.imageOptionAlbum);
        assertEquals(!album, AppSettings.getInstance().readAlbumView(host, SideMenu.SectionType.VIDEO));
        assertEquals(false, before == storage(host));
    }
}
