/*
 * Looks up string resources by id, with an optional per-instance cache filled in one pass when the
 * instance is constructed. With preload set, preloadStrings reads a fixed list of string ids into
 * a SparseArray while a LocaleSwitcher for the target locale is active, and restores it
 * afterwards. getText serves from the cache when it holds the id and otherwise reads the resources
 * directly. Without preload there is no cache, and every lookup goes to the resources.
 */
package com.evletor.rfm.item;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.evletor.log.RemoteLogger;
import com.evletor.rfm.free.R;
import com.evletor.util.LocaleSwitcher;

import java.util.Locale;

/**
 * Localized text resource
 */
public class Language {
    private final Resources resources;
    private final Locale locale;
    /**
     * Null when the instance was built without preload; getText and clearCache both check for
     * that.
     */
    private final SparseArray<String> cache;

    /**
     * Create an instance of Language.
     *
     * @param context App context
     * @param locale Target locale
     * @param preload Preload all of strings
     */
    public Language(Context context, Locale locale, boolean preload) {
        this.resources = context.getResources();
        this.locale = locale;
        // The cache is created before preloadStrings runs, since preloadStrings writes into it.
        if (preload) {
            cache = new SparseArray<>();
            preloadStrings();
        } else
            cache = null;
    }

    @Override
    public String toString() {
        return "Language{" + locale + "}";
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Returns "" rather than null when no locale was given.
     */
    public String getLanguage() {
        return locale == null ? "" : locale.getLanguage();
    }

    public String getText(int id) {
        // A missing cache and an id that is not cached both fall through to the resources.
        String text = (cache != null) ? cache.get(id) : null;
        // Fallback lookups run without the LocaleSwitcher, so they use whatever locale the
        // resources hold at that moment.
        return (text == null) ? resources.getString(id) : text;
    }

    /**
     * Reads the string now, under whatever locale the resources hold, and stores it under its id.
     */
    private void cacheString(SparseArray<String> table, int id) {
        table.put(id, resources.getString(id));
    }

    /**
     * After clearing, every lookup goes to the resources until the instance is rebuilt; nothing
     * refills the cache.
     */
    public void clearCache() {
        if (cache != null)
            cache.clear();
    }

    /**
     * Runs only from the constructor when preload is set, so the cache is filled once per
     * instance.
     */
    private void preloadStrings() {
        // The switcher is built over the same resources and locale before any string is read, so
        // the cached strings are the ones read while it is active.
        LocaleSwitcher switcher = new LocaleSwitcher(resources, locale);
        try {
            // The log lines bracket the load and include this instance's toString, which shows the
            // locale.
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose("Language", "setup started: " + this);
            }
            // Only the ids listed here are cached; any other id is read from the resources each
            // time.
            cacheString(cache, R.string.media_type);
            cacheString(cache, R.string.parent);
            cacheString(cache, R.string.home);
            cacheString(cache, R.string.storage);
            cacheString(cache, R.string.video);
            cacheString(cache, R.string.audio);
            cacheString(cache, R.string.images);
            cacheString(cache, R.string.apps);
            cacheString(cache, R.string.documents);
            cacheString(cache, R.string.downloads);
            cacheString(cache, R.string.recent);
            cacheString(cache, R.string.favorites);
            cacheString(cache, R.string.shares);
            cacheString(cache, R.string.recent_file_update);
            cacheString(cache, R.string.recent_app_update);
            cacheString(cache, R.string.welcome);
            cacheString(cache, R.string.set_password);
            cacheString(cache, R.string.guide1);
            cacheString(cache, R.string.guide2);
            cacheString(cache, R.string.wired_network);
            cacheString(cache, R.string.start);
            cacheString(cache, R.string.random);
            cacheString(cache, R.string.fixed);
            cacheString(cache, R.string.free);
            cacheString(cache, R.string.no_ads);
            cacheString(cache, R.string.setting_colors);
            cacheString(cache, R.string.setting_info);
            cacheString(cache, R.string.send_feedback);
            cacheString(cache, R.string.rate_this_app);
            cacheString(cache, R.string.send_invitation);
            cacheString(cache, R.string.setting_home);
            cacheString(cache, R.string.option_max_number);
            cacheString(cache, R.string.option_weeks);
            cacheString(cache, R.string.setting_etc);
            cacheString(cache, R.string.option_etc_1);
            cacheString(cache, R.string.option_etc_2);
            cacheString(cache, R.string.option_etc_3);
            cacheString(cache, R.string.option_etc_4);
            cacheString(cache, R.string.option_etc_5);
            cacheString(cache, R.string.option_minutes);
            cacheString(cache, R.string.name);
            cacheString(cache, R.string.time);
            cacheString(cache, R.string.path);
            cacheString(cache, R.string.type);
            cacheString(cache, R.string.size);
            cacheString(cache, R.string.file);
            cacheString(cache, R.string.menu);
            cacheString(cache, R.string.package_name);
            cacheString(cache, R.string.version);
            cacheString(cache, R.string.date_installed);
            cacheString(cache, R.string.date_updated);
            cacheString(cache, R.string.date_modified);
            cacheString(cache, R.string.date_taken);
            cacheString(cache, R.string.title);
            cacheString(cache, R.string.height);
            cacheString(cache, R.string.width);
            cacheString(cache, R.string.album);
            cacheString(cache, R.string.artist);
            cacheString(cache, R.string.bucket);
            cacheString(cache, R.string.category);
            cacheString(cache, R.string.description);
            cacheString(cache, R.string.duration);
            cacheString(cache, R.string.bookmark);
            cacheString(cache, R.string.language);
            cacheString(cache, R.string.latitude);
            cacheString(cache, R.string.longitude);
            cacheString(cache, R.string.resolution);
            cacheString(cache, R.string.tags);
            cacheString(cache, R.string.composer);
            cacheString(cache, R.string.track);
            cacheString(cache, R.string.year);
            cacheString(cache, R.string.orientation);
            cacheString(cache, R.string.word_backward);
            cacheString(cache, R.string.word_favorite);
            cacheString(cache, R.string.word_share);
            cacheString(cache, R.string.word_sort);
            cacheString(cache, R.string.word_sort_up);
            cacheString(cache, R.string.word_sort_dn);
            cacheString(cache, R.string.word_sort_name);
            cacheString(cache, R.string.word_sort_size);
            cacheString(cache, R.string.word_sort_time);
            cacheString(cache, R.string.word_hidden);
            cacheString(cache, R.string.word_grid);
            cacheString(cache, R.string.word_album);
            cacheString(cache, R.string.word_select);
            cacheString(cache, R.string.word_all);
            cacheString(cache, R.string.word_download);
            cacheString(cache, R.string.word_copy);
            cacheString(cache, R.string.word_move);
            cacheString(cache, R.string.word_paste);
            cacheString(cache, R.string.word_cancel);
            cacheString(cache, R.string.word_remove);
            cacheString(cache, R.string.word_rename);
            cacheString(cache, R.string.word_folder_add);
            cacheString(cache, R.string.word_upload);
            cacheString(cache, R.string.word_preview_info);
            cacheString(cache, R.string.word_preview_popup_sync);
            cacheString(cache, R.string.word_preview_popup_list);
            cacheString(cache, R.string.word_preview_hide);
            cacheString(cache, R.string.word_no);
            cacheString(cache, R.string.word_yes);
            cacheString(cache, R.string.word_yes_all);
        } finally {
            // restore runs in finally, so the switcher is restored even if a lookup throws partway
            // through the list.
            switcher.restore();
            if (RemoteLogger.isAvailable())
                RemoteLogger.verbose("Language", "setup stopped: " + this);
        }
    }
}
