/*
 * A MessageDialog with two bottom icons whose choice is read back through isConfirmed after
 * dismissal.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.view.View;

public class ConfirmDialog extends MessageDialog {

    /**
     * Set true only by the middle icon; it stays false after the left icon or any other dismissal.
     */
    private boolean confirmed;

    public boolean isConfirmed() {
        return confirmed;
    }

    public ConfirmDialog(Context context, int confirmId) {
        super(context);

        setCanceledOnOutside(false);

        setBottomLeftIcon(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = false;
                dismiss();
            }
        });

        setBottomMiddleIcon(confirmId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = true;
                dismiss();
            }
        });
    }
}
