/*
 * Lets the user choose between a random and a fixed server port, with the fixed port entered digit
 * by digit on five NumberPickers. The constructor loads the saved port into the pickers. Each
 * picker change narrows the lower pickers' ranges, recomputes port from the digits and redraws the
 * digit texts. The radio buttons write the random or fixed choice to SettingsStore at once, while
 * the chosen port is only handed out through getPort. randomizePort is a static helper that saves
 * one of the preset ports.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evletor.log.RemoteLogger;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.LocaleManager;

import java.util.Locale;

public class PortDialog extends EventDialog implements NumberPicker.OnValueChangeListener {
    private static final int[] presentPorts = {11111, 22222, 33333, 55555, 12345, 54321};
    /**
     * The hex hashCode tells dialog instances apart in the log.
     */
    private final String logTag = "DialogPort@" + Integer.toHexString(hashCode());
    /**
     * Texts for the five digit positions, highest digit first. The fixed texts show the picker
     * values; the random texts are only recolored here.
     */
    private final TextView[] randomPortTexts = new TextView[5];
    private final TextView[] fixedPortTexts = new TextView[5];
    private final RadioButton randomRadio;
    private final RadioButton fixedRadio;
    private final View layout;
    private final View pickerLayout;
    private final NumberPicker[] pickers = new NumberPicker[5];
    /**
     * Starts as the saved port and is recomputed from the pickers on every picker change.
     */
    private int port;

    PortDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_port);

        layout = findViewById(R.id.layout);

        // Random port panel
        View layout1 = findViewById(R.id.layout1);
        randomPortTexts[0] = (TextView) layout1.findViewById(R.id.text0);
        randomPortTexts[1] = (TextView) layout1.findViewById(R.id.text1);
        randomPortTexts[2] = (TextView) layout1.findViewById(R.id.text2);
        randomPortTexts[3] = (TextView) layout1.findViewById(R.id.text3);
        randomPortTexts[4] = (TextView) layout1.findViewById(R.id.text4);

        randomRadio = (RadioButton) findViewById(R.id.radio1);
        randomRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The random or fixed choice is kept through setRandomPort; true
                    // means random, as updateRadioState reads it.
                    SettingsStore.getInstance().setRandomPort(context, true);
                    // updateRadioState's setChecked(false) on the other radio fires its listener
                    // with isChecked false. That call is ignored, so the setting is not written
                    // back.
                    updateRadioState();
                }
            }
        });
        randomRadio.setText(LocaleManager.getInstance().getString(R.string.random));

        // Fixed port panel
        View layout2 = findViewById(R.id.layout2);
        fixedPortTexts[0] = (TextView) layout2.findViewById(R.id.text0);
        fixedPortTexts[1] = (TextView) layout2.findViewById(R.id.text1);
        fixedPortTexts[2] = (TextView) layout2.findViewById(R.id.text2);
        fixedPortTexts[3] = (TextView) layout2.findViewById(R.id.text3);
        fixedPortTexts[4] = (TextView) layout2.findViewById(R.id.text4);

        fixedRadio = (RadioButton) findViewById(R.id.radio2);
        fixedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SettingsStore.getInstance().setRandomPort(context, false);
                    updateRadioState();
                }
            }
        });
        fixedRadio.setText(LocaleManager.getInstance().getString(R.string.fixed));

        // NumberPickers
        pickerLayout = findViewById(R.id.layout3);
        // The first digit tops out at 6 and the rest at 9; finer limits come from
        // updatePickerRanges.
        pickers[0] = configurePicker(((NumberPicker) findViewById(R.id.picker0)), 6);
        pickers[1] = configurePicker(((NumberPicker) findViewById(R.id.picker1)), 9);
        pickers[2] = configurePicker(((NumberPicker) findViewById(R.id.picker2)), 9);
        pickers[3] = configurePicker(((NumberPicker) findViewById(R.id.picker3)), 9);
        pickers[4] = configurePicker(((NumberPicker) findViewById(R.id.picker4)), 9);

        // Set current values
        port = SettingsStore.getInstance().getServerPort(context);
        // Digit limits are not narrowed yet at this point. They first apply after a picker change.
        showPort(port);

        // Update display
        updateDisplay();
        updateRadioState();
        onColorChanged();
    }

    public static void randomizePort(Context context) {
        // The index is the current time in milliseconds modulo 6. For example, 1000 gives 1000 % 6
        // = 4 and port 12345.
        SettingsStore.getInstance().setServerPort(context, PortDialog.presentPorts[(int) (System.currentTimeMillis() % PortDialog.presentPorts.length)]);
    }

    @Override
    public void onColorChanged() {
        layout.setBackgroundColor(ColorScheme.getInstance().getPalette().code);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        updatePickerRanges();
        updateDisplay();
    }

    public int getPort() {
        return port;
    }

    private NumberPicker configurePicker(NumberPicker picker, int max) {
        picker.setMaxValue(max);
        picker.setMinValue(0);
        picker.setWrapSelectorWheel(true);
        picker.setOnValueChangedListener(this);

        return picker;
    }

    private void showPort(int port) {
        // Zero-padded to five digits so each character maps to one picker. For example, 8080
        // becomes "08080" and the pickers get 0, 8, 0, 8, 0.
        String s = String.format(Locale.ENGLISH, "%05d", port);

        for (int i = 0; i < pickers.length; i++) {
            pickers[i].setValue(Integer.parseInt(s.substring(i, i + 1)));
        }
    }

    private void updateDisplay() {
        // Show port
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(logTag, "port " + port);
        }
        // Leading zero digits stay hidden
        boolean first = false;
        for (int i = 0; i < pickers.length; i++) {
            fixedPortTexts[i].setText(String.format(Locale.ENGLISH, "%d", pickers[i].getValue()));

            if (!first && pickers[i].getValue() <= 0) {
                fixedPortTexts[i].setVisibility(View.INVISIBLE);
            } else {
                first = true;
                fixedPortTexts[i].setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateRadioState() {
        // Random mode disables the pickers and dims the fixed digits; fixed mode does the reverse.
        // Both radios are set explicitly so exactly one stays checked.
        if (SettingsStore.getInstance().isRandomPort(getContext())) {
            randomRadio.setChecked(true);
            fixedRadio.setChecked(false);
            pickerLayout.setEnabled(false);

            int textColor = ColorScheme.getInstance().getPalette().textPrimaryInverse;
            for (TextView oneText : randomPortTexts) {
                oneText.setTextColor(textColor);
            }
            textColor = ColorScheme.getInstance().getPalette().textDisabledInverse;
            for (TextView oneText : fixedPortTexts) {
                oneText.setTextColor(textColor);
            }

            for (NumberPicker picker : pickers) {
                picker.setEnabled(false);
            }
        } else {
            randomRadio.setChecked(false);
            fixedRadio.setChecked(true);
            pickerLayout.setEnabled(true);

            int textColor = ColorScheme.getInstance().getPalette().textDisabledInverse;
            for (TextView oneText : randomPortTexts) {
                oneText.setTextColor(textColor);
            }
            textColor = ColorScheme.getInstance().getPalette().textPrimaryInverse;
            for (TextView oneText : fixedPortTexts) {
                oneText.setTextColor(textColor);
            }

            for (NumberPicker picker : pickers) {
                picker.setEnabled(true);
            }
        }
    }

    // Restricts digit ranges so the port stays between 1024 and 65535
    private void updatePickerRanges() {
        // A leading 0 means the port is below 10000. The second digit must then be at least 1, and
        // the chain 1, 0, 2, 4 sets the lowest value, 01024. A leading 6 caps the second digit at
        // 5, and the chain 5, 5, 3, 5 caps the value at 65535. Any other leading digit leaves the
        // lower digits free.
        if (pickers[0].getValue() == 0) {
            setPickerRange(1, 1, 9);
            if (pickers[1].getValue() == 1) {
                setPickerRange(2, 0, 9);
                if (pickers[2].getValue() == 0) {
                    setPickerRange(3, 2, 9);
                    // For example, 0, 1, 0, 2 forces the last digit to 4..9, so 01020 cannot be
                    // reached.
                    if (pickers[3].getValue() == 2) {
                        setPickerRange(4, 4, 9);
                    } else {
                        setPickerRange(4, 0, 9);
                    }
                } else {
                    setPickerRange(3, 0, 9);
                    setPickerRange(4, 0, 9);
                }
            } else {
                setPickerRange(2, 0, 9);
                setPickerRange(3, 0, 9);
                setPickerRange(4, 0, 9);
            }
        } else if (pickers[0].getValue() == 6) {
            setPickerRange(1, 0, 5);
            if (pickers[1].getValue() == 5) {
                setPickerRange(2, 0, 5);
                if (pickers[2].getValue() == 5) {
                    setPickerRange(3, 0, 3);
                    if (pickers[3].getValue() == 3) {
                        setPickerRange(4, 0, 5);
                    } else {
                        setPickerRange(4, 0, 9);
                    }
                } else {
                    setPickerRange(3, 0, 9);
                    setPickerRange(4, 0, 9);
                }
            } else {
                setPickerRange(2, 0, 9);
                setPickerRange(3, 0, 9);
                setPickerRange(4, 0, 9);
            }
        } else {
            setPickerRange(1, 0, 9);
            setPickerRange(2, 0, 9);
            setPickerRange(3, 0, 9);
            setPickerRange(4, 0, 9);
        }
        // Read after the ranges change, since NumberPicker moves a value outside a new range onto
        // the nearest limit. For example, digits 6, 9 become 6, 5 when the second digit is capped.
        port =
                pickers[0].getValue() * 10000 +
                        pickers[1].getValue() * 1000 +
                        pickers[2].getValue() * 100 +
                        pickers[3].getValue() * 10 +
                        pickers[4].getValue();
    }

    /**
     * Min is set before max, and each call may pull the picker's current value into range.
     */
    private void setPickerRange(int index, int min, int max) {
        pickers[index].setMinValue(min);
        pickers[index].setMaxValue(max);
    }
}
