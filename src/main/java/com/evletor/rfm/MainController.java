/*
 * Process-wide singleton holding the local server object and a change stamp that is reset to the
 * current time whenever the shown clock text, the date or the battery extras change. A poller
 * keeps the stamp it last read and asks isChangedSince. Each broadcast handler compares new values
 * with stored ones, so a repeated tick or battery intent leaves the stamp alone. setUp runs
 * start-up work on a new JsThread, one run at a time under setUpLock, and records the media scan's
 * result in initResult.
 */
package com.evletor.rfm;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.text.format.DateFormat;

import com.evletor.js.JsThread;
import com.evletor.log.RemoteLogger;
import com.evletor.media.MediaScanner;
import com.evletor.rfm.cache2.DocRoot;
import com.evletor.rfm.cache2.LocalHostServer;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.LocaleManager;

import java.util.Date;

/**
 * Holds the one local server, the change stamp web clients poll, the clock and battery state
 * they show, and runs the app's set-up.
 */
public class MainController {
    private static final MainController instance = new MainController();

    /**
     * The hex hash tells instances apart in the logs.
     */
    private final String logTag = "MainController@" + Integer.toHexString(hashCode());
    private final LocalHostServer updateQueue = new LocalHostServer();
    private final Object setUpLock = new Object();

    /**
     * Volatile because broadcast handlers, set-up threads and pollers read and write it without a
     * lock.
     */
    private volatile long lastUpdate = System.currentTimeMillis();
    /**
     * Starts empty, so the first refreshClock always finds a new minute and marks an update.
     */
    private volatile String lastMinute = "";
    private volatile int batteryStatus;
    private volatile int batteryLevel;
    private volatile int batteryScale;
    private volatile int batteryPlugged;
    private volatile int initResult;
    /**
     * Read and written only inside setUpLock, so it needs no volatile.
     */
    private boolean scanned;

    public static MainController getInstance() {
        return instance;
    }

    private MainController() {
    }

    public LocalHostServer getUpdateQueue() {
        return updateQueue;
    }

    public int getInitResult() {
        return initResult;
    }

    // State shown to web clients changed.
    public void markUpdated() {
        lastUpdate = System.currentTimeMillis();
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public boolean isChangedSince(long time) {
        // Any difference counts, not only a later time: a client holding 1000 gets true for a
        // stamp of 1500 and false for 1000.
        return lastUpdate != time;
    }

    public void refreshClock(Context context) {
        // The locale's time format has minute precision, so every tick within the same minute
        // yields the same text, e.g. "14:05", and marks nothing.
        String minute = DateFormat.getTimeFormat(context).format(new Date());
        if (!minute.equals(lastMinute)) {
            lastMinute = minute;
            markUpdated();
        }
    }

    public String getLastMinute() {
        return lastMinute;
    }

    public void onTimeTick(Context context, Intent intent) {
        refreshClock(context);
    }

    public void onDateChanged(Context context, Intent intent) {
        refreshClock(context);
        // Marked even if the minute text did not change, because the date itself did.
        markUpdated();
    }

    public void onBatteryChanged(Context context, Intent intent) {
        // A missing extra reads as 0, the same value the fields start with.
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        if (status != batteryStatus || level != batteryLevel || scale != batteryScale || plugged != batteryPlugged) {
            batteryStatus = status;
            batteryLevel = level;
            batteryScale = scale;
            batteryPlugged = plugged;
            markUpdated();
        }
    }

    public int getBatteryStatus() {
        return batteryStatus;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getBatteryScale() {
        return batteryScale;
    }

    public int getBatteryPlugged() {
        return batteryPlugged;
    }

    /**
     * Runs on a worker thread: colour scheme and locale when missing, web files when missing or
     * forced, then the media rescan (once, or again when rescan or force is set). The listener's
     * onStart and onFinish run on that thread, onFinish always; callers post to their handler.
     */
    public void setUp(final Context context, final boolean rescan, final boolean force,
                      final MediaScanner.ScanProgressListener listener, Handler handler) {
        new JsThread("setUp") {
            @Override
            protected void work() {
                try {
                    listener.onStart();
                    // One set-up at a time.
                    synchronized (setUpLock) {
                        ColorScheme.getInstance().load(context);
                        LocaleManager.getInstance().ensureLocale(context);
                        DocRoot.getInstance().installDocRoot(context, force);
                        if (force || rescan || !scanned) {
                            // initResult is set only when a scan runs; otherwise it keeps the last
                            // result.
                            initResult = StorageManager.getInstance().rescanMedia(context, listener, force);
                            scanned = true;
                        }
                    }
                } catch (Exception e) {
                    RemoteLogger.error(logTag, e);
                } finally {
                    // In finally, so onFinish follows onStart even when a step above throws.
                    listener.onFinish();
                }
            }
        }.start();
    }
}
