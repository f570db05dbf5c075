/*
 * Robolectric tests of the download list, the finish banner, the download folder setting, offline
 * pages and data clearing, all driven from MainActivity through its navigation menu. A loopback
 * HttpServer serves one fixed 96 KiB body, and three volatile flags, set on the test thread and
 * read on server threads, make it fail, stall halfway or ignore Range. Downloads start through the
 * current WebView's download listener, and the tests poll DownloadService until a task reaches the
 * awaited status. Two nested shadows add a removable memory card and a working saveWebArchive for
 * the tests that ask for them.
 */
package com.prisario.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.webviewlib.CustomWebView;
import com.lzy.okserver.model.ProgressExtra1;
import com.prisario.browser.activity.ClearDataActivity;
import com.prisario.browser.activity.DownloadActivity;
import com.prisario.browser.activity.MainActivity;
import com.prisario.browser.activity.OfflineWebActivity;
import com.prisario.browser.activity.SettingActivity;
import com.prisario.browser.view.DownloadProgress;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.browser.ui.BrowserController;
import app.browser.ui.SecretModeManager;
import app.browser.util.AppPrefs;
import download.DownloadTask;
import offline.OfflineManager;
import privacy.explorer.fast.safe.browser.R;
import security.ScreenshotPolicy;
import service.DownloadService;
import storage.StorageManager;
import store.TaskStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * JUnit makes a new instance for each test, so body, server and the flags below start fresh, with
 * the flags false or null, in every test.
 */
public class DownloadOfflineTest extends BrowserTestBase {

    /**
     * 96 * 1024 = 98304 bytes, so a held answer stops after 49152 bytes.
     */
    private final byte[] body = new byte[96 * 1024];
    private HttpServer server;
    /**
     * While non-null, every answer that starts at byte 0 stalls halfway until the latch is counted
     * down, which leaves time to see progress and to pause.
     */
    private volatile CountDownLatch hold;
    /**
     * When true, every request gets a 500 with no body, so the task ends in error.
     */
    private volatile boolean broken;
    /**
     * When true, the Range header is ignored and each answer is a full 200 from byte 0, even for a
     * resume.
     */
    private volatile boolean ignoreRange;

    @Before
    public void startServer() throws IOException {
        // i * 31 is cut to a byte, so the content changes along the file and a wrong offset fails
        // assertArrayEquals; for example i = 9 gives 279, stored as 23.
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 31);
        }
        // Port 0 lets the system pick a free port, which pageDownload reads back; a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A cached pool gives each request its own thread, so a resume request is served while an
        // earlier answer is still stalled on the latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stopServer() {
        // Releases a handler still stalled on the latch, so its thread does not wait the full 60 s
        // after the test ends.
        if (hold != null) {
            hold.countDown();
        }
        server.stop(0);
    }

    /** The body, from the Range start if any; while hold is set a whole-body answer stalls halfway. */
    private void serve(HttpExchange exchange) throws IOException {
        try {
            if (broken) {
                // Length -1 sends the headers with no body.
                exchange.sendResponseHeaders(500, -1);
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            // All non-digits are stripped, so "bytes=49152-" gives 49152; without a header, or
            // with ignoreRange, the answer starts at 0.
            int from = range == null || ignoreRange ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // 206 for a partial answer, 200 for a full one; the length is what remains, for
            // example 98304 - 49152 = 49152 bytes.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
            OutputStream out = exchange.getResponseBody();
            // Only whole-body answers stall, so a resume with a Range start above 0 is never held
            // even while hold is still set.
            if (from == 0 && hold != null) {
                out.write(body, 0, body.length / 2);
                out.flush();
                // The 60 s cap keeps a handler from blocking forever if nothing releases it.
                hold.await(60, TimeUnit.SECONDS);
                // After the stall the second half is written, so the client still gets the whole
                // body.
                from = body.length / 2;
            }
            out.write(body, from, body.length - from);
        } catch (Exception ignored) {
            // The client went away (pause).
        } finally {
            // Runs on every path, including the 500 and a client that dropped the connection, so
            // each exchange is ended.
            exchange.close();
        }
    }

    /**
     * Calls the WebView's download listener as a page would, with the server URL, a fixed user
     * agent, an empty mimetype and the full length; only paths containing "report" send a
     * Content-Disposition, which names the file report.pdf.
     */
    private void pageDownload(String path) {
        CustomWebView webView = BrowserController.getInstance().getCurrentWebView();
        shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1:" + server.getAddress().getPort()
                + path, "UA", path.contains("report") ? "attachment; filename=\"report.pdf\"" : null, "", body.length);
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Opens the menu dialog, clicks the item, and lets startNext check that the requested activity
     * is type before building it.
     */
    private static <T extends Activity> T open(MainActivity main, int item, Class<T> type) {
        main.findViewById(R.id.navigation_menu).performClick();
        dialogView().findViewById(item).performClick();
        return startNext(type);
    }

    /**
     * Idles first so the list has laid out its rows; a row that is not laid out has no view holder
     * and this call throws.
     */
    private static View row(Activity activity, int list, int position) {
        idle();
        return ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity activity, int list, int position, int view) {
        return ((TextView) row(activity, list, position).findViewById(view)).getText().toString();
    }

    /**
     * Counts adapter items, not laid-out rows, so it needs no idle.
     */
    private static int count(Activity activity, int list) {
        return ((RecyclerView) activity.findViewById(list)).getAdapter().getItemCount();
    }

    private static DownloadProgress progress(Activity downloads) {
        return row(downloads, R.id.download_recycler, 0).findViewById(R.id.download_progress);
    }

    /**
     * Matches on fileName; null while the service has no such task yet, which the await loops
     * retry.
     */
    private static DownloadTask task(String fileName) {
        for (DownloadTask task : DownloadService.getInstance().getTasks()) {
            if (fileName.equals(task.fileName)) {
                return task;
            }
        }
        return null;
    }

    /** For a finish, also waits for its notice, which the download thread posts after the status. */
    private static DownloadTask awaitStatus(String fileName, int status) {
        NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A finish also waits for the "download" notice whose id is the hash of the task name,
        // since the download thread posts it after setting the status.
        await(() -> task(fileName) != null && task(fileName).status == status && (status != DownloadTask.STATUS_FINISH
                || shadowOf(notices).getNotification("download", task(fileName).name.hashCode()) != null));
        // Runs what the status change posted to the main thread, such as list updates, before the
        // caller checks the screen.
        idle();
        return task(fileName);
    }

    /**
     * Finds the persisted row with the same name; null once the task has been deleted from
     * TaskStore.
     */
    private static DownloadTask stored(DownloadTask task) {
        for (DownloadTask row : TaskStore.getAll()) {
            if (row.name.equals(task.name)) {
                return row;
            }
        }
        return null;
    }

    private static void assertContent(byte[] body, DownloadTask task) throws IOException {
        assertArrayEquals(body, Files.readAllBytes(new File(task.filePath).toPath()));
    }

    @Test
    public void pageDownloadAndScreenshotAreListed() throws Exception {
        MainActivity main = startMain();
        DownloadActivity downloads = open(main, R.id.download, DownloadActivity.class);
        // The download starts after the list is open, so the row must appear while the screen is
        // showing.
        pageDownload("/get?report");
        DownloadTask task = awaitStatus("report.pdf", DownloadTask.STATUS_FINISH);
        assertEquals(new File(StorageManager.getInstance().getDownloadPath(), "report.pdf").getPath(), task.filePath);
        assertContent(body, task);
        assertEquals(body.length, task.totalSize);
        assertEquals(1f, task.progress, 0f);
        assertEquals("report.pdf", text(downloads, R.id.download_recycler, 0, R.id.download_name));

        // Sets the screenshot bitmap on the activity directly, so saving it adds a file that the
        // open list shows at the top.
        main.screenshotBitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        main.findViewById(R.id.screenshot_save).performClick();
        await(() -> text(downloads, R.id.download_recycler, 0, R.id.download_name).startsWith("Screenshot_"));
    }

    @Test
    public void downloadsScreenPausesResumesOpensAndDeletes() throws Exception {
        // The held answer stops at 49152 bytes, so the task is still loading when its progress
        // view is checked and clicked.
        hold = new CountDownLatch(1);
        MainActivity main = startMain();
        pageDownload("/big.bin");
        DownloadActivity downloads = open(main, R.id.download, DownloadActivity.class);
        await(() -> task("big.bin") != null && task("big.bin").currentSize > 0);
        // 2 is the state the progress view reports while bytes are arriving; 3 after the pause
        // below.
        assertEquals(2, progress(downloads).getState());
        progress(downloads).performClick();
        awaitStatus("big.bin", DownloadTask.STATUS_PAUSE);
        assertEquals(3, progress(downloads).getState());
        // The resume asks from the saved size, above 0, so the server answers 206 without stalling
        // even though hold is still set.
        progress(downloads).performClick();
        DownloadTask task = awaitStatus("big.bin", DownloadTask.STATUS_FINISH);
        assertContent(body, task);

        // Opening a finished row starts an ACTION_VIEW intent and records isOpenedFile = 1 in the
        // stored row's extra.
        row(downloads, R.id.download_recycler, 0).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(downloads).getNextStartedActivity().getAction());
        assertEquals(1, ((ProgressExtra1) stored(task).extra).isOpenedFile);
        // Delete asks first; after confirming, the file, the stored row and the last list item are
        // all gone, so the empty view shows.
        row(downloads, R.id.download_recycler, 0).findViewById(R.id.download_delete).performClick();
        clickText(dialogView(), str(R.string.confirm));
        assertFalse(new File(task.filePath).exists());
        assertNull(stored(task));
        assertEquals(View.VISIBLE, downloads.findViewById(R.id.download_empty).getVisibility());
    }

    @Test
    public void failedDownloadOffersRetry() {
        // Every request fails while this is set, so the task ends in STATUS_ERROR and its progress
        // view reports state 4.
        broken = true;
        MainActivity main = startMain();
        pageDownload("/flaky.bin");
        DownloadActivity downloads = open(main, R.id.download, DownloadActivity.class);
        awaitStatus("flaky.bin", DownloadTask.STATUS_ERROR);
        assertEquals(4, progress(downloads).getState());
        // With the flag cleared, the click on the error state retries, and the finished row hides
        // its progress view.
        broken = false;
        progress(downloads).performClick();
        awaitStatus("flaky.bin", DownloadTask.STATUS_FINISH);
        assertEquals(View.GONE, progress(downloads).getVisibility());
    }

    @Test
    public void resumeRestartsWhenServerIgnoresRange() throws Exception {
        hold = new CountDownLatch(1);
        // Both the first and the resumed request get the whole body from 0, so the file matches
        // only if the client restarts rather than appending.
        ignoreRange = true;
        startMain();
        pageDownload("/whole.bin");
        await(() -> task("whole.bin") != null && task("whole.bin").currentSize > 0);
        DownloadTask task = task("whole.bin");
        DownloadService.getInstance().pause(task);
        // Cleared before the resume so the full answer to it does not stall.
        hold = null;
        DownloadService.getInstance().resume(task);
        awaitStatus("whole.bin", DownloadTask.STATUS_FINISH);
        assertContent(body, task);
    }

    @Test
    public void sameNameGetsNumberedAndRestartShowsUnfinishedPaused() {
        startMain();
        pageDownload("/same.bin");
        awaitStatus("same.bin", DownloadTask.STATUS_FINISH);
        // The same URL again gives the same name, which the service numbers "same(1).bin" because
        // "same.bin" exists.
        pageDownload("/same.bin");
        assertTrue(new File(awaitStatus("same(1).bin", DownloadTask.STATUS_FINISH).filePath).isFile());

        DownloadTask cut = new DownloadTask();
        cut.name = "cut";
        cut.fileName = "cut.bin";
        cut.status = DownloadTask.STATUS_LOADING;
        // A row stored as loading, as if the process had died mid-download.
        TaskStore.update(cut);
        // Dropping the service instance makes the next getInstance build a new one, which shows
        // the stored loading task as paused; the three tasks are same.bin, same(1).bin and
        // cut.bin.
        ReflectionHelpers.setStaticField(DownloadService.class, "instance", null);
        assertEquals(DownloadTask.STATUS_PAUSE, task("cut.bin").status);
        assertEquals(3, DownloadService.getInstance().getTasks().size());
    }

    private static View banner() {
        Object manager = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Looks through the windows the window manager holds for one with an open button that is
        // still attached, so a removed banner counts as gone.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) {
            if (view.findViewById(R.id.open) != null && view.isAttachedToWindow()) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void finishBannerShowsNameForEightSecondsAndOpensFile() {
        MainActivity main = startMain();
        pageDownload("/first.bin");
        awaitStatus("first.bin", DownloadTask.STATUS_FINISH);
        await(() -> banner() != null);
        assertEquals("first.bin", ((TextView) banner().findViewById(R.id.name)).getText().toString());
        // 7900 ms in the banner is still there and at 8100 ms it is gone, which pins its removal
        // between the two.
        idleFor(7900);
        assertNotNull(banner());
        idleFor(200);
        assertNull(banner());

        pageDownload("/second.bin");
        DownloadTask task = awaitStatus("second.bin", DownloadTask.STATUS_FINISH);
        await(() -> banner() != null);
        // Opening from the banner starts ACTION_VIEW, marks the task opened in the store and
        // removes the banner.
        banner().findViewById(R.id.open).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(1, ((ProgressExtra1) stored(task).extra).isOpenedFile);
        assertNull(banner());
    }

    /** A phone with a memory card (the host shows one volume only). */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowCardContext extends ShadowContextImpl {
        /**
         * Static because Robolectric creates the shadow instances; the test sets it before any
         * activity starts.
         */
        static File card;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // Two entries, the primary folder first and then the card, as a device with a memory
            // card reports.
            return new File[]{getExternalFilesDir(type), card};
        }
    }

    @Test
    @Config(shadows = ShadowCardContext.class)
    public void settingsRowSwitchesDownloadFolderBetweenTreeAndInternal() {
        ShadowCardContext.card = ShadowEnvironment.addExternalDir("card");
        // Removable, so the settings screen offers the card next to internal storage.
        ShadowEnvironment.setExternalStorageRemovable(ShadowCardContext.card, true);
        SettingActivity settings = open(startMain(), R.id.settings, SettingActivity.class);
        TextView path = settings.findViewById(R.id.setting_download_path_text);
        assertEquals(str(R.string.setting_internal_storage) + "/Download", path.getText().toString());
        settings.findViewById(R.id.setting_download_path_layout).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // A tree URI for the volume 1A2B-3C4D with the folder Downloads; the %3A is an encoded
        // colon between them.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3ADownloads");
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(str(R.string.setting_external_storage) + "/Download", path.getText().toString());
        // The tree URI is turned into a file path under /storage/<volume>/<folder>, here
        // /storage/1A2B-3C4D/Downloads, and the URI itself is kept as well.
        assertEquals("/storage/1A2B-3C4D/Downloads", StorageManager.getInstance().getDownloadPath());
        assertEquals(tree.toString(), StorageManager.getInstance().getDownloadUri());

        // With a tree chosen, the row offers a choice, and picking internal storage switches back
        // and restores the label.
        settings.findViewById(R.id.setting_download_path_layout).performClick();
        clickText(dialogView(), str(R.string.setting_internal_storage));
        assertTrue(StorageManager.getInstance().internalStorage);
        assertEquals(str(R.string.setting_internal_storage) + "/Download", path.getText().toString());
    }

    /** Writes the archive that the host's WebView cannot make, then answers like the real one. */
    @Implements(WebView.class)
    public static class ShadowArchiveWebView extends ShadowWebView {
        @Implementation
        protected void saveWebArchive(String path, boolean autoname, ValueCallback<String> callback) {
            try {
                // The file gets fixed HTML content; on an IO failure the callback gets null, as a
                // failed save reports.
                Files.write(new File(path).toPath(), "<html>saved</html>".getBytes());
            } catch (IOException e) {
                path = null;
            }
            callback.onReceiveValue(path);
        }
    }

    private static void saveOffline(MainActivity main) {
        main.findViewById(R.id.navigation_menu).performClick();
        dialogView().findViewById(R.id.save_offline_page).performClick();
    }

    @Test
    @Config(shadows = ShadowArchiveWebView.class)
    public void savedPageNoticeOpensOfflineList() {
        MainActivity main = startMain();
        BrowserController.getInstance().loadUrl("https://example.com/page", false);
        saveOffline(main);
        // The second save of the same page gets a "(1)" suffix, so the list has two rows.
        saveOffline(main);
        clickText(main.getWindow().getDecorView(), str(R.string.click_to_view));
        OfflineWebActivity offline = startNext(OfflineWebActivity.class);
        assertEquals(2, count(offline, R.id.offline_recycler));
        assertTrue(new File(OfflineManager.getInstance().getOfflineDir(), "https_example.com_page(1).mht").isFile());

        ScreenshotPolicy.getInstance().setEnabled(true);
        saveOffline(main);
        assertEquals(1, OfflineManager.getInstance().getSortedFiles("date").size());
    }

    private static File page(String name, int size, long time) throws IOException {
        // Zero-filled pages of the given size, with the modified time set so size and date sorting
        // are known; mkdirs as the offline folder may not exist yet.
        File file = new File(OfflineManager.getInstance().getOfflineDir(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        file.setLastModified(time);
        return file;
    }

    private static String uri(File folder, String name) {
        return Uri.fromFile(new File(folder, name)).toString();
    }

    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void rowMenu(Activity offline, int position, int option) {
        // Opens the row's more popup, clicks the option and runs the posted work.
        row(offline, R.id.offline_recycler, position).findViewById(R.id.item_menu_more).performClick();
        popup().findViewById(option).performClick();
        idle();
    }

    private static String loaded() {
        // The URL the current WebView loaded last, which shows where an opened page went.
        return shadowOf(BrowserController.getInstance().getCurrentWebView()).getLastLoadedUrl();
    }

    @Test
    public void offlineListSortsOpensAndRowMenuActs() throws Exception {
        // Sizes and times: b 300 bytes at 1000, a 100 at 3000, c 200 at 2000.
        File dir = page("b.mht", 300, 1000L).getParentFile();
        page("a.mht", 100, 3000L);
        page("c.mht", 200, 2000L);
        // The stored sort key is read when the list opens, so a.mht comes first by name.
        AppPrefs.getInstance().putString("prisario_offline_web_sort_by", "fileName");
        SecretModeManager.getInstance().setMode(1);
        MainActivity main = startMain();
        OfflineWebActivity offline = open(main, R.id.offline_page, OfflineWebActivity.class);
        assertEquals("a.mht", text(offline, R.id.offline_recycler, 0, R.id.offline_title));
        ((Toolbar) offline.findViewById(R.id.bm_offline_toolbar)).getMenu().performIdentifierAction(R.id.menu_sort_by, 0);
        // Picking size stores "totalSize" and puts b.mht, the largest at 300 bytes, first.
        clickText(popup(), str(R.string.size));
        assertEquals("totalSize", AppPrefs.getInstance().getString("prisario_offline_web_sort_by", ""));
        assertEquals("b.mht", text(offline, R.id.offline_recycler, 0, R.id.offline_title));

        rowMenu(offline, 0, R.id.text_2);
        ClipboardManager clipboard = (ClipboardManager) offline.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(uri(dir, "b.mht"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        rowMenu(offline, 0, R.id.text_4);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shadowOf(offline).getNextStartedActivityForResult().intent.getAction());
        // b.mht is renamed to z.mht and keeps first place by size, so position 1 is now c.mht,
        // which is deleted.
        rowMenu(offline, 0, R.id.text_3);
        ((EditText) dialogView().findViewById(R.id.rename_input)).setText("z.mht");
        clickText(dialogView(), str(R.string.confirm));
        assertTrue(new File(dir, "z.mht").isFile());
        rowMenu(offline, 1, R.id.text_5);
        clickText(dialogView(), str(R.string.confirm));
        assertFalse(new File(dir, "c.mht").exists());
        // Opening from the row loads the page's file URI in the current WebView and finishes the
        // list.
        rowMenu(offline, 0, R.id.text_0);
        assertEquals(uri(dir, "z.mht"), loaded());
        assertTrue(offline.isFinishing());

        offline = open(main, R.id.offline_page, OfflineWebActivity.class);
        // Only z.mht at 300 bytes and a.mht at 100 bytes remain, so position 1 is a.mht.
        row(offline, R.id.offline_recycler, 1).performClick();
        assertEquals(uri(dir, "a.mht"), loaded());
        assertTrue(offline.isFinishing());
        rowMenu(open(main, R.id.offline_page, OfflineWebActivity.class), 0, R.id.text_1);
        // The row option asserted here leaves the current WebView trackless and loads z.mht in it.
        assertTrue(BrowserController.getInstance().getCurrentWebView().isTrackless());
        assertEquals(uri(dir, "z.mht"), loaded());
    }

    @Test
    public void offlineSelectModeActsOnSelectionAndBackLeavesIt() throws Exception {
        // Newest first puts a.mht at position 0.
        page("a.mht", 10, 3000L);
        page("b.mht", 10, 2000L);
        page("c.mht", 10, 1000L);
        OfflineWebActivity offline = open(startMain(), R.id.offline_page, OfflineWebActivity.class);
        // A long click enters select mode with that row selected, and renaming the one row leaves
        // select mode.
        row(offline, R.id.offline_recycler, 0).performLongClick();
        offline.findViewById(R.id.rename).performClick();
        ((EditText) dialogView().findViewById(R.id.rename_input)).setText("first.mht");
        clickText(dialogView(), str(R.string.confirm));
        assertTrue(new File(OfflineManager.getInstance().getOfflineDir(), "first.mht").isFile());
        assertEquals(View.GONE, offline.findViewById(R.id.select_layout).getVisibility());

        row(offline, R.id.offline_recycler, 0).performLongClick();
        offline.findViewById(R.id.select_all).performClick();
        // Rename needs exactly one selected row, so it is off with all three selected.
        assertFalse(offline.findViewById(R.id.rename).isEnabled());
        offline.findViewById(R.id.share).performClick();
        Intent share = shadowOf(offline).getNextStartedActivityForResult().intent;
        assertEquals(3, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).size());
        // Back only leaves select mode and does not finish the screen.
        offline.onBackPressed();
        assertFalse(offline.isFinishing());
        assertEquals(View.GONE, offline.findViewById(R.id.select_layout).getVisibility());

        row(offline, R.id.offline_recycler, 0).performLongClick();
        offline.findViewById(R.id.select_all).performClick();
        offline.findViewById(R.id.delete).performClick();
        clickText(dialogView(), str(R.string.confirm));
        assertEquals(0, OfflineManager.getInstance().getSortedFiles("date").size());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.offline_empty).getVisibility());
    }

    @Test
    public void offlineSelectionSurvivesRecreation() throws Exception {
        page("a.mht", 10, 3000L);
        page("b.mht", 10, 2000L);
        MainActivity main = startMain();
        main.findViewById(R.id.navigation_menu).performClick();
        dialogView().findViewById(R.id.offline_page).performClick();
        // Built through its own controller so the activity can be recreated below.
        ActivityController<OfflineWebActivity> controller = Robolectric.buildActivity(OfflineWebActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        row(controller.get(), R.id.offline_recycler, 0).performLongClick();
        // After recreation select mode is still shown with its one row, so rename stays enabled.
        controller.recreate();
        OfflineWebActivity offline = controller.get();
        idle();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.select_layout).getVisibility());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.bottom_bar_layout).getVisibility());
        assertTrue(offline.findViewById(R.id.rename).isEnabled());
        offline.onBackPressed();
        assertFalse(offline.isFinishing());
        assertEquals(View.GONE, offline.findViewById(R.id.select_layout).getVisibility());
    }

    @Test
    public void offlineSearchFiltersByName() throws Exception {
        page("news-today.mht", 10, 3000L);
        page("weather.mht", 10, 2000L);
        OfflineWebActivity offline = open(startMain(), R.id.offline_page, OfflineWebActivity.class);
        ((Toolbar) offline.findViewById(R.id.bm_offline_toolbar)).getMenu().performIdentifierAction(R.id.menu_search, 0);
        EditText input = offline.findViewById(R.id.find_on_page_input);
        // Matching ignores case, so "NEWS" finds only news-today.mht.
        input.setText("NEWS");
        assertEquals(1, count(offline, R.id.offline_recycler));
        input.setText("zzz");
        assertEquals(0, count(offline, R.id.offline_recycler));
        assertEquals(View.VISIBLE, offline.findViewById(R.id.find_empty_view).getVisibility());
        // Closing search restores the full list and the toolbar and hides the empty view.
        offline.findViewById(R.id.find_on_page_close).performClick();
        assertEquals(2, count(offline, R.id.offline_recycler));
        assertEquals(View.GONE, offline.findViewById(R.id.find_empty_view).getVisibility());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.bm_offline_toolbar).getVisibility());
    }

    @Test
    public void clearingRemovesDownloadNoticesAndExitForgetsFinishedTasks() {
        MainActivity main = startMain();
        pageDownload("/done.bin");
        DownloadTask task = awaitStatus("done.bin", DownloadTask.STATUS_FINISH);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The one notice is the one the finished download posted.
        assertEquals(1, shadowOf(notifications).size());
        open(main, R.id.settings, SettingActivity.class).findViewById(R.id.setting_clear_private_data).performClick();
        ClearDataActivity clear = startNext(ClearDataActivity.class);
        ((CompoundButton) clear.findViewById(R.id.downloads)).setChecked(true);
        clear.findViewById(R.id.clear_data_btn).performClick();
        clickText(dialogView(), str(R.string.confirm));
        assertEquals(0, shadowOf(notifications).size());

        // With this set, exiting removes the tasks from the service and the store but leaves the
        // downloaded file on disk.
        AppPrefs.getInstance().putBoolean("clear_downloads_on_exit", true);
        main.findViewById(R.id.navigation_menu).performClick();
        dialogView().findViewById(R.id.exit).performClick();
        clickText(dialogView(), str(R.string.exit_app));
        assertTrue(DownloadService.getInstance().getTasks().isEmpty());
        assertTrue(TaskStore.getAll().isEmpty());
        assertTrue(new File(task.filePath).exists());
    }
}
