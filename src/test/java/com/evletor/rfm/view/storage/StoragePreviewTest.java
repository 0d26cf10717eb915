/*
 * Checks the preview panel for each kind of file selected in the storage list. setUp registers
 * FakeMediaStore as the "media" content provider and writes one file per preview kind into a
 * Preview folder on external storage. It enters the photo, song and clip in the fake store, stubs
 * MediaStore thumbnails and the player's media info, then launches the host on that folder.
 * select() finds a row by file name, calls onItemClick on the storage fragment and drains queued
 * work, and each check then looks up a section that must be visible. The second test shows that
 * opening a PDF fails inside PdfPageRenderer under Robolectric.
 */
package com.evletor.rfm.view.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.rfm.FakeMediaStore;
import com.evletor.rfm.HostActivity;
import com.evletor.rfm.MediaTestSupport;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.SideMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The preview panel of the item selected in the storage list, for each kind of file. */
@RunWith(RobolectricTestRunner.class)
public class StoragePreviewTest {
    /**
     * One hour in milliseconds; it is the song's duration and, once formatted, the time label the
     * audio check expects.
     */
    private static final int HOUR = 3600000;
    private final Application app = RuntimeEnvironment.getApplication();
    private File dir;
    private HostActivity host;
    /**
     * The portrait preview layout that every check searches; it is looked up again after the
     * section changes.
     */
    private View panel;

    @Before
    public void setUp() throws Exception {
        // Singletons are reset both here and in tearDown, so each test starts from the same state
        // whichever test ran before.
        MediaTestSupport.resetSingletons();
        FakeMediaStore.clear();
        // Content URIs with the "media" authority now reach FakeMediaStore, which holds the
        // entries added below.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        dir = new File(android.os.Environment.getExternalStorageDirectory(), "Preview");
        dir.mkdirs();
        write("note.txt", "hello".getBytes());
        write("data.bin", new byte[16]);
        write("doc.pdf", "%PDF-1.4\n%%EOF\n".getBytes());
        write("anim.gif", android.util.Base64.decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==", 0));
        // Sixteen zero bytes that the test deletes after the listing has been built.
        write("gone.png", new byte[16]);
        // A real 40x30 PNG, so the size of the decoded preview can be checked.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "photo.png"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FakeMediaStore.add(new File(dir, "photo.png"), "image/png", 1, 0);
        // Every MediaStore thumbnail lookup now gives a 20x20 bitmap; that size is how the album
        // cover check tells a thumbnail from the 40x30 file.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        ShadowBitmapFactory.setAllowInvalidImageData(false);      // no bitmap from a missing file
        File song = MediaTestSupport.mediaFile(app, dir, "song.mp3", HOUR);
        // The id returned for the song builds the content URI under which the shadow player is
        // told the song lasts HOUR.
        long id = FakeMediaStore.add(song, "audio/mpeg", 2, HOUR);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                Uri.parse("content://media/external/audio/media/" + id)), new ShadowMediaPlayer.MediaInfo(HOUR, 0));
        FakeMediaStore.add(MediaTestSupport.mediaFile(app, dir, "clip.mp4", 60000), "video/mp4", 3, 60000);
        host = MainUi.launch(dir.getPath());
        panel = host.findViewById(R.id.layoutPreviewPort);
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        MainUi.close();
        MediaTestSupport.resetSingletons();
    }

    private void write(String name, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(bytes);
        }
    }

    /** Taps the list row of the named file, as the user selects it. */
    private void select(String name) {
        // Entries with no file are skipped by the null check, and a name that is not found fails
        // the test, so a check never runs against the previous selection.
        ItemListener list = host.getStorageFragment();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            Item item = (Item) list.getListAdapter().getItem(i);
            if (item.getFile() != null && item.getFile().getName().equals(name)) {
                MediaTestSupport.layout(host);
                list.onItemClick(null, null, i, 0);
                // Draining several times lets tasks queued by earlier drained tasks run before the
                // caller asserts.
                for (int k = 0; k < 3; k++) {
                    MediaTestSupport.drain();
                }
                return;
            }
        }
        fail("no row " + name);
    }

    /**
     * Each lookup also asserts that the panel shows that section.
     */
    private View section(int id) {
        View view = panel.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view;
    }

    @Test
    public void showsImageGifTextMediaIconAndInfoForTheSelectedItem() {
        select("photo.png");
        // The preview title shows the name without its extension.
        assertEquals("photo", ((TextView) panel.findViewById(R.id.textPreview)).getText().toString());
        ImageView picture = section(R.id.layoutPreviewImage).findViewById(R.id.image);
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertEquals("40x30", shown.getWidth() + "x" + shown.getHeight());
        new File(dir, "gone.png").delete();                       // deleted after the listing:
        select("gone.png");                                       // no picture, not the last one
        assertNull(picture.getDrawable());

        // Robolectric cannot decode a GIF's frames, so the GIF view reports failure and the still
        // image is shown in its place.
        select("anim.gif");
        View image = section(R.id.layoutPreviewImage);
        assertEquals(View.VISIBLE, image.findViewById(R.id.image).getVisibility());
        assertEquals(View.GONE, image.findViewById(R.id.imageAnimatedGIF).getVisibility());

        select("note.txt");
        WebView web = (WebView) section(R.id.layoutPreviewWeb).findViewById(R.id.webView);
        // A text file is shown by loading the file's own URI into the WebView.
        assertEquals(new File(dir, "note.txt").toURI().toString(), shadowOf(web).getLastLoadedUrl());

        select("clip.mp4");
        assertNotNull(section(R.id.layoutPreviewMedia).findViewById(R.id.surface));

        select("song.mp3");                                       // mini player: tap play
        ViewGroup media = (ViewGroup) section(R.id.layoutPreviewMedia);
        // After play is tapped the play circle is hidden, and text2 shows the duration given to
        // the shadow player, formatted.
        media.findViewById(R.id.imagePlayCircle).performClick();
        MediaTestSupport.drain();
        assertEquals(View.GONE, media.findViewById(R.id.imagePlayCircle).getVisibility());
        assertEquals(com.evletor.util.TimeUtil.formatDuration(HOUR), ((TextView) media.findViewById(R.id.text2)).getText().toString());

        select("data.bin");
        // A file of no known kind falls back to the icon section.
        section(R.id.layoutPreviewIcon);

        panel.findViewById(R.id.imagePreviewInfo).performClick();  // info table on
        ViewGroup names = (ViewGroup) section(R.id.layoutPreviewInfo).findViewById(R.id.layoutPreviewInfoName);
        // With the info table on, at least two name rows are listed.
        assertTrue(names.getChildCount() >= 2);

        // Apps section: an installed app's icon, through the bitmap cache.
        android.widget.ListView drawer = host.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)
                .getView().findViewById(R.id.list);
        // The drawer row is clicked at the section's ordinal, so row positions must follow
        // SectionType order.
        drawer.performItemClick(null, SideMenu.SectionType.APPLICATION.ordinal(), 0);
        MediaTestSupport.drain();
        MediaTestSupport.layout(host);
        ItemListener apps = host.getStorageFragment();
        apps.onItemClick(null, null, 0, 0);
        MediaTestSupport.drain();
        // The panel is looked up again after the section change instead of reusing the view found
        // in setUp.
        panel = host.findViewById(R.id.layoutPreviewPort);
        assertNotNull(((ImageView) section(R.id.layoutPreviewIcon).findViewById(R.id.image)).getDrawable());

        // Images section: its album's cover is the host's thumbnail of photo.png.
        drawer.performItemClick(null, SideMenu.SectionType.IMAGE.ordinal(), 0);
        MediaTestSupport.drain();
        ItemListener images = host.getStorageFragment();
        // The first row of the images section is built directly, and the drain lets its cover load
        // finish.
        View album = images.getListAdapter().getView(0, null, null);
        MediaTestSupport.drain();
        Bitmap cover = ((BitmapDrawable) ((ImageView) album.findViewById(R.id.imageItemIcon)).getDrawable()).getBitmap();
        // A 20x20 cover and not 40x30 shows that it came from the thumbnail stub, not from
        // decoding photo.png.
        assertEquals("20x20", cover.getWidth() + "x" + cover.getHeight());
    }

    @Test
    public void aPdfRunsIntoPdfRendererWhichRobolectricCannotRender() {
        try {
            select("doc.pdf");
            // Reached only if selecting the PDF does not throw.
            fail("Robolectric has no pdfium");
        } catch (NoSuchMethodError e) {                           // Robolectric's FileDescriptor lacks it
            // The error must be the missing FileDescriptor.getOwnerId, and some frame of its stack
            // must be PdfPageRenderer, so a failure elsewhere does not pass the test.
            assertTrue(e.getMessage().contains("FileDescriptor.getOwnerId"));
            boolean renderer = false;
            for (StackTraceElement element : e.getStackTrace()) {
                renderer |= element.getClassName().equals("com.evletor.media.PdfPageRenderer");
            }
            assertTrue(renderer);
        }
    }
}
