/*
 * Keeps one shared table of color schemes and the palette built from the chosen row. reload reads
 * two JSON assets into rows of name, active, text and status, then selects a row. The text and
 * status colors are derived from the active color through HSL. The chosen row index is saved in
 * SettingsStore and turned into a ColorPalette that joins the row's colors with fixed resource
 * colors. Row 0 is the default row, and a saved default color code can replace its colors. The
 * table must be loaded before select, getDefaultCode or setDefaultCode read it.
 */
package com.evletor.rfm.item;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.JsonReader;

import com.evletor.log.RemoteLogger;
import com.evletor.rfm.json.ConfigData;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.util.ColorUtils;
import com.evletor.util.DeviceUtil;
import com.evletor.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ColorScheme
{
	private static ColorScheme INSTANCE = new ColorScheme();

	private final String logTag = "Colors@" + Integer.toHexString(hashCode());

	private ColorPalette palette;
	/**
	 * Each row holds four strings: name, active hex code, derived text hex and derived status hex.
	 */
	private String[][] colorTable;

	private int index;

	public static ColorScheme getInstance()
	{
		return INSTANCE;
	}

	private ColorScheme()
	{
	}

	/**
	 * Loads only while no palette exists. An IOException is logged and swallowed, so the palette
	 * stays null.
	 */
	public void load(Context context)
	{
		if (palette == null) {
			try {
				reload(context, false);
			} catch (IOException e) {
				RemoteLogger.error(logTag, e);
			}
		}
	}

	/**
	 * When reload is true the assets are read again even if a table exists. When it is false an
	 * existing table is reused and only the selection is redone.
	 */
	public void reload(Context context, boolean reload) throws IOException
	{
		long now = System.currentTimeMillis();
		loadTable(context, reload);
		// -1 is returned when no index is saved, and that sends control to the time-based pick
		// below.
		int select = SettingsStore.getInstance().getColorIndex(context, -1);
		if (select < 0) {
			final int[] palette = new int[] {2, 4, 5, 9, 10, 11, 12, 13, 14, 27, 31, 53, 54};
			// The index is the clock modulo the list length of 13. For example, now = 26 gives 26
			// % 13 = 0, which picks index 2. The clock is positive, so the remainder is never
			// negative.
			select = palette[(int)(now % palette.length)];
		}
		select(context, select);
	}

	public String[][] getColorTable()
	{
		return colorTable;
	}

	/**
	 * index must be a valid row of colorTable. It is saved to settings before the row is read.
	 */
	public void select(Context context, int index)
	{
		this.index = index;

		SettingsStore.getInstance().setColorIndex(context, index);

		// The constructor's first argument fills palette.code and its second fills palette.active.
		// So the row's active color becomes code, and the row's text color becomes active.
		this.palette = new ColorPalette(context.getResources(),
				colorTable[index][1], colorTable[index][2], colorTable[index][3]);
		if (RemoteLogger.isAvailable()) {
			// The log line shows the second and third HSL components of the active and status
			// colors.
			final float[] base = ColorUtils.colorToHsl(ColorUtils.parseColor(colorTable[index][1]));
			final float[] status = ColorUtils.colorToHsl(ColorUtils.parseColor(colorTable[index][3]));
			RemoteLogger.verbose(logTag, "index=" + index
					+ " active=" + base[1] + "/" + base[2]
					+ " status=" + status[1] + "/" + status[2]
					+ " color=" + colorTable[index][1] + "/" + colorTable[index][0]);
		}
	}

	public ColorPalette getPalette()
	{
		return palette;
	}

	public int getIndex()
	{
		return index;
	}

	/**
	 * Packs the current index, palette and table into a ConfigData.ColorData.
	 */
	public ConfigData.ColorData snapshot()
	{
		return new ConfigData.ColorData(index, getPalette(), getColorTable());
	}

	/**
	 * Inner class whose values are all fixed at construction. Three come from the selected row and
	 * the rest from color resources.
	 */
	public class ColorPalette
	{
		public final int code;
		public final int active;
		public final int status;

		public final int selecting;
		public final int disabled;

		public final int base;
		public final int textPrimary;
		public final int textSecondary;
		public final int textDisabled;
		public final int textPrimaryInverse;
		public final int textSecondaryInverse;
		public final int textDisabledInverse;
		public final int logoBlue;
		public final int logoYellow;
		public final int logoGreen;
		public final int logoRed;
		public final int mercury;
		public final int gray;
		public final int darkGray;

		ColorPalette(Resources resources, String active, String text, String status)
		{
			// Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
			// each row needs valid hex codes in slots 1 to 3.
			this.code = Color.parseColor(active);
			this.active = Color.parseColor(text);
			this.status = Color.parseColor(status);

			this.selecting = DeviceUtil.getColorCompat(resources, R.color.selecting);
			this.disabled = DeviceUtil.getColorCompat(resources, R.color.disabled);

			this.base = DeviceUtil.getColorCompat(resources, R.color.base);
			this.textPrimary = DeviceUtil.getColorCompat(resources, R.color.text_primary);
			this.textSecondary = DeviceUtil.getColorCompat(resources, R.color.text_secondary);
			this.textDisabled = DeviceUtil.getColorCompat(resources, R.color.text_disabled);
			this.textPrimaryInverse = DeviceUtil.getColorCompat(resources, R.color.text_primary_inverse);
			this.textSecondaryInverse = DeviceUtil.getColorCompat(resources, R.color.text_secondary_inverse);
			this.textDisabledInverse = DeviceUtil.getColorCompat(resources, R.color.text_disabled_inverse);

			this.logoBlue = DeviceUtil.getColorCompat(resources, R.color.logo_blue);
			this.logoYellow = DeviceUtil.getColorCompat(resources, R.color.logo_yellow);
			this.logoGreen = DeviceUtil.getColorCompat(resources, R.color.logo_green);
			this.logoRed = DeviceUtil.getColorCompat(resources, R.color.logo_red);

			this.mercury = DeviceUtil.getColorCompat(resources, R.color.mercury);
			this.gray = DeviceUtil.getColorCompat(resources, R.color.gray);
			this.darkGray = DeviceUtil.getColorCompat(resources, R.color.dkgray);
		}
	}

	public String getDefaultCode()
	{
		return colorTable[0][1];
	}

	/**
	 * Does nothing when the code matches row 0. Otherwise it saves the code and recomputes row 0's
	 * text and status colors. The current palette is not rebuilt until select runs again.
	 */
	public void setDefaultCode(Context context, String newCode)
	{
		if (!colorTable[0][1].equals(newCode)) {
			// set as default
			SettingsStore.getInstance().setDefaultColorCode(context, newCode);
			fillColor(colorTable[0], newCode);
		}
	}

	public static String toHex(int value)
	{
		return ColorUtils.formatHex(value);
	}

	/**
	 * colors.json is read before fs595.json, so row 0 is the first entry of colors.json. Returns
	 * true only when the table was rebuilt.
	 */
	private boolean loadTable(Context context, boolean reload) throws IOException
	{
		boolean changed = false;
		int length = 0;
		if (colorTable == null || reload) {
			final List<String[]> list = new ArrayList<>();
			try {
				readColorList(context, list, "/json/colors.json");
				readColorList(context, list, "/json/fs595.json");
				colorTable = list.toArray(new String[1][]);
				length = colorTable.length;
				changed = true;
				if (RemoteLogger.isAvailable()) {
					RemoteLogger.verbose(logTag, "colors=" + length);
				}
			} finally {
				list.clear();
				// The saved default code, or row 0's own code when none is saved, is applied to
				// row 0. Passing row 0's code makes setDefaultCode a no-op.
				setDefaultCode(context, SettingsStore.getInstance().getDefaultColorCode(context, colorTable[0][1]));
			}
		}
		return changed;
	}

	private void readColorList(final Context context, final List<String[]> list, String path) throws IOException
	{
		// The asset is read whole from docroot plus the given path. Only the top-level "list"
		// array is used, and its rows are appended to the caller's list.
		String json = FileUtils.readAsset(context.getAssets(), "docroot" + path);
		ByteArrayInputStream input = new ByteArrayInputStream(json.getBytes());
		JsonReader reader = new JsonReader(new InputStreamReader(input, "UTF-8"));
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				switch (reader.nextName()) {
					case "list":
						reader.beginArray();
						while (reader.hasNext()) {
							list.add(readColor(reader));
						}
						reader.endArray();
						break;
					default:
						reader.skipValue();
						break;
				}
			}
			reader.endObject();
		} finally {
			// A failure while closing is only logged, so it cannot hide a parse exception thrown
			// in the try block.
			try {
				reader.close();
			} catch (IOException e) {
				RemoteLogger.warning(logTag, e);
			}
		}
	}

	private String[] readColor(final JsonReader reader) throws IOException
	{
		// A missing "name" leaves slot 0 null, and a missing "code" leaves slots 1 to 3 null.
		final String[] color = new String[4]; // name, active, text, status
		reader.beginObject();
		while (reader.hasNext()) {
			switch (reader.nextName()) {
				case "name":
					color[0] = reader.nextString();
					break;
				case "code":
					// The code is uppercased with a fixed locale, so stored hex codes do not
					// depend on the device language.
					fillColor(color, reader.nextString().toUpperCase(Locale.ENGLISH));
					break;
				default:
					reader.skipValue();
					break;
			}
		}
		reader.endObject();
		return color;
	}

	private void fillColor(String[] color, String active)
	{
		color[1] = active;
		int activeInt = Color.parseColor(active);
		color[2] = textColor(activeInt);
		color[3] = statusColor(activeInt);
	}

	private String textColor(int activeInt)
	{
		final float[] hsl = ColorUtils.colorToHsl(activeInt);
		// The third HSL component is set to 0.8 when it is below 0.7, and to 0.6 otherwise. For
		// example, 0.5 becomes 0.8 and 0.75 becomes 0.6.
		if (hsl[2] < 0.7f)
			hsl[2] = 0.8f;
		else
			hsl[2] = 0.6f;
		return toHex(ColorUtils.hslToColor(hsl));
	}

	private String statusColor(int activeInt)
	{
		final String status;
		// Before Lollipop the status color is always black.
		if (DeviceUtil.isLollipopOrLater()) {
			final float[] hsl = ColorUtils.colorToHsl(activeInt);
			// Saturation rises by 0.1, capped at 1. Then the third component drops by a step
			// chosen from its value. For example, s=0.95 and l=0.5 become s=1 and l=0.3, while
			// l=0.05 becomes -0.05 and is clamped to 0.
			hsl[1] += 0.1f;
			if (1f < hsl[1])
				hsl[1] = 1f;
			if (0.6f < hsl[2])
				hsl[2] = 0.4f;
			else if (0.4f < hsl[2])
				hsl[2] -= 0.2f;
			else
				hsl[2] -= 0.1f;
			if (hsl[2] < 0f)
				hsl[2] = 0f;
			status = toHex(ColorUtils.hslToColor(hsl));
		} else {
			status = "#000000";
		}
		return status;
	}

}
