/*
 * Checks which folders RecentFilesCache keeps and lists. One test uses the shared instance from
 * StorageManager; the other fills a fresh cache and adds its newest folder again.
 */
package com.evletor.rfm.cache;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.item.Item;
import com.evletor.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemsRecentFilesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void onlyOwnTopLevelFoldersAreKeptOnceAndHiddenOnesOnlyWhenShown() {
        RecentFilesCache recent = StorageManager.getInstance().getFolders();
        File projects = new File(FileUtils.externalStorageDir, "Projects");
        File secret = new File(FileUtils.externalStorageDir, ".secret");
        File download = new File(FileUtils.externalStorageDir, "Download");
        File nested = new File(projects, "nested");
        for (File f : new File[] {projects, secret, download, nested}) {
            f.mkdirs();
            recent.addFile(context, f);
        }
        // Adding Projects a second time must not produce a second row.
        recent.addFile(context, projects);

        // Of the four folders, only Projects is listed with both flags false. Download and the
        // nested folder are not listed, and the hidden .secret is left out.
        List<Item> shown = recent.getRecentItems(false, false, "t");
        assertEquals(1, shown.size());
        assertEquals(projects, shown.get(0).getFile());
        assertEquals(projects.getPath(), shown.get(0).displayPath);
        // With the first flag true, .secret is listed as well, giving 2.
        assertEquals(2, recent.getRecentItems(true, false, "t").size());
    }

    @Test
    public void aFolderAddedAgainAfterTheListIsFullIsListedOnce() {
        RecentFilesCache recent = new RecentFilesCache();
        // Modification times one second apart, starting 100 s back, make recent10 the newest of
        // the eleven folders.
        long time = System.currentTimeMillis() - 100000;
        File newest = null;
        for (int i = 0; i < 11; i++) {
            newest = new File(FileUtils.externalStorageDir, "recent" + i);
            newest.mkdirs();
            newest.setLastModified(time + i * 1000);
            recent.addFile(context, newest);
        }
        // Re-adding the newest folder once the list is full must not leave two rows for it.
        recent.addFile(context, newest);

        int listed = 0;
        for (Item item : recent.getRecentItems(false, false, "t")) {
            if (newest.equals(item.getFile())) listed++;
        }
        assertEquals(1, listed);
    }
}
