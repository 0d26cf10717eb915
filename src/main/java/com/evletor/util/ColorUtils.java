/*
 * Thin static wrappers over Android's Color class and the support-library ColorUtils for parsing,
 * hex output and HSL conversion.
 */
package com.evletor.util;

import android.graphics.Color;

import java.util.Locale;

@SuppressWarnings("unused")
public class ColorUtils {

    public static int parseColor(String colorString) {
        return Color.parseColor(colorString);
    }

    /**
     * Drops the alpha byte and prints six lowercase hex digits, so 0xFF336699 becomes "#336699".
     */
    public static String formatHex(int color) {
        return String.format(Locale.ENGLISH, "#%06x", 0xFFFFFF & color);
    }

    public static int hslToColor(float[] hsl) {
        return android.support.v4.graphics.ColorUtils.HSLToColor(hsl);
    }

    public static float[] colorToHsl(int color) {
        final float[] hsl = new float[3];
        android.support.v4.graphics.ColorUtils.colorToHSL(color, hsl);
        return hsl;
    }

}
