/*
 * Keeps one shared banner ad view for the app and drives its life cycle from the hosting screen.
 * attach builds the view once and centers it in a container, and detach removes or destroys it.
 * onResume and onPause forward to the ad. Loads go through one cached task posted on a handler: it
 * shows a progress view, requests the ad once and hands the outcome to a callback when the ad
 * listener fires. Load failures are counted per error code and sent to analytics on pause.
 */
package com.evletor.rfm.ads;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.evletor.js.JsPredicate;
import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.util.DeviceUtil;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AnalyticsTracker;

public class BannerAdManager {

	/**
	 * Created eagerly when the class loads, so every caller shares this instance and with it the
	 * same ad view and flags.
	 */
	private static BannerAdManager instance = new BannerAdManager();
	private final String tag = "AdBanner@" + Integer.toHexString(hashCode());
	/**
	 * Bound to the looper of the thread that loads this class, so posted load and callback tasks
	 * run on that thread.
	 */
	private final Handler handler = new Handler();

	private AdView adView;
	private String testDeviceId;
	/**
	 * Once built, the cached task keeps the container and callback it was first built with until
	 * cancelLoad clears it.
	 */
	private JsRunnable loadTask;
	/**
	 * Callback of the current load; finishLoad calls it once and then clears it.
	 */
	private JsPredicate loadCallback;
	/**
	 * Set when the first request is sent and not reset by a failure, so later loads report success
	 * at once instead of requesting again.
	 */
	private boolean loaded;
	private boolean timersEnabled = false;

	/**
	 * One counter for each ad error code from 0 to 3; other codes are not counted.
	 */
	private final long errorCounts[] = new long[4];

	private BannerAdManager() {}

	public static BannerAdManager getInstance() {
		return instance;
	}

	/**
	 * The ad view is built only on the first call, or after a detach with destroy; later calls
	 * reuse it. Adding it to a container while it still sits in another throws, so detach from the
	 * old container first.
	 */
	public void attach(Context context, final ViewGroup container, boolean isTest) {
		if (RemoteLogger.isAvailable()) RemoteLogger.verbose(tag, "onCreate");

		Context app = context.getApplicationContext();
		if (adView == null) {
			if (isTest) {
				attachListener(createTestAdView(app, container));
			} else {
				attachListener(createAdView(app));
			}
		}

		if (container != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			container.addView(adView, params);
		}
	}

	public void detach(ViewGroup container, boolean destroy) {
		if (adView != null) {
			if (RemoteLogger.isAvailable())
				RemoteLogger.verbose(tag, "onDestroy");

			if (container != null) {
				container.removeView(adView);
			}

			// Without destroy the view stays alive for the next attach; with it, the next attach
			// builds a new view and listener.
			if (destroy) {
				adView.destroy();
				adView = null;
			}
		}
	}

	public void onResume() {
		if (adView != null) {
			if (RemoteLogger.isAvailable())
				RemoteLogger.verbose(tag, "onResume");

			adView.resume();
			if (timersEnabled) resumeWebViews((ViewGroup) adView);
		}
	}

	public void onPause() {
		if (adView != null) {
			if (RemoteLogger.isAvailable())
				RemoteLogger.verbose(tag, "onPause");

			adView.pause();
			if (timersEnabled) pauseWebViews(adView);

			// Sends each nonzero count as one analytics event with the count as its value, then
			// zeros it. For example, three failures with code 2 give one error_2 event of value 3.
			for (int i = 0; i < errorCounts.length; i++) {
				if (0 < errorCounts[i]) {
					AnalyticsTracker.getInstance().trackEvent("ad_banner",
							"error_" + i, "ad_banner_error_" + i, errorCounts[i]);
					errorCounts[i] = 0;
				}
			}
		}
	}

	/**
	 * Schedules a load only while no request has been sent; if there is no view or it is already
	 * loaded, the callback gets false at once. Removing the cached task first keeps at most one
	 * pending load, so a second call restarts the delay.
	 */
	public void loadDelayed(ViewGroup container, JsPredicate callback, long delayMs) {
		if (adView != null && !loaded) {
			handler.removeCallbacks(createLoadTask(container, callback));
			handler.postDelayed(createLoadTask(container, callback), delayMs);
		} else if (callback != null) {
			callback.test(false);
		}
	}

	public void cancelLoad(ViewGroup container, JsPredicate callback) {
		if (adView != null) {
			handler.removeCallbacks(createLoadTask(container, callback));
			loadTask = null;
		}
	}

	/**
	 * Builds a task only when none is cached; a cached task ignores the container and callback
	 * passed here.
	 */
	private Runnable createLoadTask(final ViewGroup container, final JsPredicate callback) {
		if (loadTask == null) {
			loadTask = new JsRunnable() {
				@Override
				protected void execute() {
					if (!loaded) {
						setProgressVisible(container, true);
					}
					loadAd(new JsPredicate() {
						@Override
						public boolean test(Object... params) {
							// Hides the progress view on both outcomes, then passes the outcome
							// flag on to the caller.
							setProgressVisible(container, false);
							if (callback != null) callback.test(params);
							return false;
						}
					});
				}
			};
		}

		return loadTask;
	}

	private void setProgressVisible(ViewGroup container, boolean visible) {
		if (adView != null && container != null) {
			View progress = container.findViewById(R.id.progressBanner);
			if (progress != null) {
				if (visible) {
					progress.setVisibility(View.VISIBLE);
				} else {
					progress.setVisibility(View.GONE);
				}
			}
		}
	}

	private void loadAd(final JsPredicate callback) {
		if (adView != null) {
			if (RemoteLogger.isAvailable())
				RemoteLogger.verbose(tag, "load " + loaded + " " + testDeviceId);

			// The request runs on the handler's thread, and the callback is stored there so that
			// the listener's finishLoad finds it.
			handler.post(new JsRunnable() {
				@Override
				protected void execute() {
					loadCallback = callback;
					// Any load after the first request only reports success and sends no new
					// request.
					if (loaded) {
						finishLoad(true);
					} else {
						loaded = true;
						AnalyticsTracker.getInstance().markAdCallStart();
						if (testDeviceId == null) {
							adView.loadAd(new AdRequest.Builder().build());
						} else {
							adView.loadAd(new AdRequest.Builder().addTestDevice(testDeviceId).build());
						}
						AnalyticsTracker.getInstance().trackAdCall();
						AnalyticsTracker.getInstance().markAdLoadStart();
					}
				}
			});
		}
	}

	/**
	 * Tracks the outcome at once but delivers it to the stored callback through the handler.
	 * Clearing the callback afterwards means a repeated listener event finds none.
	 */
	private void finishLoad(final boolean visible) {
		AnalyticsTracker.getInstance().trackAdLoad(visible);

		handler.post(new JsRunnable() {
			@Override
			protected void execute() {
				if (loadCallback != null) {
					loadCallback.test(visible);
					loadCallback = null;
				}
			}
		});
	}

	/**
	 * With the remote logger available, inflates the test layout and sets a test device id, the
	 * emulator id on an emulator. Otherwise it initializes the ads SDK and inflates the normal
	 * layout. Inflating without attaching leaves placement to attach.
	 */
	private AdView createTestAdView(Context app, ViewGroup container) {
		if (RemoteLogger.isAvailable()) {
			adView = (AdView) LayoutInflater.from(app).inflate(R.layout.adview_test, container, false);
			if (DeviceUtil.isEmulator()) {
				testDeviceId = AdRequest.DEVICE_ID_EMULATOR;
			} else {
				testDeviceId = app.getString(R.string.test_device);
			}
		} else {
			MobileAds.initialize(app, "ca-app-pub-0000000000000000~0000000000");
			adView = (AdView) LayoutInflater.from(app).inflate(R.layout.adview, container, false);
		}

		return adView;
	}

	/**
	 * Same two modes as the test builder, but builds the view in code at banner size with the test
	 * or the banner unit id.
	 */
	private AdView createAdView(Context app) {
		if (RemoteLogger.isAvailable()) {
			adView = new AdView(app);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(app.getString(R.string.ad_unit_id_test));
			if (DeviceUtil.isEmulator()) {
				testDeviceId = AdRequest.DEVICE_ID_EMULATOR;
			} else {
				testDeviceId = app.getString(R.string.test_device);
			}
		} else {
			MobileAds.initialize(app, "ca-app-pub-0000000000000000~0000000000");
			adView = new AdView(app);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(app.getString(R.string.ad_unit_id_banner));
		}

		return adView;
	}

	/**
	 * A successful load reports true and resets all error counters; a failure reports false and
	 * counts its code.
	 */
	private void attachListener(AdView adView) {
		adView.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				finishLoad(true);
				for (int i = 0; i < errorCounts.length; i++) errorCounts[i] = 0;
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);

				if (RemoteLogger.isAvailable())
					RemoteLogger.verbose(tag, "failed " + errorCode);
				finishLoad(false);

				switch (errorCode) {
				case 0:
					errorCounts[0]++;
					break;
				case 1:
					errorCounts[1]++;
					break;
				case 2:
					errorCounts[2]++;
					break;
				case 3:
					errorCounts[3]++;
					break;
				}
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
				if (RemoteLogger.isAvailable())
					RemoteLogger.verbose(tag, "opened");
			}

			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
				AnalyticsTracker.getInstance().trackEvent("ad_banner", "click", null, null);
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				if (RemoteLogger.isAvailable())
					RemoteLogger.verbose(tag, "closed");
			}
		});
	}

	private void resumeWebViews(ViewGroup container) {
		// Walks the whole view tree under the container depth first and resumes timers on each web
		// view it finds.
		for (int i=0; i<container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			if (child instanceof WebView) {
				((WebView) child).resumeTimers();
			}
			// children that are not ViewGroups fail the cast and end the recursion here
			try {
				resumeWebViews((ViewGroup) child);
			} catch (Exception e) {
				RemoteLogger.error(tag, e);
			}
		}
	}

	private void pauseWebViews(ViewGroup container) {
		for (int i=0; i<container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			if (child instanceof WebView) {
				((WebView) child).pauseTimers();
			}
			// children that are not ViewGroups fail the cast and end the recursion here
			try {
				pauseWebViews((ViewGroup) child);
			} catch (Exception e) {
				RemoteLogger.error(tag, e);
			}
		}
	}
}
