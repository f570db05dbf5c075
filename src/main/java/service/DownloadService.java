/*
 * Runs the download lifecycle: addTask fills in defaults and a unique path, start marks a task
 * waiting and queues fetch on a three-thread pool, and fetch streams the body to a file or a
 * document Uri, resuming with a Range header when bytes already exist. The in-memory list, guarded
 * by the instance lock, is the authority, and save writes a task through to TaskStore only while
 * it is still listed. Each running fetch registers its Call in calls under the task name; pause
 * and delete remove and cancel it, and a fetch keeps writing only while its own Call is still the
 * registered one. Status goes from waiting to loading and then to finish, error or pause; delete
 * sets none.
 */
package service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.URLUtil;

import androidx.documentfile.provider.DocumentFile;

import com.lzy.okgo.OkGo;
import com.lzy.okserver.model.ProgressExtra1;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.browser.util.AppPrefs;
import app.dialog.DownloadFinishWindow;
import common.AppHolder;
import download.DownloadTask;
import download.NotificationHelper;
import event.DownloadEvent;
import files.DocumentUtils;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import storage.StorageManager;
import store.TaskStore;
import theme.ThemeManager;
import util.TaskScheduler;

/**
 * Keeps the download list (persisted through TaskStore) and fetches tasks with the shared OkHttp
 * client (OkGo) on background threads into the download folder. Every change is posted as a
 * DownloadEvent on the main thread; a finished task shows DownloadFinishWindow and a notification.
 */
public class DownloadService {

    private static DownloadService instance;

    /**
     * Guarded by synchronized(this); getTasks hands out copies, so callers iterate a snapshot
     * while download threads change the live list.
     */
    private final List<DownloadTask> tasks;
    /**
     * Maps a task name to its running Call under its own monitor; the registered Call is what
     * isCurrent checks to tell whether a fetch still owns its task.
     */
    private final Map<String, Call> calls = new HashMap<>();
    /**
     * At most three downloads transfer at once; further tasks wait in the executor queue with
     * status WAITING. Daemon threads do not keep the process alive on their own.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "download");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Captured at construction; getInstance compares it with the current context to decide whether
     * to build a new instance.
     */
    private final Context application = AppHolder.getInstance().getContext();

    private DownloadService() {
        // The objects loaded from TaskStore become the live tasks that the control methods below
        // change.
        tasks = TaskStore.getAll();
        // Tasks that were running when the process ended are shown paused.
        for (DownloadTask task : tasks) {
            if (task.status == DownloadTask.STATUS_WAITING || task.status == DownloadTask.STATUS_LOADING) {
                task.status = DownloadTask.STATUS_PAUSE;
                TaskStore.update(task);
            }
        }
        // prisario_auto_delete_apk_after_installed: a downloaded APK goes once its package is installed.
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry "package:" data, so the filter needs this scheme to match, and
        // getSchemeSpecificPart then yields the package name.
        filter.addDataScheme("package");
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The preference is read on each broadcast, so switching it takes effect at the
                // next install.
                if (AppPrefs.getInstance().getBoolean("prisario_auto_delete_apk_after_installed", false)) {
                    deleteInstalledApks(intent.getData().getSchemeSpecificPart());
                }
            }
        }, filter);
    }

    private void deleteInstalledApks(String packageName) {
        // Iterates a copy from getTasks, because delete removes entries from the live list.
        for (DownloadTask task : getTasks()) {
            if (task.status == DownloadTask.STATUS_FINISH && task.filePath != null && task.filePath.toLowerCase().endsWith(".apk")) {
                // The package name is read from the APK file itself, so only the APK of the
                // installed package goes; a missing or unreadable file gives null and is skipped.
                PackageInfo info = application.getPackageManager().getPackageArchiveInfo(task.filePath, 0);
                if (info != null && packageName.equals(info.packageName)) {
                    delete(task);
                }
            }
        }
    }

    public static synchronized DownloadService getInstance() {
        // One list per Application (a test host makes a new one per test).
        if (instance == null || instance.application != AppHolder.getInstance().getContext()) {
            instance = new DownloadService();
        }
        return instance;
    }

    /**
     * A copy of the list, newest first.
     */
    public synchronized List<DownloadTask> getTasks() {
        // Only the list is copied; the DownloadTask objects are shared and keep changing on
        // download threads.
        return new ArrayList<>(tasks);
    }

    /**
     * Records the task and starts fetching its URL, unless it is already finished (a file the app
     * wrote itself). Missing name, file name, folder and path are filled in.
     */
    public void addTask(DownloadTask task) {
        // A createTime of 0 means unset; the time also goes into a generated name.
        if (task.createTime == 0) {
            task.createTime = System.currentTimeMillis();
        }
        if (task.name == null) {
            // nanoTime keeps names distinct for tasks created in the same millisecond, which
            // matters because the name keys both replacement below and the calls map.
            task.name = "Download_" + task.createTime + "_" + System.nanoTime();
        }
        synchronized (this) {
            // An earlier entry with the same name is dropped so each name appears once; the new
            // task goes to the front, keeping the list newest first.
            for (Iterator<DownloadTask> it = tasks.iterator(); it.hasNext(); ) {
                if (task.name.equals(it.next().name)) {
                    it.remove();
                }
            }
            tasks.add(0, task);
        }
        // A finished task is only recorded and persisted; start would refuse it anyway.
        if (task.status == DownloadTask.STATUS_FINISH) {
            TaskStore.update(task);
            return;
        }
        // fetch and openOutput cast task.extra to ProgressExtra1, so a task without one gets one
        // built from its URL.
        if (!(task.extra instanceof ProgressExtra1)) {
            task.extra = new ProgressExtra1(task.url);
        }
        ProgressExtra1 extra = (ProgressExtra1) task.extra;
        // Only a task without a folder gets the default download folder and its content Uri; a
        // caller-supplied folderPath keeps whatever folder fields the extra already holds.
        if (task.folderPath == null) {
            task.folderPath = StorageManager.getInstance().getDownloadPath();
            extra.mFolderAbsolutePath = task.folderPath;
            extra.mFolderContentUri = StorageManager.getInstance().getDownloadUri();
        }
        if (TextUtils.isEmpty(task.fileName)) {
            // URLUtil guesses a name from the URL and the MIME type when the caller gave none.
            task.fileName = URLUtil.guessFileName(task.url, null, extra.mMimeType);
        }
        if (task.filePath == null) {
            // The path must differ from files on disk and from other tasks' paths; fileName is
            // refreshed because uniquePath may have added a "(n)" suffix.
            task.filePath = uniquePath(task.folderPath, task.fileName);
            task.fileName = new File(task.filePath).getName();
        }
        start(task);
    }

    public void pause(DownloadTask task) {
        synchronized (this) {
            // Only a waiting or loading task can be paused; the status changes under the lock, so
            // the fetch thread sees it at its next loop check and stops writing.
            if (task.status != DownloadTask.STATUS_WAITING && task.status != DownloadTask.STATUS_LOADING) {
                return;
            }
            task.status = DownloadTask.STATUS_PAUSE;
        }
        // Cancelling also unregisters the Call, so a fetch blocked in a read fails with an
        // IOException that the catch does not count as an error because the call is no longer
        // current.
        cancelCall(task);
        save(task);
        post(task);
    }

    /**
     * Continues a paused or failed task from the bytes already written.
     */
    public void resume(DownloadTask task) {
        // currentSize is kept, so fetch asks for a Range from that byte; a server that answers 200
        // instead of 206 makes fetch restart from zero.
        start(task);
    }

    /**
     * Starts a failed task again from the beginning.
     */
    public void retry(DownloadTask task) {
        // With currentSize back at 0 no Range header is sent and fetch overwrites the file from
        // the start.
        task.currentSize = 0;
        task.progress = 0;
        start(task);
    }

    /**
     * Removes the task and its file.
     */
    public void delete(DownloadTask task) {
        synchronized (this) {
            tasks.remove(task);
            // Status none under the lock makes a running fetch stop at its next check, and because
            // the task is no longer listed, its later save is skipped.
            task.status = DownloadTask.STATUS_NONE;
        }
        cancelCall(task);
        TaskStore.delete(task);
        if (task.filePath != null) {
            ProgressExtra1 extra = task.extra instanceof ProgressExtra1 ? (ProgressExtra1) task.extra : null;
            // A file written through a content Uri is deleted through its DocumentFile; a plain
            // path is deleted directly.
            if (extra != null && !TextUtils.isEmpty(extra.mFolderContentUri)) {
                DocumentUtils.toDocumentFile(new File(task.filePath), extra.mFolderAbsolutePath, extra.mFolderContentUri).delete();
            } else {
                new File(task.filePath).delete();
            }
        }
        post(task);
    }

    /**
     * Forgets the finished tasks; their files stay.
     */
    public void clearCompleted() {
        List<DownloadTask> finished = new ArrayList<>();
        // Finished tasks are collected under the lock, then deleted from TaskStore and posted
        // after it is released, keeping storage work and event posting outside the monitor.
        synchronized (this) {
            for (Iterator<DownloadTask> it = tasks.iterator(); it.hasNext(); ) {
                DownloadTask task = it.next();
                if (task.status == DownloadTask.STATUS_FINISH) {
                    finished.add(task);
                    it.remove();
                }
            }
        }
        for (DownloadTask task : finished) {
            TaskStore.delete(task);
            post(task);
        }
    }

    private void start(DownloadTask task) {
        synchronized (this) {
            // Prevents a double start: an active or finished task, or one no longer listed, is
            // ignored, while paused, failed and none states pass; for example, resume on a loading
            // task does nothing.
            if (task.status == DownloadTask.STATUS_WAITING || task.status == DownloadTask.STATUS_LOADING
                    || task.status == DownloadTask.STATUS_FINISH || !tasks.contains(task)) {
                return;
            }
            task.status = DownloadTask.STATUS_WAITING;
        }
        save(task);
        post(task);
        // fetch runs later on a pool thread and checks for WAITING again, so a pause before it
        // runs makes it return without sending a request.
        executor.execute(() -> fetch(task));
    }

    private void fetch(DownloadTask task) {
        Call call;
        synchronized (this) {
            if (task.status != DownloadTask.STATUS_WAITING) {
                return;
            }
            task.status = DownloadTask.STATUS_LOADING;
            Request.Builder builder = new Request.Builder().url(task.url);
            if (task.currentSize > 0) {
                // Asks for the rest of the file; for example, 1048576 bytes already written gives
                // "bytes=1048576-".
                builder.header("Range", "bytes=" + task.currentSize + "-");
            }
            call = getClient().newCall(builder.build());
            // Registered with the status, so a fetch cut by pause() can tell that a newer one runs.
            synchronized (calls) {
                calls.put(task.name, call);
            }
        }
        post(task);
        try {
            Response response = call.execute();
            try {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                ResponseBody body = response.body();
                // Appends only when resuming and the server answered 206 Partial Content; any
                // other success means the whole body is coming again, so the counter restarts and
                // the file is overwritten.
                boolean append = task.currentSize > 0 && response.code() == HttpURLConnection.HTTP_PARTIAL;
                if (!append) {
                    task.currentSize = 0;
                }
                long length = body.contentLength();
                // contentLength is -1 when unknown, and then totalSize stays 0 and progress reads
                // 0 until the end; resuming at 400 with 600 bytes left gives a total of 1000.
                task.totalSize = length < 0 ? 0 : task.currentSize + length;
                ProgressExtra1 extra = (ProgressExtra1) task.extra;
                MediaType type = body.contentType();
                // A MIME type from the response is kept only when none was set, and openOutput
                // uses it to create the document.
                if (extra.mMimeType == null && type != null) {
                    extra.mMimeType = type.type() + "/" + type.subtype();
                }
                InputStream in = body.byteStream();
                OutputStream out = openOutput(task, append);
                try {
                    byte[] buffer = new byte[8192];
                    long lastPost = 0;
                    int read;
                    // Status and ownership are checked before each read, so a pause or delete
                    // stops the transfer at the next chunk instead of at the end of the body.
                    while (task.status == DownloadTask.STATUS_LOADING && isCurrent(task, call) && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        task.currentSize += read;
                        // For example, 250 of 1000 bytes gives 0.25.
                        task.progress = task.totalSize > 0 ? (float) task.currentSize / task.totalSize : 0;
                        long now = System.currentTimeMillis();
                        // Progress events are throttled to one per 300 ms during the transfer;
                        // since lastPost starts at 0, the first chunk posts at once.
                        if (now - lastPost >= 300) {
                            lastPost = now;
                            post(task);
                        }
                    }
                } finally {
                    // Closing in finally also covers failures, so the bytes already written stay
                    // on disk for resume to continue from.
                    out.close();
                }
            } finally {
                response.close();
            }
            boolean finished;
            synchronized (this) {
                // Left the loop by a pause or delete rather than at the end of the body.
                finished = task.status == DownloadTask.STATUS_LOADING && isCurrent(task, call);
                if (finished) {
                    // The counted bytes replace the estimate, which is 0 when the length was
                    // unknown.
                    task.totalSize = task.currentSize;
                    task.progress = 1f;
                    task.status = DownloadTask.STATUS_FINISH;
                }
            }
            save(task);
            if (finished) {
                // onFinished posts the DownloadEvent itself, so this branch does not call post as
                // well.
                TaskScheduler.getInstance().post(() -> onFinished(task));
            } else {
                post(task);
            }
        } catch (IOException e) {
            synchronized (this) {
                // A pause or delete cancels the call; only a real failure of the current fetch is an error.
                if (task.status == DownloadTask.STATUS_LOADING && isCurrent(task, call)) {
                    task.status = DownloadTask.STATUS_ERROR;
                }
            }
            save(task);
            post(task);
        } finally {
            synchronized (calls) {
                // Removes only its own entry, because a newer fetch under the same name may have
                // registered another Call meanwhile.
                if (calls.get(task.name) == call) {
                    calls.remove(task.name);
                }
            }
        }
    }

    /**
     * Runs on the main thread through TaskScheduler, where the finish window can be shown.
     */
    private void onFinished(DownloadTask task) {
        EventBus.getDefault().post(new DownloadEvent(task));
        NotificationHelper.getInstance().notifyDownloadFinished(task);
        Activity activity = AppHolder.getInstance().getCurrentActivity();
        // A finishing or missing activity gets no window; the notification above is sent either
        // way.
        if (activity != null && !activity.isFinishing()) {
            try {
                DownloadFinishWindow.show(activity, task, ThemeManager.getInstance().isNightMode()).showWindow();
            } catch (WindowManager.BadTokenException ignored) {
                // The activity's window went away meanwhile.
            }
        }
    }

    private OutputStream openOutput(DownloadTask task, boolean append) throws IOException {
        ProgressExtra1 extra = (ProgressExtra1) task.extra;
        // An empty content Uri means a plain file-system folder; otherwise the file is reached
        // through the Storage Access Framework.
        if (TextUtils.isEmpty(extra.mFolderContentUri)) {
            File file = new File(task.filePath);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            return new FileOutputStream(file, append);
        }
        DocumentFile document = DocumentUtils.createDocumentFile(new File(task.filePath), false,
                extra.mFolderAbsolutePath, extra.mFolderContentUri, extra.mMimeType == null ? "*/*" : extra.mMimeType);
        // Mode "wa" appends for a resumed fetch and "w" truncates for a fresh one.
        OutputStream out = application.getContentResolver().openOutputStream(document.getUri(), append ? "wa" : "w");
        if (out == null) {
            throw new IOException("no stream for " + document.getUri());
        }
        return out;
    }

    /**
     * folder/name, or folder/name(n).ext when that file or another task's file already exists.
     */
    private synchronized String uniquePath(String folder, String fileName) {
        // dot > 0 keeps a name that starts with a dot, such as ".hidden", whole as the base; with
        // "a.zip" taken the next tries are "a(1).zip", then "a(2).zip".
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        String path = new File(folder, fileName).getPath();
        // Also skips paths held by other tasks, whose files may not exist on disk yet because
        // nothing has been written.
        for (int i = 1; new File(path).exists() || isTaskPath(path); i++) {
            path = new File(folder, base + "(" + i + ")" + ext).getPath();
        }
        return path;
    }

    /**
     * Reads the list without its own lock; it is called from uniquePath, which already holds the
     * instance lock.
     */
    private boolean isTaskPath(String path) {
        for (DownloadTask task : tasks) {
            if (path.equals(task.filePath)) {
                return true;
            }
        }
        return false;
    }

    private boolean isCurrent(DownloadTask task, Call call) {
        synchronized (calls) {
            // Identity comparison: true only while the registered Call is this very object.
            return calls.get(task.name) == call;
        }
    }

    private void cancelCall(DownloadTask task) {
        synchronized (calls) {
            Call call = calls.remove(task.name);
            if (call != null) {
                call.cancel();
            }
        }
    }

    /**
     * Persists the task unless it was deleted meanwhile.
     */
    private void save(DownloadTask task) {
        synchronized (this) {
            if (!tasks.contains(task)) {
                return;
            }
        }
        TaskStore.update(task);
    }

    private void post(DownloadTask task) {
        // On the main thread the event is posted directly; from a worker thread it goes through
        // TaskScheduler first.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            EventBus.getDefault().post(new DownloadEvent(task));
        } else {
            TaskScheduler.getInstance().post(() -> EventBus.getDefault().post(new DownloadEvent(task)));
        }
    }

    private OkHttpClient getClient() {
        // Uses OkGo's shared client, so its configuration applies to downloads as well.
        return OkGo.getInstance().getOkHttpClient();
    }
}
