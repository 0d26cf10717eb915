/*
 * Lets the user pick a colour as six hex digits, one NumberPicker per digit with a label showing
 * its value. It starts from the scheme's default code, and each value change rebuilds a "#RRGGBB"
 * string from the pickers. During a fling or drag the new colour is only held; it is applied when
 * scrolling goes idle, or at once for changes outside a scroll. Applying saves it as the default
 * code, selects scheme index 0 and sends a COLOR_EVENT that EventDialog receivers answer with
 * onColorChanged.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evletor.log.RemoteLogger;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.LocaleManager;

public class ColorPickerDialog extends EventDialog implements
        NumberPicker.OnScrollListener, NumberPicker.OnValueChangeListener {

    private final SettingDialog.SettingTab colorBar;

    /**
     * Both arrays have six entries, one per hex digit after '#': index i covers character i + 1 of
     * the colour string.
     */
    private final TextView[] labels = new TextView[6];
    private final NumberPicker[] pickers = new NumberPicker[6];
    private static final String[] HEX_DIGITS = new String[]{
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"
    };

    /**
     * color is the value last read from the pickers; currentColor is the last one applied, which
     * lets applyColor skip repeats.
     */
    private String color;
    private String currentColor;
    /**
     * True from the start of a fling or touch scroll until the next idle state.
     */
    private boolean scrolling;
    private final String tag = "DialogColorPicker@" + Integer.toHexString(hashCode());

    ColorPickerDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_color_picker);


        colorBar = new SettingDialog.SettingTab(
                findViewById(R.id.colorPickerBar),
                findViewById(R.id.colorPickerTab),
                LocaleManager.getInstance().getString(R.string.RGB), false);

        labels[0] = (TextView) findViewById(R.id.text0);
        labels[1] = (TextView) findViewById(R.id.text1);
        labels[2] = (TextView) findViewById(R.id.text2);
        labels[3] = (TextView) findViewById(R.id.text3);
        labels[4] = (TextView) findViewById(R.id.text4);
        labels[5] = (TextView) findViewById(R.id.text5);

        pickers[0] = configurePicker((NumberPicker)findViewById(R.id.picker0));
        pickers[1] = configurePicker((NumberPicker)findViewById(R.id.picker1));
        pickers[2] = configurePicker((NumberPicker)findViewById(R.id.picker2));
        pickers[3] = configurePicker((NumberPicker)findViewById(R.id.picker3));
        pickers[4] = configurePicker((NumberPicker)findViewById(R.id.picker4));
        pickers[5] = configurePicker((NumberPicker)findViewById(R.id.picker5));

        // The default code needs at least seven characters with '#' first, because setColor reads
        // characters 1 to 6.
        currentColor = color = ColorScheme.getInstance().getDefaultCode();
        setColor(color);
        updateLabels();

        onColorChanged();
    }

    @Override
    public void onColorChanged() {

        colorBar.setColor(ColorScheme.getInstance().getPalette().code);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

        color = readColor();
        updateLabels();

        // Outside a scroll gesture the change applies at once; during one, onScrollStateChange
        // applies the latest colour when it goes idle.
        if (!scrolling)
            applyColor(color);
    }

    @Override
    public void onScrollStateChange(NumberPicker view, int scrollState) {
        switch (scrollState) {
            case NumberPicker.OnScrollListener.SCROLL_STATE_FLING:
            case NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                scrolling = true;
                break;

            case NumberPicker.OnScrollListener.SCROLL_STATE_IDLE:
                scrolling = false;
                applyColor(color);
                break;
        }
    }

    private NumberPicker configurePicker(NumberPicker picker) {
        picker.setMinValue(0);
        picker.setMaxValue(15);
        // Every picker starts at 5 until the constructor's setColor overwrites it from the default
        // code.
        picker.setValue(5);
        picker.setDisplayedValues(HEX_DIGITS);
        // Without wrapping, scrolling stops at 0 and F instead of jumping from one end to the
        // other.
        picker.setWrapSelectorWheel(false);
        picker.setOnValueChangedListener(this);
        picker.setOnScrollListener(this);

        return picker;
    }

    private void setColor(String color) {
        for (int i = 0; i < pickers.length; i++)
            pickers[i].setValue(hexValue(color.charAt(i + 1)));
    }

    private void updateLabels() {
        for (int i = 0; i < pickers.length; i++)
            labels[i].setText(HEX_DIGITS[pickers[i].getValue()]);
    }

    private String readColor() {
        String color = "#";
        // The digits come from HEX_DIGITS, so the result is upper case; picker values 15, 0, 8, 0,
        // 0, 0 give "#F08000".
        for (NumberPicker picker : pickers)
            color += HEX_DIGITS[picker.getValue()];

        if (RemoteLogger.isAvailable())
            RemoteLogger.verbose(tag, "color=" + color);

        return color;
    }

    private void applyColor(String c) {
        // Runs only for a colour that differs from the last applied one, so an idle event after an
        // already applied change does nothing.
        if (!currentColor.equals(c)) {
            currentColor = c;
            ColorScheme.getInstance().setDefaultCode(getContext(), c);
            ColorScheme.getInstance().select(getContext(), 0);

            // The extra carries ThemeAction.UPDATE_COLOR under its action key, which EventDialog's
            // receiver turns into onColorChanged, for this dialog too if its receiver is
            // registered.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                    new Intent("com.evletor.rfm.free.COLOR_EVENT").putExtra(
                            AppConstants.ThemeAction.getActionKey(), AppConstants.ThemeAction.UPDATE_COLOR));
        }
    }

    private int hexValue(char c) {
        switch (c) {
            case '1':
                return 1;
            case '2':
                return 2;
            case '3':
                return 3;
            case '4':
                return 4;
            case '5':
                return 5;
            case '6':
                return 6;
            case '7':
                return 7;
            case '8':
                return 8;
            case '9':
                return 9;
            case 'A':
            case 'a':
                return 10;
            case 'B':
            case 'b':
                return 11;
            case 'C':
            case 'c':
                return 12;
            case 'D':
            case 'd':
                return 13;
            case 'E':
            case 'e':
                return 14;
            case 'F':
            case 'f':
                return 15;
            // Any character other than 1 to 9 and A to F in either case, '0' included, maps to 0.
            default:
                return 0;
        }
    }
}
