/*
 * Routes usage analytics to the Google and Firebase trackers and decides, from install age and
 * launch and login counts, when ads, rate prompts and upgrade prompts may appear. A single shared
 * instance holds all state: the current app, web and service screen names, which sections are
 * visible, and the start times of launch and ad timings. init must run before anything is sent,
 * because trackEvent, trackScreen and the timing methods do nothing while initialized is false.
 * Each timing follows a mark-then-track pair, and the track call clears the start time so one mark
 * yields at most one report.
 */
package com.evletor.rfm.item;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.evletor.database.UsageTracker;
import com.evletor.log.AppInfo;
import com.evletor.log.RemoteLogger;
import com.evletor.rfm.ads.InterstitialAdManager;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.rfm.view.dialog.RateDialog;
import com.evletor.rfm.view.dialog.UpdateDialog;
import com.evletor.util.DeviceUtil;
import com.evletor.util.PackageUtils;

import java.util.Locale;

public class AnalyticsTracker {

    private static AnalyticsTracker instance = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    private AnalyticsTracker() {}

    private boolean initialized;
    private String locale;

    public String getLocale() {
        return locale;
    }

    /**
     * Marks the tracker ready before the trackers are set up. Collection is switched on when the
     * remote logger is available or the device matches the aid resource, and the same flag goes to
     * both trackers. The locale becomes ISO3 country and language joined by an underscore, or
     * "XXX_XXX" when no locale is found.
     */
    public void init(final Context context) {
        initialized = true;
        final boolean collect = RemoteLogger.isAvailable() || DeviceUtil.isAndroidIdResource(context, R.string.aid);
        GoogleTracker.getInstance().init(context, R.xml.tracker_app, collect);
        FirebaseTracker.getInstance().init(context, collect);

        final Locale deviceLocale;
        if (DeviceUtil.isNougatOrLater()) {
            deviceLocale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            deviceLocale = context.getResources().getConfiguration().locale;
        }
        this.locale = deviceLocale == null
                ? "XXX_XXX"
                : deviceLocale.getISO3Country() + "_" + deviceLocale.getISO3Language();
    }

    /**
     * Runs init on every call, then reports the setting, e.g. "Analytics_true".
     */
    public void startTracking(final Context context, final boolean isEnabled) {
        init(context);
        trackSetting("Analytics", isEnabled);
    }

    public void trackSetting(final String key, final boolean value) {
        trackEvent("settings", key + "_" + value, null, null);
    }

    public void trackSetting(final String key, final long value) {
        trackEvent("settings", key + "_" + value, null, null);
    }

    public enum Section { intro, home, storage, video, audio, image, files, app, download, recent, favorite, share, popup, player, host, none }

    /**
     * Each menu type maps to the section of the same meaning, with DOCUMENT mapping to files and
     * APPLICATION to app; null or any other type gives none.
     */
    public static Section toSection(final SideMenu.SectionType type) {
        if (type != null) {
            switch (type) {
                case HOME: return Section.home;
                case STORAGE: return Section.storage;
                case AUDIO: return Section.audio;
                case VIDEO: return Section.video;
                case IMAGE: return Section.image;
                case DOCUMENT: return Section.files;
                case APPLICATION: return Section.app;
                case DOWNLOAD: return Section.download;
                case RECENT: return Section.recent;
                case FAVORITE: return Section.favorite;
                case SHARE: return Section.share;
            }
        }
        return Section.none;
    }

    private String appScreen = Section.none.name();
    private String webScreen = Section.none.name();
    private String serviceScreen = Section.none.name();
    private boolean introVisible;
    private boolean mainVisible;
    private boolean popupVisible;
    private boolean playerVisible;
    private boolean popupService;
    private boolean playerService;
    private boolean hostService;

    /**
     * Showing a section reports its name as the app screen. Hiding one reports none only when no
     * intro, main, popup or player is still visible, so hiding the popup while home is shown sends
     * nothing. The intro leaves the screen name unchanged while a main section is visible, and
     * host or none are ignored here.
     */
    public void setSectionVisible(final Section section, final boolean active) {
        switch (section) {
            case intro:
                introVisible = active;
                // the intro does not replace a visible main screen
                if (mainVisible) {
                    return;
                }
                break;
            case home:
            case storage:
            case audio:
            case video:
            case image:
            case files:
            case app:
            case download:
            case recent:
            case favorite:
            case share: mainVisible = active; break;
            case popup: popupVisible = active; break;
            case player: playerVisible = active; break;
            default: return;
        }
        if (active) {
            trackScreen("app", section.name());
        } else if (!introVisible && !mainVisible && !popupVisible && !playerVisible) {
            trackScreen("app", Section.none.name());
        }
    }

    /**
     * Only popup, player and host are handled. After a flag changes, the active services are
     * joined in the fixed order host, popup, player, e.g. host and player give "host+player", and
     * none is sent when no service is active. Turning host off first resets the web screen to
     * none.
     */
    public void updateService(Section section, boolean active) {
        switch (section) {
            case popup: popupService = active; break;
            case player: playerService = active; break;
            case host:
                hostService = active;
                if (!active) {
                    trackScreen("web", Section.none.name());
                }
                break;
            default: return;
        }
        String list = "";
        if (hostService) {
            list += "+" + Section.host.name();
        }
        if (popupService) {
            list += "+" + Section.popup.name();
        }
        if (playerService) {
            list += "+" + Section.player.name();
        }
        // Strips the leading "+" from the joined list.
        list = list.isEmpty() ? Section.none.name() : list.substring(1);
        trackScreen("svc", list);
    }

    /**
     * The three screen parts are merged into one name, so a change in any group sends the whole
     * combination to both trackers.
     */
    public void trackScreen(final String group, final String screen) {
        if (initialized) {
            final String screenName = buildScreenName(group, screen);
            // skip when the screen did not change
            if (!screenName.isEmpty()) {
                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.verbose("Analytics", "ScreenView: " + screenName);
                }
                GoogleTracker.getInstance().trackScreen(screenName, false);
                FirebaseTracker.getInstance().trackScreen(screenName);
            }
        }
    }

    /**
     * Returns an empty string when the group's stored value already equals screen, which tells
     * trackScreen to skip the send. Otherwise the group's value is updated and all three are
     * joined, e.g. app home with web and service at none gives "home_none_none". A group other
     * than app, web or svc changes nothing and always returns the joined name.
     */
    private String buildScreenName(final String group, final String screen) {
        switch (group) {
            case "app":
                if (appScreen.equals(screen)) {
                    return "";
                }
                appScreen = screen;
                break;
            case "web":
                if (webScreen.equals(screen)) {
                    return "";
                }
                webScreen = screen;
                break;
            case "svc":
                if (serviceScreen.equals(screen)) {
                    return "";
                }
                serviceScreen = screen;
                break;
        }
        return appScreen + "_" + webScreen + "_" + serviceScreen;
    }

    /**
     * The category is prefixed with the version code, e.g. version 42 and "settings" give
     * "v42_settings". Google gets the action with that prefix added,
     * "v42_settings_Analytics_true", while Firebase gets the raw action.
     */
    public void trackEvent(final String category, final String action, final String label, final Long value) {
        if (initialized) {
            final String cmd = "v" + AppInfo.getVersionCode() + "_" + category;
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose("Analytics", "Event: " + cmd + " " + action + " " + label + " " + value);
            }
            GoogleTracker.getInstance().trackEvent(cmd, cmd + "_" + action, label, value);
            FirebaseTracker.getInstance().trackEvent(cmd, action, label, value);
        }
    }

    /**
     * Groups counts into coarse labels. Values below 2, negatives included, are returned as they
     * are; 2 to 10 give "10", up to 20 "20", up to 50 "50". Above 50 the value rounds up to the
     * next hundred by integer division: 51 gives "100", 150 gives "200", and 200 gives "300".
     */
    public static String bucketize(final long key) {
        if (key < 2L) {
            return "" + key;
        } else if (key <= 10L) {
            return "10";
        } else if (key <= 20L) {
            return "20";
        } else if (key <= 50L) {
            return "50";
        } else {
            return "" + ((1L + key / 100L) * 100L);
        }
    }

    public void ignoreTiming(String key, long time) {
    }

    /**
     * Zero or negative durations are dropped. Firebase gets the timing through its legacy event
     * call, with the duration as the value.
     */
    private void trackTiming(final String category, final String id, final long time) {
        if (initialized && 0 < time) {
            final String cmd = "v" + AppInfo.getVersionCode() + "_" + category;
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose("Analytics", "Timing: " + cmd + " " + id + " " + time);
            }
            GoogleTracker.getInstance().trackTiming(cmd, cmd + "_" + id, null, time);
            FirebaseTracker.getInstance().trackEventLegacy(cmd, id, null, time);
        }
    }

    private void trackTimingSince(final String category, final String name, final long start, final long expected) {
        trackTimingThreshold(category, name, start, expected, "");
    }

    /**
     * A start of 0 or less means no mark was set, and nothing is reported. The label carries the
     * threshold in whole seconds. Example: name "first", expected 20000 and a delay of 5000 give a
     * "first_20s_dn" timing only. A delay of 25000 gives "first_20s_up" plus extra as both a
     * timing and an event.
     */
    public void trackTimingThreshold(final String category, final String name, final long start, final long expected, final String extra) {
        if (initialized && 0 < start) {
            final long delay = System.currentTimeMillis() - start;
            final String title = name.isEmpty() ? "" : name + "_";
            if (delay < expected) {
                trackTiming(category, title + (expected / 1000) + "s_dn", delay);
            } else {
                trackTiming(category, title + (expected / 1000) + "s_up" + extra, delay);
                trackEvent(category, title + (expected / 1000) + "s_up" + extra, null, null);
            }
        }
    }

    private long launchStartTime;
    private boolean launchedBefore;

    public void markLaunchStart() {
        launchStartTime = System.currentTimeMillis();
    }

    /**
     * The first screen uses a 20 s threshold. A later launch uses 10 s once any launch has been
     * reported before, and 15 s otherwise.
     */
    public void trackLaunch(boolean firstScreen) {
        if (launchStartTime != 0) {
            if (firstScreen) {
                trackTimingSince("launch", "first", launchStartTime, 20000);
            } else if (launchedBefore) {
                trackTimingSince("launch", "revival", launchStartTime, 10000);
            } else {
                trackTimingSince("launch", "initial", launchStartTime, 15000);
            }
            // Any report counts for launchedBefore, even one for the first screen.
            launchedBefore = true;
            launchStartTime = 0;
        }
    }

    private long adBannerCallStart;
    private long adBannerLoadStart;
    private long adFullStart;

    public void markAdCallStart() {
        adBannerCallStart = System.currentTimeMillis();
    }

    public void trackAdCall() {
        if (adBannerCallStart != 0) {
            trackTimingSince("ad_banner", "call", adBannerCallStart, 2000);
            adBannerCallStart = 0;
        }
    }

    public void markAdLoadStart() {
        adBannerLoadStart = System.currentTimeMillis();
    }

    public void trackAdLoad(boolean adDisplayed) {
        if (adBannerLoadStart != 0) {
            trackTimingSince("ad_banner", adDisplayed ? "success" : "failure", adBannerLoadStart, 10000);
            adBannerLoadStart = 0;
        }
    }

    public void markAdFullStart() {
        adFullStart = System.currentTimeMillis();
    }

    public void trackAdFull(boolean adDisplayed) {
        if (adFullStart != 0) {
            trackTimingSince("ad_full", adDisplayed ? "success" : "failure", adFullStart, 2000);
            adFullStart = 0;
        }
    }

    public boolean checkInstallValid() {
        if (!"com.evletor.rfm.free".equals(AppInfo.getPackageName())) {
            trackEvent("invalid", "package", "invalid_package_" + getLocale(), null);
            return true;
        } else if (!RemoteLogger.isAvailable() && DeviceUtil.isEmulator()) {
            trackEvent("invalid", "emulator", "invalid_emulator_" + getLocale(), null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the stored launch and login counts. The result is true when both counts reach their
     * thresholds if and is set, or when either one does if it is not.
     */
    private boolean isUnderLimits(final Context context, final long launch, final long login, final boolean and) {
        final long launchCount = UsageTracker.getInstance().getCount(context, "launch");
        final long loginCount = UsageTracker.getInstance().getCount(context, "login");
        return and
                ? launch <= launchCount && login <= loginCount
                : launch <= launchCount || login <= loginCount;
    }

    /**
     * A days value of 0 or less is never eligible. This is how setting the prompt day to 0 switches
     * a prompt off for good.
     */
    private boolean isEligible(final Context context, final long days, final long launch, final long login, final boolean and) {
        // Example: with days 20 the result stays false until day 20 since install, and only then
        // are the counts checked.
        return (0 < days && days <= UsageTracker.getInstance().daysSinceInstall()) && isUnderLimits(context, launch, login, and);
    }

    private boolean adsEnabled;

    /**
     * Once true, the result is cached for the life of the instance and never checked again. While
     * false it is recomputed on every call and needs day 1, 2 launches and 2 logins.
     */
    private boolean isAdsEnabled(final Context context) {
        if (!adsEnabled) {
            adsEnabled = isEligible(context, 1, 2, 2, true);
        }
        return adsEnabled;
    }

    /**
     * Each ad kind is gated by its own AppConstants flag together with the shared eligibility
     * check.
     */
    public boolean canShowBanner(final Context context) {
        return AppConstants.storageChanged && isAdsEnabled(context);
    }

    public boolean canShowFullAd(final Context context) {
        return AppConstants.wakeLockHeld && isAdsEnabled(context);
    }

    public boolean canShowPromo(final Context context) {
        return AppConstants.localhostActive && isAdsEnabled(context);
    }

    public boolean isFeatureEnabled() {
        return AppConstants.adsEnabled;
    }

    /**
     * Only when the flag is set and ads are eligible does the logo become visible. Tapping it
     * opens the store page for the id_paid string, and the clear image hides it again; views are
     * expected to contain both ids.
     */
    public void bindAdLogo(final Context context, final View v) {
        if (AppConstants.updateAvailable && isAdsEnabled(context)) {
            final View adLogo = v.findViewById(R.id.layoutAdLogo);
            adLogo.setVisibility(View.VISIBLE);
            adLogo.setOnClickListener(new View.OnClickListener() { @Override
            public void onClick(View view) {
                PackageUtils.openStore(context, context.getString(R.string.id_paid));
            }});
            ((ImageView) v.findViewById(R.id.imageAdLogoClear)).setOnClickListener(new View.OnClickListener() { @Override
            public void onClick(View view) {
                adLogo.setVisibility(View.GONE);
            }});
        }
    }

    /**
     * The stored time is when an ad was last shown; markAdShown sets it after each show.
     */
    private boolean isAdCooldownOver(final Context context) {
        // True only when more than cacheTimeoutMs has passed since that stored time.
        return AppConstants.widgetEnabled
                && isAdsEnabled(context)
                && AppConstants.cacheTimeoutMs < System.currentTimeMillis() - SettingsStore.getInstance().getLastAdShownTime(context);
    }

    /**
     * Returns true only when the cooldown is over and an interstitial is already loaded. Otherwise
     * it returns false, and when load is set it starts a load so a later call can succeed.
     */
    public boolean showAdIfReady(final Context context, final boolean load) {
        if (isAdCooldownOver(context)) {
            if (InterstitialAdManager.getInstance().isLoaded()) {
                return true;
            } else if (load) {
                InterstitialAdManager.getInstance().load(context);
            }
        }
        return false;
    }

    public void markAdShown(final Context context) {
        if (InterstitialAdManager.getInstance().show()) {
            SettingsStore.getInstance().setLastAdShownTime(context, System.currentTimeMillis());
        }
    }

    public boolean canPromptRate(final Context context) {
        return isEligible(context, 20, 20, 5, true);
    }

    public boolean canPromptUpgrade(final Context context) {
        return isEligible(context, 20, 20, 5, true);
    }

    /**
     * The thresholds here are fixed and joined with or, so 5 launches or 2 logins suffice after
     * day 5.
     */
    public boolean canRePromptRate(final Context context) {
        return isEligible(context, 5, 5, 2, false);
    }

    /**
     * The stored prompt day is the install day from which prompting is allowed, 5 by default. When
     * eligible, it moves 5 days past today, e.g. day 12 moves it to 17.
     */
    public boolean maybePromptRate(final Context context) {
        final boolean eligible = isEligible(context, SettingsStore.getInstance().getRatePromptDay(context, 5), 5, 2, false);
        if (eligible) {
            SettingsStore.getInstance().setRatePromptDay(context, 5 + UsageTracker.getInstance().daysSinceInstall());
            // The prompt event is sent only when eligible, after the prompt day has moved.
            getInstance().trackEvent("rate", "prompt", "rate_prompt_" + getLocale(), null);
        }
        return eligible;
    }

    /**
     * The choice is read when the dialog is dismissed, so the listener is set before show.
     */
    public void showRateDialog(final Context context) {
        final RateDialog dialog = new RateDialog(context);
        dialog.setOnDismissListener(d -> onRateDialogResult(context, dialog.getChoice()));
        dialog.show();
        trackEvent("rate", "ask", "rate_ask_" + getLocale(), null);
    }

    private void onRateDialogResult(final Context context, final RateDialog.Choice choice) {
        switch (choice) {
            case YES:
                PackageUtils.openStore(context, context.getPackageName());
                trackEvent("rate", "yes", "rate_yes_" + getLocale(), null);
                // Day 0 turns later rate prompts off, since isEligible rejects it.
                SettingsStore.getInstance().setRatePromptDay(context, 0);
                break;
            case NO:
                trackEvent("rate", "no", "rate_no_" + getLocale(), null);
                // A prompt day already at 0 stays off. Otherwise the next prompt waits 30 days from
                // today.
                if (0 < SettingsStore.getInstance().getRatePromptDay(context, 5)) {
                    // Example: on install day 12 the next prompt day becomes 42.
                    SettingsStore.getInstance().setRatePromptDay(context, 30 + UsageTracker.getInstance().daysSinceInstall());
                }
                break;
        }
    }

    /**
     * Reading the flag does not change it; only a dialog answer clears it.
     */
    public boolean checkUpgradePrompt(final Context context) {
        boolean enabled = SettingsStore.getInstance().isUpgradePromptEnabled(context);
        if (enabled) {
            trackEvent("upgrade", "prompt", "upgrade_prompt_" + getLocale(), null);
        }
        return enabled;
    }

    public void showUpgradeDialog(final Context context) {
        final UpdateDialog dialog = new UpdateDialog(context);
        dialog.setOnDismissListener(d -> onUpdateDialogResult(context, dialog.getChoice()));
        dialog.show();
        trackEvent("upgrade", "ask", "upgrade_ask_" + getLocale(), null);
    }

    private void onUpdateDialogResult(final Context context, final UpdateDialog.Choice choice) {
        switch (choice) {
            case YES:
                PackageUtils.openStore(context, context.getPackageName());
                trackEvent("upgrade", "yes", "upgrade_yes_" + getLocale(), null);
                // Either answer clears the upgrade prompt flag, so checkUpgradePrompt returns false
                // afterwards.
                SettingsStore.getInstance().setUpgradePromptEnabled(context, false);
                break;
            case NO:
                trackEvent("upgrade", "no", "upgrade_no_" + getLocale(), null);
                SettingsStore.getInstance().setUpgradePromptEnabled(context, false);
                break;
        }
    }
}
