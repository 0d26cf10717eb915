/*
 * Checks favourite and scan records against real folders in external storage. One test adds a
 * favourite with a trailing slash, finds it without one, lists it under an id-based hidden path,
 * and removes it by path. The other checks that names differing only by an underscore, another
 * character or letter case stay separate records.
 */
package com.evletor.rfm.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evletor.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemsRecordsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Creates the folder, so each record points at a real directory.
     */
    private File folder(String name) {
        File dir = new File(FileUtils.externalStorageDir, name);
        dir.mkdirs();
        return dir;
    }

    @Test
    public void favoriteFolderIsListedUnderItsRecordIdAndRemoved() {
        File dir = folder("fav");
        Favorites favorites = Favorites.getInstance();
        // The favourite is added with a trailing slash and looked up without one, so both forms
        // must name the same favourite.
        favorites.add(context, dir.getPath() + "/");
        assertTrue(favorites.isFavorite(context, dir.getPath()));

        List<Item> items = new ArrayList<>();
        List<FavoriteRecord> records = new ArrayList<>();
        // query fills the records list and the items list side by side, and the first record's id
        // ties the two together.
        favorites.query(context, records, items, false, true, "n", false, false);
        assertEquals(1, items.size());
        String id = records.get(0).item.itemId;
        // The listed item's hidden field is the FAVORITE section path followed by the record id.
        assertEquals(SideMenu.itemFor(SideMenu.SectionType.FAVORITE).path + id, items.get(0).hidden);
        assertEquals(dir.getPath(), favorites.findById(context, id).item.itemPath);

        favorites.remove(context, dir.getPath());
        assertFalse(favorites.isFavorite(context, dir.getPath()));
        // After removal, the id no longer resolves to a record.
        assertNull(favorites.findById(context, id));
    }

    @Test
    public void favoritesAndScanRowsMatchTheirPathExactly() {
        // The three names differ only at an underscore, another letter, or letter case, so each
        // row must be matched by its exact path.
        File other = folder("MyXDocs");
        File underscore = folder("My_Docs");
        File lower = folder("my_docs");
        Favorites favorites = Favorites.getInstance();
        for (File dir : new File[] {other, underscore, lower}) {
            favorites.add(context, dir.getPath());
        }
        assertTrue(paths(favorites).containsAll(Arrays.asList(other.getPath(), underscore.getPath(), lower.getPath())));
        List<String> scanned = new ArrayList<>();
        // Each favourite added above also has a scan record with the same path.
        for (ScanRecord record : ScanManager.getInstance().loadAll(context)) {
            scanned.add(record.item.path);
        }
        assertTrue(scanned.containsAll(Arrays.asList(other.getPath(), underscore.getPath(), lower.getPath())));

        // Removing My_Docs must leave MyXDocs and my_docs in place.
        favorites.remove(context, underscore.getPath());
        List<String> kept = paths(favorites);
        assertFalse(kept.contains(underscore.getPath()));
        assertTrue(kept.containsAll(Arrays.asList(other.getPath(), lower.getPath())));
    }

    private List<String> paths(Favorites favorites) {
        List<String> paths = new ArrayList<>();
        // Collects the itemPath of each favourite record that getFavorites returns.
        for (FavoriteRecord record : favorites.getFavorites(context, true, false, null)) {
            paths.add(record.item.itemPath);
        }
        return paths;
    }
}
