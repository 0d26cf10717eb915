/*
 * Process-wide singleton in front of SettingsStore. Most getters and setters pass a Context
 * through to the persisted store and supply the default used when nothing is stored. Two pieces of
 * state live only in memory: a pending flag, and one boolean per SideMenu.SectionType that
 * resetLevelFlags clears. nextCounter hands out blocks of numbers from a persisted counter. The
 * per-section sort, grid and album settings take their defaults from the section's
 * SideMenu.itemFor entry.
 */
package com.evletor.rfm.item;

import android.content.Context;

import com.evletor.rfm.free.R;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.config.SettingsStore;

/**
 * User settings
 */
public class AppSettings {
    /**
     * Created eagerly when the class loads, so every caller shares one object. The pending and
     * level fields are plain memory and start over with a new process.
     */
    private static AppSettings instance = new AppSettings();

    public static AppSettings getInstance() {
        return instance;
    }

    private AppSettings() {
    }

    private boolean pending = false;
    /**
     * Indexed by SectionType ordinal and sized from the enum at construction, so every ordinal is
     * in range.
     */
    private boolean[] levelFlags = new boolean[SideMenu.SectionType.values().length];

    public enum Level {
        LEVEL_0,
        LEVEL_1,
        LEVEL_2,
        LEVEL_3,
        LEVEL_4
    }

    /**
     * Persisted by ordinal (see getRepeatMode/setRepeatMode), so reordering or inserting constants
     * changes what already-stored numbers mean.
     */
    public enum RepeatMode {
        SINGLE,
        SINGLE_REPEAT,
        LIST,
        LIST_REPEAT,
        LIST_BACK,
        LIST_BACK_REPEAT,
        LIST_RANDOM
    }

    public void resetLevelFlags() {
        for (int i = 0; i < levelFlags.length; i++) {
            levelFlags[i] = false;
        }
    }

    /**
     * Reads the stored counter, defaulting to the number of ComponentId constants, and stores it
     * plus increase; the caller owns the range [result, result + increase). Example: stored 120
     * and increase 8 returns 120 and stores 128. A stored 10005 restarts at the ComponentId count
     * N, returning N and storing N + 8.
     */
    public int nextCounter(Context context, int increase) {
        int futureCounter = SettingsStore.getInstance().getNextCounter(context, AppConstants.ComponentId.values().length);
        // restart counting once the stored counter grows too large
        if (10000 < futureCounter) {
            futureCounter = AppConstants.ComponentId.values().length;
        }
        SettingsStore.getInstance().setNextCounter(context, futureCounter + increase);
        return futureCounter;
    }

    public boolean isOptionsBarOpen(Context context) {
        return SettingsStore.getInstance().isOptionsBarOpen(context);
    }

    public void setOptionsBarOpen(Context context, boolean value) {
        SettingsStore.getInstance().setOptionsBarOpen(context, value);
    }

    public boolean isAutoStart(Context context) {
        // Defaults to true when nothing is stored, unlike the other preview flags, which default
        // to false.
        return SettingsStore.getInstance().isPreviewAutoStart(context, true);
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * A null type throws NullPointerException on ordinal().
     */
    public boolean isLevelSet(SideMenu.SectionType type) {
        return levelFlags[type.ordinal()];
    }

    public void setLevelSet(SideMenu.SectionType type, boolean value) {
        levelFlags[type.ordinal()] = value;
    }

    public void setAutoStart(Context context, boolean value) {
        SettingsStore.getInstance().setPreviewAutoStart(context, value);
    }

    public boolean isPreviewInfoShown(Context context) {
        return SettingsStore.getInstance().isPreviewInfoShown(context, false);
    }

    public void setPreviewInfoShown(Context context, boolean value) {
        SettingsStore.getInstance().setPreviewInfoShown(context, value);
    }

    public boolean isPreviewBarsShown(Context context) {
        return SettingsStore.getInstance().isPreviewBarsShown(context, false);
    }

    public void setPreviewBarsShown(Context context, boolean value) {
        SettingsStore.getInstance().setPreviewBarsShown(context, value);
    }

    RepeatMode getRepeatMode(Context context) {
        // Turns the stored ordinal back into a constant, defaulting to SINGLE; a stored number
        // outside 0..6 throws ArrayIndexOutOfBoundsException.
        return RepeatMode.values()[SettingsStore.getInstance().getRepeatMode(context, RepeatMode.SINGLE.ordinal())];
    }

    public void setRepeatMode(Context context, RepeatMode value) {
        SettingsStore.getInstance().setRepeatMode(context, value.ordinal());
    }

    public boolean isCustomLogo(Context context) {
        return SettingsStore.getInstance().isCustomLogo(context, false);
    }

    public void setCustomLogo(Context context, boolean value) {
        SettingsStore.getInstance().setCustomLogo(context, value);
    }

    public String getWelcomeText(Context context) {
        // The default comes from LocaleManager's primary language, so setLocale or ensureLocale
        // must have run first, or locales[0] is still null.
        return SettingsStore.getInstance().getWelcomeText(context, LocaleManager.getInstance().getString(R.string.welcome));
    }

    public void setWelcomeText(Context context, String message) {
        SettingsStore.getInstance().setWelcomeText(context, message);
    }

    public boolean readSortDescending(Context context, SideMenu.SectionType section) {
        SideMenu.MenuItem2 info = SideMenu.itemFor(section);
        // The default is the section's pinned flag; the grid and album readers below likewise
        // default to that item's expandable and hidden flags.
        return SettingsStore.getInstance().getSortDescending(context, section, info.pinned);
    }

    public void writeSortDescending(Context context, SideMenu.SectionType section, boolean value) {
        SettingsStore.getInstance().setSortDescending(context, section, value);
    }

    public String readSortKey(Context context, SideMenu.SectionType section) {
        SideMenu.MenuItem2 info = SideMenu.itemFor(section);
        // The default is the first character of the section's sortBy key name; an empty sortBy throws
        // StringIndexOutOfBoundsException.
        return SettingsStore.getInstance().getSortKey(context, section, info.sortBy.substring(0, 1));
    }

    public void writeSortKey(Context context, SideMenu.SectionType section, String value) {
        SettingsStore.getInstance().setSortKey(context, section, value);
    }

    public boolean readGridView(Context context, SideMenu.SectionType section) {
        SideMenu.MenuItem2 info = SideMenu.itemFor(section);
        return SettingsStore.getInstance().getGridView(context, section, info.expandable);
    }

    public void writeGridView(Context context, SideMenu.SectionType section, boolean value) {
        SettingsStore.getInstance().setGridView(context, section, value);
    }

    public boolean readAlbumView(Context context, SideMenu.SectionType section) {
        SideMenu.MenuItem2 info = SideMenu.itemFor(section);
        return SettingsStore.getInstance().getAlbumView(context, section, info.hidden);
    }

    public void writeAlbumView(Context context, SideMenu.SectionType section, boolean value) {
        SettingsStore.getInstance().setAlbumView(context, section, value);
    }
}
