/*
 * Holds two Language objects: slot 0 for the current locale and slot 1 for an English fallback.
 * The two slots share one object when the locale is English or before any real locale is set.
 * setLocale rebuilds them only when the primary language changes, and first clears the caches of
 * the ones being replaced. getString, getCurrent and getHelperFor all read slot 0. buildMenu turns
 * a fixed list of string resources into ConfigData.WordData. findMatching chooses a slot by
 * testing whether a header string contains the primary language code.
 */
package com.evletor.rfm.item;

import android.content.Context;

import com.evletor.log.RemoteLogger;
import com.evletor.rfm.free.R;
import com.evletor.rfm.cache2.RequestInfo;
import com.evletor.rfm.json.ConfigData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocaleManager {
    private static LocaleManager instance = new LocaleManager();

    public static LocaleManager getInstance() {
        return instance;
    }

    private LocaleManager() {
    }

    /**
     * Both slots are null until the first setLocale; slot 1 may be the same object as slot 0.
     */
    private final Language[] locales = new Language[2];
    private Locale locale;

    /**
     * Compares only the language part, ignoring country. Null on either side gives false.
     */
    private static boolean sameLanguage(Locale locale1, Locale locale2) {
        return locale1 != null && locale2 != null && locale1.getLanguage().equals(locale2.getLanguage());
    }

    public void setLocale(Context context, Locale newLocale) {
        // On the first call, one placeholder Language with a null locale fills both slots, so the
        // clearCache loop and the getters below find non-null entries.
        if (locales[0] == null) {
            locales[0] = new Language(context, null, false);
            locales[1] = locales[0];
        }
        locale = newLocale;
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose("Locales", "setup " + locale);
        }
        // A null newLocale throws NullPointerException here, after locale has already been
        // assigned.
        String language = locale.getLanguage();
        // An empty language code only logs; the existing Languages stay, although the locale field
        // has already changed.
        if (language.isEmpty()) {
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.warning("Locales", "language is empty");
            }
        }
        // reuse configuration if same primary language
        else if (!sameLanguage(locales[0].getLocale(), locale)) {
            // clear old locales
            for (Language lang : locales) {
                // When both slots hold the same object, clearCache runs on it twice.
                lang.clearCache();
            }
            // create primary locale with override config
            locales[0] = new Language(context, locale, !sameLanguage(Locale.getDefault(), locale));
            // reuse primary config if primary locale is English
            if (sameLanguage(Locale.ENGLISH, locale)) {
                locales[1] = locales[0];
            }
            // create secondary locale
            else {
                // force secondary language become English
                locales[1] = new Language(context, Locale.ENGLISH, !sameLanguage(Locale.ENGLISH, Locale.getDefault()));
            }
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose("Locales", "setup " + locales[0] + " " + locales[1] + " " + Locale.getDefault());
                logSamples();
            }
        }
    }

    /**
     * Only acts when no locale was ever set; later calls leave an explicitly chosen locale alone.
     */
    public void ensureLocale(Context context) {
        if (locale == null) {
            setLocale(context, Locale.getDefault());
        }
    }

    public String getString(int resId) {
        return locales[0].getText(resId);
    }

    public Language getCurrent() {
        return locales[0];
    }

    private Language findMatching(String header) {
        // A plain substring test on the raw header, with null giving slot 1. With primary "ko",
        // "ko,en-US;q=0.8" picks slot 0. With primary "en", "fr,en-US;q=0.6" also picks slot 0,
        // because "en" appears anywhere.
        return header != null && header.contains(locales[0].getLanguage()) ? locales[0] : locales[1];
    }

    private Language findForLocale(Locale needLocale) {
        return findMatching(needLocale.getLanguage());
    }

    public Language getHelperFor(RequestInfo request) {
        // The request is ignored; the primary Language is always returned.
        return locales[0];
    }

    /**
     * Builds the entries in the fixed order below. Each word comes from the chosen Language, but
     * each tag and key comes from context.getString, i.e. the context's own resources. The
     * WordData carries the chosen Language's language code.
     */
    public ConfigData.WordData buildMenu(Context context, RequestInfo request) {
        Language locale = getHelperFor(request);
        List<ConfigData.WordData.WordEntry> array = new ArrayList<>();
        try {
            addEntry(context, array, locale, R.string.name_home, R.string.home, R.string.key_home);
            addEntry(context, array, locale, R.string.name_backward, R.string.word_backward, R.string.key_backward);
            addEntry(context, array, locale, R.string.name_favorite, R.string.word_favorite, R.string.key_favorite);
            addEntry(context, array, locale, R.string.name_share, R.string.word_share, R.string.key_share);
            addEntry(context, array, locale, R.string.name_sort, R.string.word_sort, R.string.key_sort);
            addEntry(context, array, locale, R.string.name_sort_up, R.string.word_sort_up, R.string.key_sort_up);
            addEntry(context, array, locale, R.string.name_sort_dn, R.string.word_sort_dn, R.string.key_sort_dn);
            addEntry(context, array, locale, R.string.name_sort_name, R.string.word_sort_name, R.string.key_sort_name);
            addEntry(context, array, locale, R.string.name_sort_size, R.string.word_sort_size, R.string.key_sort_size);
            addEntry(context, array, locale, R.string.name_sort_time, R.string.word_sort_time, R.string.key_sort_time);
            addEntry(context, array, locale, R.string.name_hidden, R.string.word_hidden, R.string.key_hidden);
            addEntry(context, array, locale, R.string.name_grid, R.string.word_grid, R.string.key_grid);
            addEntry(context, array, locale, R.string.name_album, R.string.word_album, R.string.key_album);
            addEntry(context, array, locale, R.string.name_select, R.string.word_select, R.string.key_select);
            addEntry(context, array, locale, R.string.name_all, R.string.word_all, R.string.key_all);
            addEntry(context, array, locale, R.string.name_download, R.string.word_download, R.string.key_download);
            addEntry(context, array, locale, R.string.name_copy, R.string.word_copy, R.string.key_copy);
            addEntry(context, array, locale, R.string.name_move, R.string.word_move, R.string.key_move);
            addEntry(context, array, locale, R.string.name_paste, R.string.word_paste, R.string.key_paste);
            addEntry(context, array, locale, R.string.name_cancel, R.string.word_cancel, R.string.key_cancel);
            addEntry(context, array, locale, R.string.name_remove, R.string.word_remove, R.string.key_remove);
            addEntry(context, array, locale, R.string.name_rename, R.string.word_rename, R.string.key_rename);
            addEntry(context, array, locale, R.string.name_folder_add, R.string.word_folder_add, R.string.key_folder_add);
            addEntry(context, array, locale, R.string.name_upload, R.string.word_upload, R.string.key_upload);
            addEntry(context, array, locale, R.string.name_preview_info, R.string.word_preview_info, R.string.key_preview_info);
            addEntry(context, array, locale, R.string.name_preview_popup_sync, R.string.word_preview_popup_sync, R.string.key_preview_popup_sync);
            addEntry(context, array, locale, R.string.name_preview_popup_list, R.string.word_preview_popup_list, R.string.key_preview_popup_list);
            addEntry(context, array, locale, R.string.name_preview_hide, R.string.word_preview_hide, R.string.key_preview_hide);
            addEntry(context, array, locale, R.string.name_no, R.string.word_no, R.string.key_no);
            addEntry(context, array, locale, R.string.name_yes, R.string.word_yes, R.string.key_yes);
            // A key of 0 adds no bracketed suffix, so these last two entries carry only the word.
            addEntry(context, array, locale, R.string.name_yes_all, R.string.word_yes_all, 0);
            addEntry(context, array, locale, R.string.name_colors, R.string.setting_colors, 0);
            // The list holds more than one entry, so toArray allocates a correctly sized array.
            // Clearing the list in finally therefore leaves the returned array intact.
            return new ConfigData.WordData(locale.getLanguage(), array.toArray(new ConfigData.WordData.WordEntry[1]));
        } finally {
            array.clear();
        }
    }

    /**
     * The value is word + "<" + key + ">", with either part dropped when its id is 0. Example:
     * word "Home" and key "h" give "Home<h>".
     */
    private void addEntry(Context context, List<ConfigData.WordData.WordEntry> array, Language locale, int tagSource, int wordSource, int keySource) {
        array.add(new ConfigData.WordData.WordEntry(context.getString(tagSource),
                (wordSource == 0 ? "" : locale.getText(wordSource)) +
                        (keySource == 0 ? "" : "<" + context.getString(keySource) + ">")));
    }

    /**
     * Logs the date_modified text of the Language that findMatching picks for several fixed
     * inputs. It is called only when remote logging is available.
     */
    private void logSamples() {
        Language currentLocale = findForLocale(Locale.getDefault());
        RemoteLogger.verbose("Locales", currentLocale + " " + currentLocale.getText(R.string.date_modified));
        Language defaultLocale = findForLocale(Locale.ENGLISH);
        RemoteLogger.verbose("Locales", defaultLocale + " " + defaultLocale.getText(R.string.date_modified));
        Language requestLocale1 = findForLocale(Locale.KOREAN);
        RemoteLogger.verbose("Locales", requestLocale1 + " " + requestLocale1.getText(R.string.date_modified));
        Language requestLocale2 = findMatching("ko,en-US;q=0.8,en;q=0.6");
        RemoteLogger.verbose("Locales", requestLocale2 + " " + requestLocale2.getText(R.string.date_modified));
        Language requestLocale3 = findMatching("fr,en-US;q=0.8,en;q=0.6");
        RemoteLogger.verbose("Locales", requestLocale3 + " " + requestLocale3.getText(R.string.date_modified));
    }
}
