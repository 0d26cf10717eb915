/*
 * Formats millisecond timestamps with SimpleDateFormat in the English locale: a caller's pattern
 * in the default time zone, a fixed date-time pattern, and two GMT forms that differ only in their
 * separators. It also renders durations as h:mm:ss or m:ss, computes the timestamp a number of
 * days back, and formats dates localised through DateFormat styles.
 */
package com.evletor.util;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** date and time formatting */
@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public final class TimeUtil {

  // A new formatter is built on each call and uses the JVM default time zone.
  public static synchronized String formatTime(long timeMillis, String format) {
    return new SimpleDateFormat(format,Locale.ENGLISH).format(new Date(timeMillis));
  }
  
  public static String formatDateTime(long timeMillis) {
    return formatTime(timeMillis,"yyyy-MM-dd HH:mm:ss");
  }
  
  public static String nowFormatted(String dateTimeFormat) {
    return formatTime(System.currentTimeMillis(),dateTimeFormat);
  }
  
  /** format date as used for http */
  public static String httpDate(long timeMillis) {
    // Dashes separate day, month and year: 0 gives "Thu, 01-Jan-1970 00:00:00 GMT".
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z",
        Locale.ENGLISH);
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    return dateFormat.format(new Date(timeMillis));
  }
  
  /** format date as used for RFC */
  public static String rfcDate(long timeMillis) {
    // Spaces separate the parts: 0 gives "Thu, 01 Jan 1970 00:00:00 GMT".
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",
        Locale.ENGLISH);
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    return dateFormat.format(new Date(timeMillis));
  }

  /** convert playtime to a formatted string */
  public static String formatDuration(long playTime) {
    // Milliseconds are truncated to whole seconds. Minutes and seconds are zero-padded, and hours
    // appear only when nonzero: 3725000 gives "1:02:05", and 65000 gives "1:05".
    playTime /= 1000;
    long sec = playTime%60, min = (playTime%3600)/60, hours = (playTime/3600); 
    return 0<hours ? "" + hours + (min < 10 ? ":0" : ":") + min + (sec < 10 ? ":0" : ":") + sec
        : "" + min + (sec < 10 ? ":0" : ":") + sec;      
  }
  
  /** get timestamp of N days ago */
  public static long daysAgoMillis(int daysAgo) {
    // 1000L makes the product long, so large day counts do not overflow int. Every day counts as
    // exactly 24 hours.
    return System.currentTimeMillis() - 1000L*60*60*24*daysAgo;      
  }
  
  /** formatting a date and time with selectable formatting*/
  public static String formatLocalized(Date date, int dateStyle, int timeStyle, Locale locale) {

    // The styles are DateFormat constants such as SHORT or FULL, and a new formatter is made per
    // call.
    DateFormat dateFormatter = DateFormat.getDateTimeInstance(dateStyle,timeStyle,locale);

    return dateFormatter.format(date);
  }
  
}
