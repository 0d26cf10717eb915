/*
 * Base dialog that turns local broadcasts into hook calls. One receiver dispatches by action:
 * debug events go to onDebugEvent, the four localhost server events to onServerEvent, and
 * UPDATE_COLOR under either the check or the colour action to onColorChanged; other actions and
 * values are ignored. The receiver is registered only when setOnDismissListener is called, with
 * any listener including null, and removed on dismiss, so a dialog gets events only after that
 * call.
 */
package com.evletor.rfm.view.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.evletor.rfm.config.AppConstants;

public abstract class EventDialog extends Dialog {

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.evletor.rfm.free.DEBUG_EVENT":
                    onDebugEvent(intent);
                    break;
                case "com.evletor.rfm.free.SERVER_EVENT":
                    switch (AppConstants.ServerEvent.fromIntent(intent)) {
                        case LOCALHOST_OPEN:
                        case LOCALHOST_CLOSED:
                        case LOCALHOST_ERROR:
                        case LOCALHOST_INFO:
                            onServerEvent(intent);
                            break;
                        default:
                            break;
                    }
                    break;
                case "com.evletor.rfm.free.CHECK_EVENT":
                    // The check and colour actions read their value through different enums,
                    // AppearanceAction and ThemeAction, yet both lead to onColorChanged for
                    // UPDATE_COLOR.
                    switch (AppConstants.AppearanceAction.fromIntent(intent)) {
                        case UPDATE_COLOR:
                            onColorChanged();
                            break;
                        default:
                            break;
                    }
                    break;
                case "com.evletor.rfm.free.COLOR_EVENT":
                    switch (AppConstants.ThemeAction.fromIntent(intent)) {
                        case UPDATE_COLOR:
                            onColorChanged();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public EventDialog(Context context) {
        super(context);
    }

    /**
     * No-op by default, so subclasses override only the events they handle.
     */
    public void onServerEvent(Intent intent) {}

    public void onDebugEvent(Intent intent) {}

    // The event receiver is registered here and unregistered once the dialog is dismissed.
    @Override
    public void setOnDismissListener(final DialogInterface.OnDismissListener listener) {
        // Unregistering first keeps a repeated call from registering the same receiver twice,
        // which would deliver each broadcast twice.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("com.evletor.rfm.free.DEBUG_EVENT"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("com.evletor.rfm.free.SERVER_EVENT"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("com.evletor.rfm.free.CHECK_EVENT"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("com.evletor.rfm.free.COLOR_EVENT"));
        // The caller's listener is wrapped so that unregistering happens on every dismiss; a later
        // call to super.setOnDismissListener would replace this wrapper.
        super.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // From here on the dialog gets no broadcasts until setOnDismissListener is called
                // again, even if it is shown again.
                LocalBroadcastManager.getInstance(EventDialog.this.getContext()).unregisterReceiver(EventDialog.this.receiver);
                // The caller's listener is called only when it is non-null.
                if (listener != null) listener.onDismiss(dialog);
            }
        });
    }

    /**
     * Called by the receiver on colour updates; several subclasses also call it from their
     * constructors to paint the initial palette.
     */
    public abstract void onColorChanged();
}
