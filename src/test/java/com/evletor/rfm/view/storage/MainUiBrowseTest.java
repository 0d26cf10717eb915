/*
 * Drives a folder listing end to end: the MainUi helpers make folders and files, launch the host
 * on a path and let it settle, and each step checks the storage fragment's adapter, the footer
 * counts, the path bar and SideMenu's current path. One test goes into a subfolder, back up, out
 * through a crumb, and then makes a folder through the new-folder slot. The other gives the folder
 * dialog names that must be refused. MainUi.close runs after each test.
 */
package com.evletor.rfm.view.storage;

import static com.evletor.rfm.view.storage.MainUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evletor.rfm.HostActivity;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.view.dialog.AddFolderDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** A folder listing with its path bar, footer and new-folder slot. */
@RunWith(RobolectricTestRunner.class)
public class MainUiBrowseTest {
    /**
     * JUnit runs this after every test, whether it passed or failed.
     */
    @After
    public void close() { MainUi.close(); }

    @Test
    public void browsesFoldersWithPathBarFooterAndNewFolder() throws Exception {
        File top = dir("top");
        dir("top/sub");
        file(top, "a.txt", 1500);
        HostActivity host = launch(top.getPath());
        assertEquals(SideMenu.SectionType.STORAGE, storage(host).getMenuId());

        // The listing by name, then the new-folder slot.
        StorageListAdapter list = storage(host).getListAdapter();
        // Three rows for one file and one folder: the third is the Item.Kind.NULL slot that later
        // opens the new-folder dialog, so here the count is the folder's entries plus one.
        assertEquals(3, list.getCount());
        assertEquals("a.txt", ((Item) list.getItem(0)).getName());
        assertEquals("sub", ((Item) list.getItem(1)).getName());
        assertEquals(Item.Kind.NULL, ((Item) list.getItem(2)).kind);
        // Folders and files are counted apart: sub gives the folder count 1 and a.txt the file
        // count 1; the NULL slot is in neither.
        assertEquals("1", ((TextView) view(host, R.id.textFooterFolder)).getText().toString());
        assertEquals("1", ((TextView) view(host, R.id.textFooterFile)).getText().toString());

        // The path bar ends with the folder's name; a tap on the folder row opens it.
        LinearLayout crumbs = (LinearLayout) view(host, R.id.viewPath);
        assertEquals("/top", ((TextView) crumbs.getChildAt(crumbs.getChildCount() - 1)).getText().toString());
        // Row 1 is sub, since a.txt takes row 0 in the listing above.
        assertTrue(row(host, 1).performClick());
        settle(host);
        assertEquals(new File(top, "sub").getPath(), SideMenu.getInstance().getPath());

        // Up goes back to the parent; a crumb opens its own path.
        click(host, R.id.imageOptionBackward);
        assertEquals(top.getPath(), SideMenu.getInstance().getPath());
        crumbs = (LinearLayout) view(host, R.id.viewPath);
        // The second-to-last crumb stands for top's parent, so a tap on it moves the path up one
        // level.
        assertTrue(crumbs.getChildAt(crumbs.getChildCount() - 2).performClick());
        settle(host);
        assertEquals(top.getParent(), SideMenu.getInstance().getPath());
        // Going back to top puts the new-folder slot at row 2 again.
        host.navigateTo(top.getPath());
        settle(host);

        // The new-folder slot makes a folder and the listing is rebuilt with it.
        assertTrue(row(host, 2).performClick());
        settle(host);
        AddFolderDialog dialog = (AddFolderDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.editText);
        name.setText("made");
        // The keyboard's Done action is sent instead of a button tap, so Done alone has to confirm
        // the dialog.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(host);
        assertTrue(dialog.isConfirmed());
        assertTrue(new File(top, "made").isDirectory());
        // Four rows: a.txt, sub, made and the slot; the higher count shows the listing was rebuilt
        // after the folder was made.
        assertEquals(4, storage(host).getListAdapter().getCount());
    }

    @Test
    public void anEmptyOrExistingFolderNameMakesNothing() throws Exception {
        File top = dir("top2");
        dir("top2/sub");
        HostActivity host = launch(top.getPath());
        // With only sub in top2, the rows are sub and the slot, so the slot is row 1; an empty
        // name and the name of the existing sub are each tried in turn.
        for (String bad : new String[] {"", "sub"}) {
            // Kept for an identity check after the dialog closes, since a reload would put a
            // different fragment in its place.
            ItemListener before = storage(host);
            assertTrue(row(host, 1).performClick());
            settle(host);
            AddFolderDialog dialog = (AddFolderDialog) ShadowDialog.getLatestDialog();
            EditText name = dialog.findViewById(R.id.editText);
            name.setText(bad);
            name.onEditorAction(EditorInfo.IME_ACTION_DONE);
            settle(host);
            // The dialog closes but reports not confirmed, which is what marks a refused name
            // apart from an accepted one.
            assertFalse(dialog.isShowing());
            assertFalse(dialog.isConfirmed());
            // No reload: the same fragment and the same two rows.
            assertTrue(before == storage(host));
            assertEquals(2, storage(host).getListAdapter().getCount());
        }
    }
}
