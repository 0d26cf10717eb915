package com.evletor.rfm.item;

import android.content.Context;
import android.os.Bundle;

import com.evletor.js.JsPredicate;
import com.evletor.log.AppInfo;
import com.evletor.log.RemoteLogger;
import com.evletor.rfm.free.R;

public class FirebaseTracker
{
    private static FirebaseTracker INSTANCE = new FirebaseTracker();
    private com.google.firebase.b.a_2 remoteConfig;
    private com.google.firebase.a.a_2 analytics;
    private boolean debug;

    public static FirebaseTracker getInstance()
    {
        return INSTANCE;
    }

    /**
     * Runs during class initialization because INSTANCE is created eagerly.
     */
    private FirebaseTracker()
    {
        this.remoteConfig = com.google.firebase.b.a_2.a();
        remoteConfig.a(new com.google.firebase.b.f.a_2()
                .a(AppInfo.isVerbose())
                .a());
        remoteConfig.a(R.xml.remote_config);
    }

    public com.google.firebase.b.a_2 getRemoteConfig()
    {
        return remoteConfig;
    }

    public void fetchConfig(final JsPredicate callback)
    {
        // Passes 0 when remoteConfig.c().a().a() is true, otherwise 43200.
        long cache = remoteConfig.c().a().a()
                ? 0 : 43200;

        remoteConfig.a(cache)
                .a(new com.google.android.gms.b.a_2<Void>()
                    {
                        @Override
                        public void a(com.google.android.gms.b.e<Void> task)
                        {
                            // remoteConfig.b() runs only when task.a() is true, but the callback
                            // runs in both cases.
                            if (task.a()) {
                                remoteConfig.b();
                            }
                            if (callback != null)
                                callback.test();
                        }
                    });
    }
    /**
     * Must run before any tracking. Until then analytics is null and every track call does
     * nothing. The flag given to analytics is the negation of debug.
     */
    void init(Context context, boolean debug)
    {
        this.analytics = com.google.firebase.a.a_2.a(context);
        this.debug = debug;
        this.analytics.a(!debug);
    }

    /**
     * Keeps the analytics flag in step with RemoteLogger availability, which can change after
     * init.
     */
    private void updateDebug()
    {
        if (debug != RemoteLogger.isAvailable()) {
            debug = RemoteLogger.isAvailable();
            analytics.a(!debug);
        }
    }

    void trackScreen(String name)
    {
        if (analytics != null) {
            try {
                updateDebug();
                analytics.a("screen_" + name, null);
            } catch (Throwable e) {
                RemoteLogger.error("FAnalytics", e);
            }
        }
    }

    /**
     * The event name is category and action joined by "_", e.g. "menu_open". Labels longer than 36
     * characters keep their first 36.
     */
    public void trackEvent(String category, String action, String label, Long value)
    {
        if (analytics != null && category != null && action != null) {
            try {
                updateDebug();
                Bundle params = new Bundle();
                if (label != null) {
                    if (36 < label.length())
                        label = label.substring(0,36);
                    params.putString("label", label);
                }
                if (value != null)
                    params.putLong("value", value);
                analytics.a(category + "_" + action, params);
            } catch (Throwable e) {
                RemoteLogger.error("FAnalytics", e);
            }
        }
    }

    void trackEventLegacy(String category, String action, String label, Long value)
    {
    }
}
