/*
 * Wraps a Google Analytics tracker behind one shared instance. init creates the tracker and turns
 * on exception reporting. It also installs a RemoteLogger listener that sends warnings and errors
 * as exception hits. Until init runs, the tracker is null and every tracking call does nothing.
 * Dry-run mode follows RemoteLogger.isAvailable() and is checked again before screen, event and
 * timing hits.
 */
package com.evletor.rfm.item;

import android.content.Context;
import android.util.Log;

import com.evletor.log.AppInfo;
import com.evletor.log.RemoteLogger;

public class GoogleTracker
{
	private static GoogleTracker INSTANCE = new GoogleTracker();
	private com.google.android.gms.analytics.Tracker tracker;
	private com.google.android.gms.analytics.GoogleAnalytics analytics;
	private boolean debug;

	public static GoogleTracker getInstance()
	{
		return INSTANCE;
	}
	
	private GoogleTracker()
	{
	}

	/**
	 * newTracker with an int argument takes a tracker configuration resource id.
	 */
	void init(Context context, int trackingId, boolean debug)
	{
		if (RemoteLogger.isAvailable()) RemoteLogger.verbose("GAnalytics", "initialize");

		this.debug = debug;
		this.analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context);
		// In dry-run mode hits are built but not sent, so debug sessions send no data.
		this.analytics.setDryRun(debug);
		this.tracker = analytics.newTracker(trackingId);
		this.tracker.enableExceptionReporting(true);

		RemoteLogger.setListener(new RemoteLogger.LogListener()
		{
			@Override
			public void onLog(RemoteLogger.LogLevel logLevel, String tag, String text, Throwable exception)
			{
				// Only WARNING and ERROR are forwarded, and only ERROR marks the hit as fatal. The
				// message is the level, tag and text, plus the stack trace when an exception is
				// given.
				switch (logLevel) {
					case WARNING:
					case ERROR:
						String message = logLevel + " " + tag + " " + text;
						if (exception != null)
							message += " " + Log.getStackTraceString(exception);
						trackException(message, logLevel == RemoteLogger.LogLevel.ERROR);
						break;
				}
			}
		});
	}

	private void updateDebug()
	{
		// Switches dry run only when the debug state has changed.
		if (debug != RemoteLogger.isAvailable()) {
			debug = RemoteLogger.isAvailable();
			analytics.setDryRun(debug);
		}
	}

	void trackScreen(String name, boolean newSession)
	{
		if (tracker != null) {
			try {
				updateDebug();
				com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder screenViewBuilder = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder();
				// The builder's setNewSession() is called only when newSession is true. The screen name goes
				// to the tracker before the built hit is sent.
				if (newSession) {
					screenViewBuilder.setNewSession();
				}
				tracker.setScreenName(name);
				tracker.send(screenViewBuilder.build());
			} catch (Throwable e) {
				RemoteLogger.error("GAnalytics", e);
			}
		}
	}

	/**
	 * Unlike FirebaseTracker, the label is sent at full length. Category and action must both be
	 * non-null.
	 */
	public void trackEvent(String category, String action, String label, Long value)
	{
		if (tracker != null && category != null && action != null) {
			try {
				updateDebug();
				com.google.android.gms.analytics.HitBuilders.EventBuilder builder = new com.google.android.gms.analytics.HitBuilders.EventBuilder()
						.setCategory(category)
						.setAction(action);
				if (label != null)
					builder.setLabel(label);
				if (value != null)
					builder.setValue(value.longValue());
				tracker.send(builder.build());
			} catch (Throwable e) {
				RemoteLogger.error("GAnalytics", e);
			}
		}
	}
	
	void trackTiming(String category, String name, String label, Long value)
	{
		// A timing hit needs category, name and value. The name becomes the timing variable.
		if (tracker != null && category != null && name != null && value != null) {
			try {
				updateDebug();
				com.google.android.gms.analytics.HitBuilders.TimingBuilder timingBuilder = new com.google.android.gms.analytics.HitBuilders.TimingBuilder()
						.setCategory(category)
						.setVariable(name)
						.setValue(value.longValue());
				if (label != null)
					timingBuilder.setLabel(label);
				tracker.send(timingBuilder.build());
			} catch (Throwable e) {
				RemoteLogger.error("GAnalytics", e);
			}
		}
	}

	/**
	 * The description is prefixed with "v" and the version code. A send failure is printed and
	 * swallowed.
	 */
	public void trackException(String description, boolean fatal)
	{
		if (tracker != null) {
			try {
				tracker.send(new com.google.android.gms.analytics.HitBuilders.ExceptionBuilder()
						.setDescription("v" + AppInfo.getVersionCode() + " " + description)
						.setFatal(fatal)
						.build());
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
