package com.evletor.rfm.view.storage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.evletor.js.JsHandler;
import com.evletor.rfm.HostActivity;
import com.evletor.rfm.export.IntroActivityFree;
import com.evletor.rfm.export.MainActivityFree;
import com.evletor.rfm.free.R;
import com.evletor.util.FileUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Test helper: starts the app as the launcher does and lets its queues run. */
public final class MainUi {
    private MainUi() {}

    private static ActivityController<MainActivityFree> last;

    /** Launcher start: IntroActivityFree runs MainController.setUp, then opens MainActivityFree. */
    public static HostActivity launch(String extraPath) throws Exception {
        // A phone-sized screen, so a listing keeps room beside the preview panel.
        RuntimeEnvironment.setQualifiers("w411dp-h891dp");
        Application app = RuntimeEnvironment.getApplication();
        FileUtils.externalStorageDir.mkdirs();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extraPath != null) intent.putExtra("extra_path", extraPath);
        Robolectric.buildActivity(IntroActivityFree.class, intent).setup();
        final Intent[] main = new Intent[1];
        waitFor(null, () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(MainActivityFree.class.getName())) {
                main[0] = next;
            }
            return main[0] != null;
        });
        last = Robolectric.buildActivity(MainActivityFree.class, main[0]).setup();
        HostActivity host = last.get();
        settle(host);
        return host;
    }

    /** Ends the screen the test started, as leaving the app does. */
    public static void close() {
        if (last != null) last.pause().stop().destroy();
        last = null;
    }

    /** Runs the main looper and both workers until each is drained a few times over. */
    static void settle(HostActivity host) throws InterruptedException {
        for (int round = 0; round < 4; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (host != null) {
                drain(host.getWorkerOne());
                drain(host.getWorkerTwo());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drain(JsHandler worker) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        if (worker.post(latch::countDown)) latch.await(10, TimeUnit.SECONDS);
    }

    /** Waits (up to 15 s) for work on other threads, such as file operations, to show. */
    static void waitFor(HostActivity host, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            settle(host);
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Lets delayed posts and animations (card show/hide) move on.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static ItemListener storage(HostActivity host) {
        return host.getStorageFragment();
    }

    static View view(HostActivity host, int id) {
        return host.findViewById(id);
    }

    static void click(HostActivity host, int id) throws InterruptedException {
        assertTrue(view(host, id).performClick());
        settle(host);
    }

    /** The row view the list shows for a position, clicked as the user taps it. */
    static View row(HostActivity host, int position) {
        View list = view(host, R.id.listStorage).getVisibility() == View.VISIBLE
                ? view(host, R.id.listStorage) : view(host, R.id.gridStorage);
        return storage(host).getListAdapter().getView(position, null, (android.view.ViewGroup) list)
                .findViewById(R.id.layoutEffect);
    }

    /** The listing position of the item with this name. */
    static int position(HostActivity host, String name) {
        StorageListAdapter list = storage(host).getListAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((com.evletor.rfm.item.Item) list.getItem(i)).getName())) return i;
        }
        throw new AssertionError(name + " not listed");
    }

    static android.app.Dialog dialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Taps the middle (confirm) button of the dialog on top. */
    static void confirm(HostActivity host) throws InterruptedException {
        assertTrue(dialog().findViewById(R.id.imageBottom2).performClick());
        settle(host);
    }

    static void select(HostActivity host, String name) throws InterruptedException {
        assertTrue(row(host, position(host, name)).performClick());
        settle(host);
    }

    static File dir(String path) {
        File dir = new File(FileUtils.externalStorageDir, path);
        dir.mkdirs();
        return dir;
    }

    static File file(File dir, String name, int size) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }
}
