/*
 * Keeps one shared writable SQLite connection, made by BrowserDbHelper, for search history,
 * home-page shortcuts and custom skin paths. Every public operation brackets its work between
 * openDatabase and releaseDatabase. The first open creates the connection, each release counts
 * down, and the release that brings the count back to zero closes it. Operations catch and ignore
 * exceptions, so callers see a failure only as an empty list, false or -1, or not at all. The
 * readers leave ordering to SQL: home pages come most used first, and search URLs most recent
 * first.
 */
package browser.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.prisario.browser.entity.SearchHistoryItem;

import model.HomeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import common.AppHolder;
import base.CursorUtils;

public class BrowserDatabase {
    /**
     * Set lazily by getInstance and never cleared.
     */
    private static BrowserDatabase instance;
    private final BrowserDbHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Number of callers currently between openDatabase and their matching releaseDatabase. The
     * connection opens when this goes from 0 to 1 and closes when it returns to 0. Both methods
     * are synchronized, so the count change and the open or close happen as one step.
     */
    private AtomicInteger openCount = new AtomicInteger();

    private BrowserDatabase() {
        // The context comes from AppHolder rather than from callers.
        dbHelper = new BrowserDbHelper(AppHolder.getInstance().getContext());
    }

    /**
     * Double-checked locking. The outer null test avoids the lock once the instance exists, and
     * the inner test stops two threads that both saw null from building two instances.
     */
    public static BrowserDatabase getInstance() {
        if (instance == null) {
            synchronized (BrowserDatabase.class) {
                if (instance == null) {
                    instance = new BrowserDatabase();
                }
            }
        }
        return instance;
    }

    /**
     * 清空搜索历史记录
     */
    public void clearSearchHistory() {
        SQLiteDatabase db = openDatabase();
        try {
            // Null where-clause and arguments delete every row of the table.
            db.delete("search_history", null, null);
        } catch (Exception ignore) {
        } finally {
            // There is no cursor here, hence null. Each openDatabase needs exactly one release, or
            // the count drifts and the connection is closed too early or never.
            releaseDatabase(null);
        }
    }

    /**
     * Counterpart of openDatabase. Example: two callers open, so the count is 2. The first release
     * drops it to 1 and closes only its cursor. The second drops it to 0 and also closes the
     * shared connection.
     */
    public synchronized void releaseDatabase(Cursor cursor) {
        if (openCount.decrementAndGet() == 0) {
            CursorUtils.closeQuietly(cursor, database);
        } else {
            CursorUtils.closeQuietly(cursor, null);
        }
    }

    /**
     * 删除自定义皮肤
     */
    public void deleteCustomSkin(String path) {
        // Empty or null paths return before any open, so the count is untouched.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        SQLiteDatabase db = openDatabase();
        try {
            // path is UNIQUE in custom_skin, so at most one row is removed.
            db.delete("custom_skin", "path = ?", new String[]{path});
        } catch (Exception ignore) {
        } finally {
            releaseDatabase(null);
        }
    }

    /**
     * 删除主页
     *
     * @param item 主页条目
     */
    public void deleteHomePage(HomeItem item) {
        SQLiteDatabase db = openDatabase();
        try {
            // Matches only on row id, so item must carry the id set by insertHomePage or read by
            // getHomePages.
            db.delete("home_page", "_id = ?", new String[]{String.valueOf(item.getId())});
        } catch (Exception ignore) {
        } finally {
            releaseDatabase(null);
        }
    }

    /**
     * 删除搜索历史记录
     */
    public void deleteSearchHistory(String url) {
        // Returns before opening the database when url is null or empty.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        SQLiteDatabase db = openDatabase();
        try {
            db.delete("search_history", "url = ?", new String[]{url});
        } catch (Exception ignore) {
        } finally {
            releaseDatabase(null);
        }
    }

    /**
     * 添加自定义皮肤
     */
    public void addCustomSkin(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        SQLiteDatabase db = openDatabase();
        try {
            // "insert or replace" on the UNIQUE path column means that adding a stored path
            // replaces its row instead of failing, so each path appears once.
            db.execSQL("insert or replace into custom_skin ([path]) values (?)", new String[]{path});
        } catch (Exception ignore) {
        } finally {
            releaseDatabase(null);
        }
    }

    /**
     * 插入主页
     *
     * @param item 主页条目
     */
    public boolean insertHomePage(HomeItem item) {
        SQLiteDatabase db = openDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("title", item.getTitle());
            contentValues.put("url", item.getUrl());
            contentValues.put("count", item.getCount());
            // Insertion time in milliseconds becomes the sort key. getHomePages orders sort
            // ascending, so among equal counts newer entries come last.
            contentValues.put("sort", System.currentTimeMillis());
            contentValues.put("image_url", item.getImageUrl());
            // insert returns -1 on failure, for example a url already in home_page (UNIQUE). Then
            // false is returned and item's id is left as it was.
            long itemId = db.insert("home_page", null, contentValues);
            if (itemId == -1) {
                return false;
            }
            // The new row id is written back into the caller's item so that deleteHomePage and
            // updateHomePage can address the row.
            item.setId(itemId);
        } catch (Exception ignore) {
            // Returning from catch still runs finally, so the release happens on every path.
            return false;
        } finally {
            releaseDatabase(null);
        }
        return true;
    }

    /**
     * 添加搜索记录
     */
    public void addSearchHistory(SearchHistoryItem bean) {
        if (TextUtils.isEmpty(bean.getUrl())) {
            return;
        }
        SQLiteDatabase db = openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("title", bean.getTitle());
            values.put("url", bean.getUrl());
            values.put("time", bean.getTime());
            values.put("num", bean.getNum());
            // insertFailed is true when the insert failed, e.g. the url already exists. In that
            // case the existing row is bumped instead: num + 1, and time set to the new value.
            boolean insertFailed = db.insert("search_history", null, values) == -1;
            // 数据已存在
            if (insertFailed) {
                // Example: a url is stored with num 3, and a new visit at time T leaves it with
                // num 4 and time T. The bean's title and num are not applied on this path.
                db.execSQL("UPDATE search_history set num = num + 1, time = ? where [url] = ?",
                        new String[]{String.valueOf(bean.getTime()), bean.getUrl()});
            }
        } catch (Exception ignore) {
        } finally {
            releaseDatabase(null);
        }
    }

    public synchronized SQLiteDatabase openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            // Only the first open calls getWritableDatabase, which creates or upgrades the file
            // through BrowserDbHelper. Later callers reuse the cached handle until the last
            // release closes it.
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

    /**
     * 获取自定义皮肤列表
     *
     * @return 自定义皮肤列表
     */
    public List<String> getCustomSkins() {
        List<String> list = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = openDatabase();
        try {
            cursor = db.rawQuery("select * from custom_skin", null);
            // On an empty table moveToFirst is false and the list stays empty.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // path is looked up by name because "select *" leaves the column order to the
                    // table definition.
                    int pathColumIndex = cursor.getColumnIndex("path");
                    if (pathColumIndex != -1) {
                        list.add(cursor.getString(pathColumIndex));
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ignore) {
        } finally {
            // The cursor is closed here in every case, together with the connection when this was
            // the last open.
            releaseDatabase(cursor);
        }
        return list;
    }

    /**
     * @return 主页列表
     */
    public List<HomeItem> getHomePages() {
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {
            // Highest count comes first. Ties go by sort ascending, which is the insertion time or
            // the order saved by updateHomePageOrder.
            cursor = db.rawQuery("select [_id], [title], [url], [count], [sort], [image_url] " +
                    "from home_page order by [count] desc, [sort] asc", null);
            if (cursor != null && cursor.moveToFirst()) {
                List<HomeItem> list = new ArrayList<>(cursor.getCount());
                do {
                    HomeItem item = new HomeItem();
                    // Columns are read by position, matching the select list above. Changing that
                    // list means changing these indexes.
                    item.setId(cursor.getInt(0));
                    item.setTitle(cursor.getString(1));
                    item.setUrl(cursor.getString(2));
                    item.setCount(cursor.getInt(3));
                    item.setSort(cursor.getLong(4));
                    item.setImageUrl(cursor.getString(5));
                    list.add(item);
                } while (cursor.moveToNext());
                // Returning inside try still runs finally, which closes the cursor and releases
                // the connection.
                return list;
            }
        } catch (Exception ignore) {
        } finally {
            releaseDatabase(cursor);
        }
        // An empty table or any exception gives a new empty list, never null.
        return new ArrayList<>(0);
    }

    /**
     * 获得搜索历史的URL列表
     *
     * @return URL列表
     */
    public List<String> getSearchHistoryUrls() {
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {
            // Newest time comes first, and the repeat count breaks ties.
            cursor = db.rawQuery("select [url] from search_history order by [time] desc,[num] desc", null);
            if (cursor != null && cursor.moveToFirst()) {
                List<String> list = new ArrayList<>(cursor.getCount());
                do {
                    String url = cursor.getString(0);
                    // Empty urls are skipped and do not count toward the cap.
                    if (!TextUtils.isEmpty(url)) {
                        list.add(url);
                        // At most 100 urls are returned. With 150 non-empty rows, only the 100
                        // newest are kept.
                        if (list.size() >= 100) {
                            break;
                        }
                    }
                } while (cursor.moveToNext());
                return list;
            }
        } catch (Exception ignore) {
        } finally {
            releaseDatabase(cursor);
        }
        return new ArrayList<>(0);
    }

    /**
     * 更新主页图像
     *
     * @param url      条目链接
     * @param imageUrl 图像链接
     */
    public int updateHomePageImage(String url, String imageUrl) {
        SQLiteDatabase db = openDatabase();
        try {
            ContentValues values = new ContentValues();
            if (imageUrl == null) {
                // A null imageUrl is stored as an empty string, not SQL NULL.
                imageUrl = "";
            }
            values.put("image_url", imageUrl);
            // Returns the number of rows with that url, which is 0 or 1 because url is UNIQUE. -1
            // is returned only after an exception.
            return db.update("home_page", values, "url = ?", new String[]{url});
        } catch (Exception ignore) {
        } finally {
            releaseDatabase(null);
        }
        return -1;
    }

    /**
     * 更新主页
     *
     * @param item 主页条目
     */
    public void updateHomePage(HomeItem item) {
        try {
            SQLiteDatabase db = openDatabase();
            ContentValues values = new ContentValues();
            values.put("title", item.getTitle());
            values.put("url", item.getUrl());
            values.put("image_url", item.getImageUrl());
            // Only title, url and image_url are written. count and sort keep their stored values
            // and change only through updateHomePageOrder.
            db.update("home_page", values, "_id = ?", new String[]{String.valueOf(item.getId())});
        } catch (Exception ignore) {
        } finally {
            releaseDatabase(null);
        }
    }

    /**
     * 更新主页顺序
     *
     * @param list 主页列表
     */
    public void updateHomePageOrder(List<HomeItem> list) {
        SQLiteDatabase db = openDatabase();
        try {
            // All updates share one transaction, so either every item's sort and count are
            // committed or, if an update throws, none are.
            db.beginTransaction();
            ContentValues values = new ContentValues();
            for (HomeItem item : list) {
                // One ContentValues is reused, and clear drops the previous item's values.
                values.clear();
                values.put("sort", item.getSort());
                values.put("count", item.getCount());
                db.update("home_page", values, "_id = ?", new String[]{String.valueOf(item.getId())});
            }
            // Without this mark, endTransaction rolls every update back.
            db.setTransactionSuccessful();
        } catch (Exception ignore) {
        } finally {
            // endTransaction must pair with a begun transaction. If beginTransaction itself threw,
            // there is nothing to end.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
            releaseDatabase(null);
        }
    }
}
