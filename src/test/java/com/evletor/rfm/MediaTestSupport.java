package com.evletor.rfm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Media files for the tests and a drain of the app's loopers (main plus its worker threads). */
public final class MediaTestSupport {
    private MediaTestSupport() {
    }

    /** A file Robolectric's MediaPlayer knows, with the given duration. */
    public static File mediaFile(Context context, File dir, String name, int durationMs) throws IOException {
        File file = new File(dir, name);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(file)), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), info);
        return file;
    }

    public static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 1600);
    }

    /** Runs everything queued on the main looper and the app's worker loopers until all are idle. */
    public static void drain() {
        for (int i = 0; i < 30 && !(i > 1 && allIdle()); i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (RuntimeException ignored) {
                        // a worker that quit meanwhile
                    }
                }
            }
            // Tasks due now, one by one: a running animation (e.g. a list's smooth scroll) keeps the
            // main looper busy forever, as Robolectric's vsync moves the clock on every frame.
            for (int n = 0; n < 50 && !shadowOf(Looper.getMainLooper()).isIdle(); n++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    private static boolean allIdle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                return false;
            }
        }
        return true;
    }

    /** The singletons keep the context (and receivers) of the test that made them; each test starts anew. */
    public static void resetSingletons() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[]{PlayerInstance.class, PopupInstance.class,
                android.support.v4.content.LocalBroadcastManager.class}) {
            java.lang.reflect.Field field = type.getDeclaredField(
                    type.getSimpleName().equals("LocalBroadcastManager") ? "mInstance" : "instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
