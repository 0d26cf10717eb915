package com.evletor.rfm.item;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.evletor.rfm.adaptive.SortOrders;
import com.evletor.rfm.item.SideMenu.SectionType;
import com.evletor.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ItemsSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static File write(File dir, String name, int size) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    private File[] list(File dir, SectionType section) {
        AppSettings settings = AppSettings.getInstance();
        // as ItemListener.fillFiles lists a folder
        return FileUtils.listFilesSorted(dir, false, true, true, settings.isLevelSet(section),
                SortOrders.fileComparator(settings.readLevelValue(context, section), settings.readLevelText(context, section)));
    }

    @Test
    public void folderListingFollowsTheSectionSortAndHiddenOptions() throws IOException {
        AppSettings settings = AppSettings.getInstance();
        settings.resetLevelFlags();
        File dir = new File(FileUtils.externalStorageDir, "sorting");
        File sub = new File(dir, "sub");
        sub.mkdirs();
        File a = write(dir, "a.txt", 10);
        File b = write(dir, "b.txt", 3);
        File hidden = write(dir, ".h", 20);

        // defaults from SideMenu: folders by name ascending, apps and downloads newest first
        assertArrayEquals(new File[] {a, b, sub}, list(dir, SectionType.STORAGE));
        assertEquals("t", settings.readLevelText(context, SectionType.APPLICATION));
        assertFalse(settings.readLevelValue(context, SectionType.DOWNLOAD));
        assertTrue(settings.readLevelExtra(context, SectionType.VIDEO));
        assertFalse(settings.readLevelExtra(context, SectionType.STORAGE));

        // StorageOptions: size key, "up" arrow, hidden files shown
        settings.writeLevelText(context, SectionType.STORAGE, "s");
        settings.writeLevelFlag(context, SectionType.STORAGE, false);
        settings.setLevelSet(SectionType.STORAGE, true);
        assertArrayEquals(new File[] {hidden, a, b, sub}, list(dir, SectionType.STORAGE));
        assertEquals("n", settings.readLevelText(context, SectionType.DOCUMENT));
        settings.resetLevelFlags();
    }

    @Test
    public void customColourStaysSelectedAfterTheTableIsReadAgain() throws IOException {
        ColorScheme scheme = ColorScheme.getInstance();
        scheme.reload(context, true);
        // ColorPickerDialog: new code for row 0, then row 0 selected
        scheme.setDefaultCode(context, "#123456");
        scheme.select(context, 0);

        scheme.reload(context, true); // next start reads the assets again
        assertEquals(0, scheme.getIndex());
        assertEquals("#123456", scheme.getDefaultCode());
        assertEquals(Color.parseColor("#123456"), scheme.getPalette().code);
    }
}
