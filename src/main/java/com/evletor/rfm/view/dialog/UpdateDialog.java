/*
 * Yes/no dialog on the version layout. Each image button stores its answer and dismisses, and
 * getChoice returns NO unless the yes button was tapped. Taps outside do not close it, and the
 * background follows the color palette.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;

public class UpdateDialog extends EventDialog {
    private final View layout;
    private Choice choice;

    public UpdateDialog(Context context) {
        super(context);
        // The default answer for any close that does not come through a button.
        choice = Choice.NO;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_version);
        setCanceledOnTouchOutside(false);

        layout = findViewById(R.id.layout);

        // Buttons
        ((ImageView) findViewById(R.id.imageNo)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                choice = Choice.NO;
                dismiss();
            }
        });
        ((ImageView) findViewById(R.id.imageYes)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Set before dismiss so anything reacting to the dismissal can read YES.
                choice = Choice.YES;
                dismiss();
            }
        });

        onColorChanged();
    }

    @Override
    public void onColorChanged() {
        layout.setBackgroundColor(ColorScheme.getInstance().getPalette().code);
    }

    public Choice getChoice() {
        return choice;
    }

    public enum Choice {
        YES,
        NO,
    }
}
