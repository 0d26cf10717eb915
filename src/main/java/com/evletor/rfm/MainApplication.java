/*
 * Application subclass with multidex support that, at process start, preloads AsyncTask on older
 * platforms and then sets up the shared app info and the analytics tracker before any activity
 * runs.
 */
package com.evletor.rfm;

import android.support.multidex.MultiDexApplication;

import com.evletor.log.AppInfo;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.util.DeviceUtil;

public class MainApplication extends MultiDexApplication
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Preload AsyncTask on older platforms
        try
        {
            if (!DeviceUtil.isJellyBeanOrLater())
            {
                // Loading the class here, on the main thread, makes its static handler bind to the
                // main looper on platforms before Jelly Bean; any error is ignored.
                Class.forName("android.os.AsyncTask");
            }
        }
        catch (Throwable ignore) {}

        // Initialize the log/tracker stream here
        AppInfo.init(this,
                "RFM",
                true,
                false);
        AnalyticsTracker.getInstance().init(this);
    }
}
