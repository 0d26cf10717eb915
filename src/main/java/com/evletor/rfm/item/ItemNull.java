/*
 * Placeholder item with no data of its own except a settable name and an optional File. Its name
 * starts empty, it reports that it exists and is neither hidden nor a directory, and its display
 * name, alias, type code and relative path are all null. getFile returns whatever assignFile
 * stored last.
 */
package com.evletor.rfm.item;

import java.io.File;

/**
 * Implementation of null ItemInfo.
 */
public class ItemNull extends Item {
    public File file;
    /**
     * Starts as the empty string, so getName returns "" rather than null until setName is called.
     */
    private String name3 = "";

    /**
     * Create an instance of ItemNull.
     *
     * @param withLabels Initialize internal label array
     * @param withCounts Initialize internal icon array
     */
    public ItemNull(boolean withLabels, boolean withCounts) {
        super(Kind.NULL, withLabels, withCounts);
    }

    @Override
    public String getName() {
        return name3;
    }

    public void setName(String name) {
        this.name3 = name;
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    public String getAlias() {
        return null;
    }

    @Override
    public String getTypeCode() {
        return null;
    }

    @Override
    public long getLength() {
        return 0L;
    }

    @Override
    public String getRelativePath() {
        return null;
    }

    @Override
    public boolean exists() {
        // Always reports that it exists, whether or not a file has been assigned.
        return true;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public File getFile() {
        // Null until assignFile is called; it returns exactly the last File assigned, which may
        // itself be null.
        return file;
    }

    @Override
    public void assignFile(File file) {
        this.file = file;
    }
}
