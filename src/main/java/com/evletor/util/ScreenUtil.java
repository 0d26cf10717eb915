/*
 * Reads the screen size, switches fullscreen on or off, and colours the status bar where the
 * release allows it. Fullscreen uses decor view flags on KitKat and later, and window flags before
 * that. The orientation is kept as the int extra "orientation" on the activity's intent.
 * getOrientation reads that extra and, when it is 0, fills it from the current configuration.
 * toggleOrientation flips the stored value and requests the new orientation, but setOrientation
 * does not write the extra. A later toggle therefore flips the same stored value again unless
 * setOrientationExtra records the result.
 */
package com.evletor.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.evletor.bitmap.BitmapUtils;
import com.evletor.log.RemoteLogger;

/** screen sizes and orientation */
public class ScreenUtil {

  /**
   * A mutable pair of pixel sizes whose constructor is package-private.
   */
  public static class Size {
    public int width, height;
    Size(int width, int height ) {
      this.width = width;
      this.height = height;
    }
    @Override
    public String toString() {
      return "Size{width="+width+", height="+height+"}";
    }
  }


  /** return screen size in px */
  public static Size screenSize(Activity activity) {
    DisplayMetrics metrics = BitmapUtils.getDisplayMetrics(activity);
    return new Size(metrics.widthPixels,metrics.heightPixels);
  }
  
  /** try to enable fullscreen mode */
  public static void setFullscreen( Activity activity, boolean fullscreen ) {
    
    // KitKat and later take the immersive path; older releases only toggle window flags.
    if (DeviceUtil.isKitKatOrLater()) {
      setImmersive(activity,fullscreen);
    } 
    else {
      // Each branch sets one flag and clears its opposite, so the two are never set together.
      if ( fullscreen ) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      } else {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
    }
  }
  
  @TargetApi(Build.VERSION_CODES.KITKAT)
  public static void setImmersive(Activity activity, boolean fullscreen) {
    if (fullscreen) {
      // The layout flags keep the content laid out as if the bars were hidden, so it does not
      // shift when they appear; IMMERSIVE keeps the bars hidden until the user swipes.
      activity.getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_FULLSCREEN 
          | View.SYSTEM_UI_FLAG_IMMERSIVE
          );
    } else {
      // Leaving only LAYOUT_STABLE clears the hide flags, which shows the bars again without
      // changing the layout insets.
      activity.getWindow().getDecorView()
      .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

  }

  /** set status bar color if possible. return true if it worked, false otherwise */
  public static boolean setStatusBarColor(Activity activity, int color) {
    
    boolean success = false;
    
    // Before Lollipop nothing changes and false is returned. The translucent flag is cleared and
    // bar-background drawing is enabled, because the colour only shows with both.
    if (DeviceUtil.isLollipopOrLater()) {
      Window window = activity.getWindow();
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(color);
      success = true;
    }
    
    return success;
  }

  /**
   * Any value other than landscape or portrait, including 0, gives "undefined".
   */
  public static String orientationName(int orientation) {
    String name = "undefined";
    switch ( orientation ) {
      case Configuration.ORIENTATION_LANDSCAPE:
        name = "landscape";
        break;
      case Configuration.ORIENTATION_PORTRAIT:
        name = "portrait";
        break;
    }
    return name;
  }
  
  /** figure out screen orientation from current configuration */
  public static int initOrientation(Activity activity) {
    // Takes the orientation from the current configuration, not from the extra, and then stores
    // it.
    Configuration config = activity.getResources().getConfiguration();
    int orientation = config.orientation;
    
    if ( RemoteLogger.isAvailable() ) RemoteLogger.verbose("JSScreen","init orientation: "+orientationName(orientation)+" "+activity);
    
    return setOrientationExtra(activity,orientation);
  }
  
  /** store screen orientation in intent extra */
  public static int setOrientationExtra(Activity activity, int orientation) {
    if ( RemoteLogger.isAvailable() ) RemoteLogger.verbose("JSScreen","set orientation: "+orientationName(orientation)+" "+activity);
    activity.getIntent().putExtra("orientation", orientation);
    return orientation;
  }
  
  /** initialize if not set */
  public static int getOrientation(Activity activity) {
    return getOrientationOrDefault(activity,true);
  }
  
  /** return 0 if not initialized yet and initIfUnset is false */
  public static int getOrientationOrDefault(Activity activity, boolean initIfUnset) {
    // A missing extra reads as 0, which serves as the unset marker.
    int orientation = activity.getIntent().getIntExtra("orientation", 0);
    
    // With initIfUnset false, the 0 is returned as is.
    if ( orientation == 0 && initIfUnset ) {
      orientation = initOrientation(activity);
    }
    return orientation;
  }
  
  public static int toggleOrientation(Activity activity) {
    // A stored portrait is flipped to landscape, landscape is requested and returned, and the
    // stored extra stays portrait.
    return setOrientation(activity,flipOrientation(getOrientation(activity)));
  }
  
  /**
   * Values other than landscape and portrait are returned unchanged.
   */
  public static int flipOrientation(int orientation) {
    switch ( orientation ) {
      case Configuration.ORIENTATION_LANDSCAPE:
        orientation = Configuration.ORIENTATION_PORTRAIT;
        break;
      case Configuration.ORIENTATION_PORTRAIT:
        orientation = Configuration.ORIENTATION_LANDSCAPE;
        break;
    }
    return orientation;
  }
  
  /** request the given orientation, does not store the new orientation in extra */
  public static int setOrientation(Activity activity, int orientation) {
    
    // Other values request nothing, but are still logged and returned.
    switch ( orientation ) {
      case Configuration.ORIENTATION_LANDSCAPE:
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        break;
      case Configuration.ORIENTATION_PORTRAIT:
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        break;
    }
    
    if ( RemoteLogger.isAvailable() ) RemoteLogger.verbose("JSScreen","change orientation: "+orientationName(orientation)+" "+activity);
    return orientation;
  }
  
}
