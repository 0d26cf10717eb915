/*
 * Reports facts about the running device and platform: a display name from manufacturer and model,
 * a release summary, the Android id stored in system settings, and a set of API level checks. The
 * level checks gate other calls; for example, the color lookup uses them to choose between the two
 * getColor overloads. The release summary gets its name from a switch that maps a numeric API
 * level to a release name. IPv4 text is built from an int by splitting it into four bytes, lowest
 * byte first, and joining their unsigned values with dots. A received signal strength is bucketed
 * into a level from zero to four.
 */
package com.evletor.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.provider.Settings;

import com.evletor.log.RemoteLogger;

import java.util.Locale;

/** get various system information */
public final class DeviceUtil {

  /**
   * The manufacturer is upper-cased with the English locale, so the result does not follow the
   * device's locale-specific case rules.
   */
  public static String deviceName() {
    return (Build.MANUFACTURER.toUpperCase(Locale.ENGLISH) + " " + Build.MODEL);
  }
  
  /**
   * Joins the release string, the numeric level and the release name; on level 23 the text ends
   * with ", API 23, M".
   */
  public static String systemInfo() {
    StringBuilder buf = new StringBuilder();
    buf.append("Android ").append(Build.VERSION.RELEASE).append(", ");
    buf.append("API ").append(Build.VERSION.SDK_INT).append(", ");
    buf.append(DeviceUtil.currentVersionName());
    return buf.toString();
  }
  
  public static String currentVersionName() {
    return versionName(Build.VERSION.SDK_INT);
  }
  
  /**
   * Levels outside the listed cases, including every level above M, return the empty string.
   * Neighbouring levels share one name through fall-through: E, E+1 and E+2 all give "Eclair".
   */
  public static String versionName( int SDK_INT ) {
    String name = "";
    // Final locals initialised from constants are themselves constants, so they and offsets such
    // as E+1 can serve as case labels.
    @SuppressLint("InlinedApi")
    final int   C = Build.VERSION_CODES.CUPCAKE,
    D = Build.VERSION_CODES.DONUT,
    E = Build.VERSION_CODES.ECLAIR,
          F = Build.VERSION_CODES.FROYO,
    G = Build.VERSION_CODES.GINGERBREAD,
    H = Build.VERSION_CODES.HONEYCOMB,
    I = Build.VERSION_CODES.ICE_CREAM_SANDWICH,
    J = Build.VERSION_CODES.JELLY_BEAN,
    K = Build.VERSION_CODES.KITKAT,
    L = Build.VERSION_CODES.LOLLIPOP,
    M = Build.VERSION_CODES.M;
    
    switch ( SDK_INT ) {
      case Build.VERSION_CODES.BASE:
      case Build.VERSION_CODES.BASE_1_1:
        name = "Base";
        break;
      case C:
        name = "Cupcake";
        break;
      case D:
        name = "Donut";
        break;
      case E:
      case E+1:
      case E+2:
        name = "Eclair";
        break;
      case F:
        name = "Froyo";
        break;
      case G:
      case G+1:
        name = "Gingerbread";
        break;
      case H:
      case H+1:
      case H+2:
        name = "Honeycomb";
        break;
      case I:
      case I+1:
        name = "Ice cream sandwich";
        break;
      case J:
      case J+1:
      case J+2:
        name = "Jelly beans";
        break;
      case K:
      case K+1:
        name = "KitKat";
        break;
      case L:
      case L+1:
        name = "Lollipop";
        break;
      case M:
        name = "M";
        break;
      
    }
    return name;
  }

  /** android id of this device, null on error */
  public static String androidId(Context context) {
    // Stays null when the settings lookup throws; the exception is sent to the remote log under
    // "JSSystem" instead of propagating.
    String androidId = null;
    try {
      androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
    }
    catch (Exception error) {
      RemoteLogger.error("JSSystem",error);
    } 
    return androidId;
  }

  /** true if this is the expected android id */
  public static boolean isAndroidId(Context context, String androidId) {
    // A null expected id gives false without a lookup; a failed lookup returns null and so also
    // gives false.
    return androidId != null && androidId.equals(androidId(context));
  }
  
  /** true if this is the expected android id */
  public static boolean isAndroidIdResource(Context context, int expectedAndroidIdResId) {
    // The expected id is read from a string resource; an unknown resource id makes getString
    // throw.
    return isAndroidId(context,context.getString(expectedAndroidIdResId));    
  }
  
  public static boolean isEmulator() {
    // True for any product name containing "sdk" anywhere in it.
    return Build.PRODUCT.contains("sdk");
  }

  /**
   * Each of these checks compares a fixed code with the runtime level, so it is true on the named
   * release and every later one.
   */
  @SuppressLint("InlinedApi")
  public static boolean isFroyoOrLater() {
    return Build.VERSION_CODES.FROYO <= Build.VERSION.SDK_INT;
  }
  @SuppressLint("InlinedApi")
  public static boolean isGingerbreadOrLater() {
    return Build.VERSION_CODES.GINGERBREAD <= Build.VERSION.SDK_INT;
  }
  @SuppressLint("InlinedApi")
  public static boolean isHoneycombOrLater() {
    return Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT;
  }
  @SuppressLint("InlinedApi")
  public static boolean isHoneycombMr1OrLater() {
    return Build.VERSION_CODES.HONEYCOMB_MR1 <= Build.VERSION.SDK_INT;
  }
  @SuppressLint("InlinedApi")
  public static boolean isJellyBeanOrLater() {
    return Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT;
  }
  @SuppressLint("InlinedApi")
  public static boolean isJellyBeanMr1OrLater() {
    return Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT;
  }
  @SuppressLint("InlinedApi")
  public static boolean isKitKatOrLater() {
    return Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT;
  }
  @SuppressLint("InlinedApi")
  public static boolean isLollipopOrLater() {
    return Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT;
  }
  @SuppressLint("InlinedApi")
  public static boolean isMarshmallowOrLater() {
    return Build.VERSION_CODES.M <= Build.VERSION.SDK_INT;
  }
  @SuppressLint("InlinedApi")
  public static boolean isNougatOrLater() {
    // True for every level strictly above M, so 24 and up.
    return Build.VERSION_CODES.M < Build.VERSION.SDK_INT;
  }
  
  /** return IP Address at 32 bit */
  public static String intToIp(final int addr) {
    return bytesToIp( intToBytes(addr) );
  }
  
  /** get IP address from wifi manager */
  public static String wifiIp(WifiInfo wifiInfo) {
    // A null WifiInfo gives "" rather than null.
    return wifiInfo != null ? intToIp(wifiInfo.getIpAddress()) : ""; 
  }
  
  /** convert byte array of 4 to IP address */
  public static String bytesToIp(byte[] ip) {
    // A null array gives null, an empty array gives "", and any length is accepted, with dots only
    // between values.
    String ipAddress = null;
    
    if ( ip != null ) {
      ipAddress = "";
      for ( int i=0; i<ip.length; ++i ) {
        ipAddress += TextUtil.toUnsigned(ip[i]);
        if ( i < ip.length-1 ) {
          ipAddress += ".";
        }
      }
    }
    
    return ipAddress;
  }
  
  /**
   * Each byte is masked out and rotated down to bits 0 to 7 before the cast; since the mask clears
   * all other bits, the rotation acts like a plain shift. For 0xC0A80001, bytes[0] is 0x01 and
   * bytes[3] is 0xC0, which is -64 as a signed byte.
   */
  public static byte[] intToBytes(final int addr) {
    byte[] bytes = new byte[4];

    final int MASK0 = 0x000000ff;
    final int MASK1 = MASK0 << 8; 
    final int MASK2 = MASK0 << 16; 
    final int MASK3 = MASK0 << 24;
    final int BITS2 = 16;
    final int BITS3 = 24;
    bytes[0] = (byte) (addr & MASK0);
    bytes[1] = (byte) Integer.rotateRight(addr & MASK1, 8);
    bytes[2] = (byte) Integer.rotateRight(addr & MASK2, BITS2);
    bytes[3] = (byte) Integer.rotateRight(addr & MASK3, BITS3);
    
    return bytes;
  }
  
  /**
   * Marshmallow and later use the theme-aware overload with no theme; older levels fall back to
   * the deprecated one-argument form, and the annotations quiet the lint checks for both.
   */
  @SuppressWarnings("deprecation")
  @SuppressLint("NewApi")
  public static int getColorCompat(Resources res, int colorId) {
    // use official method if supported
    if ( DeviceUtil.isMarshmallowOrLater() ) {
      return res.getColor(colorId,null);
    } else {
      return res.getColor(colorId);
    }
  }
  
  public static int getColor(Context context, int colorId) {
    return getColorCompat(context.getResources(),colorId);
  }
  
  /**
   * A lower level means a stronger signal. With strict bounds, -50 gives 0, -55 gives 1, -70 gives
   * 2, -90 gives 3, and -95 or below gives 4.
   */
  public static int signalLevel( int rssi ) {
    int level = 0;
    if ( -55 < rssi ) level = 0;
    else if ( -65 < rssi ) level = 1;
    else if ( -75 < rssi ) level = 2;
    else if ( -95 < rssi ) level = 3;
    else level = 4;
    return level;
  }
  
}
