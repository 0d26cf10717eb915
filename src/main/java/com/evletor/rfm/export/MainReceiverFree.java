/*
 * Subclasses MainReceiver and overrides onReceive only to call the superclass with the same
 * context and intent.
 */
package com.evletor.rfm.export;

import android.content.Context;
import android.content.Intent;

import com.evletor.rfm.MainReceiver;

public class MainReceiverFree extends MainReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        super.onReceive(context, intent);
    }
}
