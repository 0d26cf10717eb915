/*
 * Reads and writes single typed values in the app's default shared preferences, looking the store
 * up again on every call. Getters return the caller's fallback when the key is absent. Setters
 * open their own editor and commit through apply(), which updates memory at once, writes to disk
 * later and reports no failure.
 */
package com.evletor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** easy access to preferences */
public class PrefsUtil {
  
  /**
   * If the key was stored with a different type, SharedPreferences throws ClassCastException
   * instead of returning the fallback.
   */
  public static String getString(Context context, String key, String fallback) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getString(key,fallback);
  }
  
  public static int getInt(Context context, String key, int fallback) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getInt(key,fallback);
  }
  
  public static long getLong(Context context, String key, long fallback) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getLong(key, fallback);
  }

  public static boolean getBoolean(Context context, String key, boolean fallback) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getBoolean(key, fallback);
  }

  /**
   * Several puts in a row are separate editors and separate applies, not one grouped change.
   */
  public static void putString(Context context, String key, String value) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);   
    prefs.edit().putString(key,value).apply();
  }
  
  public static void putInt(Context context, String key, int value) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
    prefs.edit().putInt(key,value).apply();
  }
  
  public static void putLong(Context context, String key, long value) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
    prefs.edit().putLong(key, value).apply();
  }

  public static void putBoolean(Context context, String key, boolean value) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
    prefs.edit().putBoolean(key, value).apply();
  }

}
