package com.evletor.rfm.view.storage;

import static com.evletor.rfm.view.storage.MainUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evletor.rfm.HostActivity;
import com.evletor.rfm.free.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A tap selects one item, a long press adds to the selection, multi mode and select all. */
@RunWith(RobolectricTestRunner.class)
public class MainUiSelectTest {
    @After
    public void close() { MainUi.close(); }

    @Test
    public void selectOneMultiAndAll() throws Exception {
        File folder = dir("pick");
        file(folder, "a.txt", 1);
        file(folder, "b.txt", 2);
        file(folder, "c.txt", 3);
        HostActivity host = launch(folder.getPath());
        StorageListAdapter list = storage(host).getListAdapter();
        assertEquals(View.GONE, view(host, R.id.imageOptionCopy).getVisibility());

        // A tap selects that item alone; a second tap on it clears it.
        assertTrue(row(host, 0).performClick());
        settle(host);
        assertTrue(row(host, 1).performClick());
        settle(host);
        assertEquals(1, list.getSelectedCount());
        assertTrue(list.isChecked(1));
        assertEquals(View.VISIBLE, view(host, R.id.imageOptionCopy).getVisibility());
        assertTrue(row(host, 1).performClick());
        settle(host);
        assertEquals(0, list.getSelectedCount());

        // A long press adds to the selection.
        assertTrue(row(host, 0).performLongClick());
        assertTrue(row(host, 2).performLongClick());
        settle(host);
        assertEquals(2, list.getSelectedCount());

        // Multi mode: taps toggle; select all selects every file, a second time none.
        click(host, R.id.imageOptionMulti);
        assertEquals(View.VISIBLE, view(host, R.id.imageOptionAll).getVisibility());
        assertTrue(row(host, 1).performClick());
        settle(host);
        assertEquals(3, list.getSelectedCount());
        assertTrue(row(host, 1).performClick());
        settle(host);
        assertEquals(2, list.getSelectedCount());
        click(host, R.id.imageOptionAll);
        assertEquals(3, list.getSelectedCount());
        assertEquals("3", ((android.widget.TextView) view(host, R.id.textFooterFile)).getText().toString());
        click(host, R.id.imageOptionAll);
        assertEquals(0, list.getSelectedCount());
    }
}
