/*
 * Builds a side-menu entry from a section type. Everything it shows, including the title, path and
 * icons, comes from the SideMenu entry for that section, and the title is resolved once through
 * LocaleManager at construction. It always reports itself as an existing, visible directory with
 * no file, zero length and the fixed type code "drwx".
 */
package com.evletor.rfm.item;

import java.io.File;

/**
 * Information structure for a side-menu.
 */
public class ItemMenu extends Item {
    public final SideMenu.SectionType menuId;
    private String title;

    /**
     * Create an instance of ItemMenu.
     *
     * @param id Menu identifier
     * @param withLabels Initialize internal label array
     * @param withCounts Initialize internal icon array
     */
    public ItemMenu(SideMenu.SectionType id, boolean withLabels, boolean withCounts) {
        super(Kind.MENU, withLabels, withCounts);
        this.menuId = id;
        // Resolved once here, so a later locale change does not update this title.
        this.title = LocaleManager.getInstance().getString(SideMenu.itemFor(menuId).titleRes);
        if (labels != null) fillItemStrings(this);
        if (counts != null) fillItemIcons(this);
    }

    @Override
    public String toString() {
        return "ItemMenu{" +
                "id=" + menuId +
                '}';
    }

    @Override
    public String getName() {
        return title;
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
        // The same four-flag layout as a file's permission string, meaning a readable, writable,
        // executable directory.
        return "drwx";
    }

    @Override
    public long getLength() {
        return 0L;
    }

    @Override
    public String getRelativePath() {
        // The path comes from the section's SideMenu entry rather than from a file.
        return SideMenu.itemFor(menuId).path;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean isDirectory() {
        return true;
    }

    @Override
    public File getFile() {
        return null;
    }

    /**
     * Writes one label: the section's active icon path.
     */
    private static void fillItemStrings(ItemMenu item) {
        item.labels.values = new String[1];
        item.labels.values[0] = SideMenu.itemFor(item.menuId).iconActive;
    }

    /**
     * Writes one icon resource: the section's active icon.
     */
    private static void fillItemIcons(ItemMenu item) {
        item.counts.values = new int[1];
        item.counts.values[0] = SideMenu.itemFor(item.menuId).iconActiveRes;
    }
}
