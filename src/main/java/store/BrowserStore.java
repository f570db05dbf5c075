/*
 * Keeps the browser's bookmarks as a tree, its history and two side tables in one SQLite file,
 * reached through a lazily created singleton whose helper creates the tables on first open.
 * Bookmark and history objects are turned into column values by small static helpers and read back
 * column by column, with null titles and urls replaced. Bookmarks form a tree through the parent
 * column, -1 marking the root, and each folder's children carry a sort number that queries use for
 * ordering. Batch inserts and deletes run in one transaction each, and errors from queries and
 * writes are caught and printed, leaving false, an empty list or no change.
 */
package store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.android.webviewlib.entity.BookmarkItem;
import com.android.webviewlib.entity.UserHistoryItem;

import java.util.ArrayList;
import java.util.List;

import base.CursorUtils;
import common.AppHolder;

/**
 * The browser's own store (webview.db): bookmarks and bookmark folders, browsing history, the
 * download ids kept from older versions and the remembered geolocation answers. One connection is
 * shared by all threads and stays open.
 */
public class BrowserStore {

    /**
     * Table names, shared by the queries below and the CREATE statements in the helper.
     */
    private static final String BOOKMARK = "bookmark";
    private static final String HISTORY = "user_history";
    private static final String DOWNLOAD = "download";
    private static final String GEOLOCATION = "geolocation";

    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * built store.
     */
    private static volatile BrowserStore instance;
    private final StoreHelper helper;

    private BrowserStore(Context context) {
        helper = new StoreHelper(context);
    }

    public static BrowserStore getInstance() {
        if (instance == null) {
            synchronized (BrowserStore.class) {
                if (instance == null) {
                    instance = new BrowserStore(AppHolder.getInstance().getContext());
                }
            }
        }
        return instance;
    }

    /**
     * getWritableDatabase opens, and on first use creates, the file on the first call and returns
     * the same open connection afterwards, so every call site shares one connection.
     */
    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    // ---------------------------------------------------------------- bookmarks

    private static ContentValues bookmarkValues(BookmarkItem item) {
        ContentValues values = new ContentValues();
        values.put("title", item.getTitle());
        values.put("url", item.getUrl());
        values.put("parent", item.getParentId());
        // Stored as 1 or 0; readBookmark treats only 1 as a folder.
        values.put("folder", item.isFolder() ? 1 : 0);
        values.put("sort", item.getSort());
        values.put("icon_path", item.getIconPath());
        // A time of zero or less is replaced by the current time, so an imported item without a
        // date gets the moment of insertion.
        values.put("time", item.getTime() > 0 ? item.getTime() : System.currentTimeMillis());
        return values;
    }

    private static BookmarkItem readBookmark(Cursor cursor) {
        BookmarkItem item = new BookmarkItem();
        item.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        // A NULL title column comes back as an empty string.
        item.setTitle(title == null ? "" : title);
        item.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
        item.setParentId(cursor.getInt(cursor.getColumnIndexOrThrow("parent")));
        item.setFolder(cursor.getInt(cursor.getColumnIndexOrThrow("folder")) == 1);
        item.setSort(cursor.getInt(cursor.getColumnIndexOrThrow("sort")));
        item.setIconPath(cursor.getString(cursor.getColumnIndexOrThrow("icon_path")));
        item.setTime(cursor.getLong(cursor.getColumnIndexOrThrow("time")));
        return item;
    }

    private List<BookmarkItem> queryBookmarks(String selection, String[] args) {
        List<BookmarkItem> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Folders first, then the stored order.
            cursor = db().query(BOOKMARK, null, selection, args, null, null, "folder desc, sort asc, _id asc");
            while (cursor.moveToNext()) {
                list.add(readBookmark(cursor));
            }
        } catch (Exception e) {
            // On an error the rows read so far are returned, possibly none.
            e.printStackTrace();
        } finally {
            CursorUtils.closeQuietly(cursor, null);
        }
        return list;
    }

    /**
     * Inserts the old bookmarks in one transaction; true when all were stored.
     */
    public boolean insertBookmarks(List<BookmarkItem> list) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (BookmarkItem item : list) {
                long id = db.insert(BOOKMARK, null, bookmarkValues(item));
                // Returning here skips setTransactionSuccessful, so endTransaction in the finally
                // rolls back every insert of this batch; items already handed an id keep it in
                // memory.
                if (id == -1) {
                    return false;
                }
                // The new row id is written back into the caller's item.
                item.setId((int) id);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds a bookmark or folder at the end of its parent folder and sets its id.
     */
    public boolean addBookmark(BookmarkItem item) {
        Cursor cursor = null;
        try {
            cursor = db().rawQuery("select max(sort) from " + BOOKMARK + " where parent = ?",
                    new String[]{String.valueOf(item.getParentId())});
            // Max of the siblings' sort plus one: siblings with sort 0, 1 and 4 give 5. An empty
            // folder yields one row holding NULL, so its first child gets 0.
            int sort = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) + 1 : 0;
            item.setSort(sort);
            long id = db().insert(BOOKMARK, null, bookmarkValues(item));
            // The id is set even when the insert failed, in which case it is -1.
            item.setId((int) id);
            return id != -1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            CursorUtils.closeQuietly(cursor, null);
        }
    }

    /**
     * The folders and bookmarks directly inside a folder (-1 = root).
     */
    public List<BookmarkItem> getBookmarks(int parentId) {
        // Root items are those whose parent is -1, the column default.
        return queryBookmarks("parent = ?", new String[]{String.valueOf(parentId)});
    }

    public List<BookmarkItem> getFolders() {
        // Every folder at any depth, not only those under one parent.
        return queryBookmarks("folder = 1", null);
    }

    public List<BookmarkItem> getAllBookmarks() {
        return queryBookmarks(null, null);
    }

    public BookmarkItem getBookmark(int id) {
        List<BookmarkItem> list = queryBookmarks("_id = ?", new String[]{String.valueOf(id)});
        // The id is the primary key, so at most one row matches; null when none does.
        return list.isEmpty() ? null : list.get(0);
    }

    public boolean isBookmarked(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Only non-folder rows with exactly this url count; a null or empty url is never
        // bookmarked.
        return !queryBookmarks("folder = 0 and url = ?", new String[]{url}).isEmpty();
    }

    /**
     * Writes title, url and parent of an existing bookmark or folder.
     */
    public boolean updateBookmark(BookmarkItem item) {
        ContentValues values = new ContentValues();
        values.put("title", item.getTitle());
        values.put("url", item.getUrl());
        values.put("parent", item.getParentId());
        try {
            // True only when a row with this id existed; sort, folder flag, icon and time are left
            // as stored.
            return db().update(BOOKMARK, values, "_id = ?", new String[]{String.valueOf(item.getId())}) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Moves the items into the given folder, each keeping its sort number; a folder is not moved
     * into itself.
     */
    public void moveBookmarks(List<BookmarkItem> items, int parentId) {
        for (BookmarkItem item : items) {
            // Only the target folder itself is skipped; each other item gets the new parent while
            // its sort number stays.
            if (item.getId() == parentId) {
                continue;
            }
            item.setParentId(parentId);
            updateBookmark(item);
        }
    }

    /**
     * Deletes the items; a folder takes its whole content with it.
     */
    public void deleteBookmarks(List<BookmarkItem> items) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (BookmarkItem item : items) {
                // All deletes share one transaction, so either all take effect or, after an
                // exception, none do.
                deleteBookmark(db, item.getId());
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    private void deleteBookmark(SQLiteDatabase db, int id) {
        // Depth first: a folder's children are deleted before the folder itself, recursing once
        // per nesting level; a plain bookmark has no children and is removed directly.
        for (BookmarkItem child : getBookmarks(id)) {
            deleteBookmark(db, child.getId());
        }
        db.delete(BOOKMARK, "_id = ?", new String[]{String.valueOf(id)});
    }

    // ---------------------------------------------------------------- history

    private static ContentValues historyValues(UserHistoryItem item) {
        ContentValues values = new ContentValues();
        values.put("title", item.getTitle());
        values.put("url", item.getUrl());
        values.put("time", item.getTime());
        values.put("mark", item.getMark());
        values.put("icon_path", item.getIconPath());
        return values;
    }

    public boolean insertUserHistories(List<UserHistoryItem> list) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (UserHistoryItem item : list) {
                // A failed insert returns before the transaction is marked successful, so the
                // whole batch is rolled back.
                if (db.insert(HISTORY, null, historyValues(item)) == -1) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Records a visit: a page already in the history moves to the top with the new title.
     */
    public synchronized void addHistory(String title, String url) {
        // Synchronized so two calls for the same url cannot both find no row to update and both
        // insert it.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ContentValues values = new ContentValues();
        // An empty title falls back to the url.
        values.put("title", TextUtils.isEmpty(title) ? url : title);
        values.put("url", url);
        values.put("time", System.currentTimeMillis());
        try {
            // Every row with this url gets the new title and time; only when none matched is a row
            // inserted.
            if (db().update(HISTORY, values, "url = ?", new String[]{url}) == 0) {
                db().insert(HISTORY, null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole history, newest first.
     */
    public List<UserHistoryItem> getHistories() {
        List<UserHistoryItem> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Ties in time are broken by the higher id, so the later row comes first.
            cursor = db().query(HISTORY, null, null, null, null, null, "time desc, _id desc");
            while (cursor.moveToNext()) {
                UserHistoryItem item = new UserHistoryItem();
                item.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                item.setUrl(url == null ? "" : url);
                // A null title is shown as the url, which itself is "" when null.
                item.setTitle(title == null ? item.getUrl() : title);
                item.setTime(cursor.getLong(cursor.getColumnIndexOrThrow("time")));
                item.setMark(cursor.getInt(cursor.getColumnIndexOrThrow("mark")));
                item.setIconPath(cursor.getString(cursor.getColumnIndexOrThrow("icon_path")));
                list.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CursorUtils.closeQuietly(cursor, null);
        }
        return list;
    }

    public void deleteHistory(UserHistoryItem item) {
        try {
            db().delete(HISTORY, "_id = ?", new String[]{String.valueOf(item.getId())});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearHistory() {
        try {
            db().delete(HISTORY, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- downloads, geolocation

    public boolean restoreDownloads(List<Long> ids) {
        // Normal downloads are stored with secret 0.
        return restoreSecretDownloads(ids, false);
    }

    /**
     * Keeps download ids of the system download manager; secret marks those of incognito tabs.
     */
    public boolean restoreSecretDownloads(List<Long> ids, boolean secret) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (Long id : ids) {
                ContentValues values = new ContentValues();
                values.put("download_id", id);
                values.put("secret", secret ? 1 : 0);
                // A failed insert returns before success is marked, so none of the ids in this
                // call are kept.
                if (db.insert(DOWNLOAD, null, values) == -1) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    public void clearGeolocation() {
        try {
            db().delete(GEOLOCATION, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the data of one mode: secret = the incognito downloads; otherwise bookmarks,
     * history, geolocation answers and the normal downloads.
     */
    public void clear(boolean secret) {
        try {
            // Deletes run one by one outside a transaction, so an error part way leaves the
            // earlier deletes done.
            db().delete(DOWNLOAD, "secret = ?", new String[]{secret ? "1" : "0"});
            if (!secret) {
                db().delete(BOOKMARK, null, null);
                db().delete(HISTORY, null, null);
                db().delete(GEOLOCATION, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class StoreHelper extends SQLiteOpenHelper {

        StoreHelper(Context context) {
            // Version 1 with an empty onUpgrade, so the schema comes only from onCreate on a fresh
            // file.
            super(context, "webview.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // parent default -1 puts a row written without a parent at the root.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + BOOKMARK + "(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "title TEXT, " +
                    "url TEXT, " +
                    "parent INTEGER default -1, " +
                    "folder INTEGER default 0, " +
                    "sort INTEGER default 0, " +
                    "icon_path TEXT, " +
                    "time INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + HISTORY + "(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "title TEXT, " +
                    "url TEXT, " +
                    "time INTEGER, " +
                    "mark INTEGER default 0, " +
                    "icon_path TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DOWNLOAD + "(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "download_id INTEGER, " +
                    "secret INTEGER default 0)");
            // UNIQUE allows one stored answer per origin.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + GEOLOCATION + "(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "origin TEXT UNIQUE, " +
                    "allow INTEGER default 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
