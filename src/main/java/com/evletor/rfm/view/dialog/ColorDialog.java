/*
 * Lets the user pick a color scheme from a grid and keeps the dialog's own tab and grid in step
 * with the current palette. The constructor records the palette code at opening. A grid tap
 * selects the scheme, refreshes the grid and broadcasts a local color event, and for the first
 * entry it also opens a color picker. onColorChanged repaints from ColorScheme's current palette.
 * reportColorChange compares the palette with the recorded code and sends an analytics event only
 * when they differ.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.evletor.js.ExpandableGridView;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.LocaleManager;

public class ColorDialog extends EventDialog {
    /**
     * Holds one tab, which is painted with the palette code each time onColorChanged runs.
     */
    private final SettingDialog.SettingTab[] colorTabs = new SettingDialog.SettingTab[1];
    private final ColorTracker tracker = new ColorTracker();
    private final ColorGridAdapter colorAdapter;

    public ColorDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_colors);
        // Taken before any selection so that reportChange later has the color at opening to
        // compare against.
        tracker.captureColor();

        colorTabs[0] = new SettingDialog.SettingTab(findViewById(R.id.colorsBar), findViewById(R.id.colorsTab), LocaleManager.getInstance().getString(R.string.setting_colors), false);
        colorAdapter = new ColorGridAdapter(getContext());
        ColorGridView colorGrid = (ColorGridView) findViewById(R.id.colorsGrid);
        colorGrid.setMode(ExpandableGridView.ExpandMode.NONE);
        colorGrid.setAdapter(colorAdapter);
        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ColorScheme.getInstance().select(getContext(), position);
                // The adapter is refreshed right after select so the grid marks the new selection.
                colorAdapter.notifyDataSetChanged();
                // Notify listeners about color change
                android.support.v4.content.LocalBroadcastManager.getInstance(ColorDialog.this.getContext()).sendBroadcast(new Intent("com.evletor.rfm.free.COLOR_EVENT").putExtra(AppConstants.ThemeAction.getActionKey(), AppConstants.ThemeAction.UPDATE_COLOR));
                // show color picker
                if (position == 0) {
                    // Position 0 opens the picker in addition to the selection above. When the
                    // picker is closed the grid is refreshed, so a color set there shows up.
                    final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context);
                    colorPickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            colorAdapter.notifyDataSetChanged();
                        }
                    });
                    colorPickerDialog.show();
                }
            }
        });
        // Runs last because it uses colorAdapter, which is assigned above.
        onColorChanged();
    }

    @Override
    public void onColorChanged() {
        ColorScheme.ColorPalette colors = ColorScheme.getInstance().getPalette();
        for (SettingDialog.SettingTab tab : colorTabs) {
            tab.setColor(colors.code);
        }
        colorAdapter.notifyDataSetChanged();
    }

    public void reportColorChange() {
        tracker.reportChange();
    }

    class ColorTracker {
        int savedColor;

        void captureColor() {
            savedColor = ColorScheme.getInstance().getPalette().code;
        }

        void reportChange() {
            ColorScheme colorScheme = ColorScheme.getInstance();
            // Compares palette codes, so picking the color that was already active sends nothing.
            // The label joins columns 1 and 0 of the color table row at the current index with a
            // slash.
            if (savedColor != colorScheme.getPalette().code) {
                AnalyticsTracker.getInstance().trackEvent("settings", "color", "color=" + colorScheme.getColorTable()[colorScheme.getIndex()][1] + "/" + colorScheme.getColorTable()[colorScheme.getIndex()][0], 0l);
            }
        }
    }
}
