/*
 * Runs the storage screen's file operations on real files in folders made by MainUi. Copy and move
 * use two taps on the same button, one to stage and one to paste, and a name clash raises a
 * MultiSelectDialog. Each step then waits with waitFor until the files show the result and the
 * layoutMessageBox card is hidden, since the work does not finish within the tap. Listing counts
 * are waited on too before the next selection. Rename, zip, unzip, share and delete are checked
 * the same way.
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
import com.evletor.rfm.view.dialog.MultiSelectDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Copy and move through the clipboard, the overwrite question and the progress card. */
@RunWith(RobolectricTestRunner.class)
public class MainUiFileActionsTest {
    @After
    public void close() { MainUi.close(); }

    @Test
    public void copyAndMoveWithOverwriteQuestion() throws Exception {
        File work = dir("work");
        File dst = dir("work/dst");
        file(work, "a.txt", 5);
        file(work, "m.txt", 3);
        // The source a.txt has 5 bytes and the one in dst has 1, so dst/a.txt's length tells which
        // one is left: 5 after an overwrite, 1 after a skip.
        file(dst, "a.txt", 1);
        HostActivity host = launch(work.getPath());
        View box = view(host, R.id.layoutMessageBox);

        // Copy a.txt: the first tap stages it, the second (in dst) pastes it.
        select(host, "a.txt");
        click(host, R.id.imageOptionCopy);
        host.navigateTo(dst.getPath());
        settle(host);
        // The Cancel option is shown while a copy is staged, here after moving to another folder.
        assertEquals(View.VISIBLE, view(host, R.id.imageOptionCancel).getVisibility());
        click(host, R.id.imageOptionCopy);
        // dst already holds a.txt: the answer "overwrite" lets the copy go on.
        assertTrue(dialog() instanceof MultiSelectDialog);
        // Answering this clash dialog with confirm means overwrite.
        confirm(host);
        // The card is already shown right after the answer, before the copy is done.
        assertEquals(View.VISIBLE, box.getVisibility());
        waitFor(host, () -> new File(dst, "a.txt").length() == 5 && box.getVisibility() != View.VISIBLE);

        // Move m.txt into dst; the card leaves and the listing shows it.
        host.navigateTo(work.getPath());
        settle(host);
        select(host, "m.txt");
        click(host, R.id.imageOptionMove);
        host.navigateTo(dst.getPath());
        settle(host);
        // No dialog this time, because dst holds no m.txt.
        click(host, R.id.imageOptionMove);
        waitFor(host, () -> new File(dst, "m.txt").exists() && box.getVisibility() != View.VISIBLE);
        assertFalse(new File(work, "m.txt").exists());
        // dst now lists a.txt and m.txt, and the third row is the new-folder slot seen in the
        // browse test.
        waitFor(host, () -> storage(host).getListAdapter().getCount() == 3);
        position(host, "m.txt");
    }

    @Test
    public void copySkipForAllKeepsClashingFilesAndCopiesTheRest() throws Exception {
        File work = dir("work3");
        File dst = dir("work3/dst");
        file(work, "p.txt", 5);
        file(work, "q.txt", 5);
        file(work, "r.txt", 5);
        file(dst, "p.txt", 1);
        // p.txt and q.txt clash in dst and r.txt does not; a size of 5 against 1 tells a copied
        // file from a kept one.
        file(dst, "q.txt", 1);
        HostActivity host = launch(work.getPath());
        View box = view(host, R.id.layoutMessageBox);

        for (String name : new String[]{"p.txt", "q.txt", "r.txt"}) {
            // A long click on each row adds it to the selection; each row is looked up by name,
            // since its position comes from the listing.
            assertTrue(row(host, position(host, name)).performLongClick());
        }
        settle(host);
        click(host, R.id.imageOptionCopy);
        host.navigateTo(dst.getPath());
        settle(host);
        click(host, R.id.imageOptionCopy);
        // p.txt clashes: "for all", then "skip".
        assertTrue(dialog() instanceof MultiSelectDialog);
        assertTrue(dialog().findViewById(R.id.imageBottomRight).performClick());
        // "For all" is tapped first so that the skip answer applies to every clash, not just
        // p.txt.
        assertTrue(dialog().findViewById(R.id.imageBottom1).performClick());
        settle(host);
        waitFor(host, () -> new File(dst, "r.txt").length() == 5 && box.getVisibility() != View.VISIBLE);
        assertEquals(1, new File(dst, "p.txt").length());
        // Both clashing files keep their 1 byte, so the one answer given at p.txt also settled
        // q.txt without the test answering again.
        assertEquals(1, new File(dst, "q.txt").length());
    }

    @Test
    public void renameReadsBothFieldsWhicheverDoneIsPressed() throws Exception {
        File work = dir("work4");
        file(work, "d.txt", 2);
        HostActivity host = launch(work.getPath());
        View box = view(host, R.id.layoutMessageBox);

        select(host, "d.txt");
        click(host, R.id.imageOptionRename);
        ((EditText) dialog().findViewById(R.id.editText2)).setText("md");
        EditText name = dialog().findViewById(R.id.editText1);
        name.setText("e");
        // Done comes from the name field here and from the extension field in the second half, and
        // both paths must read both fields.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(host, () -> new File(work, "e.md").exists() && box.getVisibility() != View.VISIBLE);

        select(host, "e.md");
        click(host, R.id.imageOptionRename);
        ((EditText) dialog().findViewById(R.id.editText1)).setText("f");
        EditText extension = dialog().findViewById(R.id.editText2);
        extension.setText("txt");
        // Done from the extension field still reads the name f, so the result is f.txt.
        extension.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(host, () -> new File(work, "f.txt").exists() && box.getVisibility() != View.VISIBLE);
    }

    @Test
    public void renameDeleteZipUnzipAndShare() throws Exception {
        File work = dir("work2");
        file(work, "b.txt", 7);
        HostActivity host = launch(work.getPath());
        View box = view(host, R.id.layoutMessageBox);

        // Rename b.txt to c.txt.
        select(host, "b.txt");
        click(host, R.id.imageOptionRename);
        // Only the name field changes, so the extension stays txt and b.txt becomes c.txt.
        EditText name = dialog().findViewById(R.id.editText1);
        name.setText("c");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(host);
        waitFor(host, () -> new File(work, "c.txt").exists() && box.getVisibility() != View.VISIBLE);
        assertFalse(new File(work, "b.txt").exists());

        // Zip c.txt into c.zip, then unzip that into a folder "c".
        waitFor(host, () -> storage(host).getListAdapter().getCount() == 2);
        select(host, "c.txt");
        click(host, R.id.imageOptionZip);
        confirm(host);
        waitFor(host, () -> new File(work, "c.zip").exists() && box.getVisibility() != View.VISIBLE);
        // Three rows now: c.txt, c.zip and the slot.
        waitFor(host, () -> storage(host).getListAdapter().getCount() == 3);
        select(host, "c.zip");
        click(host, R.id.imageOptionUnzip);
        confirm(host);
        // The archive unpacks into a folder named after it, c, and the length of 7 shows the bytes
        // came through.
        waitFor(host, () -> new File(work, "c/c.txt").length() == 7 && box.getVisibility() != View.VISIBLE);

        // Share c.txt with another app: the chooser is started with the file.
        android.content.ComponentName sender = new android.content.ComponentName("org.other", "org.other.Send");
        org.robolectric.shadows.ShadowPackageManager pm = org.robolectric.Shadows.shadowOf(host.getPackageManager());
        // A fake activity that accepts ACTION_SEND for text/plain gives the share a target to
        // resolve; it exists only in the shadow package manager.
        pm.addActivityIfNotPresent(sender);
        android.content.IntentFilter filter = new android.content.IntentFilter(android.content.Intent.ACTION_SEND);
        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        pm.addIntentFilterForActivity(sender, filter);
        // Four rows: c.txt, c.zip, folder c and the slot.
        waitFor(host, () -> storage(host).getListAdapter().getCount() == 4);
        select(host, "c.txt");
        click(host, R.id.imageOptionExport);
        confirm(host);
        android.content.Intent chooser = org.robolectric.Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        // The send intent wrapped in the chooser carries c.txt's file Uri as EXTRA_STREAM.
        assertEquals(android.net.Uri.fromFile(new File(work, "c.txt")), send.getParcelableExtra(android.content.Intent.EXTRA_STREAM));

        // Delete the still selected c.txt after the confirmation.
        assertEquals(1, storage(host).getListAdapter().getSelectedCount());
        click(host, R.id.imageOptionDelete);
        confirm(host);
        waitFor(host, () -> !new File(work, "c.txt").exists() && box.getVisibility() != View.VISIBLE);
    }

    @Test
    public void unzipMakesMissingFoldersKeepsEntryTimesAndGoesPastExistingFolders() throws Exception {
        // A file in a subfolder with no folder entry before it, then the folder's own entry once
        // the folder exists, then one more file.
        File work = dir("work3");
        // 1500000000000 ms is a whole, even number of seconds, which the zip format's two-second
        // time field can hold exactly, so lastModified can be compared with assertEquals.
        long time = 1500000000000L;
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(
                new java.io.FileOutputStream(new File(work, "w.zip")))) {
            // This entry comes before any sub/ entry, so unzipping has to create w/sub by itself.
            java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry("sub/x.txt");
            entry.setTime(time);
            zip.putNextEntry(entry);
            zip.write(new byte[4]);
            // A directory entry for a folder that already exists by now; unzipping has to get past
            // it and go on to y.txt.
            zip.putNextEntry(new java.util.zip.ZipEntry("sub/"));
            zip.putNextEntry(new java.util.zip.ZipEntry("y.txt"));
            zip.write(new byte[2]);
        }
        HostActivity host = launch(work.getPath());
        View box = view(host, R.id.layoutMessageBox);
        select(host, "w.zip");
        click(host, R.id.imageOptionUnzip);
        confirm(host);
        // The archive is unpacked into a folder named w, after the archive.
        File x = new File(work, "w/sub/x.txt");
        waitFor(host, () -> x.length() == 4 && box.getVisibility() != View.VISIBLE);
        assertEquals(time, x.lastModified());
        assertEquals(2, new File(work, "w/y.txt").length());
    }
}
