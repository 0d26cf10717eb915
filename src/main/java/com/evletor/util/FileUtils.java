package com.evletor.util;

import android.content.res.AssetManager;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** File handling helper functions. */
public final class FileUtils {

  /** External storage directory. */
  public static final File externalStorageDir;
  /** External download storage cache directory. */
  public static final File downloadCacheDir;
  /** Android system root. */
  public static final File androidDir;

  /** Alarm files. */
  public static final File alarmsDir;
  /** DCIM files. */
  public static final File dcimDir;
  /** Document files. */
  public static final File documentsDir;
  /** Downloaded files. */
  public static final File downloadsDir;
  /** Movie files. */
  public static final File moviesDir;
  /** Music files. */
  public static final File musicDir;
  /** Notification files. */
  public static final File notificationsDir;
  /** Picture files. */
  public static final File picturesDir;
  /** Podcast files. */
  public static final File podcastsDir;
  /** Ringtone files. */
  public static final File ringtonesDir;

  static {
    // Resolved once, when the class loads. Later changes to the storage location are not reflected
    // in any of these fields.
    externalStorageDir = Environment.getExternalStorageDirectory();
    downloadCacheDir = Environment.getDownloadCacheDirectory();
    androidDir = new File(externalStorageDir, "Android");

    alarmsDir = new File(externalStorageDir, Environment.DIRECTORY_ALARMS);
    dcimDir = new File(externalStorageDir, Environment.DIRECTORY_DCIM);
    // Built from a literal name rather than an Environment constant, so the result is the same on
    // every API level.
    documentsDir = new File(externalStorageDir, "Documents");
    downloadsDir = new File(externalStorageDir, Environment.DIRECTORY_DOWNLOADS);
    moviesDir = new File(externalStorageDir, Environment.DIRECTORY_MOVIES);
    musicDir = new File(externalStorageDir, Environment.DIRECTORY_MUSIC);
    notificationsDir = new File(externalStorageDir, Environment.DIRECTORY_NOTIFICATIONS);
    picturesDir = new File(externalStorageDir, Environment.DIRECTORY_PICTURES);
    podcastsDir = new File(externalStorageDir, Environment.DIRECTORY_PODCASTS);
    ringtonesDir = new File(externalStorageDir, Environment.DIRECTORY_RINGTONES);
  }

  /**
   * Is a path one of the standard Android directories?
   * @param dir Directory to check.
   * @return True if standard.
   */
  public static boolean isStandardDir(File dir) {
    // File.equals compares path strings, not canonical files. "/sdcard/DCIM" and
    // "/storage/emulated/0/DCIM" do not match even if they are the same directory. A null dir
    // gives false.
    return alarmsDir.equals(dir)
        || dcimDir.equals(dir)
        || documentsDir.equals(dir)
        || downloadsDir.equals(dir)
        || moviesDir.equals(dir)
        || musicDir.equals(dir)
        || notificationsDir.equals(dir)
        || picturesDir.equals(dir)
        || podcastsDir.equals(dir)
        || ringtonesDir.equals(dir)
    ;
  }

  /**
   * Is a file or directory in DCIM directory?
   * @param dir File or directory.
   * @return True if in DCIM directory.
   */
  public static boolean isInDcim(File dir) {
    // Plain string prefix test with no canonicalisation, so dir must use the same root spelling as
    // dcimDir.
    return dir.getPath().startsWith(dcimDir.getPath());
  }

  /**
   * Is a file or directory in external storage?
   * @param dir File or directory.
   * @return True if in external storage.
   */
  public static boolean isInExternalStorage(File dir) {
    return dir.getPath().startsWith(externalStorageDir.getPath());
  }

  /**
   * Is a file or directory in Android system directory?
   * @param dir File or directory.
   * @return True if in Android system directory.
   */
  public static boolean isInAndroidDir(File dir) {
    return androidDir.equals(dir) || dir.getPath().startsWith(androidDir.getPath() + File.separator);
  }

  /**
   * Is a path outside user area?
   * @param dir Directory to check.
   * @return True if protected or system.
   */
  public static boolean isOutsideUserArea(File dir) {
    // Anything not under the storage root, or anything inside its Android directory, counts as
    // outside.
    return !isInExternalStorage(dir) || isInAndroidDir(dir);
  }

  /**
   * Is a path hidden? (Recursively checks it and parents.)
   * @param file File or directory to check.
   * @return True if hidden or outside user area.
   */
  public static boolean isHiddenPath(File file) {
    // Walks up through the parents. Any hidden ancestor makes the path hidden, for example
    // root/.thumbs/a.jpg. The walk stops with false at the storage root or at a null parent. Paths
    // outside storage return true at once.
    return file != null && !externalStorageDir.equals(file)
        && (file.isHidden() || isOutsideUserArea(file) || isHiddenPath(file.getParentFile()));
  }

  /**
   * Is a path potentially protected? (Checks if it is the storage root, standard, protected or system.)
   * @param dir Directory to check.
   * @return True if protected or system.
   */
  public static boolean isProtected(File dir) {
    // The storage root itself counts as protected, even though isHiddenPath treats it as visible.
    return externalStorageDir.equals(dir) || isOutsideUserArea(dir) || isStandardDir(dir);
  }

  /**
   * Get display name for a given file.
   * @param file File.
   * @return File display name.
   */
  public static String getDisplayName(File file) {
    // A null file gives "". Directory names are returned whole, and only file names go through
    // TextUtil.baseName.
    return file != null ? file.isDirectory() ? file.getName() : TextUtil.baseName(file.getName()) : "";
  }

  /**
   * Get extension for a given file.
   * @param file File.
   * @return File Extension.
   */
  public static String getExtension(File file) {
    // Directories never have an extension, and a null file gives "".
    return file != null ? file.isDirectory() ? "" : TextUtil.getExtension(file.getName(), "") : "";
  }

  /**
   * Get extension for a given filename.
   * @param filename Filename.
   * @return File Extension.
   */
  public static String getExtension(String filename) {
    return getExtension(new File(filename));
  }

  /**
   * Get a unique file. (To avoid overwriting an existing file.)
   * @param original Original file.
   * @param separator Separator text.
   * @return Unique file.
   */
  public static File uniqueFile(File original, String separator) {
    // Candidate names are base + separator + " " + counter + extension, with the counter starting
    // at 1. If original does not exist, it is returned unchanged.
    File dir = original.getParentFile();
    String base = getDisplayName(original) + separator;
    String extension = getExtension(original).isEmpty() ? "" : "." + getExtension(original);
    int append = 0;

    // keep trying until we find an available filename
    File newFile = original;
    while (newFile.exists()) {
      append++;
      newFile = new File(dir, base + " " + append + extension);
    }
    return newFile;
  }

  /**
   * Get file name prefix.
   * @param name File name.
   * @return Prefix (upper case).
   */
  public static String getPrefix(String name) {
    String result = null;
    if (name != null) {
      // Takes at most the first four characters and upper-cases them: "img_0001.jpg" gives "IMG_".
      // Shorter names are upper-cased whole, and null gives null.
      result = (4 < name.length() ? name.substring(0,4) : name).toUpperCase();
    }
    return result;
  }

  /**
   * List, select and sort files.
   * @param dir Parent directory.
   * @param recursive Include sub directories.
   * @param includeDirs Include directories in result.
   * @param includeFiles Include files in result.
   * @param showHidden include hidden files in result.
   * @param comparator Sort comparator (optional).
   * @return Sorted file array.
   */
  public static File[] listFilesSorted(File dir, boolean recursive, boolean includeDirs, boolean includeFiles, boolean showHidden, Comparator<File> comparator) {
    File[] files;
    // A direct listFiles() is used only when no filtering is asked for (not recursive, dirs and
    // files, hidden shown). That path can return null for an unreadable dir. The filtered path
    // always returns an array.
    if (recursive || !includeDirs || !includeFiles || !showHidden) {
      List<File> result = listFilesFiltered(dir, recursive, includeDirs, includeFiles, showHidden, comparator);
      // The size check matters because toArray would return the one-slot array with a null in it
      // for an empty list. For more than one entry, toArray allocates a new, larger array.
      if (result.size() > 0) files = result.toArray(new File[1]);
      else files = new File[0];
      result.clear();
    } else {
      files = dir.listFiles();
      if (files != null && comparator != null) Arrays.sort(files, comparator);
    }
    return files;
  }

  /**
   * List, select and sort files.
   * @param dir Parent directory.
   * @param recursive Include sub directories.
   * @param includeDirs Include directories in result.
   * @param includeFiles Include files in result.
   * @param showHidden include hidden files in result.
   * @param comparator Sort comparator (optional).
   * @return Sorted file list.
   */
  public static List<File> listFilesFiltered(File dir, boolean recursive, boolean includeDirs, boolean includeFiles, boolean showHidden, Comparator<File> comparator) {
    List<File> result = new ArrayList<File>();
    result = collectFiles(result, dir, recursive, includeDirs, includeFiles, showHidden);
    // Sorting happens after collection, so recursive results are ordered across all levels, not
    // per directory.
    if (comparator != null) Collections.sort(result, comparator);
    return result;
  }

  /**
   * Collect files.
   * @param result Result list.
   * @param dir Parent directory.
   * @param recursive Include sub directories.
   * @param includeDirs Include directories in result.
   * @param includeFiles Include files in result.
   * @param showHidden include hidden files in result.
   * @return Collected file list.
   */
  public static List<File> collectFiles(List<File> result, File dir, boolean recursive, boolean includeDirs, boolean includeFiles, boolean showHidden) {
    // listFiles() is null for an unreadable path or a non-directory. Such entries add nothing,
    // without any error.
    File[] listing = dir.listFiles();
    if (listing != null) for (File file : listing) {
      if (!file.isHidden() || showHidden) { // user hidden?
        if (file.isDirectory()) { // maybe include or recurse
          if (includeDirs) result.add(file);
          // The directory is added before its children. A directory is recursed even when
          // includeDirs is false, but a hidden one is recursed only if showHidden is set.
          if (recursive) result = collectFiles(result, file, recursive, includeDirs, includeFiles, showHidden);
        } else if (file.isFile() && includeFiles) { // add if wanted
          result.add(file);
        }
      }
    }
    return result;
  }


  /**
   * Copy data from an Input Stream to an Output Stream.
   * @param input Input.
   * @param output Output.
   * @return Number of bytes copied.
   * @throws IOException I/O exception.
   */
  public static long copyStream(InputStream input, OutputStream output) throws IOException {
    // A negative to means copy until the end of the stream.
    return copyStreamRange(input, output, 0, -1);
  }

  /**
   * Copy data from an Input Stream to an Output Stream.
   * @param input Input.
   * @param output Output.
   * @param from start position for copy.
   * @param to end position for copy
   * @return Number of bytes copied.
   * @throws IOException I/O exception.
   */
  public static long copyStreamRange(InputStream input, OutputStream output, long from, long to) throws IOException {
    long copied = 0;
    final byte[] buffer = new byte[8*1024];
    int size;
    while (0 < from) {
      long skipped = input.skip(from);
      if (1 > skipped) { if (input.read() < 0) break; skipped = 1; }
      from -= skipped;
    }
    if (0 > to) { // transfer all
      while ((size = input.read(buffer)) >= 0) {
        output.write(buffer, 0, size);
        copied += size;
      }
    } else { // transfer range
      // to is inclusive and counts from the skip point. from=10 and to=99 copy 100 bytes, offsets
      // 10 to 109.
      to++;
      while (copied < to) {
        int s = buffer.length;
        // Trims the last read to what remains. With to=10000 after the increment, the second read
        // asks for 10000 - 8192 = 1808 bytes.
        if (to < (copied + s)) {
          s = (int)(to - copied);
          if (1 > s) break;
        }
        // A short read simply loops again. End of stream stops early, so the returned count can be
        // below the requested range.
        if ((size = input.read(buffer, 0, s)) < 0) break;
        output.write(buffer, 0, size);
        copied += size;
      }
    }
    return copied;
  }

  /**
   * Copy data from a Reader to a Writer.
   * @param reader the Reader to read from.
   * @param writer the Writer to write to.
   * @return the number of characters copied.
   * @throws IOException I/O problem occurred.
   */
  public static long copyReader(Reader reader, Writer writer) throws IOException {
    long copied = 0;
    final char[] buffer = new char[8*1024];
    int size;
    while ((size = reader.read(buffer)) >= 0) {
      writer.write(buffer, 0, size);
      copied += size;
    }
    return copied;
  }


  /**
   * Move or rename a file.
   * @param source Source file.
   * @param destination Destination file.
   * @param from List to collect source file(s).
   * @param to List to collect destination file(s).
   * @return outcome of renaming operation.
   */
  public static boolean moveFile(File source, File destination, List<File> from, List<File> to) {
    // renameTo reports failure by returning false, not by throwing. There is no copy fallback, so
    // a move across mount points returns false.
    boolean result = source.renameTo(destination);
    if (result && to != null) {
      // For a moved directory, only the new file paths (recursive, hidden included) go into to.
      // from is left untouched because the old paths no longer exist to be listed.
      if (destination.isDirectory()) collectFiles(to, destination, true, false, true, true);
      else {
        to.add(destination);
        if (from != null) from.add(source);
      }
    }
    return result;
  }


  /**
   * Copy file.
   * @param source Source file.
   * @param destination Destination file.
   * @return Number of bytes copied.
   * @throws IOException If and only if an I/O error occurs.
   */
  public static long copyFile(File source, File destination) throws IOException {
    BufferedInputStream from = new BufferedInputStream(new FileInputStream(source));
    try {
      BufferedOutputStream to = new BufferedOutputStream(new FileOutputStream(destination));
      try {
        // FileOutputStream truncates an existing destination. close() flushes the buffered output
        // after the count is computed, so a failure during close still throws.
        return copyStream(from, to);
      } finally {
        to.close();
      }
    } finally {
      from.close();
    }
  }

  /**
   * Copy asset.
   * @param assetManager Asset manager.
   * @param source Source file.
   * @param destination Destination file.
   * @return Number of bytes copied.
   * @throws IOException If and only if an I/O error occurs.
   */
  public static long copyAsset(AssetManager assetManager, String source, File destination) throws IOException {
    BufferedInputStream from = new BufferedInputStream(assetManager.open(source));
    try {
      BufferedOutputStream to = new BufferedOutputStream(new FileOutputStream(destination));
      try {
        // Same behaviour as copyFile: the destination is truncated, and the final flush happens on
        // close.
        return copyStream(from, to);
      } finally {
        to.close();
      }
    } finally {
      from.close();
    }
  }

  /**
   * Copy a file or directory, creating directories as required.
   * @param from source.
   * @param to destination.
   * @param added List to collect resulting file(s).
   * @throws IOException If and only if an I/O error occurs.
   */
  public static void copyRecursive(File from, File to, List<File> added) throws IOException {
    if (from.isDirectory()) {
      // An existing destination directory is merged into, not replaced.
      if (!to.exists()) {
        if (!to.mkdirs()) throw new IOException("Failed to make " + to);
      }
      String[] children = from.list();
      if (children == null) throw new IOException("Failed to list " + from);
      for (String child : children) copyRecursive(new File(from, child), new File(to, child), added);
    } else {
      File parent = to.getParentFile();
      // The parent is created before the directory check, so a missing parent never makes the copy
      // fail.
      if (parent != null && !parent.exists() && !parent.mkdirs()) throw new IOException("Failed to make " + parent);
      // If the destination is an existing directory, the file is placed inside it under its own
      // name.
      if (to.isDirectory()) to = new File(to, from.getName());
      copyFile(from, to);
      if (added != null) added.add(to);
    }
  }

  /**
   * Delete a file or directory recursively.
   * @param file File or directory to delete.
   * @param result List to collect removed names.
   * @param count Current delete count (for recursion).
   * @return Number of bytes removed.
   */
  public static long deleteRecursive(File file, List<File> result, long count) {
    if (file.isDirectory()) {
      // Children are deleted first so that the directory is empty when its own delete runs.
      File[] children = file.listFiles();
      if (children != null) for (File child : children) count = deleteRecursive(child, result, count);
    } else {
      // Only file lengths are counted, and the count includes files whose delete then fails.
      count += file.length();
    }
    // result must be non-null. It receives only entries actually removed, with children listed
    // before their parent.
    if (file.delete()) result.add(file);
    return count;
  }

  /**
   * Wrapper for <code>deleteRecursive</code>.
   * @param file File or directory to delete.
   * @param result List to collect removed names.
   * @return Number of bytes removed.
   * @see deleteRecursive
   */
  public static long deleteRecursive(File file, List<File> result) {
    return deleteRecursive(file, result, 0);
  }

  /**
   * Read everything from a reader.
   * @param reader the Reader to read from.
   * @return reader content.
   * @throws IOException I/O problem occurred.
   */
  public static String readAll(Reader reader) throws IOException {
    StringWriter writer = new StringWriter();
    try {
      copyReader(reader, writer);
    } finally {
      // Closing a StringWriter has no effect, so toString() still works afterwards.
      writer.close();
    }
    return writer.toString();
  }

  /**
   * Read everything from an input stream, then close stream.
   * @param is the InputStream to read from.
   * @param encoding text encoding.
   * @return read content.
   * @throws IOException I/O problem occurred.
   */
  public static String readStream(InputStream is, String encoding) throws UnsupportedEncodingException {
    String result = null;
    try {
      InputStreamReader isr;
      // A null encoding means the platform default charset.
      if (encoding == null) isr = new InputStreamReader(is);
      else isr = new InputStreamReader(is, encoding);
      BufferedReader reader = new BufferedReader(isr);
      try {
        result = readAll(reader);
      } finally {
        reader.close();
      }
    } catch (Throwable t) {
      // Rethrows the original exception unchanged. An IOException escapes even though only
      // UnsupportedEncodingException is declared. The input stream is closed through the reader.
      throw FileUtils.<RuntimeException>sneakyThrow(t);
    }
    return result;
  }

  /**
   * Read contents of a file.
   * @param file File to read.
   * @return whole of file content.
   * @throws FileNotFoundException File missing or I/O problem occurred.
   */
  public static String readFile(File file) {
    String result = null;
    try {
      InputStream input = new FileInputStream(file);
      result = readStream(input, null);
    } catch (Throwable t) {
      // A missing file surfaces as FileNotFoundException, although none is declared.
      throw FileUtils.<RuntimeException>sneakyThrow(t);
    }
    return result;
  }

  /**
   * Read contents of an Asset.
   * @param assetManager assetManager.
   * @param filename File to read.
   * @return whole of asset content
   * @throws IOException file missing or I/O problem occurred.
   */
  public static String readAsset(AssetManager assetManager, String filename) throws IOException {
    InputStream is = assetManager.open(filename);
    return readStream(is, null);
  }

  /**
   * Write a byte array to a destination file.
   * @param bytes Content to write.
   * @param destination Destination file.
   * @throws IOException I/O exception.
   */
  public static void writeBytes(byte[] bytes, File destination) throws IOException {
    FileOutputStream to = new FileOutputStream(destination);
    try {
      to.write(bytes);
    } finally {
      to.close();
    }
  }

  /**
   * Write a text to a destination file.
   * @param text Text to write.
   * @param destination File to write to.
   * @throws IOException I/O exception.
   */
  public static void writeString(String text, File destination) throws IOException {
    // getBytes() uses the platform default charset, the same one readFile decodes with.
    writeBytes(text.getBytes(), destination);
  }

  /**
   * Rethrow any exception without declaring it.
   * @param thrown Exception to rethrow.
   * @return Never returns.
   * @throws T The given exception.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased, so nothing is checked at runtime and any throwable propagates as it is.
    // Callers write "throw" only to satisfy the compiler.
    throw (T) thrown;
  }

}
