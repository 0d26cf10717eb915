/*
 * Holds at most one interstitial ad for the app and moves it through request, show and discard.
 * load creates and requests an ad only when none is held. show displays it only once it has loaded
 * and then drops it; a failed load also drops it, so in either case the next load starts fresh.
 * Listener events send load results, errors and clicks to analytics.
 */
package com.evletor.rfm.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.evletor.log.RemoteLogger;
import com.evletor.util.DeviceUtil;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AnalyticsTracker;

public class InterstitialAdManager {

	private static InterstitialAdManager instance = new InterstitialAdManager();
	private final String tag = "AdInterstitial@" + Integer.toHexString(hashCode());

	/**
	 * Null when no ad is held; set by createAd and kept until the ad is shown or fails.
	 */
	private InterstitialAd interstitialAd;
	/**
	 * Set only in test mode; while it is null, requests carry no test device.
	 */
	private String testDeviceId;

	private InterstitialAdManager() {}

	public static InterstitialAdManager getInstance() {
		return instance;
	}

	/**
	 * False both while no ad is held and while a request is still pending.
	 */
	public boolean isLoaded() {
		return interstitialAd != null && interstitialAd.isLoaded();
	}

	/**
	 * Does nothing while an ad is held, so repeated calls before a show or a failure send no
	 * second request.
	 */
	public void load(Context context) {
		if (interstitialAd == null) {
			attachListener(createAd(context));

			AnalyticsTracker.getInstance().markAdFullStart();

			if (testDeviceId == null) {
				interstitialAd.loadAd(new AdRequest.Builder().build());
			} else {
				interstitialAd.loadAd(new AdRequest.Builder().addTestDevice(testDeviceId).build());
			}
		}
	}

	public boolean show() {
		if (isLoaded()) {
			AnalyticsTracker.getInstance().trackEvent("ad_full", "show", null, null);
			interstitialAd.show();
			// Dropping the shown ad lets the next load build a new one.
			interstitialAd = null;

			return true;
		}

		return false;
	}

	private InterstitialAd createAd(Context context) {
		interstitialAd = new InterstitialAd(context);
		if (RemoteLogger.isAvailable()) {
			interstitialAd.setAdUnitId(context.getString(R.string.ad_unit_id_test));
			if (DeviceUtil.isEmulator()) {
				testDeviceId = AdRequest.DEVICE_ID_EMULATOR;
			} else {
				testDeviceId = context.getString(R.string.test_device);
			}
		} else {
			interstitialAd.setAdUnitId(context.getString(R.string.ad_unit_id_interstitial));
		}

		return interstitialAd;
	}

	private void attachListener(InterstitialAd interstitialAd) {
		interstitialAd.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				AnalyticsTracker.getInstance().trackAdFull(true);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				if (RemoteLogger.isAvailable())
					RemoteLogger.verbose(tag, "failed " + errorCode);

				AnalyticsTracker.getInstance().trackAdFull(false);
				AnalyticsTracker.getInstance().trackEvent("ad_full",
						"error_" + errorCode, null, null);
				// Clearing the field lets a later load retry. The outer-class qualifier is needed
				// because the listener method's parameter shadows the field.
				InterstitialAdManager.this.interstitialAd = null;

				switch (errorCode) {
				case 0:
					break;
				case 1:
					break;
				case 2:
					break;
				case 3:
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
				if (RemoteLogger.isAvailable())
					RemoteLogger.verbose(tag, "left");
				AnalyticsTracker.getInstance().trackEvent("ad_full", "click", null, null);
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				if (RemoteLogger.isAvailable())
					RemoteLogger.verbose(tag, "closed");
			}
		});
	}
}
