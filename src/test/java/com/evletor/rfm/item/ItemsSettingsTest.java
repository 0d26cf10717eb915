/*
 * Checks that a custom code set for palette row 0, once that row is selected, stays selected after
 * ColorScheme reads its table again. The selected palette entry must still hold that code.
 */
package com.evletor.rfm.item;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ItemsSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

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
        // The palette's int code equals Color.parseColor of the same hex string.
        assertEquals(Color.parseColor("#123456"), scheme.getPalette().code);
    }
}
