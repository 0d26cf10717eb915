package com.evletor.bitmap;

import android.content.Context;

/** How a wait dialog looks: its message and how much it dims the window behind it.
 * Read by {@link BitmapLoader#showDialog}.
 */
public class ProgressConfig {

    public static class Builder {
        final Context context;
        final String message;
        float dimAmount;

        /** The message may be null. */
        public Builder(Context context, String message) {
            this.context = context;
            this.message = message;
        }

        /** From 0 (no dimming) to 1 (fully dark). */
        public Builder setDimAmount(float dimAmount) {
            this.dimAmount = dimAmount;
            return this;
        }
    }
}
