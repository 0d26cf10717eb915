/*
 * Exercises the navigation drawer's list. One test taps every section row in turn and checks that
 * SideMenu, a new storage fragment and the Home-or-listing views all follow. The other opens
 * Recent and lays out its list. It then taps a row that was drawn before a settings change made
 * the list reload, with the worker held by latches so the reload is done before the main thread is
 * told about it.
 */
package com.evletor.rfm.view.storage;

import static com.evletor.rfm.view.storage.MainUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.evletor.rfm.HostActivity;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.SideMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Every drawer section rebuilds the storage fragment for that section; a reload keeps the shown
 * rows until the list is told.
 */
@RunWith(RobolectricTestRunner.class)
public class MainUiDrawerTest {
    @After
    public void close() { MainUi.close(); }

    @Test
    public void eachDrawerRowOpensItsSection() throws Exception {
        HostActivity host = launch(null);
        ListView rows = host.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)
                .getView().findViewById(R.id.list);
        // There is one row per SectionType, so a row's position equals its section's ordinal,
        // which the loop passes as both position and id.
        assertEquals(SideMenu.SectionType.values().length, rows.getAdapter().getCount());
        for (SideMenu.SectionType section : SideMenu.SectionType.values()) {
            ItemListener before = storage(host);
            // ListView.performItemClick with a null view goes straight to the drawer's item
            // listener without needing drawn rows.
            rows.performItemClick(null, section.ordinal(), section.ordinal());
            settle(host);
            assertEquals(section, SideMenu.getInstance().getSection());
            assertEquals(section, storage(host).getMenuId());
            // Compared by identity, so a section only passes if a new fragment replaced the
            // previous one.
            assertNotSame(before, storage(host));
            // Home shows its page; every other section its listing.
            boolean home = section == SideMenu.SectionType.HOME;
            assertEquals(home, view(host, R.id.layoutHomePage).getVisibility() == View.VISIBLE);
            assertEquals(!home, view(host, R.id.listStorage).getVisibility() == View.VISIBLE
                    || view(host, R.id.gridStorage).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void aTapOnARecentRowWhileTheListReloadsOpensThatRow() throws Exception {
        HostActivity host = launch(null);
        File folder = new File(com.evletor.util.FileUtils.externalStorageDir, "Recent1");
        folder.mkdirs();
        // Adding the folder to the storage manager's folder list gives Recent a row to show.
        StorageManager.getInstance().getFolders().addFile(host, folder);
        ListView rows = host.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)
                .getView().findViewById(R.id.list);
        int recent = SideMenu.SectionType.RECENT.ordinal();
        rows.performItemClick(null, recent, recent);
        settle(host);
        ListView list = (ListView) view(host, R.id.listStorage);
        // A ListView makes its child views only during layout, so it is measured at 400 by 800 and
        // laid out before row 0 is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        // This view comes from the layout made before the reload, and it still shows the folder
        // after the adapter is emptied.
        View shown = list.getChildAt(0).findViewById(R.id.layoutEffect);

        // Recent files turned off in the settings: the list reloads empty on the worker, and the
        // shown row is tapped before the main thread has run the list's notice.
        CountDownLatch posted = new CountDownLatch(1);
        // While this task waits on posted, work queued after it on the worker cannot run, if the
        // worker runs its tasks one after another.
        host.getWorkerOne().post(() -> {
            try {
                // The ten-second limit keeps a failed run from holding the worker forever; an
                // interrupt is rethrown unchecked because a Runnable cannot throw checked
                // exceptions.
                posted.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        SettingsStore.getInstance().setHomeRecentFilesEnabled(host, false);
        android.support.v4.content.LocalBroadcastManager.getInstance(host)
                .sendBroadcast(new Intent("com.evletor.rfm.free.UPDATE_HOME_RECENT_FILES"));
        // Idling the main looper delivers the broadcast, so its handling can queue the reload on
        // the held worker.
        shadowOf(Looper.getMainLooper()).idle();
        posted.countDown();
        CountDownLatch loaded = new CountDownLatch(1);
        // This task counts down only after the worker has passed everything queued before it, so
        // the await shows the reload ran; the main looper is not idled again, so the list's notice
        // is still pending at the tap.
        host.getWorkerOne().post(loaded::countDown);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        assertTrue(shown.performClick());
        settle(host);
        // The stale row still opens the folder it showed.
        assertEquals(folder.getPath(), SideMenu.getInstance().getPath());
    }
}
