// Stand-in for Firebase Remote Config (the real SDK is not served). There is no remote: fetch
// always fails, nothing is ever activated, and every value is the default given to it.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    public static final long DEFAULT_VALUE_FOR_LONG = 0L;

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<String, String>();
    private int defaultsResId;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo() {
            @Override
            public FirebaseRemoteConfigSettings getConfigSettings() {
                return settings;
            }
        };
    }

    /**
     * The real SDK reads the XML with the app's context from FirebaseApp; this stand-in reads it
     * at the first lookup, when the application exists.
     */
    public synchronized void setDefaults(int resourceId) {
        defaultsResId = resourceId;
        defaults.clear();
    }

    public synchronized long getLong(String key) {
        loadDefaults();
        try {
            return Long.parseLong(defaults.get(key).trim());
        } catch (RuntimeException e) {
            return DEFAULT_VALUE_FOR_LONG;
        }
    }

    /**
     * This fetch never contacts a server: the task is never successful and calls its listener at
     * once on the caller's thread, while the real SDK completes the task later.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return new Task<Void>() {
            @Override
            public boolean isSuccessful() {
                return false;
            }

            @Override
            public Task<Void> addOnCompleteListener(OnCompleteListener<Void> listener) {
                listener.onComplete(this);
                return this;
            }
        };
    }

    /**
     * Always false here, whereas the real call activates fetched values when there are any.
     */
    public boolean activateFetched() {
        return false;
    }

    /** Parses <defaultsMap><entry><key/><value/></entry>...</defaultsMap>, the SDK's format. */
    private void loadDefaults() {
        if (defaultsResId == 0) return;
        int resId = defaultsResId;
        defaultsResId = 0;
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            XmlResourceParser parser = context.getResources().getXml(resId);
            String tag = null, key = null, value = null;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (type == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText();
                    else if ("value".equals(tag)) value = parser.getText();
                } else if (type == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null && value != null) defaults.put(key, value);
                    if ("entry".equals(parser.getName())) key = value = null;
                    tag = null;
                }
            }
            parser.close();
        } catch (Exception e) {
            // no defaults: every lookup gives the SDK's static default
        }
    }
}
