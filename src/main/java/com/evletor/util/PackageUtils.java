/*
 * Wraps PackageManager queries and launches for installed apps. It starts intents only after they
 * resolve to an activity, and it opens an app's settings page or store listing. It also lists
 * installed packages as PackageItem objects, filtered by system flag and update time and
 * optionally counted into PackageStats. PackageItem loads its label and APK size on first request
 * and caches them.
 */
package com.evletor.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;

import com.evletor.log.RemoteLogger;
import com.evletor.resources.AppResources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class PackageUtils {
    public static Intent getLaunchIntent(Context context, ApplicationInfo info) {
        final PackageManager manager = context.getPackageManager();
        return manager.getLaunchIntentForPackage(info.packageName);
    }

    /**
     * Returns false for a null intent, for an intent no activity can handle, and when the start
     * fails with ActivityNotFoundException. It returns true only after startActivity succeeds.
     */
    public static boolean startIntentSafely(Context context, Intent intent) {
        if (intent != null) {
            final PackageManager manager = context.getPackageManager();
            final boolean canRun = intent.resolveActivity(manager) != null;
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose("JSApplicationInfo", "run " + canRun + " " + intent);
            }
            if (canRun) {
                try {
                    context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    RemoteLogger.error("JSApplicationInfo", e);
                }
            }
        }
        return false;
    }

    /**
     * The package: scheme URI points the system app-details settings screen at the named package.
     */
    public static Intent appDetailsIntent(String packageName) {
        final Intent intent;
        intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + packageName));
        return intent;
    }

    public static List<ApplicationInfo> listInstalledApplications(Context context) {
        final PackageManager manager = context.getPackageManager();
        return manager.getInstalledApplications(PackageManager.GET_META_DATA);
    }

    /**
     * excludeBefore of 0 turns the time filter off; otherwise a package is kept only if its
     * lastUpdateTime is strictly later, so excludeBefore = 1000 drops a package updated at exactly
     * 1000. The stats count every package that resolves, whether or not it passes the filters.
     * Stats are added to, never reset.
     */
    public static List<PackageItem> listPackages(Context context, boolean includeSystem, long excludeBefore, PackageStats packageStats) {
        final List<ApplicationInfo> applications = listInstalledApplications(context);
        try {
            final PackageManager manager = context.getPackageManager();
            final List<PackageItem> result = new ArrayList<>();
            for (final ApplicationInfo application : applications) {
                try {
                    final PackageInfo info = manager.getPackageInfo(application.packageName, 0);
                    if ((excludeBefore == 0 || excludeBefore < info.lastUpdateTime) && (includeSystem || !PackageUtils.isSystemApp(application))) {
                        result.add(new PackageItem(context, info));
                    }
                    if (packageStats != null) {
                        if (isSystemApp(application)) {
                            packageStats.systemCount++;
                        } else {
                            packageStats.userCount++;
                        }
                    }
                } catch (final PackageManager.NameNotFoundException e) {
                    RemoteLogger.warning("JSApplicationInfo", e);
                }
            }
            return result;
        } finally {
            // Empties the list from getInstalledApplications once the items are built, even when
            // an exception escapes.
            applications.clear();
        }
    }

    public static List<PackageItem> listPackages(Context context, boolean includeSystem) {
        return listPackages(context, includeSystem, 0, null);
    }

    /**
     * True only when FLAG_SYSTEM is set; a null info counts as not a system app.
     */
    public static boolean isSystemApp(ApplicationInfo info) {
        return info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public static boolean isSystemApp(PackageInfo info) {
        return info != null && isSystemApp(info.applicationInfo);
    }

    public static String getAppLabel(PackageManager manager, ApplicationInfo info) {
        return info != null ? info.loadLabel(manager).toString() : "";
    }

    public static String getAppLabel(PackageManager manager, PackageInfo info) {
        return info != null ? getAppLabel(manager, info.applicationInfo) : "";
    }

    public static String getAppLabel(Context context, PackageInfo info) {
        PackageManager manager = context.getPackageManager();
        return getAppLabel(manager, info);
    }

    public static Drawable getAppIcon(PackageManager manager, ApplicationInfo info) {
        return info != null ? info.loadIcon(manager) : null;
    }

    public static Drawable getAppIcon(PackageManager manager, PackageInfo info) {
        return info != null ? getAppIcon(manager, info.applicationInfo) : null;
    }

    public static Drawable getAppIcon(Context context, PackageInfo info) {
        PackageManager manager = context.getPackageManager();
        return getAppIcon(manager, info);
    }

    /**
     * Size in bytes of the file at publicSourceDir. File.length() gives 0 when the file is
     * missing, and a null info also gives 0.
     */
    public static long getApkSize(ApplicationInfo info) {
        return info != null ? new File(info.publicSourceDir).length() : 0;
    }

    public static long getApkSize(PackageInfo info) {
        return info != null ? getApkSize(info.applicationInfo) : 0;
    }

    /**
     * Tries the href_market URL first and falls back to href_store only when the first cannot be
     * resolved or started.
     */
    public static boolean openStore(Context context, String packageName) {
        return openStoreUrl(context, packageName, context.getString(AppResources.ResourceIds.href_market))
                || openStoreUrl(context, packageName, context.getString(AppResources.ResourceIds.href_store));
    }

    /**
     * The package name is appended directly to urlFormat, so the format string must end where the
     * package name goes.
     */
    public static boolean openStoreUrl(Context context, String packageName, String urlFormat) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlFormat + packageName));
        if (DeviceUtil.isLollipopOrLater()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            //noinspection deprecation
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Resolving first avoids starting an intent that nothing handles; the catch covers an
        // activity that disappears between resolving and starting.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                RemoteLogger.warning("JSApplicationInfo", e);
            }
        }
        return false;
    }

    /**
     * Builds nothing in its constructor; label and size are loaded on first access and then
     * reused.
     */
    public static class PackageItem {
        public final PackageInfo packageInfo;
        private final Context context;
        private String label;
        /**
         * -1 means not loaded yet; File.length() never returns -1, so a loaded size is always told
         * apart. toString shows -1 until getSize() has run.
         */
        private long size = -1L;

        public PackageItem(Context context, PackageInfo packageInfo) {
            this.context = context;
            this.packageInfo = packageInfo;
        }

        @Override
        public String toString() {
            return "Info{" +
                    "name='" + packageInfo.packageName + '\'' +
                    " size=" + size +
                    " source=" + packageInfo.applicationInfo.publicSourceDir +
                    " system" + PackageUtils.isSystemApp(packageInfo) +
                    '}';
        }

        public String getLabel() {
            if (label == null) {
                label = PackageUtils.getAppLabel(context, packageInfo);
            }
            return label;
        }

        public long getSize() {
            if (size == -1L) {
                size = PackageUtils.getApkSize(packageInfo);
            }
            return size;
        }
    }

    /**
     * Counters that listPackages adds to. Pass a new instance for a fresh count, or reuse one to
     * keep a running total.
     */
    public static class PackageStats {
        public int systemCount;
        public int userCount;
    }
}
