/*
 * Broadcast receiver that registers itself for one intent action and forwards each matching
 * broadcast to a replaceable listener, logging any throwable the listener raises.
 */
package com.evletor.js;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import com.evletor.log.RemoteLogger;

public class JsReceiver extends BroadcastReceiver {

    public interface ReceiverListener {

        void receive(Context context, Intent intent);
    }

    private final String tag;

    private ReceiverListener listener;
    private boolean registered;

    public JsReceiver() {
        tag = "JSReceiver@" + Integer.toHexString(hashCode());
    }

    public void setListener(ReceiverListener listener) {
        this.listener = listener;
    }

    public void register(Context context, String intentName) {
        // Registering on the application context keeps the registration independent of the
        // lifecycle of the component that was passed in.
        Context appContext = context.getApplicationContext();
        IntentFilter filter = new IntentFilter(intentName);
        appContext.registerReceiver(JsReceiver.this, filter);
        registered = true;
    }

    public void unregister(Context context) {
        // The flag turns unregister into a no-op when the receiver is not registered, which avoids
        // the IllegalArgumentException Android throws for an unknown receiver.
        if (registered) {
            Context appContext = context.getApplicationContext();
            appContext.unregisterReceiver(JsReceiver.this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // With no listener set, broadcasts are received and ignored.
            if (listener != null) {
                listener.receive(context, intent);
            }
        } catch (Throwable t) {
            RemoteLogger.error(tag, t);
        }
    }
}
