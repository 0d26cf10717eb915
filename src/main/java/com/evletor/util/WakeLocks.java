/*
 * Keeps one process-wide holder of a full-mode Wi-Fi lock and a partial wake lock, created from
 * the application context on the first getInstance. Each lock has its own acquire and release
 * pair. A release first checks isHeld, so an extra release does nothing. Every call logs the lock
 * when the remote logger is available.
 */
package com.evletor.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.evletor.log.AppInfo;
import com.evletor.log.RemoteLogger;

/** keeping the system alive */
@SuppressWarnings("deprecation")
public class WakeLocks {

  /**
   * Set lazily inside the synchronized getInstance, so concurrent first calls create only one
   * instance.
   */
  private static WakeLocks instance;
  
  public static synchronized WakeLocks getInstance(Context context) {
    if ( instance == null ) {
      // The application context is kept; contexts passed on later calls are ignored.
      instance = new WakeLocks(context.getApplicationContext());
    }
    return instance;
  }

  private final WifiManager.WifiLock wifiLock;
  private final PowerManager.WakeLock wakeLock;
  
  @SuppressLint("Wakelock")
  private WakeLocks(Context context) {
    // Both locks carry the tag from AppInfo.getTag().
    wifiLock = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE))
        .createWifiLock(WifiManager.WIFI_MODE_FULL, AppInfo.getTag());
    
    wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE))
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AppInfo.getTag());
  }

  public void acquireWifi() {
    // Locks are reference-counted by default, so each acquire needs its own release.
    wifiLock.acquire();
    if ( RemoteLogger.isAvailable() ) RemoteLogger.verbose("JSWakeLock","acquire: "+wifiLock);
  }
  public void releaseWifi() {
    if ( wifiLock.isHeld() ) wifiLock.release();
    if ( RemoteLogger.isAvailable() ) RemoteLogger.verbose("JSWakeLock","release: "+wifiLock);
  }

  public void acquireWake() {
    // A partial lock keeps the CPU running with the screen allowed off; with no timeout it is held
    // until released.
    wakeLock.acquire();
    if ( RemoteLogger.isAvailable() ) RemoteLogger.verbose("JSWakeLock","acquire: "+wakeLock);
  }
  public void releaseWake() {
    if ( wakeLock.isHeld() ) wakeLock.release();
    if ( RemoteLogger.isAvailable() ) RemoteLogger.verbose("JSWakeLock","release: "+wakeLock);
  }
  
}
