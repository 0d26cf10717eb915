package com.evletor.util;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.evletor.log.RemoteLogger;

import java.util.Locale;

/** Setup specified language as current locale. */
public class LocaleSwitcher {

  /** Application resources (used to set and retrieve language). */
  private final Resources resources;

  /** Saved language (if known) for restoring. */
  private final Locale savedLocale;

  /**
   * Constructor: set and save language.
   * @param resources Application resources.
   * @param usedLocale Locale to use.
   */
  public LocaleSwitcher(final Resources resources, final Locale usedLocale) {
    this.resources = resources;
    // Compares against the JVM default locale, not the resources configuration. If the languages
    // already match, or the wanted one is unavailable, savedLocale stays null and restore() does
    // nothing.
    if (!Locale.getDefault().getLanguage().equals(usedLocale.getLanguage())
        && LocaleSwitcher.isLocaleAvailable(usedLocale)) {
      this.savedLocale = applyLocale(usedLocale);
    } else {
      this.savedLocale = null;
    }
  }

  /** Restore language from saved setting. */
  public void restore() {
    // A null saved locale makes applyLocale a no-op.
    applyLocale(this.savedLocale);
  }

  /**
   * Apply a Locale as current language.
   * @param usedLocale Locale to save and use (if set).
   * @return Old locale.
   */
  private Locale applyLocale(final Locale usedLocale) {
    Locale oldLocale = null;
    if (usedLocale != null) {
      Configuration config = this.resources.getConfiguration();
      oldLocale = config.locale;
      String oldLanguage = oldLocale.getLanguage();
      // Only the language is compared, so en_US to en_GB changes nothing.
      if (!oldLanguage.equals(usedLocale.getLanguage())) {
        // setLocale is used from API 17. Earlier levels assign the field directly.
        if (DeviceUtil.isJellyBeanMr1OrLater()) config.setLocale(usedLocale);
        else config.locale = usedLocale;
        this.resources.updateConfiguration(config, null);
        if (RemoteLogger.isAvailable()) RemoteLogger.verbose("JSLanguage", oldLocale + " -> " + usedLocale);
      }
    }
    return oldLocale;
  }

  /**
   * Check if a language is available. Based on <code>Locale.getAvailableLocales()</code>.
   * @param usedLocale Locale to check.
   * @return True if locale is available.
   */
  public static boolean isLocaleAvailable(final Locale usedLocale) {
    boolean result = false;
    if (usedLocale != null) {
      for (Locale available : Locale.getAvailableLocales()) {
        // Matches by language only, ignoring country and variant.
        if (available.getLanguage().equals(usedLocale.getLanguage())) {
          result = true;
          break;
        }
      }
      if (!result && RemoteLogger.isAvailable()) {
        RemoteLogger.verbose("JSLanguage", "unavailable: " + usedLocale);
      }
    }
    return result;
  }

}
