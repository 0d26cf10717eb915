/*
 * Wraps Firebase Remote Config and Firebase Analytics behind one shared instance. Remote Config is
 * set up when the instance is created, using developer mode and defaults from an XML resource.
 * Analytics exists only after init, and tracking calls do nothing before that. Each tracking call
 * first matches collection to RemoteLogger.isAvailable(), so collection is off while logging is
 * available. Tracking errors are logged and never thrown.
 */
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
    private com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;
    private com.google.firebase.analytics.FirebaseAnalytics analytics;
    private boolean debug;

    public static FirebaseTracker getInstance()
    {
        return INSTANCE;
    }

    private FirebaseTracker()
    {
        this.remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        // Developer mode follows AppInfo.isVerbose().
        remoteConfig.setConfigSettings(new com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(AppInfo.isVerbose())
                .build());
        remoteConfig.setDefaults(R.xml.remote_config);
    }

    public com.google.firebase.remoteconfig.FirebaseRemoteConfig getRemoteConfig()
    {
        return remoteConfig;
    }

    /**
     * The argument to fetch is the cache expiration in seconds, so 43200 allows cached values up
     * to twelve hours old. callback may be null.
     */
    public void fetchConfig(final JsPredicate callback)
    {
        // Passes 0 when developer mode is enabled, otherwise 43200.
        long cache = remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()
                ? 0 : 43200;

        remoteConfig.fetch(cache)
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<Void> task)
                        {
                            // activateFetched() runs only when the fetch succeeded, but the callback
                            // runs in both cases.
                            if (task.isSuccessful()) {
                                remoteConfig.activateFetched();
                            }
                            if (callback != null)
                                callback.test();
                        }
                    });
    }
    void init(Context context, boolean debug)
    {
        this.analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(context);
        this.debug = debug;
        // Collection is off in debug mode.
        this.analytics.setAnalyticsCollectionEnabled(!debug);
    }

    /**
     * Calls into analytics only when the debug state has changed. It runs only from tracking
     * methods that have checked analytics is set.
     */
    private void updateDebug()
    {
        if (debug != RemoteLogger.isAvailable()) {
            debug = RemoteLogger.isAvailable();
            analytics.setAnalyticsCollectionEnabled(!debug);
        }
    }

    void trackScreen(String name)
    {
        if (analytics != null) {
            try {
                updateDebug();
                // The event name is "screen_" plus the screen name, and it carries no parameters.
                analytics.logEvent("screen_" + name, null);
            } catch (Throwable e) {
                RemoteLogger.error("FAnalytics", e);
            }
        }
    }

    /**
     * The event name joins category and action with an underscore. Nothing is logged if either is
     * null.
     */
    public void trackEvent(String category, String action, String label, Long value)
    {
        if (analytics != null && category != null && action != null) {
            try {
                updateDebug();
                Bundle params = new Bundle();
                if (label != null) {
                    // Labels longer than 36 characters are cut to their first 36 characters. For
                    // example, a 40-character label loses its last 4 characters.
                    if (36 < label.length())
                        label = label.substring(0,36);
                    params.putString("label", label);
                }
                if (value != null)
                    params.putLong("value", value);
                analytics.logEvent(category + "_" + action, params);
            } catch (Throwable e) {
                RemoteLogger.error("FAnalytics", e);
            }
        }
    }

    void trackEventLegacy(String category, String action, String label, Long value)
    {
    }
}
