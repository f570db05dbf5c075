/*
 * Moves data from the old storage layout into the current stores. Each step has its own restore
 * flag in AppPrefs, so a finished step is skipped and an unfinished one runs again on the next
 * start. Bookmarks and browsing history are read from old tables in browser.db through the shared
 * BrowserDatabase connection, handed to BrowserStore, and then deleted from the old table.
 * Downloads are rebuilt from id lists kept in preferences. Web and theme settings are copied key
 * by key from AppPrefs into the newer preference stores. A flag is set once its data were handed
 * over, or when there was nothing to move.
 */
package browser.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.android.webviewlib.entity.BookmarkItem;
import com.android.webviewlib.entity.UserHistoryItem;

import java.util.ArrayList;
import java.util.List;

import common.LogUtils;

import prefs.AppPreferences;
import store.BrowserStore;

import style.ThemePreferences;

import theme.ThemeManager;

import app.browser.util.AppPrefs;
import app.browser.util.BrowserUtils;

public class LegacyDataMigrator {

    public static void migrateBookmarks(Context context) {
        if (!AppPrefs.getInstance().getBoolean("prisario_restore_bookmark", false)) {
            // Without a browser.db file there is nothing to move, and the else branch marks the
            // step done.
            if (BrowserUtils.isDatabaseExists(context, "browser.db")) {
                Cursor cursor = null;
                try {
                    SQLiteDatabase db = BrowserDatabase.getInstance().openDatabase();
                    // Uses the shared BrowserDatabase connection. The finally block releases it
                    // together with the cursor. A database made by this version has no old table:
                    // nothing to move.
                    if (!hasTable(db, "bookmark")) {
                        AppPrefs.getInstance().putBoolean("prisario_restore_bookmark", true);
                        return;
                    }
                    // Reads every column of every row in the old table.
                    cursor = db.query("bookmark", null, null, null, null, null, null);
                    LogUtils.log("MigrationLog", "书签存在:" + cursor.getCount());
                    List<BookmarkItem> list = new ArrayList<>();
                    if (cursor.moveToFirst()) {
                        do {
                            BookmarkItem bookmark = new BookmarkItem();
                            // Only title, url and sort are carried over.
                            bookmark.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                            bookmark.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                            bookmark.setSort(cursor.getInt(cursor.getColumnIndex("sort")));
                            list.add(bookmark);
                        } while (cursor.moveToNext());
                    }
                    if (list.size() != 0) {
                        // The flag is set and the old rows deleted only when BrowserStore reports
                        // success. On failure both stay as they are, so the next start tries
                        // again.
                        if (BrowserStore.getInstance().insertBookmarks(list)) {
                            AppPrefs.getInstance().putBoolean("prisario_restore_bookmark", true);
                            LogUtils.log("MigrationLog", "删除浏览记录");
                            db.execSQL("delete from bookmark");
                        }
                    } else {
                        // An old table with no rows counts as done.
                        AppPrefs.getInstance().putBoolean("prisario_restore_bookmark", true);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    // Also runs after the early return when the table is missing, with a null
                    // cursor, so the open is still released.
                    BrowserDatabase.getInstance().releaseDatabase(cursor);
                }

            } else {
                AppPrefs.getInstance().putBoolean("prisario_restore_bookmark", true);
            }
        }
    }

    private static boolean hasTable(SQLiteDatabase db, String table) {
        // Counts rows of sqlite_master with type 'table' and the given name, the name being bound
        // as an argument. Any count above zero means the table exists.
        return DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' and name = ?", new String[]{table}) > 0;
    }

    public static void migrateDownloads() {
        if (AppPrefs.getInstance().getBoolean("prisario_restore_download", false)) {
            return;
        }
        try {

            // The old list is stored as a size plus one long per index, under download_list_id_0
            // up to size minus one.
            int downloadCount = AppPrefs.getInstance().getInt("download_list_size", 0);
            LogUtils.log("MigrationLog", "恢复下载文件Count = " + downloadCount);
            if (downloadCount > 0) {
                List<Long> downloadIds = new ArrayList<>(downloadCount);
                for (int i = 0; i < downloadCount; i++) {
                    // An index with no stored id adds -1 to the list.
                    long id = AppPrefs.getInstance().getLong("download_list_id_" + i, -1);
                    downloadIds.add(id);
                }
                if (downloadIds.size() != 0) {
                    // On failure the method returns without setting the flag. The next attempt
                    // starts again from this regular list.
                    if (!BrowserStore.getInstance().restoreDownloads(downloadIds)) {
                        return;
                    }
                }
            }

            // Same layout as the regular list, under secret_ prefixed keys.
            int secretDownloadCount = AppPrefs.getInstance().getInt("secret_download_list_size", 0);
            LogUtils.log("MigrationLog", "恢复隐私下载文件Count = " + secretDownloadCount);
            if (secretDownloadCount > 0) {
                List<Long> downloadIds = new ArrayList<>(secretDownloadCount);
                for (int i = 0; i < secretDownloadCount; i++) {
                    long id = AppPrefs.getInstance().getLong("secret_download_list_id_" + i, -1);
                    downloadIds.add(id);
                }
                if (downloadIds.size() != 0) {
                    if (!BrowserStore.getInstance().restoreSecretDownloads(downloadIds, true)) {
                        return;
                    }
                }
            }
            // Reached only when each list was restored or was empty.
            AppPrefs.getInstance().putBoolean("prisario_restore_download", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void migrateUserHistory(Context context) {
        if (!AppPrefs.getInstance().getBoolean("prisario_restore_user_history", false)) {
            if (BrowserUtils.isDatabaseExists(context, "browser.db")) {
                LogUtils.log("MigrationLog", "浏览记录存在");
                Cursor cursor = null;
                try {
                    SQLiteDatabase db = BrowserDatabase.getInstance().openDatabase();
                    // A missing table means there is nothing to move, and the flag is set.
                    if (!hasTable(db, "user_history")) {
                        AppPrefs.getInstance().putBoolean("prisario_restore_user_history", true);
                        return;
                    }
                    cursor = db.query("user_history", null, null, null, null, null, null);
                    LogUtils.log("MigrationLog", "浏览记录总共:" + cursor.getCount());
                    List<UserHistoryItem> list = new ArrayList<>();
                    if (cursor.moveToFirst()) {
                        do {
                            UserHistoryItem history = new UserHistoryItem();
                            history.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                            history.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                            history.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                            // The mark column exists only where onUpgrade added it. When it is
                            // absent getColumnIndex returns -1 and mark is left unset.
                            int markColumIndex = cursor.getColumnIndex("mark");
                            if (markColumIndex != -1) {
                                history.setMark(cursor.getInt(markColumIndex));
                            }
                            list.add(history);
                        } while (cursor.moveToNext());
                    }
                    if (list.size() != 0) {
                        // As with bookmarks, the flag is set and old rows deleted only after
                        // BrowserStore reports success.
                        if (BrowserStore.getInstance().insertUserHistories(list)) {
                            AppPrefs.getInstance().putBoolean("prisario_restore_user_history", true);
                            LogUtils.log("MigrationLog", "删除浏览记录");
                            db.execSQL("delete from user_history");
                        }
                    } else {
                        AppPrefs.getInstance().putBoolean("prisario_restore_user_history", true);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    BrowserDatabase.getInstance().releaseDatabase(cursor);
                }

            } else {
                // No database file means no history to move.
                AppPrefs.getInstance().putBoolean("prisario_restore_user_history", true);
            }
        }
    }

    public static void migrateWebSettings() {
        // Already copied once, so the newer stores keep any changes made since.
        if (AppPrefs.getInstance().getBoolean("prisario_restore_web_setting", false)) {
            return;
        }
        // 旧键与新键按位置一一对应
        String[][] oldKeys = {new String[]{
                "prisario_text_size",
                "prisario_load_image_mode",
                "search_engine",
                "quick_flip_page_mode"
        }, new String[]{
                "restore_tab",
                "restore_tab_private",
                "new_window",
                "prisario_web_support_zoom",
                "java_script",
                "save_password",
                "prisario_flip_top_on_off",
                "cookies",
                "flash",

        }, new String[]{
                "prisario_web_view_agent",
                "prisario_download",
        }};
        String[][] newKeys = {new String[]{
                "prisario_text_size_change",
                "prisario_load_image_mode",
                "prisario_search_engine",
                "prisario_quick_page_flip_index"
        }, new String[]{
                "prisario_restore_trace_web",
                "prisario_restore_no_trace_web",
                "prisario_window_enable",
                "prisario_web_support_zoom",
                "prisario_js_enable",
                "prisario_save_password",
                "prisario_flip_top_on_off",
                "prisario_cookies_enable",
                "prisario_web_flash",

        }, new String[]{
                "prisario_web_view_agent",
                "prisario_download_dir",
        }};
        // Group 0 holds ints copied to the key at the same index. The default is 0, except text
        // size, which defaults to 100.
        for (int i = 0; i < newKeys[0].length; i++) {
            int defValue = 0;
            if ("prisario_text_size_change".equals(newKeys[0][i])) {
                defValue = 100;
            }
            AppPreferences.getInstance().putInt(newKeys[0][i], AppPrefs.getInstance().getInt(oldKeys[0][i], defValue));
        }
        for (int i = 0; i < newKeys[1].length; i++) {
            // Group 1 holds booleans defaulting to true, except the two keys below, which default
            // to false when the old key is absent.
            boolean defValue = true;
            if ("prisario_restore_no_trace_web".equals(newKeys[1][i]) || "prisario_window_enable".equals(newKeys[1][i])) {
                defValue = false;
            }
            AppPreferences.getInstance().putBoolean(newKeys[1][i], AppPrefs.getInstance().getBoolean(oldKeys[1][i], defValue));
        }
        for (int i = 0; i < newKeys[2].length; i++) {
            // The agent string becomes an index: "Mobile" or no stored value gives 0, and any
            // other string gives 1.
            if ("prisario_web_view_agent".equals(newKeys[2][i])) {
                int index = 0;
                if (!AppPrefs.getInstance().getString("prisario_web_view_agent", "Mobile").equals("Mobile")) {
                    index = 1;
                }
                AppPreferences.getInstance().putInt(newKeys[2][i], index);
            } else if ("prisario_download_dir".equals(newKeys[2][i])) {
                // Old download directory string, or Environment.DIRECTORY_DOWNLOADS when none was
                // stored.
                AppPreferences.getInstance().putString("prisario_download_dir", AppPrefs.getInstance().getString(oldKeys[2][i],
                        Environment.DIRECTORY_DOWNLOADS));
            }
        }
        String[] oldStyleGroup = new String[]{
                "prisario_style",
                "prisario_night"
        };
        String[] newStyleGroup = new String[]{
                "prisario_style_index",
                "prisario_night_mode"
        };
        // Theme values go to ThemePreferences. The style index falls back to the theme config
        // default, and night mode falls back to false.
        ThemePreferences.getInstance().putInt(newStyleGroup[0], AppPrefs.getInstance().getInt(oldStyleGroup[0],
                ThemeManager.getInstance().getConfig().defaultStyleIndex));
        ThemePreferences.getInstance().putBoolean(newStyleGroup[1], AppPrefs.getInstance().getBoolean(oldStyleGroup[1], false));

        // Set only after every copy above has run.
        AppPrefs.getInstance().putBoolean("prisario_restore_web_setting", true);
    }
}
