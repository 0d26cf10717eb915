/*
 * String helpers: unsigned byte values, percent and size formatting, digit checks, prefix removal,
 * splitting a path into file name, base name and extension, collapsing "/../" segments, and
 * lowercase hex. Number formatting uses the English locale, so the decimal point is always '.'.
 */
package com.evletor.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TextUtil {

  /** convert byte to unsigned int */
  public static int toUnsigned(byte value) {
    // -1 gives 255 and -128 gives 128.
    return value<0 ? value + 256 : value;
  }
  
  public static String percent(double value, double max, int digits, boolean percent) {
    String formatting = "";
    if ( percent ) formatting = "%%";
    // A max of zero or below makes the ratio -1, so the output reads "-100".
    double ratio = 0 < max ? value/max : -1;
    double percentage = ratio * 100;
    // With percent true, "%%" in the format prints a single '%': percent(1, 3, 1, true) gives
    // "33.3%".
    return String.format(Locale.ENGLISH, "%."+digits+"f"+formatting, percentage);
  }
  
  /**
   * Picks the largest unit that does not exceed size, using sizeK as the base: formatSize(1536,
   * 1024, 1, true) gives "1.5KB". With suffix false, only the number is printed.
   */
  public static String formatSize(final double size, final double sizeK, int digits, boolean suffix) {
    String unit = "";
    final double sizeM = sizeK*sizeK, sizeG = sizeK*sizeM;
    double displaySize = size;
    if ( sizeG <= size ) { 
      displaySize = size / sizeG;
      if ( suffix ) unit = "GB";
    } else if ( sizeM <= size ) {
      displaySize = size / sizeM;
      if ( suffix ) unit = "MB";
    } else if ( sizeK <= size ) {
      displaySize = size / sizeK;
      if ( suffix ) unit = "KB";
    } else {
      if ( suffix ) unit = "B";
    }
    return String.format(Locale.ENGLISH, "%."+digits+"f"+unit, displaySize);
  }
  
  /** format a given value with , digit group separator */
  public static String formatNumber(long value) {
    // A new formatter is built on each call; 1234567 gives "1,234,567".
    return new DecimalFormat("#,###",new DecimalFormatSymbols(Locale.ENGLISH)).format(value);
  }
  
  public static boolean isDigit(char value) {
    // Only ASCII '0' to '9' count.
    return '0' <= value && value <= '9';
  }
  
  /** true if given string contains only digits */
  public static boolean isNumeric(String data) {
    // null gives false, and an empty string gives true because the loop never runs.
    boolean allDigits = false;
    if ( data != null ) {
      int len = data.length();
      allDigits = true;
      for (int i=0; allDigits && i<len; ++i) {
        final char ch = data.charAt(i);
        allDigits = isDigit(ch);
      }
    }
    return allDigits;
  }
  
  /**
   * src and prefix must not be null; when there is no match, fallback is returned, not src.
   */
  public static String removePrefix(String src, String prefix, String fallback) {
    String result = fallback;
    // The prefix must match the start of src. Example: "abc" with prefix "ab" gives "c".
    if ( src.startsWith(prefix) ) {
      result = src.substring(prefix.length());
    }
    return result;
  }
  
  /** return filename of a given path */
  public static String fileName(String filePath) {
    String result = filePath;
    // Only '/' separates segments; a trailing slash gives "".
    int index = filePath.lastIndexOf('/');
    if ( -1 < index ) {
      result = filePath.substring(index+1);
    }
    return result;
  }
  
  /** extract the base name (filename minus extension) from a given path */
  public static String baseName(String filePath) {

    String baseName = fileName(filePath);
    // A leading dot is kept and not taken as the extension separator: ".bashrc" stays ".bashrc",
    // ".config.txt" gives ".config", and "a.tar.gz" gives "a.tar".
    if (baseName.length() > 0 && baseName.charAt(0) == '.') {
      baseName = "." + baseName(baseName.substring(1));
    } else {
      int i = baseName.lastIndexOf('.');
      if (i > 0) {
        baseName = baseName.substring(0, i);
      }
    }

    return baseName;
  }

  /** extract the extension from a given path */
  public static String getExtension(String filePath, String fallback) {

    String name = fileName(filePath);
    // The same leading-dot rule applies: ".bashrc" gives the fallback, and "a.tar.gz" gives "gz".
    // Only the part after the last '/' is checked, so "dir.d/file" gives the fallback.
    if (name.length() > 0 && name.charAt(0) == '.') {
      fallback = getExtension(name.substring(1), fallback);
    } else {
      int i = name.lastIndexOf('.');
      if (i > 0) {
        fallback = name.substring(i+1);
      }
    }

    return fallback;
  }
  
  /**
   * Each pass removes the first "/../" together with the segment before it: "a/b/../c" becomes
   * "a/c". At index 0 the backward search finds nothing, so "/../x" becomes "x". A leading "../"
   * without a slash before it is not matched.
   */
  public static String normalizePath(String path) {
    
    String normalizedPath = path;
    
    while ( normalizedPath.contains("/../") ) {
      int up = normalizedPath.indexOf("/../");
      int start = normalizedPath.lastIndexOf('/', up-1) + 1;
      normalizedPath = normalizedPath.substring(0, start) + normalizedPath.substring(up+4);
    }
    
    return normalizedPath;
  }

  protected final static char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
  
  /**
   * Each byte becomes two lowercase hex characters, high nibble first; {0x0f, (byte)0xa0} gives
   * "0fa0".
   */
  public static String toHex( byte[] digest ) {
    char[] result = new char[digest.length*2];
    final int FF = 0x000000ff;
    final int M4 = 0xfffffff0;
    final int N4 = 0x0000000f;
    
    for ( int i=0; i < digest.length; ++i ) {
      // Masking with 0xff undoes sign extension, so the value is 0 to 255 and both table indexes
      // stay within 0 to 15.
      int byteValue = FF&digest[i];
      result[i*2] = HEX_DIGITS[(byteValue&M4)>>>4];
      result[i*2+1] = HEX_DIGITS[byteValue&N4];
    }
    
    return new String(result);
  }
  
}
