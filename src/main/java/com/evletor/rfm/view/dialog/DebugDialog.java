/*
 * Shows debug text: each debug broadcast appends its "text" extra on a new line of the log view,
 * and getLogView hands callers that view directly.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.widget.TextView;

import com.evletor.rfm.free.R;

public class DebugDialog extends EventDialog {

    private final TextView logView;

    DebugDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_debug);

        logView = (TextView) findViewById(R.id.text);
    }

    /**
     * Left empty, so colour updates leave this dialog unchanged.
     */
    @Override
    public void onColorChanged() {

    }

    @Override
    public void onDebugEvent(Intent intent) {

        logView.append("\n" + intent.getStringExtra("text"));
    }

    public TextView getLogView() {
        return logView;
    }
}
