/*
 * Checks the names that FileUtils.uniqueFile gives to copies in the same folder. The suffix and a
 * counter go before the extension, a name without an extension gets no trailing dot, and a taken
 * name moves the counter on, from "a Copy 1.txt" to "a Copy 2.txt".
 */
package com.evletor.util;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ItemsFileUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copyIntoTheSameFolderGetsAFreeNameWithoutATrailingDot() throws IOException {
        // StorageActionHandler copies with uniqueFile(file, " Copy")
        File readme = tmp.newFile("README");
        File text = tmp.newFile("a.txt");
        assertEquals("README Copy 1", FileUtils.uniqueFile(readme, " Copy").getName());
        tmp.newFile("a Copy 1.txt");
        assertEquals("a Copy 2.txt", FileUtils.uniqueFile(text, " Copy").getName());
    }
}
