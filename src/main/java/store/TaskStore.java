/*
 * Saves and loads download tasks in their own SQLite file, keyed by task name, through static
 * methods that share one helper. The helper is rebuilt whenever AppHolder reports a different
 * context, and each call takes the writable connection from it. update writes every field of a
 * task as one row, replacing any row of the same name, and getAll rebuilds tasks from the rows
 * newest first. The extra object travels through Java serialization, and a value that cannot be
 * written or read back becomes null.
 */
package store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import common.AppHolder;
import download.DownloadTask;

/**
 * Persists download tasks in download_task.db, one row per task keyed by its name. The extra is
 * stored as a serialized blob.
 */
public class TaskStore {

    private static final String TABLE = "download_task";
    /**
     * Shared by all calls; replaced in db() when the context changes.
     */
    private static TaskHelper helper;

    /**
     * Synchronized so that checking, closing and replacing the helper happen as one step for
     * concurrent callers.
     */
    private static synchronized SQLiteDatabase db() {
        Context context = AppHolder.getInstance().getContext();
        // One helper per Application (a test host makes a new one per test).
        if (helper == null || helper.context != context) {
            if (helper != null) {
                // Closing the old helper releases its open connection before the new one is made.
                helper.close();
            }
            helper = new TaskHelper(context);
        }
        return helper.getWritableDatabase();
    }

    /**
     * Inserts the task or replaces its row.
     */
    public static void update(DownloadTask task) {
        // A task without a name is ignored, since the name is the primary key.
        if (task == null || task.name == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("name", task.name);
        values.put("url", task.url);
        values.put("category", task.category);
        values.put("folder_path", task.folderPath);
        values.put("file_name", task.fileName);
        values.put("file_path", task.filePath);
        values.put("total_size", task.totalSize);
        values.put("current_size", task.currentSize);
        values.put("progress", task.progress);
        values.put("status", task.status);
        values.put("create_time", task.createTime);
        values.put("extra", toBytes(task.extra));
        // CONFLICT_REPLACE removes a row with the same name and inserts this one, so no column of
        // the old row survives.
        db().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void delete(DownloadTask task) {
        if (task == null || task.name == null) {
            return;
        }
        // Deleting a name that has no row changes nothing.
        db().delete(TABLE, "name = ?", new String[]{task.name});
    }

    /**
     * All tasks, newest first.
     */
    public static List<DownloadTask> getAll() {
        List<DownloadTask> tasks = new ArrayList<>();
        Cursor cursor = db().query(TABLE, null, null, null, null, null, "create_time DESC");
        try {
            while (cursor.moveToNext()) {
                DownloadTask task = new DownloadTask();
                task.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                task.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                task.category = cursor.getString(cursor.getColumnIndexOrThrow("category"));
                task.folderPath = cursor.getString(cursor.getColumnIndexOrThrow("folder_path"));
                task.fileName = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
                task.filePath = cursor.getString(cursor.getColumnIndexOrThrow("file_path"));
                task.totalSize = cursor.getLong(cursor.getColumnIndexOrThrow("total_size"));
                task.currentSize = cursor.getLong(cursor.getColumnIndexOrThrow("current_size"));
                task.progress = cursor.getFloat(cursor.getColumnIndexOrThrow("progress"));
                task.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                task.createTime = cursor.getLong(cursor.getColumnIndexOrThrow("create_time"));
                // A stored extra that fails to deserialize, or a NULL blob, comes back as null.
                task.extra = fromBytes(cursor.getBlob(cursor.getColumnIndexOrThrow("extra")));
                tasks.add(task);
            }
        } finally {
            // The cursor is closed even when a column lookup throws.
            cursor.close();
        }
        return tasks;
    }

    private static byte[] toBytes(Serializable extra) {
        if (extra == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(extra);
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            // On any serialization failure the extra is stored as NULL rather than failing the
            // save.
            return null;
        }
    }

    private static Serializable fromBytes(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            return (Serializable) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    private static class TaskHelper extends SQLiteOpenHelper {

        /**
         * Kept so db() can tell whether this helper belongs to the current context.
         */
        final Context context;

        TaskHelper(Context context) {
            super(context, "download_task.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // name is the primary key, which is what lets update replace a task's row in place.
            db.execSQL("CREATE TABLE " + TABLE + " (name TEXT PRIMARY KEY, url TEXT, category TEXT, "
                    + "folder_path TEXT, file_name TEXT, file_path TEXT, total_size INTEGER, "
                    + "current_size INTEGER, progress REAL, status INTEGER, create_time INTEGER, extra BLOB)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
