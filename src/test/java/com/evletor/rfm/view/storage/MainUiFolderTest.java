/*
 * Checks the path bar's two buttons for a storage folder. The favorite button toggles the folder
 * in Favorites, and the share button opens a ShareDialog whose answers then show in the Favorites
 * and Share listings.
 */
package com.evletor.rfm.view.storage;

import static com.evletor.rfm.view.storage.MainUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.evletor.rfm.HostActivity;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.Favorites;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.view.dialog.ShareDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The path bar's favorite and share buttons for the current folder. */
@RunWith(RobolectricTestRunner.class)
public class MainUiFolderTest {
    @After
    public void close() { MainUi.close(); }

    @Test
    public void favoriteAndShareTheCurrentFolder() throws Exception {
        File folder = dir("kept");
        HostActivity host = launch(folder.getPath());

        // Three taps turn it on, off, then on, so the folder is still a favorite for the Favorites
        // listing checked below.
        click(host, R.id.imagePathFavorite);
        assertTrue(Favorites.getInstance().isFavorite(host, folder.getPath()));
        click(host, R.id.imagePathFavorite);
        assertFalse(Favorites.getInstance().isFavorite(host, folder.getPath()));
        click(host, R.id.imagePathFavorite);

        // Share: the key and the upload letter given in the dialog are stored with the folder.
        click(host, R.id.imagePathShare);
        ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        // image1 is the dialog's upload option; Done in the key field then closes the dialog.
        assertTrue(dialog.findViewById(R.id.image1).performClick());
        EditText key = dialog.findViewById(R.id.editText);
        key.setText("k1");
        key.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(host);
        // The selection is compared as a whole string, so any change to its form breaks this
        // check.
        assertEquals("uxxxx", dialog.getSelection());

        host.navigateTo(SideMenu.itemFor(SideMenu.SectionType.FAVORITE).path);
        settle(host);
        // Looking up kept in the Favorites section shows the third favorite tap was kept.
        position(host, "kept");

        host.navigateTo(SideMenu.itemFor(SideMenu.SectionType.SHARE).path);
        settle(host);
        View row = row(host, position(host, "kept")).getRootView();
        // In kept's row, image1 is shown and image2 is invisible, matching the single option
        // tapped in the dialog.
        assertEquals(View.VISIBLE, row.findViewById(R.id.image1).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.image2).getVisibility());
    }
}
