/*
 * Provides fixed, stateless comparators that order database records, package entries, media albums
 * and files for sorting calls such as Arrays.sort, Collections.sort, or FileUtils.listFilesSorted
 * and listFilesFiltered. Every comparator is an anonymous raw Comparator whose compare(Object,
 * Object) casts both arguments and passes them to a typed helper, so passing an element of another
 * type fails with a ClassCastException. Each descending variant is its ascending twin with the two
 * arguments swapped, not a negated result. Because the instances hold no state, one shared static
 * instance serves every sort.
 */
package com.evletor.util;

import com.evletor.database.DBRecord;
import com.evletor.media.MediaAlbum;
import com.evletor.util.PackageUtils.PackageItem;

import java.io.File;
import java.util.Comparator;

/** Custom sort order definitions. */
public class SortOrders {

  /** Compare list entries by name, size etc. */
  public static class ListEntryComparators {
    /**
     * Orders records by itemName using its own compareTo. For strings this is case-sensitive
     * code-unit order, so "Zeta" sorts before "apple".
     */
    public static final Comparator<DBRecord> byNameAsc = new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        // The cast is what connects the raw compare signature to the typed helper below; the same
        // pattern repeats in every comparator of this file.
        return compareItems((DBRecord) o1, (DBRecord) o2);
      }
      public int compareItems(DBRecord c1, DBRecord c2) {
        return c1.itemName.compareTo(c2.itemName);
      }
    };
    /**
     * Swapping c1 and c2 reverses the order while keeping ties at 0, so stable sorts keep equal
     * records in their input order.
     */
    public static final Comparator<DBRecord> byNameDesc = new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        return compareItems((DBRecord) o1, (DBRecord) o2);
      }
      public int compareItems(DBRecord c1, DBRecord c2) {
        return c2.itemName.compareTo(c1.itemName);
      }
    };
    /**
     * Orders by itemSize, smallest first.
     */
    public static final Comparator<DBRecord> bySizeAsc = new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        return compareItems((DBRecord) o1, (DBRecord) o2);
      }
      public int compareItems(DBRecord c1, DBRecord c2) {
        // Boxing one side and calling compareTo returns -1, 0 or 1 without subtracting, so sizes
        // far apart cannot overflow into the wrong sign.
        return Long.valueOf(c1.itemSize).compareTo(c2.itemSize);
      }
    };
    public static final Comparator<DBRecord> bySizeDesc = new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        return compareItems((DBRecord) o1, (DBRecord) o2);
      }
      public int compareItems(DBRecord c1, DBRecord c2) {
        return Long.valueOf(c2.itemSize).compareTo(c1.itemSize);
      }
    };

    /**
     * Orders by updateTime, earliest value first. byDateDesc puts the newest first.
     */
    public static final Comparator<DBRecord> byDateAsc = new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        return compareItems((DBRecord) o1, (DBRecord) o2);
      }
      public int compareItems(DBRecord c1, DBRecord c2) {
        return Long.valueOf(c1.updateTime).compareTo(c2.updateTime);
      }
    };
    public static final Comparator<DBRecord> byDateDesc = new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        return compareItems((DBRecord) o1, (DBRecord) o2);
      }
      public int compareItems(DBRecord c1, DBRecord c2) {
        return Long.valueOf(c2.updateTime).compareTo(c1.updateTime);
      }
    };
  }

  /** Compare package entries. */
  public static class RecentEntryComparators {
    /**
     * Orders package entries by the value of getLabel, using that value's own compareTo.
     */
    public static final Comparator<PackageItem> byTitleAsc = new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        return compareEntries((PackageItem) o1, (PackageItem) o2);
      }
      public int compareEntries(PackageItem b1, PackageItem b2) {
        // A null label on the left-hand entry throws a NullPointerException here, which aborts the
        // whole sort.
        return b1.getLabel().compareTo(b2.getLabel());
      }
    };
    public static final Comparator<PackageItem> byTitleDesc = new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        return compareEntries((PackageItem) o1, (PackageItem) o2);
      }
      public int compareEntries(PackageItem b1, PackageItem b2) {
        return b2.getLabel().compareTo(b1.getLabel());
      }
    };
    public static final Comparator<PackageItem> bySizeAsc = new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        return compareEntries((PackageItem) o1, (PackageItem) o2);
      }
      public int compareEntries(PackageItem b1, PackageItem b2) {
        return Long.valueOf(b1.getSize()).compareTo(b2.getSize());
      }
    };
    public static final Comparator<PackageItem> bySizeDesc = new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        return compareEntries((PackageItem) o1, (PackageItem) o2);
      }
      public int compareEntries(PackageItem b1, PackageItem b2) {
        return Long.valueOf(b2.getSize()).compareTo(b1.getSize());
      }
    };

    /**
     * Orders by the lastUpdateTime of each entry's packageInfo, so every entry passed in needs a
     * non-null packageInfo.
     */
    public static final Comparator<PackageItem> byTimeAsc = new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        return compareEntries((PackageItem) o1, (PackageItem) o2);
      }
      public int compareEntries(PackageItem b1, PackageItem b2) {
        return Long.valueOf(b1.packageInfo.lastUpdateTime).compareTo(b2.packageInfo.lastUpdateTime);
      }
    };
    public static final Comparator<PackageItem> byTimeDesc = new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        return compareEntries((PackageItem) o1, (PackageItem) o2);
      }
      public int compareEntries(PackageItem b1, PackageItem b2) {
        return Long.valueOf(b2.packageInfo.lastUpdateTime).compareTo(b1.packageInfo.lastUpdateTime);
      }
    };
  }

  /** Compare media item entries. */
  public static class MediaItemComparators {
    /**
     * Orders albums by the name field using its own compareTo.
     */
    public static final Comparator<MediaAlbum> byTitleAsc = new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        return compareAlbums((MediaAlbum) o1, (MediaAlbum) o2);
      }
      public int compareAlbums(MediaAlbum b1, MediaAlbum b2) {
        return b1.name.compareTo(b2.name);
      }
    };
    public static final Comparator<MediaAlbum> byTitleDesc = new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        return compareAlbums((MediaAlbum) o1, (MediaAlbum) o2);
      }
      public int compareAlbums(MediaAlbum b1, MediaAlbum b2) {
        return b2.name.compareTo(b1.name);
      }
    };
    /**
     * Despite the length wording, this pair compares the size field of each album.
     */
    public static final Comparator<MediaAlbum> byLengthAsc = new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        return compareAlbums((MediaAlbum) o1, (MediaAlbum) o2);
      }
      public int compareAlbums(MediaAlbum b1, MediaAlbum b2) {
        return Long.valueOf(b1.size).compareTo(b2.size);
      }
    };
    public static final Comparator<MediaAlbum> byLengthDesc = new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        return compareAlbums((MediaAlbum) o1, (MediaAlbum) o2);
      }
      public int compareAlbums(MediaAlbum b1, MediaAlbum b2) {
        return Long.valueOf(b2.size).compareTo(b1.size);
      }
    };

    /**
     * Despite the year wording, this pair compares the time field, so the result follows whatever
     * units that field holds.
     */
    public static final Comparator<MediaAlbum> byYearAsc = new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        return compareAlbums((MediaAlbum) o1, (MediaAlbum) o2);
      }
      public int compareAlbums(MediaAlbum b1, MediaAlbum b2) {
        return Long.valueOf(b1.time).compareTo(b2.time);
      }
    };
    public static final Comparator<MediaAlbum> byYearDesc = new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        return compareAlbums((MediaAlbum) o1, (MediaAlbum) o2);
      }
      public int compareAlbums(MediaAlbum b1, MediaAlbum b2) {
        return Long.valueOf(b2.time).compareTo(b1.time);
      }
    };
  }

  /** Compare file items. */
  public static class FileComparators {
    /**
     * Orders files by their full path string. A parent path such as "/x/a" is a prefix of
     * "/x/a/b", so the parent always sorts before its children.
     */
    public static final Comparator<File> byPathAsc = new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        return compareFiles((File) o1, (File) o2);
      }
      public int compareFiles(File f1, File f2) {
        // The comparison is case-sensitive and depends on how each File was constructed, so a
        // relative and an absolute path to the same file sort apart.
        return f1.getPath().compareTo(f2.getPath());
      }
    };
    public static final Comparator<File> byPathDesc = new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        return compareFiles((File) o1, (File) o2);
      }
      public int compareFiles(File f1, File f2) {
        return f2.getPath().compareTo(f1.getPath());
      }
    };
    /**
     * Smallest first, with directories treated as size 0.
     */
    public static final Comparator<File> bySizeAsc = new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        return compareFiles((File) o1, (File) o2);
      }
      public int compareFiles(File f1, File f2) {
        // Directories are forced to 0 so they group ahead of non-empty files. For example, a
        // directory and a 0-byte file tie, while a 10-byte file follows both. File.length also
        // returns 0 for a file that no longer exists.
        return Long.valueOf(f1.isDirectory() ? 0 : f1.length()).compareTo(f2.isDirectory() ? 0 : f2.length());
      }
    };
    public static final Comparator<File> bySizeDesc = new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        return compareFiles((File) o1, (File) o2);
      }
      public int compareFiles(File f1, File f2) {
        return Long.valueOf(f2.isDirectory() ? 0 : f2.length()).compareTo(f1.isDirectory() ? 0 : f1.length());
      }
    };
    /**
     * Orders by File.lastModified, oldest first. A missing file reports 0 and so sorts first.
     */
    public static final Comparator<File> byModifiedAsc = new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        return compareFiles((File) o1, (File) o2);
      }
      public int compareFiles(File f1, File f2) {
        // Each comparison reads the file system again, so a file changed during the sort can make
        // the order inconsistent.
        return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
      }
    };
    /**
     * Newest first, with missing files, which report 0, placed last.
     */
    public static final Comparator<File> byModifiedDesc = new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        return compareFiles((File) o1, (File) o2);
      }
      public int compareFiles(File f1, File f2) {
        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
      }
    };
  }

}
