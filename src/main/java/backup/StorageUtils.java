/*
 * backup collects every bookmark and history entry from BrowserStore into one JSON object with
 * bookmarks and histories arrays and writes it as UTF-8. getBackupFile picks the newest backup by
 * modification time. restoreFromFile merges a file into the store rather than replacing what is
 * there. Bookmarks are restored parents first, with old folder ids mapped to new ones, while
 * history entries are deduplicated by url and time and inserted in one batch. Progress goes, as a
 * percent, to the given AsyncResult, which may be null.
 */
package backup;

import android.os.Environment;

import com.android.webviewlib.entity.BookmarkItem;
import com.android.webviewlib.entity.UserHistoryItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.browser.common.IoUtils;
import async.AsyncResult;
import store.BrowserStore;

/**
 * Backup of bookmarks and history as one JSON file per day, "Bookmarks&History_yyyyMMdd", in
 * DEFAULT_DIR of the internal (shared) storage.
 */
public class StorageUtils {

    public static final String DEFAULT_DIR = "Browser/Backup";
    private static final String PREFIX = "Bookmarks&History_";

    private static File getBackupDir() {
        return new File(Environment.getExternalStorageDirectory(), DEFAULT_DIR);
    }

    /**
     * The newest backup file, or null when there is none.
     */
    public static File getBackupFile() {
        // listFiles gives null when the directory is missing or unreadable, which leads to the
        // null return.
        File[] files = getBackupDir().listFiles();
        File newest = null;
        if (files != null) {
            for (File file : files) {
                // Other files are ignored; on equal modification times, the first one listed is
                // kept.
                if (file.isFile() && file.getName().startsWith(PREFIX)
                        && (newest == null || file.lastModified() > newest.lastModified())) {
                    newest = file;
                }
            }
        }
        return newest;
    }

    /**
     * Writes all bookmarks and history into today's backup file (replacing one of the same day).
     */
    public static boolean backup() {
        OutputStream out = null;
        try {
            JSONArray bookmarks = new JSONArray();
            for (BookmarkItem item : BrowserStore.getInstance().getAllBookmarks()) {
                JSONObject object = new JSONObject();
                object.put("id", item.getId());
                object.put("title", item.getTitle());
                object.put("url", item.getUrl());
                object.put("parent", item.getParentId());
                object.put("folder", item.isFolder());
                object.put("sort", item.getSort());
                object.put("time", item.getTime());
                bookmarks.put(object);
            }
            JSONArray histories = new JSONArray();
            for (UserHistoryItem item : BrowserStore.getInstance().getHistories()) {
                JSONObject object = new JSONObject();
                object.put("title", item.getTitle());
                object.put("url", item.getUrl());
                object.put("time", item.getTime());
                object.put("mark", item.getMark());
                histories.put(object);
            }
            JSONObject root = new JSONObject();
            root.put("bookmarks", bookmarks);
            root.put("histories", histories);

            // The JSON is built in full before any file is opened, so a failure while reading the
            // store writes nothing.
            File dir = getBackupDir();
            if (!dir.exists() && !dir.mkdirs()) {
                return false;
            }
            // The name holds only the day, so the FileOutputStream truncates an earlier backup
            // from the same date.
            String name = PREFIX + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
            out = new FileOutputStream(new File(dir, name));
            out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every exit, including the early false return, where out is still null.
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * Adds the bookmarks and history of a backup file to the store, skipping what is already
     * there; progress is published in percent.
     */
    public static boolean restoreFromFile(File file, AsyncResult<Integer> result) {
        if (file == null || !file.isFile()) {
            return false;
        }
        try {
            JSONObject root = new JSONObject(readText(file));
            JSONArray bookmarks = root.optJSONArray("bookmarks");
            JSONArray histories = root.optJSONArray("histories");
            // Both arrays count toward the total, so the percent climbs through the bookmarks and
            // then the history.
            int total = (bookmarks == null ? 0 : bookmarks.length()) + (histories == null ? 0 : histories.length());
            int done = 0;

            BrowserStore store = BrowserStore.getInstance();
            if (bookmarks != null) {
                List<JSONObject> pending = new ArrayList<>();
                for (int i = 0; i < bookmarks.length(); i++) {
                    pending.add(bookmarks.getJSONObject(i));
                }
                // Old folder id -> folder id in the store; -1 is the root in both.
                Map<Integer, Integer> ids = new HashMap<>();
                ids.put(-1, -1);
                // A pass that places nothing sets force for the next pass. Trace: folder A (id 5,
                // at the root), link B under 5 listed before A, and link C under 9, which no item
                // has. Pass 1 places A and skips B and C. Pass 2 places B under A's new id. Pass 3
                // places nothing. Pass 4 forces C to the root, and pending is then empty.
                boolean placed = true;
                while (!pending.isEmpty()) {
                    boolean force = !placed;
                    placed = false;
                    for (Iterator<JSONObject> it = pending.iterator(); it.hasNext(); ) {
                        JSONObject object = it.next();
                        Integer parent = ids.get(object.optInt("parent", -1));
                        if (parent == null && !force) {
                            continue;
                        }
                        // An item whose folder is missing from the file goes to the root.
                        restoreBookmark(store, object, parent == null ? -1 : parent, ids);
                        it.remove();
                        placed = true;
                        done++;
                        publish(result, done, total);
                        // A forced pass places one item and stops, so any items waiting on it, if
                        // it is a folder, get a normal pass next.
                        if (force) {
                            break;
                        }
                    }
                }
            }
            if (histories != null) {
                Set<String> known = new HashSet<>();
                for (UserHistoryItem item : store.getHistories()) {
                    // The same url visited at another time counts as a different entry.
                    known.add(item.getUrl() + "\n" + item.getTime());
                }
                List<UserHistoryItem> list = new ArrayList<>();
                for (int i = 0; i < histories.length(); i++) {
                    JSONObject object = histories.getJSONObject(i);
                    UserHistoryItem item = new UserHistoryItem();
                    item.setTitle(object.optString("title"));
                    item.setUrl(object.optString("url"));
                    item.setTime(object.optLong("time"));
                    item.setMark(object.optInt("mark"));
                    // add is false for a key already in the store or earlier in this file, so both
                    // kinds of duplicate are skipped but still counted for progress.
                    if (known.add(item.getUrl() + "\n" + item.getTime())) {
                        list.add(item);
                    }
                    done++;
                    publish(result, done, total);
                }
                // A false from the batch insert makes the restore return false, even though the
                // bookmarks were already added.
                if (!list.isEmpty() && !store.insertUserHistories(list)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void restoreBookmark(BrowserStore store, JSONObject object, int parentId, Map<Integer, Integer> ids) {
        boolean folder = object.optBoolean("folder");
        String title = object.optString("title");
        // A JSON null url stays null instead of becoming the text optString would return for it.
        String url = object.isNull("url") ? null : object.optString("url");
        // Only the chosen parent's children are compared: a folder with the same title is reused
        // and its old id mapped to it, and a link with the same url is skipped.
        for (BookmarkItem existing : store.getBookmarks(parentId)) {
            if (folder && existing.isFolder() && title.equals(existing.getTitle())) {
                ids.put(object.optInt("id"), existing.getId());
                return;
            }
            if (!folder && !existing.isFolder() && url != null && url.equals(existing.getUrl())) {
                return;
            }
        }
        BookmarkItem item = new BookmarkItem();
        item.setTitle(title);
        item.setUrl(url);
        item.setFolder(folder);
        item.setParentId(parentId);
        item.setTime(object.optLong("time"));
        // Only folders enter ids, since only they can be parents; if adding a folder fails, its
        // children find no mapping and reach the root through a forced pass.
        if (store.addBookmark(item) && folder) {
            ids.put(object.optInt("id"), item.getId());
        }
    }

    private static void publish(AsyncResult<Integer> result, int done, int total) {
        if (result != null && total > 0) {
            // Integer percent, e.g. 1 of 3 gives 100 / 3 = 33; with a total of 0, nothing is
            // published.
            result.publishProgress(done * 100 / total);
        }
    }

    private static String readText(File file) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IoUtils.copy(in, out);
            // The whole file is read into memory and decoded as UTF-8, as backup writes it.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
