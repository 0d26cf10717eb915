/*
 * Keeps a display count for a bitmap drawable. setInUse raises or lowers that count, then recycles
 * the underlying bitmap if four things hold: it is neither displayed nor cached, it is marked
 * recyclable, and it still holds an unrecycled bitmap.
 */
package com.evletor.bitmap;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.evletor.log.RemoteLogger;

public class CountingBitmapDrawable extends BitmapDrawable {

    private int displayCount;
    private int cacheCount;
    private boolean recyclable;

    public void setInUse(boolean inUse) {
        synchronized (this) {
            if (inUse) {
                displayCount++;
            } else {
                displayCount--;
            }
        }
        // This call is outside the synchronized block above, and the check takes the same lock
        // itself.
        recycleIfUnused();
    }

    private synchronized void recycleIfUnused() {
        if (displayCount <= 0 && cacheCount <= 0 && recyclable && hasValidBitmap()) {
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.debug("CountingBitmapDrawable",
                        "No longer being used or cached so recycling. " + toString());
            }
            getBitmap().recycle();
        }
    }

    private synchronized boolean hasValidBitmap() {
        Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }
}
