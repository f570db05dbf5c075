/*
 * Defines the browser.db schema: search history, home-page shortcuts and custom skins. Each table
 * has an autoincrement id and a UNIQUE NOT NULL text key. A new file gets all three tables plus
 * default home pages. Upgrades run cumulative steps from the stored version up.
 */
package browser.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 浏览器数据库助手
 */
public class BrowserDbHelper extends SQLiteOpenHelper {
    BrowserDbHelper(Context context) {
        // File name and schema version 3. SQLiteOpenHelper compares the version with the one
        // stored in the file to choose between onCreate and onUpgrade.
        super(context, "browser.db", null, 3);
    }

    private void createSearchHistoryTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS search_history(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "title TEXT," +
                "url TEXT UNIQUE NOT NULL, " +
                "time INTEGER default (strftime('now', 'localtime'))," +
                "num INTEGER default 1" + ")";
        db.execSQL(sql);
    }

    private void createHomePageTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS home_page(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "title TEXT," +
                "url TEXT UNIQUE NOT NULL, " +
                "count INTEGER default 0," +
                "sort LONG default 0," +
                "image_url TEXT" +
                ")";
        db.execSQL(sql);
    }

    private void createCustomSkinTable(SQLiteDatabase db) {
        // IF NOT EXISTS lets onCreate and onUpgrade both call this without error when the table is
        // already present.
        String sql = "CREATE TABLE IF NOT EXISTS custom_skin(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "path TEXT UNIQUE NOT NULL)";
        db.execSQL(sql);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createSearchHistoryTable(db);
        createHomePageTable(db);
        createCustomSkinTable(db);
        insertDefaultHomePages(db);
    }

    private void insertDefaultHomePages(SQLiteDatabase db) {
        // Each default page gets a sort value one higher than the one before it. Since all counts
        // start at 0, getHomePages lists them in array order.
        long time = System.currentTimeMillis();

        String[][] homePages = {
                {"Facebook", "https://www.facebook.com"},
                {"Google", "https://www.google.com"},
                {"Amazon", "https://www.amazon.com"},
                {"Twitter", "https://twitter.com"},
                {"YouTube", "https://www.youtube.com"},
                {"Instagram", "https://www.instagram.com"},
                {"Booking", "https://www.booking.com"},
                {"Wikipedia", "https://www.wikipedia.org"},
                {"Zen News", "https://zen.yandex.com"},
                {"Gmail", "https://www.google.com/gmail"}
        };

        for (String[] homePage : homePages) {
            // time is concatenated into the SQL as a number, while title and url are bound. "or
            // ignore" skips a url already present.
            String sql = "insert or ignore into home_page ([title], [url], [sort]) values (?, ?, " + time + ")";
            db.execSQL(sql, homePage);
            time += 1;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative: from version 1 both run, and from version 2 only the skin table is
        // added.
        if (oldVersion <= 1) {
            String sql = "ALTER TABLE user_history ADD mark INTEGER";
            db.execSQL(sql);
        }
        if (oldVersion <= 2) {
            createCustomSkinTable(db);
        }
    }
}
