/*
 * Exercises the free popup viewer and its service under Robolectric. setUp fills a fake media
 * store, registered for the media authority, with two hour-long audio files and two 40x30 PNG
 * images in an external Popup folder, then launches the main UI on that folder. openPopup
 * long-taps every file row, presses the popup footer button and builds PopupActivityFree from the
 * recorded activity intent, so each test starts from a popup over the whole folder. Notification
 * buttons are reached by looking up the registered PendingIntent by request code, passing its
 * intent to MainReceiverFree and delivering the started service intent by hand.
 */
package com.evletor.rfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.rfm.export.MainReceiverFree;
import com.evletor.rfm.export.PopupActivityFree;
import com.evletor.rfm.export.PopupServiceFree;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AppSettings;
import com.evletor.rfm.item.PopupList;
import com.evletor.rfm.view.player.PlayManager;
import com.evletor.rfm.view.storage.ItemListener;
import com.evletor.rfm.view.storage.MainUi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** The popup viewer opened on a selection, and the popup service's notification buttons. */
@RunWith(RobolectricTestRunner.class)
public class PopupActivityTest {
    /**
     * One hour in milliseconds, passed to mediaFile and FakeMediaStore.add and given as the
     * duration in the shadow player's MediaInfo.
     */
    private static final int HOUR = 3600000;
    private final Application app = RuntimeEnvironment.getApplication();
    private HostActivity main;
    private File dir;

    @Before
    public void setUp() throws Exception {
        MediaTestSupport.resetSingletons();
        FakeMediaStore.clear();
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        dir = new File(android.os.Environment.getExternalStorageDirectory(), "Popup");
        for (String name : new String[]{"a.mp3", "b.mp3"}) {
            // Each audio row's id forms the content URI the popup plays, and the shadow player
            // gets a MediaInfo for exactly that URI, with an hour's duration and no preparation
            // delay.
            long id = FakeMediaStore.add(MediaTestSupport.mediaFile(app, dir, name, HOUR), "audio/mpeg", 2, HOUR);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                    Uri.parse("content://media/external/audio/media/" + id)), new ShadowMediaPlayer.MediaInfo(HOUR, 0));
        }
        for (String name : new String[]{"c.png", "d.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                // Real 40x30 PNGs are written so a full page decodes the image itself, while
                // thumbnails come from the 20x20 stub set below; the two sizes let the test tell
                // them apart.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            FakeMediaStore.add(new File(dir, name), "image/png", 1, 0);
        }
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        // The main UI is launched only after the files and store rows exist, so its listing shows
        // all four; the text-page test relaunches it for the same reason.
        main = MainUi.launch(dir.getPath());
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        MainUi.close();
        MediaTestSupport.resetSingletons();
    }

    /** Selects every file of the folder (long taps) and taps the popup button under the list. */
    private ActivityController<PopupActivityFree> openPopup() {
        // Rows whose item has no file are skipped, so only real files are selected; the long
        // clicks pass null views and id 0, leaving the position as the only argument with a value.
        ItemListener list = main.getStorageFragment();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            if (((com.evletor.rfm.item.Item) list.getListAdapter().getItem(i)).getFile() != null) {
                list.onItemLongClick(null, null, i, 0);
            }
        }
        MediaTestSupport.drain();
        main.findViewById(R.id.imagePreviewPopupFooter).performClick();
        MediaTestSupport.drain();
        // The footer button's startActivity is only recorded, so the popup is built from that
        // intent and laid out before its pages and thumbnail holders are queried.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupActivityFree.class.getName(), intent.getComponent().getClassName());
        ActivityController<PopupActivityFree> popup = Robolectric.buildActivity(PopupActivityFree.class, intent).setup();
        MediaTestSupport.layout(popup.get());
        MediaTestSupport.drain();
        return popup;
    }

    private static View page(PopupActivityFree activity, int position) {
        // Pages are found among the fragment manager's fragments by their position argument, so
        // only pages the pager currently holds can be found; any other position ends in the
        // AssertionError.
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("position") == position) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + position);
    }

    /** The size of the bitmap an image view shows. */
    private static String size(ImageView view) {
        // The view must hold a BitmapDrawable; c.png's page gives 40x30 and a stubbed thumbnail
        // 20x20.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private PendingIntent button(int requestCode) {
        // FLAG_NO_CREATE finds only a button the notification registered with this request code
        // and the POPUP_NOTIFICATION_EVENT action; otherwise it returns null and tap fails on it.
        return PendingIntent.getBroadcast(app, requestCode, new Intent(app, MainReceiverFree.class)
                .setAction("com.evletor.rfm.free.POPUP_NOTIFICATION_EVENT"), PendingIntent.FLAG_NO_CREATE);
    }

    /** A notification button: through MainReceiverFree to the service it starts. */
    private void tap(PendingIntent button, ServiceController<PopupServiceFree> service) {
        new MainReceiverFree().onReceive(app, shadowOf(button).getSavedIntent());
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        MediaTestSupport.drain();
    }

    @Test
    public void pagesThumbnailsFullscreenSlideshowAndServiceButtons() {
        ActivityController<PopupActivityFree> popup = openPopup();
        PopupActivityFree activity = popup.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        RecyclerView strip = activity.findViewById(R.id.recycler);
        // Four files were selected, so pager and strip each hold four entries, in the order a.mp3,
        // b.mp3, c.png, d.png that later checks rely on.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, strip.getAdapter().getItemCount());

        pager.setCurrentItem(2);                                   // paging
        MediaTestSupport.drain();
        // The footer shows the file name without its extension.
        assertEquals("c", ((TextView) activity.findViewById(R.id.textFooterName)).getText().toString());
        assertEquals("40x30", size(page(activity, 2).findViewById(R.id.image)));   // c.png itself
        assertEquals("20x20", size(strip.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imageGrid)));
        strip.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.layoutGrid).performClick();
        assertEquals(3, pager.getCurrentItem());                   // thumbnail jumps there

        activity.findViewById(R.id.imageFullscreen).performClick();
        // The mask isolates the SYSTEM_UI_FLAG_FULLSCREEN bit, which the fullscreen button must
        // have set on the decor view.
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        activity.findViewById(R.id.layout6).performClick();        // slideshow: 5 s a page
        assertEquals("5", ((TextView) activity.findViewById(R.id.text3)).getText().toString());
        // Six seconds of main-looper time cover one 5 s step; from page 3, the last, the slideshow
        // wraps to page 0.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(0, pager.getCurrentItem());                   // past the last page: the first
        activity.findViewById(R.id.layout6).performClick();        // 10 s
        activity.findViewById(R.id.layout6).performClick();        // off
        assertEquals("", ((TextView) activity.findViewById(R.id.text3)).getText().toString());

        // Page 0 is a.mp3: play it, then turn background play on, which posts the notification.
        MediaTestSupport.layout(activity);
        MediaTestSupport.drain();
        View page = page(activity, 0);
        // The play circle's service start is only recorded, so PopupServiceFree is built here from
        // that intent with start id 1.
        page.findViewById(R.id.imagePlayCircle).performClick();
        ServiceController<PopupServiceFree> service =
                Robolectric.buildService(PopupServiceFree.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        MediaTestSupport.drain();
        PlayManager player = PopupInstance.getInstance(app).getPlayer();
        assertTrue(player.isPlaying());
        page.findViewById(R.id.image5).performClick();
        MediaTestSupport.drain();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // The playlist's hintId, shadowId, padId and dividerId fields serve as the notification
        // buttons' request codes.
        PopupList list = PopupInstance.getInstance(app).getPlayList();
        tap(button(list.hintId), service);                         // next
        assertEquals("b.mp3", player.getCurrentItem().getFile().getName());
        assertTrue(player.isPlaying());
        tap(button(list.shadowId), service);                       // previous
        assertEquals("a.mp3", player.getCurrentItem().getFile().getName());
        AppSettings.RepeatMode repeat = PopupInstance.getInstance(app).getRepeatMode();
        tap(button(list.padId), service);                          // repeat mode
        // Only a change of repeat mode is checked, not which mode follows.
        assertNotEquals(repeat, PopupInstance.getInstance(app).getRepeatMode());
        tap(button(list.dividerId), service);                      // sleep timer: one hour
        assertEquals(AppSettings.Level.LEVEL_1, PopupInstance.getInstance(app).getTimerLevel());

        // An item that no longer exists: the next button skips it without playing anything.
        new File(dir, "b.mp3").delete();
        // b.mp3 stays listed in the fake store but is gone from disk, so the next button lands on
        // a missing file.
        tap(button(list.hintId), service);
        assertFalse(player.isPlaying());
        popup.pause().stop().destroy();
    }

    /**
     * Every event uses time 0 and point (10, 10), so the sequences below differ only in their
     * actions; the MOVE covers no distance.
     */
    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    @Test
    public void aScrollAfterACancelledTouchIsNoTapOnATextPage() throws Exception {
        // A text file joins the folder and the main UI is relaunched so its listing includes it;
        // the test expects it as page 4.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "e.txt"))) {
            out.write("hello".getBytes());
        }
        MainUi.close();
        main = MainUi.launch(dir.getPath());
        ActivityController<PopupActivityFree> popup = openPopup();
        PopupActivityFree activity = popup.get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(4);
        MediaTestSupport.drain();
        View web = page(activity, 4).findViewById(R.id.webView);
        View header = activity.findViewById(R.id.layout1);
        // The header's starting visibility is kept so each check only asks whether it changed.
        int shown = header.getVisibility();

        touch(web, MotionEvent.ACTION_DOWN);                       // the pager takes this swipe
        touch(web, MotionEvent.ACTION_CANCEL);
        touch(web, MotionEvent.ACTION_DOWN);                       // then the page is scrolled
        touch(web, MotionEvent.ACTION_MOVE);
        touch(web, MotionEvent.ACTION_UP);
        assertEquals(shown, header.getVisibility());
        touch(web, MotionEvent.ACTION_DOWN);                       // a tap toggles the bars
        touch(web, MotionEvent.ACTION_UP);
        assertNotEquals(shown, header.getVisibility());
        popup.pause().stop().destroy();
    }
}
