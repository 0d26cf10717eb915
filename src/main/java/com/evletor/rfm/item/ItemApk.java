/*
 * Represents an installed application package as a file-like Item backed by a PackageItem. Name
 * and size are fetched lazily and cached, and dates come from the PackageInfo. The optional label
 * and count arrays give loadThumbs an icon key and a fallback drawable. loadIcon is called from
 * Item's queued icon job.
 */
package com.evletor.rfm.item;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.evletor.js.JsHandler;
import com.evletor.rfm.free.R;
import com.evletor.util.PackageUtils;

import java.io.File;

public class ItemApk extends Item {
    private String cachedName;
    /**
     * -1 marks the size as not yet fetched; if getSize itself returns -1, the lookup repeats on
     * every call.
     */
    private long cachedSize = -1L;
    public final PackageUtils.PackageItem info;
    public Bitmap icon;

    public ItemApk(PackageUtils.PackageItem info1, boolean initLabels, boolean initCounts) {
        super(Kind.APK, initLabels, initCounts);
        this.info = info1;
        this.iconPath = LocaleManager.getInstance().getString(SideMenu.itemFor(SideMenu.SectionType.APPLICATION).titleRes);
        this.label = null;
        this.packageName = info1.packageInfo.packageName;
        // modifiedTime is the last update time, so BY_DATE orders apps by their most recent
        // update.
        this.modifiedTime = info1.packageInfo.lastUpdateTime;
        this.installTime = info1.packageInfo.firstInstallTime;
        if (labels != null) initLabels(this);
        if (counts != null) initCounts(this);
    }

    @Override
    public String getName() {
        // The label is looked up once and reused, so later label changes are not picked up.
        if (cachedName == null)
            cachedName = info.getLabel();
        return cachedName;
    }

    @Override
    public String getDisplayName() {
        return getName();
    }

    @Override
    public String getAlias() {
        return null;
    }

    @Override
    public String getTypeCode() {
        return "apk";
    }

    @Override
    public long getLength() {
        if (cachedSize == -1L)
            cachedSize = info.getSize();
        return cachedSize;
    }

    @Override
    public String getRelativePath() {
        return SideMenu.itemFor(SideMenu.SectionType.APPLICATION).path + packageName;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public boolean isHidden() {
        // System apps are reported as hidden.
        return PackageUtils.isSystemApp(info.packageInfo);
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public File getFile() {
        // Points at the installed APK path given by publicSourceDir.
        return new File(info.packageInfo.applicationInfo.publicSourceDir);
    }

    @Override
    public PackageInfo getPackageInfo() {
        return info.packageInfo;
    }

    @Override
    public String toString() {
        return "ItemApk{" +
                "info=" + info +
                '}';
    }

    private static void initLabels(ItemApk apk) {
        apk.labels.values = new String[1];
        apk.labels.values[0] = "ico/apk/" + apk.packageName;
    }

    private static void initCounts(ItemApk apk) {
        apk.counts.values = new int[1];
        // The single fallback drawable; Item.loadThumbs overwrites it with -1 after a failed icon
        // load.
        apk.counts.values[0] = R.drawable.ic_menu_application_a;
    }

    /**
     * Decodes synchronously through BitmapCache; when nothing comes back, icon is null, which the
     * caller treats as failure.
     */
    static void loadIcon(Context context, ItemApk apk, JsHandler handler) {
        apk.icon = BitmapCache.getInstance().loadPackageIcon(context, apk.getPackageInfo(), handler);
    }
}
