/*
 * Keeps the app's saved settings behind one shared instance, as getter and setter pairs that each
 * read or write one fixed key through PrefsUtil. Every call passes its Context straight on, with
 * the key and, for reads, a default that is either fixed in the method or supplied by the caller.
 * Some settings are kept per section or per caller key: the stored key is then built by appending
 * a SideMenu.SectionType ordinal or a caller string to a prefix. The class caches nothing, so
 * every read goes to PrefsUtil, and no call order is required.
 */
package com.evletor.rfm.config;

import android.content.Context;

import com.evletor.util.PrefsUtil;
import com.evletor.rfm.item.SideMenu;

/* Singleton accessor for the app's stored settings; every key is stored under the "com.evletor.rfm.free." prefix. */
public class SettingsStore {
    /**
     * Each constant's string is the stored key itself. Renaming a constant is harmless, but
     * changing its text makes values saved earlier unreachable. The codes are not declared in
     * numeric order, and that order has no effect. What matters is that no two constants share a
     * string, or two settings would read and write one stored value.
     */
    private static final String KEY_LAUNCH_COUNT = "com.evletor.rfm.free.A001";
    private static final String KEY_COLOR_INDEX = "com.evletor.rfm.free.A002";
    private static final String KEY_PASSWORD_HASH = "com.evletor.rfm.free.A003";
    private static final String KEY_SERVER_PORT = "com.evletor.rfm.free.A004";
    /**
     * Unlike the other prefixes, this one has no trailing dot, so the caller's key follows the
     * code directly: key "x" is stored as "com.evletor.rfm.free.A005x".
     */
    private static final String KEY_PREFIX_WIDGET = "com.evletor.rfm.free.A005";
    private static final String KEY_AUTH_TOKEN = "com.evletor.rfm.free.A006";
    private static final String KEY_LAST_SYNC_TIME = "com.evletor.rfm.free.A007";
    private static final String KEY_SERVER_OPEN = "com.evletor.rfm.free.A008";
    /**
     * Per-section prefixes end with a dot and get the section's enum ordinal appended: a section
     * with ordinal 2 is stored under "com.evletor.rfm.free.A009.2".
     */
    private static final String KEY_PREFIX_SORT_DESCENDING = "com.evletor.rfm.free.A009.";
    private static final String KEY_PREFIX_SORT_KEY = "com.evletor.rfm.free.A010.";
    private static final String KEY_PREFIX_GRID_VIEW = "com.evletor.rfm.free.A011.";
    private static final String KEY_PREFIX_ALBUM_VIEW = "com.evletor.rfm.free.A015.";
    private static final String KEY_PREVIEW_AUTO_START = "com.evletor.rfm.free.A012";
    private static final String KEY_PREVIEW_INFO_SHOWN = "com.evletor.rfm.free.A013";
    private static final String KEY_RANDOM_PORT = "com.evletor.rfm.free.A014";
    private static final String KEY_REPEAT_MODE = "com.evletor.rfm.free.A017";
    private static final String KEY_NEXT_COUNTER = "com.evletor.rfm.free.A018";
    private static final String KEY_WELCOME_TEXT = "com.evletor.rfm.free.A019";
    private static final String KEY_CUSTOM_LOGO = "com.evletor.rfm.free.A020";
    private static final String KEY_VIDEO_ALBUM_SPACE = "com.evletor.rfm.free.A022";
    private static final String KEY_AUDIO_ALBUM_SPACE = "com.evletor.rfm.free.A023";
    private static final String KEY_IMAGE_ALBUM_SPACE = "com.evletor.rfm.free.A024";
    /**
     * The trailing "r" is part of the stored key and must stay as it is, or saved prompt days stop
     * being found.
     */
    private static final String KEY_RATE_PROMPT_DAY = "com.evletor.rfm.free.A031r";
    private static final String KEY_WINDOW_WIDTH = "com.evletor.rfm.free.A032";
    private static final String KEY_HOME_PATH = "com.evletor.rfm.free.A033";
    private static final String KEY_ANALYTICS_ENABLED = "com.evletor.rfm.free.A034";
    private static final String KEY_FILE_ALBUM_SPACE = "com.evletor.rfm.free.A035";
    private static final String KEY_LAST_PATH = "com.evletor.rfm.free.A039";
    private static final String KEY_REPLAY_OPTIONS_VISIBLE = "com.evletor.rfm.free.A040";
    private static final String KEY_VOLUME = "com.evletor.rfm.free.A041";
    private static final String KEY_OPEN_LAST_FOLDER = "com.evletor.rfm.free.A038";
    private static final String KEY_RESUME_VIDEO = "com.evletor.rfm.free.A042";
    private static final String KEY_KEEP_NOTIFICATION = "com.evletor.rfm.free.A043";
    private static final String KEY_SYSTEM_APP_COUNT = "com.evletor.rfm.free.A044";
    private static final String KEY_RESUME_AUDIO = "com.evletor.rfm.free.A045";
    private static final String KEY_RECENT_FILES_MAX_INDEX = "com.evletor.rfm.free.A046";
    private static final String KEY_RECENT_FILES_WEEKS_INDEX = "com.evletor.rfm.free.A047";
    private static final String KEY_RECENT_APPS_MAX_INDEX = "com.evletor.rfm.free.A048";
    private static final String KEY_RECENT_APPS_WEEKS_INDEX = "com.evletor.rfm.free.A049";
    private static final String KEY_PREVIEW_BARS_SHOWN = "com.evletor.rfm.free.A050";
    private static final String KEY_PREFIX_HOME_GRID_COLLAPSED = "com.evletor.rfm.free.A051.";
    private static final String KEY_USER_APP_COUNT = "com.evletor.rfm.free.A052";
    private static final String KEY_HOME_FAVORITES_ENABLED = "com.evletor.rfm.free.A053";
    private static final String KEY_HOME_RECENT_FILES_ENABLED = "com.evletor.rfm.free.A054";
    private static final String KEY_HOME_RECENT_APPS_ENABLED = "com.evletor.rfm.free.A055";
    private static final String KEY_OPTIONS_BAR_OPEN = "com.evletor.rfm.free.A056";
    private static final String KEY_RECENT_LIMIT_KEY_TEXT = "com.evletor.rfm.free.A057";
    private static final String KEY_WAITING_TIME_INDEX = "com.evletor.rfm.free.A058";
    private static final String KEY_AUTO_CLOSE_ENABLED = "com.evletor.rfm.free.A059";
    private static final String KEY_FIRST_LAUNCH = "com.evletor.rfm.free.A060";
    private static final String KEY_LAST_AD_SHOWN_TIME = "com.evletor.rfm.free.A061";
    private static final String KEY_UPGRADE_PROMPT_ENABLED = "com.evletor.rfm.free.A065";
    /**
     * This key sits apart from KEY_COLOR_INDEX. Writing one of the two never updates the other.
     */
    private static final String KEY_DEFAULT_COLOR_CODE = "com.evletor.rfm.free.A016";

    /**
     * Created once, when the class is initialized. Nothing in this class assigns it again, so
     * every caller works with the same object.
     */
    private static SettingsStore instance = new SettingsStore();

    /**
     * The object holds no per-call state, so handing the same instance to every caller shares no
     * mutable data kept in this class.
     */
    public static SettingsStore getInstance() {
        return instance;
    }

    /**
     * Private, so getInstance is the only way for other classes to reach a SettingsStore.
     */
    private SettingsStore() {
    }

    /**
     * Reads 0 until a count has been stored. There is no increment method, so a caller that bumps
     * the count does a get followed by a separate set.
     */
    public int getLaunchCount(Context context) {
        return PrefsUtil.getInt(context, KEY_LAUNCH_COUNT, 0);
    }

    public void setLaunchCount(Context context, int launchCount) {
        PrefsUtil.putInt(context, KEY_LAUNCH_COUNT, launchCount);
    }

    /**
     * The default comes from the caller, so two callers can see different values until an index has
     * been stored.
     */
    public int getColorIndex(Context context, int defaultValue) {
        return PrefsUtil.getInt(context, KEY_COLOR_INDEX, defaultValue);
    }

    public void setColorIndex(Context context, int index) {
        PrefsUtil.putInt(context, KEY_COLOR_INDEX, index);
    }

    public String getPasswordHash(Context context) {
        return PrefsUtil.getString(context, KEY_PASSWORD_HASH, "");
    }

    /**
     * The string is passed straight to PrefsUtil with no hashing here. Any hashing must be done by
     * the caller before this call, and readers get back exactly what was stored.
     */
    public void setPasswordHash(Context context, String passwordHash) {
        PrefsUtil.putString(context, KEY_PASSWORD_HASH, passwordHash);
    }

    public int getServerPort(Context context) {
        // Reads return 55555 until a port is stored. No range check happens in this class, so
        // setServerPort stores any int the caller gives it.
        return PrefsUtil.getInt(context, KEY_SERVER_PORT, 55555);
    }

    public void setServerPort(Context context, int port) {
        PrefsUtil.putInt(context, KEY_SERVER_PORT, port);
    }

    /**
     * The random-port flag lives under its own key. Turning it on leaves the value returned by
     * getServerPort unchanged.
     */
    public boolean isRandomPort(Context context) {
        return PrefsUtil.getBoolean(context, KEY_RANDOM_PORT, false);
    }

    public void setRandomPort(Context context, boolean random) {
        PrefsUtil.putBoolean(context, KEY_RANDOM_PORT, random);
    }

    /**
     * The key is appended by string concatenation, so a null key becomes the literal text "null",
     * giving "com.evletor.rfm.free.A005null". Null does not throw here.
     */
    public int getWidgetValue(Context context, String key) {
        // For example, key "clock" reads "com.evletor.rfm.free.A005clock", and the default is 0
        // when nothing has been written there.
        return PrefsUtil.getInt(context, KEY_PREFIX_WIDGET + key, 0);
    }

    public void setWidgetValue(Context context, String key, int value) {
        PrefsUtil.putInt(context, KEY_PREFIX_WIDGET + key, value);
    }

    public String getAuthToken(Context context) {
        return PrefsUtil.getString(context, KEY_AUTH_TOKEN, "");
    }

    public void setAuthToken(Context context, String token) {
        PrefsUtil.putString(context, KEY_AUTH_TOKEN, token);
    }

    /**
     * Reads 0 until stored. The long goes through unchanged, so its unit is whatever the caller
     * used when setting it.
     */
    public long getLastSyncTime(Context context) {
        return PrefsUtil.getLong(context, KEY_LAST_SYNC_TIME, 0L);
    }

    public void setLastSyncTime(Context context, long time) {
        PrefsUtil.putLong(context, KEY_LAST_SYNC_TIME, time);
    }

    /**
     * Reads false until setServerOpen stores a value. It is a separate key from the port and
     * random-port settings.
     */
    public boolean isServerOpen(Context context) {
        return PrefsUtil.getBoolean(context, KEY_SERVER_OPEN, false);
    }

    public void setServerOpen(Context context, boolean open) {
        PrefsUtil.putBoolean(context, KEY_SERVER_OPEN, open);
    }

    public boolean getSortDescending(Context context, SideMenu.SectionType sectionType, boolean defaultValue) {
        // sectionType.ordinal() is taken before PrefsUtil is reached, so a null sectionType throws
        // NullPointerException here. Reordering the SectionType constants shifts the ordinals, and
        // stored values then belong to different sections.
        return PrefsUtil.getBoolean(context, KEY_PREFIX_SORT_DESCENDING + sectionType.ordinal(), defaultValue);
    }

    public void setSortDescending(Context context, SideMenu.SectionType sectionType, boolean descending) {
        // Only the key for this section's ordinal is written, so other sections keep their stored
        // direction.
        PrefsUtil.putBoolean(context, KEY_PREFIX_SORT_DESCENDING + sectionType.ordinal(), descending);
    }

    /**
     * Uses the same ordinal rule as getSortDescending. The caller's defaultText is returned when nothing
     * is stored for that section.
     */
    public String getSortKey(Context context, SideMenu.SectionType sectionType, String defaultText) {
        return PrefsUtil.getString(context, KEY_PREFIX_SORT_KEY + sectionType.ordinal(), defaultText);
    }

    public void setSortKey(Context context, SideMenu.SectionType sectionType, String sortKey) {
        // The sort key string is stored exactly as given and is read back under the same
        // ordinal-based key.
        PrefsUtil.putString(context, KEY_PREFIX_SORT_KEY + sectionType.ordinal(), sortKey);
    }

    /**
     * Grid view, sort direction, sort key and album view live under four separate prefixes. Writing one
     * never changes the others for the same section.
     */
    public boolean getGridView(Context context, SideMenu.SectionType sectionType, boolean defaultValue) {
        return PrefsUtil.getBoolean(context, KEY_PREFIX_GRID_VIEW + sectionType.ordinal(), defaultValue);
    }

    public void setGridView(Context context, SideMenu.SectionType sectionType, boolean grid) {
        PrefsUtil.putBoolean(context, KEY_PREFIX_GRID_VIEW + sectionType.ordinal(), grid);
    }

    /**
     * The album view flag is read under the A015 prefix, so it follows the same ordinal rule as the
     * other section settings.
     */
    public boolean getAlbumView(Context context, SideMenu.SectionType sectionType, boolean defaultValue) {
        return PrefsUtil.getBoolean(context, KEY_PREFIX_ALBUM_VIEW + sectionType.ordinal(), defaultValue);
    }

    public void setAlbumView(Context context, SideMenu.SectionType sectionType, boolean album) {
        // Writes under the A015 prefix plus the ordinal. A section with ordinal 0 uses
        // "com.evletor.rfm.free.A015.0".
        PrefsUtil.putBoolean(context, KEY_PREFIX_ALBUM_VIEW + sectionType.ordinal(), album);
    }

    public boolean isPreviewAutoStart(Context context, boolean defaultValue) {
        // Unlike the fixed-default reads further down, the caller chooses what an unset preview
        // flag means. The info and bars flags below work the same way.
        return PrefsUtil.getBoolean(context, KEY_PREVIEW_AUTO_START, defaultValue);
    }

    public void setPreviewAutoStart(Context context, boolean value) {
        PrefsUtil.putBoolean(context, KEY_PREVIEW_AUTO_START, value);
    }

    public boolean isPreviewInfoShown(Context context, boolean defaultValue) {
        // Stored under its own key, independent of the auto-start and bars flags.
        return PrefsUtil.getBoolean(context, KEY_PREVIEW_INFO_SHOWN, defaultValue);
    }

    public void setPreviewInfoShown(Context context, boolean value) {
        PrefsUtil.putBoolean(context, KEY_PREVIEW_INFO_SHOWN, value);
    }

    public boolean isPreviewBarsShown(Context context, boolean defaultValue) {
        // Shares nothing with the other two preview flags. Each of the three is read and written
        // alone.
        return PrefsUtil.getBoolean(context, KEY_PREVIEW_BARS_SHOWN, defaultValue);
    }

    public void setPreviewBarsShown(Context context, boolean value) {
        PrefsUtil.putBoolean(context, KEY_PREVIEW_BARS_SHOWN, value);
    }

    /**
     * The stored value is a RepeatMode ordinal; the default is supplied by the caller.
     */
    public int getRepeatMode(Context context, int defaultValue) {
        return PrefsUtil.getInt(context, KEY_REPEAT_MODE, defaultValue);
    }

    public void setRepeatMode(Context context, int mode) {
        // The int is stored as passed. Because it holds an enum ordinal, reordering RepeatMode
        // changes which mode a saved value selects.
        PrefsUtil.putInt(context, KEY_REPEAT_MODE, mode);
    }

    public boolean isCustomLogo(Context context, boolean defaultValue) {
        // The caller supplies the default. The flag is kept apart from the welcome text below.
        return PrefsUtil.getBoolean(context, KEY_CUSTOM_LOGO, defaultValue);
    }

    public void setCustomLogo(Context context, boolean value) {
        PrefsUtil.putBoolean(context, KEY_CUSTOM_LOGO, value);
    }

    public String getWelcomeText(Context context, String defaultValue) {
        // Returns the caller's default until setWelcomeText stores a string.
        return PrefsUtil.getString(context, KEY_WELCOME_TEXT, defaultValue);
    }

    public void setWelcomeText(Context context, String text) {
        PrefsUtil.putString(context, KEY_WELCOME_TEXT, text);
    }

    /**
     * The default is supplied by the caller, as with getRepeatMode.
     */
    public int getNextCounter(Context context, int defaultValue) {
        return PrefsUtil.getInt(context, KEY_NEXT_COUNTER, defaultValue);
    }

    public void setNextCounter(Context context, int counter) {
        PrefsUtil.putInt(context, KEY_NEXT_COUNTER, counter);
    }

    public long getFileAlbumSpace(Context context) {
        // Reads 0 until set, like the three media album spaces below. All four are separate keys.
        return PrefsUtil.getLong(context, KEY_FILE_ALBUM_SPACE, 0L);
    }

    public void setFileAlbumSpace(Context context, long space) {
        PrefsUtil.putLong(context, KEY_FILE_ALBUM_SPACE, space);
    }

    /**
     * The video, audio and image album spaces are three independent stored values, and each reads
     * 0 until it is set.
     */
    public long getVideoAlbumSpace(Context context) {
        return PrefsUtil.getLong(context, KEY_VIDEO_ALBUM_SPACE, 0L);
    }

    public void setVideoAlbumSpace(Context context, long space) {
        PrefsUtil.putLong(context, KEY_VIDEO_ALBUM_SPACE, space);
    }

    public long getAudioAlbumSpace(Context context) {
        return PrefsUtil.getLong(context, KEY_AUDIO_ALBUM_SPACE, 0L);
    }

    public void setAudioAlbumSpace(Context context, long space) {
        PrefsUtil.putLong(context, KEY_AUDIO_ALBUM_SPACE, space);
    }

    public long getImageAlbumSpace(Context context) {
        return PrefsUtil.getLong(context, KEY_IMAGE_ALBUM_SPACE, 0L);
    }

    public void setImageAlbumSpace(Context context, long space) {
        PrefsUtil.putLong(context, KEY_IMAGE_ALBUM_SPACE, space);
    }

    public long getRatePromptDay(Context context, long defaultValue) {
        // Unlike the album spaces, this long takes its default from the caller, so the caller
        // decides what an unset prompt day means.
        return PrefsUtil.getLong(context, KEY_RATE_PROMPT_DAY, defaultValue);
    }

    public void setRatePromptDay(Context context, long day) {
        PrefsUtil.putLong(context, KEY_RATE_PROMPT_DAY, day);
    }

    public int getWindowWidth(Context context) {
        // Reads 0 until a width has been stored.
        return PrefsUtil.getInt(context, KEY_WINDOW_WIDTH, 0);
    }

    public void setWindowWidth(Context context, int width) {
        PrefsUtil.putInt(context, KEY_WINDOW_WIDTH, width);
    }

    public String getHomePath(Context context) {
        // The default is fixed inside this method. By contrast, getLastPath takes its default from
        // the caller.
        return PrefsUtil.getString(context, KEY_HOME_PATH, "");
    }

    public void setHomePath(Context context, String path) {
        PrefsUtil.putString(context, KEY_HOME_PATH, path);
    }

    public boolean isAnalyticsEnabled(Context context) {
        // Defaults to true, so the flag reads as enabled until setAnalyticsEnabled(false) has been
        // stored.
        return PrefsUtil.getBoolean(context, KEY_ANALYTICS_ENABLED, true);
    }

    public void setAnalyticsEnabled(Context context, boolean enabled) {
        PrefsUtil.putBoolean(context, KEY_ANALYTICS_ENABLED, enabled);
    }

    public String getLastPath(Context context, String defaultValue) {
        // Returns the caller's default until a path is stored. The home path setting uses a
        // separate key.
        return PrefsUtil.getString(context, KEY_LAST_PATH, defaultValue);
    }

    public void setLastPath(Context context, String path) {
        PrefsUtil.putString(context, KEY_LAST_PATH, path);
    }

    public boolean isReplayOptionsVisible(Context context) {
        // Reads false until a value is stored.
        return PrefsUtil.getBoolean(context, KEY_REPLAY_OPTIONS_VISIBLE, false);
    }

    public void setReplayOptionsVisible(Context context, boolean visible) {
        PrefsUtil.putBoolean(context, KEY_REPLAY_OPTIONS_VISIBLE, visible);
    }

    /**
     * Reads return 10 until setVolume has stored a value.
     */
    public int getVolume(Context context) {
        return PrefsUtil.getInt(context, KEY_VOLUME, 10);
    }

    public void setVolume(Context context, int volume) {
        // The volume is stored as given. No range is enforced in this class.
        PrefsUtil.putInt(context, KEY_VOLUME, volume);
    }

    public boolean isOpenLastFolder(Context context) {
        // Defaults to true, so reads report enabled until false is written.
        return PrefsUtil.getBoolean(context, KEY_OPEN_LAST_FOLDER, true);
    }

    public void setOpenLastFolder(Context context, boolean enabled) {
        PrefsUtil.putBoolean(context, KEY_OPEN_LAST_FOLDER, enabled);
    }

    public boolean isKeepNotification(Context context) {
        // Defaults to true until setKeepNotification stores a value.
        return PrefsUtil.getBoolean(context, KEY_KEEP_NOTIFICATION, true);
    }

    public void setKeepNotification(Context context, boolean enabled) {
        PrefsUtil.putBoolean(context, KEY_KEEP_NOTIFICATION, enabled);
    }

    public boolean isResumeVideo(Context context) {
        // The video and audio resume flags are separate keys, and both default to true.
        return PrefsUtil.getBoolean(context, KEY_RESUME_VIDEO, true);
    }

    public void setResumeVideo(Context context, boolean enabled) {
        PrefsUtil.putBoolean(context, KEY_RESUME_VIDEO, enabled);
    }

    public boolean isResumeAudio(Context context) {
        // Defaults to true, the same as isResumeVideo, but is stored independently of it.
        return PrefsUtil.getBoolean(context, KEY_RESUME_AUDIO, true);
    }

    public void setResumeAudio(Context context, boolean enabled) {
        PrefsUtil.putBoolean(context, KEY_RESUME_AUDIO, enabled);
    }

    /**
     * The recent files and apps indexes all read 0 until they are written.
     */
    public int getRecentFilesMaxIndex(Context context) {
        return PrefsUtil.getInt(context, KEY_RECENT_FILES_MAX_INDEX, 0);
    }

    public void setRecentFilesMaxIndex(Context context, int index) {
        PrefsUtil.putInt(context, KEY_RECENT_FILES_MAX_INDEX, index);
    }

    public int getRecentFilesWeeksIndex(Context context) {
        // The weeks index is a separate key from the max index, so setting one leaves the other
        // unchanged.
        return PrefsUtil.getInt(context, KEY_RECENT_FILES_WEEKS_INDEX, 0);
    }

    public void setRecentFilesWeeksIndex(Context context, int index) {
        PrefsUtil.putInt(context, KEY_RECENT_FILES_WEEKS_INDEX, index);
    }

    public int getRecentAppsMaxIndex(Context context) {
        // The apps indexes use their own keys and are never shared with the file indexes.
        return PrefsUtil.getInt(context, KEY_RECENT_APPS_MAX_INDEX, 0);
    }

    public void setRecentAppsMaxIndex(Context context, int index) {
        PrefsUtil.putInt(context, KEY_RECENT_APPS_MAX_INDEX, index);
    }

    public int getRecentAppsWeeksIndex(Context context) {
        return PrefsUtil.getInt(context, KEY_RECENT_APPS_WEEKS_INDEX, 0);
    }

    public void setRecentAppsWeeksIndex(Context context, int index) {
        PrefsUtil.putInt(context, KEY_RECENT_APPS_WEEKS_INDEX, index);
    }

    /**
     * Defaults to false for any key never written. Concatenation turns a null key into "null", as
     * in getWidgetValue.
     */
    public boolean isHomeGridCollapsed(Context context, String key) {
        return PrefsUtil.getBoolean(context, KEY_PREFIX_HOME_GRID_COLLAPSED + key, false);
    }

    public void setHomeGridCollapsed(Context context, String key, boolean collapsed) {
        // For example, key "apps" writes "com.evletor.rfm.free.A051.apps". The dot comes from the
        // prefix, not from the caller.
        PrefsUtil.putBoolean(context, KEY_PREFIX_HOME_GRID_COLLAPSED + key, collapsed);
    }

    /**
     * The default here is fixed at 0 rather than supplied by the caller.
     */
    public int getSystemAppCount(Context context) {
        return PrefsUtil.getInt(context, KEY_SYSTEM_APP_COUNT, 0);
    }

    public void setSystemAppCount(Context context, int count) {
        PrefsUtil.putInt(context, KEY_SYSTEM_APP_COUNT, count);
    }

    public int getUserAppCount(Context context) {
        // A separate key from the system app count. Both read 0 until written.
        return PrefsUtil.getInt(context, KEY_USER_APP_COUNT, 0);
    }

    public void setUserAppCount(Context context, int count) {
        PrefsUtil.putInt(context, KEY_USER_APP_COUNT, count);
    }

    public boolean isHomeFavoritesEnabled(Context context) {
        // The three home-section flags each default to true, so each section reads as enabled
        // until false is stored.
        return PrefsUtil.getBoolean(context, KEY_HOME_FAVORITES_ENABLED, true);
    }

    public void setHomeFavoritesEnabled(Context context, boolean enabled) {
        PrefsUtil.putBoolean(context, KEY_HOME_FAVORITES_ENABLED, enabled);
    }

    public boolean isHomeRecentFilesEnabled(Context context) {
        // Stored apart from the favorites and recent-apps flags.
        return PrefsUtil.getBoolean(context, KEY_HOME_RECENT_FILES_ENABLED, true);
    }

    public void setHomeRecentFilesEnabled(Context context, boolean enabled) {
        PrefsUtil.putBoolean(context, KEY_HOME_RECENT_FILES_ENABLED, enabled);
    }

    public boolean isHomeRecentAppsEnabled(Context context) {
        // Stored apart from the other two home-section flags.
        return PrefsUtil.getBoolean(context, KEY_HOME_RECENT_APPS_ENABLED, true);
    }

    public void setHomeRecentAppsEnabled(Context context, boolean enabled) {
        PrefsUtil.putBoolean(context, KEY_HOME_RECENT_APPS_ENABLED, enabled);
    }

    public boolean isOptionsBarOpen(Context context) {
        // Reads false until setOptionsBarOpen stores a value.
        return PrefsUtil.getBoolean(context, KEY_OPTIONS_BAR_OPEN, false);
    }

    public void setOptionsBarOpen(Context context, boolean open) {
        PrefsUtil.putBoolean(context, KEY_OPTIONS_BAR_OPEN, open);
    }

    /**
     * The text is stored under its own key.
     */
    public String getRecentLimitKeyText(Context context, String defaultValue) {
        return PrefsUtil.getString(context, KEY_RECENT_LIMIT_KEY_TEXT, defaultValue);
    }

    public void setRecentLimitKeyText(Context context, String keyText) {
        PrefsUtil.putString(context, KEY_RECENT_LIMIT_KEY_TEXT, keyText);
    }

    public String getDefaultColorCode(Context context, String defaultValue) {
        // Returns the caller's default until a code is stored. This key is separate from the color
        // index.
        return PrefsUtil.getString(context, KEY_DEFAULT_COLOR_CODE, defaultValue);
    }

    public void setDefaultColorCode(Context context, String code) {
        PrefsUtil.putString(context, KEY_DEFAULT_COLOR_CODE, code);
    }

    /**
     * Reads return 3 until setWaitingTimeIndex has stored a value.
     */
    public int getWaitingTimeIndex(Context context) {
        return PrefsUtil.getInt(context, KEY_WAITING_TIME_INDEX, 3);
    }

    public void setWaitingTimeIndex(Context context, int index) {
        PrefsUtil.putInt(context, KEY_WAITING_TIME_INDEX, index);
    }

    public boolean isAutoCloseEnabled(Context context) {
        // Defaults to true, so reads report enabled until false is written. The waiting-time index
        // has its own key.
        return PrefsUtil.getBoolean(context, KEY_AUTO_CLOSE_ENABLED, true);
    }

    public void setAutoCloseEnabled(Context context, boolean enabled) {
        PrefsUtil.putBoolean(context, KEY_AUTO_CLOSE_ENABLED, enabled);
    }

    public boolean isFirstLaunch(Context context) {
        // Reads true until false is stored. A caller must call setFirstLaunch(false) for later
        // reads to report false.
        return PrefsUtil.getBoolean(context, KEY_FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(Context context, boolean firstLaunch) {
        PrefsUtil.putBoolean(context, KEY_FIRST_LAUNCH, firstLaunch);
    }

    /**
     * Reads 0 until a time has been stored. Callers cannot tell 0 apart from a stored
     * value of 0.
     */
    public long getLastAdShownTime(Context context) {
        return PrefsUtil.getLong(context, KEY_LAST_AD_SHOWN_TIME, 0L);
    }

    public void setLastAdShownTime(Context context, long time) {
        // The time is stored as given. Its unit is whatever the caller passes.
        PrefsUtil.putLong(context, KEY_LAST_AD_SHOWN_TIME, time);
    }

    public boolean isUpgradePromptEnabled(Context context) {
        // Defaults to true, so reads report enabled until setUpgradePromptEnabled(false) is
        // stored.
        return PrefsUtil.getBoolean(context, KEY_UPGRADE_PROMPT_ENABLED, true);
    }

    public void setUpgradePromptEnabled(Context context, boolean enabled) {
        PrefsUtil.putBoolean(context, KEY_UPGRADE_PROMPT_ENABLED, enabled);
    }
}
