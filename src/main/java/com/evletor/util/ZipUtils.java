/*
 * Packs files into a zip archive, and unpacks or describes one. zipFiles turns the given files,
 * plus the children of any given directory, into named items and passes them to writeZip. writeZip
 * streams each readable item into the archive and renames repeated entry names. unzip writes every
 * entry under a target folder, after checking that its canonical path stays inside that folder.
 * describeZip builds a text report of the entries and their totals. Progress callbacks receive the
 * total count and the 1-based position.
 */
package com.evletor.util;

import com.evletor.js.JsPredicate;
import com.evletor.log.RemoteLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

// add multiple files to zip or extract them to a folder
public class ZipUtils {

	/**
	 * Directory items get a trailing slash in their name, which marks them as directory entries in
	 * the archive.
	 */
	public static class ZipItem {
	    public final File file;
	    public String name;

	    public ZipItem(String name, File file) {
	        this.name = name + (file.isDirectory() ? "/" : "");
	        this.file = file;
	    }

	    @Override
	    public String toString() {
	        return "Item{name='" + name + "', file=" + file + "}";
	    }

	    /**
	     * Items that fail this check are skipped by writeZip, but its index still counts them.
	     */
	    boolean isValid() {
	        return name != null && !name.isEmpty() && file != null && file.exists() && file.canRead();
	    }
	}

	/**
	 * With a base, entry names are paths relative to it, e.g. base /a and file /a/b/c.txt give
	 * /b/c.txt, leading separator kept; without a base the full path is used.
	 */
	private static void collectItems(File base, List<File> files, List<ZipItem> items, boolean deep) {
	    for (File file : files) {
	    	if (base == null) {
	    		items.add(new ZipItem(file.getPath(), file));
	    	} else {
	    		items.add(new ZipItem(file.getPath().substring(base.getPath().length()), file));
	    	}
	        // The recursive call passes deep false, so only one level below each given directory
	        // is expanded.
	        if (deep && file.isDirectory()) {
	            collectItems(base, FileUtils.listFilesFiltered(file, true, true, true, true, null), items, /* deep= */false);
	        }
	    }
	}

	/**
	 * Opens the output file here; writeZip closes it together with the zip stream, and a failed
	 * writeZip leaves it to be closed here. Returns the number of items visited, skipped ones
	 * included.
	 */
	public static int zipFiles(File base, List<File> files, File zipfile, JsPredicate progress)   throws IOException {
	    List<ZipItem> array = new ArrayList<>();
	    FileOutputStream out = null;
	    try {
	        collectItems(base, files, array, true);
	        out = new FileOutputStream(zipfile);
	        return writeZip(array, out, progress);
	    } finally {
	        if (out != null) out.close();
	        array.clear();
	    }
	}

	/**
	 * Checked IOExceptions escape undeclared through SneakyThrows. Progress gets (total, position)
	 * only for items actually written. A failure leaves outStream unfinished and open, so a
	 * download is not ended as if complete.
	 */
	@SneakyThrows
	public static int writeZip(List<ZipItem> items, OutputStream outStream, JsPredicate progress) {
	    ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(outStream));
	    byte[] buffer = new byte[8192];
	    int count = items.size();
	    if (RemoteLogger.isAvailable()) RemoteLogger.verbose("JSZip", "started " + count);
	    List<String> names = new ArrayList<>();
	    int index = 0;
	    for (ZipItem item: items) {
	        index++;
	        if (item.isValid()) {
	            if (RemoteLogger.isAvailable()) RemoteLogger.verbose("JSZip", "zipping " + item);
	            // A repeated name gets a prefix with its position, e.g. a second a.txt at position
	            // 4 becomes Duplication_4_a.txt; the new name is not added to names.
	            if (names.contains(item.name)) {
	                item.name = "Duplication_" + index + "_" + item.name;
	            } else {
	                names.add(item.name);
	            }
	            ZipEntry entry = new ZipEntry(item.name);
	            entry.setTime(item.file.lastModified());
	            zipout.putNextEntry(entry);
	            // Directory entries carry no data; files are copied in 8 KB chunks.
	            if (!item.file.isDirectory()) {
	                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(item.file), buffer.length);
	                try {
	                while (true) {
	                    int bytesRead;
	                    bytesRead = bis.read(buffer);
	                    if (bytesRead == -1) break;
	                    zipout.write(buffer, 0, bytesRead);
	                }
	                } finally {
	                bis.close();
	                }
	            }
	            if (progress != null) progress.test(count, index);
	        } else {
	            if (RemoteLogger.isAvailable()) RemoteLogger.verbose("JSZip", "skipped " + item);
	        }
	    }
	    // Closing the zip stream writes the archive's central directory and also closes outStream.
	    zipout.close();
	    if (RemoteLogger.isAvailable()) RemoteLogger.verbose("JSZip", "stopped " + count);
	    // The index counts every item, so 5 items with 2 of them invalid still return 5.
	    return index;
	}

	/**
	 * Every entry's target is appended to files. Extraction stops at the first directory entry
	 * that can neither be made nor found as a folder; files already written stay.
	 */
	public static void unzip(File zipFile, File folder, List<File> files, JsPredicate progress) throws IOException {
	    ZipFile zip = new ZipFile(zipFile);
	    Enumeration<? extends ZipEntry> e = zip.entries();
	    byte[] buffer = new byte[8192];
	    int count = zip.size();
	    if (RemoteLogger.isAvailable()) RemoteLogger.verbose("JSZip", "started " + count);
	    int index = 0;
	    try {
	    while (e.hasMoreElements()) {
	        index++;
	        ZipEntry entry = e.nextElement();
	        File file = new File(folder, entry.getName());
	        // Canonical paths resolve .. and links, so an entry such as ../x is rejected before
	        // anything is written for it.
	        if (!isInsideFolder(folder, file)) {
	            zip.close();
	            throw new IOException("zip entry outside target folder: " + entry.getName());
	        }
	        files.add(file);
	        if (RemoteLogger.isAvailable()) RemoteLogger.verbose("JSZip", "unzipping " + file);
	        if (!entry.isDirectory()) {
	            // Entries can list a file before its folder, so missing parent folders are created
	            // here.
	            if (!file.getParentFile().isDirectory()) file.getParentFile().mkdirs();
	            FileOutputStream fos = new FileOutputStream(file);
	            try {
	            BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(entry));
	            try {
	            int bytesRead;
	            while ( (bytesRead = bis.read(buffer)) != -1) {
	                fos.write(buffer, 0, bytesRead);
	            }
	            } finally {
	            bis.close();
	            }
	            } finally {
	            fos.close();
	            }
	        } else {
	            // mkdirs returns false for a folder that already exists, so isDirectory tells that
	            // case apart from a real failure.
	            if (!file.mkdirs() && !file.isDirectory()) {
	                if (RemoteLogger.isAvailable()) RemoteLogger.warning("JSZip", "failed to make " + file);
	                break ;
	            }
	        }
	        // A failed time update is only logged; extraction continues.
	        if (!file.setLastModified(entry.getTime())) {
	            if (RemoteLogger.isAvailable()) RemoteLogger.verbose("JSZip", "failed to set time " + file);
	        }
	        if (progress != null) progress.test(count, index);
	    }
	    } finally {
	    zip.close();
	    }
	    if (RemoteLogger.isAvailable()) RemoteLogger.verbose("JSZip", "stopped " + count);
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
	    String base = folder.getCanonicalPath();
	    String path = file.getCanonicalPath();
	    // The separator is added so that a sibling such as /data/outX does not pass as being
	    // inside /data/out.
	    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
	    // A path equal to the base is allowed for entries that resolve to the folder itself.
	    return path.equals(base) || path.startsWith(prefix);
	}

	public static String describeZip(File zipFile)  throws IOException {
	    ZipFile zip = new ZipFile(zipFile);
	    Enumeration<? extends ZipEntry> e = zip.entries();
	    long length, packed;
	    length = packed = 0;
	    String info = "";
	    while (e.hasMoreElements()) {
	        ZipEntry entry = e.nextElement();
	        // ZipEntry reports -1 for unknown sizes, so only positive values go into the totals.
	        if (0 < entry.getSize()) length += entry.getSize();
	        if (0 < entry.getCompressedSize()) packed += entry.getCompressedSize();
	        info += "\nname=" + entry.getName() + " folder=" + entry.isDirectory() + " time=" + TimeUtil.formatDateTime(entry.getTime())
	                + " size=" + entry.getSize() + " compressed=" + entry.getCompressedSize() + " crc=" + entry.getCrc()
	                + " comment=" + entry.getComment();
	    }
	    // The file line shows the archive length, then the summed compressed sizes, then the
	    // summed uncompressed sizes.
	    info += "\nfile: " + zipFile + " size=" + zipFile.length() + "/" + packed + "/" + length;
	    info += "\nzip: " + zip.getName() + " count=" + zip.size();
	    // ZipFile.getComment is available only from KitKat on, so the comment is added only there.
	    if (DeviceUtil.isKitKatOrLater()) info += " comment: " + zip.getComment();
	    zip.close();
	    return info;
	}
}
