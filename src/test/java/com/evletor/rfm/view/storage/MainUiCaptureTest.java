/*
 * Checks the photo path of the Images section. A fake camera activity and a small media provider
 * are registered with Robolectric, and then the capture button is tapped. The started intent is
 * read back, a file is written where that intent asks, and a RESULT_OK reply is delivered so that
 * the host shows a CaptureDialog.
 */
package com.evletor.rfm.view.storage;

import static com.evletor.rfm.view.storage.MainUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.evletor.rfm.HostActivity;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.view.dialog.CaptureDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;

/** At the Images root, the capture button starts the camera and shows the photo taken. */
@RunWith(RobolectricTestRunner.class)
public class MainUiCaptureTest {
    @After
    public void close() { MainUi.close(); }

    /** The host's media provider, as far as a camera intent needs it: a file scan gives the file back. */
    public static class MediaProvider extends android.content.ContentProvider {
        @Override public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void capturePhotoIntoImages() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The camera feature and an activity that answers ACTION_IMAGE_CAPTURE with
        // CATEGORY_DEFAULT are both registered, so a query for either finds one.
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // This component exists only in the shadow package manager, and nothing runs when it is
        // started, so the test writes the photo and sends the reply itself below.
        ComponentName camera = new ComponentName("org.other", "org.other.Camera");
        pm.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(camera, filter);
        HostActivity host = launch(SideMenu.itemFor(SideMenu.SectionType.IMAGE).path);
        assertEquals(SideMenu.SectionType.IMAGE, storage(host).getMenuId());

        assertEquals(View.VISIBLE, view(host, R.id.imagePathCapture).getVisibility());
        // The provider is registered before the tap, so it is in place when the capture button's
        // handler runs.
        org.robolectric.Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        click(host, R.id.imagePathCapture);
        // Robolectric records startActivityForResult instead of launching anything; the recorded
        // intent carries the action and the EXTRA_OUTPUT Uri the photo must be written to.
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);

        // The camera app writes the photo and returns.
        File photo = new File(output.getPath());
        // The Uri's path is used as a plain file path, and mkdirs creates its folders in case the
        // capture folder does not exist yet.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Sixteen zero bytes; no assertion reads them.
            out.write(new byte[16]);
        }
        // The data Intent is empty, because the photo is at EXTRA_OUTPUT and not in the reply.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        settle(host);
        assertTrue(dialog() instanceof CaptureDialog);
        assertTrue(dialog().isShowing());
    }
}
