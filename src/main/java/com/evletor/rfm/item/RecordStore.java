/*
 * Keeps a database table of share records behind an eagerly created singleton whose DBAdapter is
 * opened lazily on first use. Lookups by path, id or md5 each read only the first matching row as
 * a ShareRecord, or return null, and the has* checks wrap them. add() inserts a row only when its
 * path is absent, removal works by path or by record, and collectItems() walks every row, deleting
 * those whose path no longer resolves before filtering hidden items and optionally sorting. Paths
 * are normalised with SideMenu.stripTrailingSlash, so the slash-terminated and plain forms of an
 * absolute path reach the same row.
 */
package com.evletor.rfm.item;

import android.content.Context;
import android.database.Cursor;

import com.evletor.database.DBAdapter;
import com.evletor.rfm.adaptive.SortOrders;
import com.evletor.rfm.cache2.Authentication;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.util.CryptoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecordStore {

    /**
     * Created at class load, so getInstance() never returns null; every caller shares the one
     * database adapter below.
     */
    private static RecordStore instance = new RecordStore();
    private DBAdapter database;

    public static RecordStore getInstance() {
        return instance;
    }

    private RecordStore() {
    }

    /**
     * Opens the adapter on the first call and reuses it afterwards; the application context is
     * passed so an adapter that lives as long as this singleton does not keep the caller's
     * Activity alive.
     */
    private DBAdapter getDatabase(Context context) {
        if (null == database) {
            database = new DBAdapter(context.getApplicationContext(), new ShareRecord(), true);
        }//if
        return database;
    }

    public void init() {
    }

    /**
     * Walks every stored row. A row whose path no longer resolves to a folder is deleted as it is
     * met. Hidden folders are skipped unless showHidden. When items is null nothing is collected.
     * Sorting happens only after the cursor is closed, and only for a non-empty list with a
     * non-null option; otherwise rows stay in query order.
     */
    private void collectItems(Context context, final List<ShareRecord> items, final boolean showHidden, final boolean descending, final String option) {
        Cursor c = queryAll(context);
        if (null != c) {
            try {
                if (c.moveToFirst()) {
                    StorageManager s = StorageManager.getInstance();
                    ShareRecord r;
                    Item t;
                    do {
                        r = new ShareRecord(c);
                        // A row counts as gone when resolution yields null or an item whose
                        // exists() is false; both cases delete the row in the next branch.
                        t = s.resolveItem(context, r.item.path, false, false);
                        if (null == t || !t.exists()) {
                            removeRecord(context, r); // item no longer exist
                        } else if (!showHidden && t.isHidden()) {
                            // do not add hidden folders
                        } else {
                            if (null != items) items.add(r);
                        }//if
                    } while (c.moveToNext());//do
                }//if
            } finally {
                c.close();
                // Because this runs in finally, rows collected before an exception are still
                // sorted before the exception propagates.
                if (null != items && !items.isEmpty() && null != option) {
                    Collections.sort(items, SortOrders.entryComparator(descending, option));
                }//if
            }//try
        }//if
    }

    public void removeMissing(Context context) {
        // With a null list, collectItems only prunes rows whose path is gone, collecting and
        // sorting nothing.
        collectItems(context, null, false, false, null);
    }

    public List<ShareRecord> getItems(Context context, boolean showHidden, boolean descending, String option) {
        // A new list on each call, so the caller owns it; it is empty, not null, when no row
        // qualifies.
        List<ShareRecord> records = new ArrayList<ShareRecord>();
        collectItems(context, records, showHidden, descending, option);
        return records;
    }

    private Cursor queryAll(Context context) {
        return getDatabase(context).queryAll();
    }

    private Cursor queryById(Context context, String id) {
        return getDatabase(context).queryByColumnLike(ShareRecord.ShareColumn.id.name(), id);
    }

    private Cursor queryByMd5(Context context, String md5) {
        return getDatabase(context).queryByColumnLike(ShareRecord.ShareColumn.md5.name(), md5);
    }

    public ShareRecord findByPath(Context context, String path) {
        ShareRecord r = null;
        DBAdapter db = getDatabase(context);
        // The lookup value is normalised the same way add() stores paths, so "/sdcard/x/" and
        // "/sdcard/x" find the same row. An empty path throws from stripTrailingSlash, which reads
        // charAt(0).
        Cursor c = db.queryFirstRecord(ShareRecord.ShareColumn.path.name() + " = ?", new String[] {SideMenu.stripTrailingSlash(path)}, null, null, null);
        if (null != c) {
            try {
                if (c.moveToFirst()) {
                    r = new ShareRecord(c);
                }//if
            } finally {
                c.close();
            }
        }//try
        return r;
    }

    public ShareRecord findById(Context context, String id) {
        ShareRecord r = null;
        // Only the first row of the result is read; null comes back when the cursor is null or has
        // no rows.
        Cursor c = queryById(context, id);
        if (null != c) {
            try {
                if (c.moveToFirst()) {
                    r = new ShareRecord(c);
                }//if
            } finally {
                c.close();
            }
        }//try
        return r;
    }

    private ShareRecord findByMd5(Context context, String md5) {
        ShareRecord r = null;
        // Same first-row rule as findById, applied to the md5 column.
        Cursor c = queryByMd5(context, md5);
        if (null != c) {
            try {
                if (c.moveToFirst()) {
                    r = new ShareRecord(c);
                }//if
            } finally {
                c.close();
            }
        }//try
        return r;
    }

    public boolean hasPath(Context context, String path) {
        // Goes through findByPath, so the same trailing-slash normalisation applies.
        return null != findByPath(context, path);
    }

    public boolean hasMd5(Context context, String md5) {
        return null != findByMd5(context, md5);
    }

    public void add(Context context, String path, String fileName, String md5) {
        // Returns without writing when a row already exists, so repeated calls add at most one row
        // per normalised path.
        if (!hasPath(context, path)) {
            path = SideMenu.stripTrailingSlash(path);
            Authentication a = Authentication.getInstance();
            // The resolved item supplies the record's length and name, so the path has to resolve
            // to an item.
            Item item = StorageManager.getInstance().resolveItem(context, path, false, false);
            long stamp = System.currentTimeMillis();
            // Joins the path with the current time in milliseconds, e.g. "/sdcard/a" at 12345
            // gives "/sdcard/a12345", so adding the same path at another moment yields a different
            // key input.
            String iKey = path + stamp;
            ShareRecord r = new ShareRecord(
                    item.getLength(),
                    item.getName(),
                    CryptoUtils.hashIterated(iKey, 0),
                    path,
                    md5,
                    fileName,
                    a.hash(fileName)
            );
            DBAdapter db = getDatabase(context);
            db.insertRecord(r);
        }//if
    }

    public void removeByPath(Context context, String path) {
        ShareRecord r = findByPath(context, path);
        // Deletes nothing when no row matches the normalised path.
        if (null != r) {
            DBAdapter db = getDatabase(context);
            db.deleteRecord(r);
        }//if
    }

    public void removeRecord(Context context, ShareRecord record) {
        DBAdapter db = getDatabase(context);
        db.deleteRecord(record);
    }

    /**
     * Recomputes every row's login key from its own password with the current salt, as add() does.
     */
    public void updateDates(Context context) {
        Cursor c = queryAll(context);
        if (null != c) {
            try {
                if (c.moveToFirst()) {
                    Authentication a = Authentication.getInstance();
                    ShareRecord r;
                    do {
                        r = new ShareRecord(c);
                        r.item.md5 = a.hash(r.item.password);
                        // getDatabase is called for each row but returns the same cached adapter
                        // every time.
                        getDatabase(context).updateRecord(r);
                    } while (c.moveToNext());
                }//if
            } finally {
                c.close();
            }//try
        }//if
    }

    /**
     * Keeps the first three characters and appends one '*': "/sdcard" becomes "/sd*" and "abcd"
     * becomes "abc*"; null and strings of three characters or fewer come back unchanged.
     */
    public static String maskPath(final String s) {
        return
                null != s && 3 < s.length()
                        ? s.substring(0, 3) + '*'
                        : s;
    }

}
