/*
 * Robolectric tests that drive the bookmark, history, clear-data, backup and upgrade screens
 * through clicks on real views, then check both the visible lists and the BrowserStore singleton
 * behind them. Private helpers seed bookmarks and history straight into the store, open screens
 * from MainActivity's bottom bar or its menu dialog, and read RecyclerView rows after running the
 * main looper. Two helpers open the app's webview.db with plain SQLite to seed or read rows that
 * no screen exposes. Most tests seed the store before starting MainActivity, so the lists already
 * hold that data when they first bind.
 */
package com.prisario.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.webviewlib.CustomWebView;
import com.android.webviewlib.entity.BookmarkItem;
import com.prisario.browser.activity.BookmarkActivity;
import com.prisario.browser.activity.ClearDataActivity;
import com.prisario.browser.activity.HistoryActivity;
import com.prisario.browser.activity.MainActivity;
import com.prisario.browser.activity.SettingActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import app.browser.ui.BrowserController;
import app.browser.util.AppPrefs;
import browser.database.BrowserDatabase;
import browser.database.DataVersionMigrator;
import navigation.NavStack;
import privacy.explorer.fast.safe.browser.R;
import store.BrowserStore;
import task.BackgroundTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BookmarkHistoryTest extends BrowserTestBase {

    private static BrowserStore store() {
        return BrowserStore.getInstance();
    }

    /**
     * Resolves the string through the application, so assertions compare against the same
     * localized text the screens and toasts show.
     */
    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * A null url marks the item as a folder, and -1 is the top level as these tests use it:
     * getBookmarks(-1) lists top-level items and NavStack holds -1 at the root. Callers read
     * getId() on the returned item to nest children under a folder.
     */
    private static BookmarkItem add(String title, String url, int parent) {
        BookmarkItem item = new BookmarkItem();
        item.setTitle(title);
        item.setUrl(url);
        item.setFolder(url == null);
        item.setParentId(parent);
        store().addBookmark(item);
        return item;
    }

    /**
     * Clicks the bottom-bar menu button, then the given item in the dialog it opens, then takes
     * the next started activity. The type parameter lets callers get a HistoryActivity or
     * SettingActivity back without a cast.
     */
    private static <T extends Activity> T open(MainActivity main, int item, Class<T> type) {
        main.findViewById(R.id.navigation_menu).performClick();
        dialogView().findViewById(item).performClick();
        return startNext(type);
    }

    /**
     * The bottom-bar bookmark button starts BookmarkActivity directly, with no menu dialog in
     * between.
     */
    private static BookmarkActivity bookmarks(MainActivity main) {
        main.findViewById(R.id.navigation_bookmark).performClick();
        return startNext(BookmarkActivity.class);
    }

    /**
     * Idles first so pending adapter updates and layout run. findViewHolderForAdapterPosition
     * gives null for a position that is not laid out, so asking past the end of the list fails
     * with a NullPointerException instead of returning a view.
     */
    private static View row(Activity activity, int list, int position) {
        idle();
        return ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity activity, int list, int position, int view) {
        return ((TextView) row(activity, list, position).findViewById(view)).getText().toString();
    }

    /**
     * Reads the adapter's item count rather than the laid-out children and does not idle first, so
     * it sees the adapter as the previous step left it.
     */
    private static int count(Activity activity, int list) {
        return ((RecyclerView) activity.findViewById(list)).getAdapter().getItemCount();
    }

    /**
     * Runs the toolbar menu item as if the user had chosen it, with no flags, then idles so the
     * work it posts is finished before the caller asserts.
     */
    private static void menu(Activity activity, int toolbar, int item) {
        ((Toolbar) activity.findViewById(toolbar)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /**
     * The short sleep puts each visit at a later clock time than the one before. The title
     * callback is fired by hand as a WebView would, and the wait ends only once the newest history
     * entry carries this url.
     */
    private static void visit(String url, String title) throws InterruptedException {
        Thread.sleep(2);
        BrowserController.getInstance().loadUrl(url, false);
        CustomWebView webView = BrowserController.getInstance().getCurrentWebView();
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, title);
        await(() -> !store().getHistories().isEmpty() && url.equals(store().getHistories().get(0).getUrl()));
    }

    /**
     * A row click must start MainActivity with the url as intent data and finish the list screen.
     * getNextStartedActivity consumes the intent, so each call checks one launch.
     */
    private static void assertOpens(Activity from, String url) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getDataString());
        assertTrue(from.isFinishing());
    }

    /**
     * True when a fragment with this tag is currently added in the activity's fragment manager.
     */
    private static boolean shows(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    @Test
    public void starAddsCurrentPageOnceAndItIsListed() {
        MainActivity main = startMain();
        main.findViewById(R.id.bookmark_icon).performClick();
        // With no page loaded, the star cannot add anything and shows the failure toast.
        assertEquals(str(R.string.bm_add_failed), ShadowToast.getTextOfLatestToast());
        BrowserController.getInstance().loadUrl("https://example.com/a", false);
        // Adding the same page twice: the first pass stores it, the second hits the duplicate
        // check, so the last toast is the already-exists message and the list holds one row.
        for (int i = 0; i < 2; i++) {
            main.findViewById(R.id.bookmark_icon).performClick();
            clickText(dialogView(), str(R.string.bm_add_to_bookmarks));
        }
        assertEquals(str(R.string.bm_exists), ShadowToast.getTextOfLatestToast());
        BookmarkActivity list = bookmarks(main);
        assertEquals(1, count(list, R.id.bookmark_list));
        assertEquals("https://example.com/a", text(list, R.id.bookmark_list, 0, R.id.bookmark_item_url));
    }

    @Test
    public void bookmarkListOpensFoldersAndUrls() {
        // One folder holding one link, plus one top-level link, gives two top-level rows with the
        // folder shown first.
        BookmarkItem folder = add("News", null, -1);
        add("Inner", "https://inner.example/", folder.getId());
        add("Top", "https://top.example/", -1);
        BookmarkActivity list = bookmarks(startMain());
        assertEquals("News", text(list, R.id.bookmark_list, 0, R.id.bookmark_item_title));
        row(list, R.id.bookmark_list, 0).performClick();
        // Opening a folder pushes its id onto NavStack.folderStack and the list then shows only
        // that folder's single child.
        assertEquals(folder.getId(), NavStack.folderStack.peek().intValue());
        assertEquals(1, count(list, R.id.bookmark_list));
        assertEquals("Inner", text(list, R.id.bookmark_list, 0, R.id.bookmark_item_title));
        // Back inside a folder returns to the parent level instead of finishing, bringing back
        // both top-level rows.
        list.onBackPressed();
        assertFalse(list.isFinishing());
        assertEquals(2, count(list, R.id.bookmark_list));
        row(list, R.id.bookmark_list, 1).performClick();
        assertOpens(list, "https://top.example/");
    }

    @Test
    public void newFolderAndMoveLayersCloseOnBackInOrder() {
        add("A", "https://a.example/", -1);
        add("B", "https://b.example/", -1);
        BookmarkActivity list = bookmarks(startMain());
        // Opens the new-folder form; clicking its location field opens the folder tree on top of
        // it, and back closes only that top layer, leaving the form whose fields are used next.
        menu(list, R.id.bookmark_toolbar, R.id.menu_new_folder);
        list.findViewById(R.id.new_folder_location).performClick();
        list.onBackPressed();
        assertFalse(shows(list, "BookmarkFolderTreeFragmentBookmarkNewFolderFragment"));
        ((EditText) list.findViewById(R.id.new_folder_name)).setText("Work");
        list.findViewById(R.id.new_folder_save).performClick();
        // Saving closes the form, and the new folder appears at row 0, ahead of the two links.
        assertFalse(shows(list, "BookmarkNewFolderFragment"));
        assertEquals("Work", text(list, R.id.bookmark_list, 0, R.id.bookmark_item_title));

        // A long click on row 1 starts selection with A and a click on row 2 adds B; the move
        // button opens the folder tree, back closes just the tree, and the second move opens it
        // again.
        row(list, R.id.bookmark_list, 1).performLongClick();
        row(list, R.id.bookmark_list, 2).performClick();
        list.findViewById(R.id.bookmark_move).performClick();
        list.onBackPressed();
        assertFalse(shows(list, "BookmarkFolderTreeFragment"));
        list.findViewById(R.id.bookmark_move).performClick();
        assertEquals(2, count(list, R.id.folder_tree_list));
        // The tree lists two rows, and row 1 receives both selected links, as the count of the
        // first folder's contents confirms; the move also ends selection, hiding the bottom bar.
        row(list, R.id.folder_tree_list, 1).performClick();
        assertEquals(2, store().getBookmarks(store().getFolders().get(0).getId()).size());
        assertEquals(View.GONE, list.findViewById(R.id.bookmark_bottom_bar).getVisibility());

        // Layers now close one per back press: selection inside the folder, then the folder itself
        // back to -1, and only then the activity.
        row(list, R.id.bookmark_list, 0).performClick();
        row(list, R.id.bookmark_list, 0).performLongClick();
        list.onBackPressed();
        assertEquals(View.GONE, list.findViewById(R.id.bookmark_bottom_bar).getVisibility());
        list.onBackPressed();
        assertEquals(-1, NavStack.folderStack.peek().intValue());
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    /**
     * Row 1 is the link, because the folder sorts to row 0. The title is typed into the edit form
     * but never saved here; callers decide whether to save or press back.
     */
    private static void edit(BookmarkActivity list, String title) {
        row(list, R.id.bookmark_list, 1).performLongClick();
        list.findViewById(R.id.bookmark_edit).performClick();
        ((EditText) list.findViewById(R.id.bookmark_edit_title)).setText(title);
    }

    @Test
    public void editAndMultiDeleteWithFolderContent() {
        BookmarkItem folder = add("F", null, -1);
        add("C", "https://c.example/", folder.getId());
        BookmarkItem x = add("X", "https://x.example/", -1);
        BookmarkActivity list = bookmarks(startMain());
        // Back closes the edit form and drops the typed title, so the stored title stays "X".
        edit(list, "Dropped");
        list.onBackPressed();
        assertEquals(View.GONE, list.findViewById(R.id.bookmark_edit_layout).getVisibility());
        assertEquals("X", store().getBookmark(x.getId()).getTitle());
        edit(list, "Y");
        ((EditText) list.findViewById(R.id.bookmark_edit_url)).setText("y.example");
        list.findViewById(R.id.bookmark_edit_save).performClick();
        assertEquals("Y", store().getBookmark(x.getId()).getTitle());
        assertTrue(store().getBookmark(x.getId()).getUrl().contains("y.example"));

        // Select-all includes the folder, and after confirming, getAllBookmarks is empty, which
        // shows the folder's child "C" went with it.
        menu(list, R.id.bookmark_toolbar, R.id.menu_select);
        list.findViewById(R.id.bookmark_select_all).performClick();
        list.findViewById(R.id.bookmark_delete).performClick();
        clickText(dialogView(), str(R.string.confirm));
        assertTrue(store().getAllBookmarks().isEmpty());
        assertEquals(View.VISIBLE, list.findViewById(R.id.bookmark_empty).getVisibility());
    }

    @Test
    public void visitsAreListedNewestFirstDeletedAndOpened() throws Exception {
        MainActivity main = startMain();
        // A secret tab loads a page and reports a title; the history count of 2 below shows this
        // produced no entry.
        CustomWebView secret = BrowserController.getInstance().addNewTab(true);
        secret.loadUrl("https://secret.example/");
        shadowOf(secret).getWebChromeClient().onReceivedTitle(secret, "Secret");
        // Visiting a.example twice gives one row, not two, and its newest title "Alpha again" sits
        // at row 0, ahead of Beta.
        visit("https://a.example/", "Alpha");
        visit("https://b.example/", "Beta");
        visit("https://a.example/", "Alpha again");
        HistoryActivity history = open(main, R.id.history, HistoryActivity.class);
        assertEquals(2, count(history, R.id.history_list));
        assertEquals("Alpha again", text(history, R.id.history_list, 0, R.id.history_item_title));
        // Deleting row 1 removes Beta from the store and from the list at once; row 0 then opens
        // a.example.
        row(history, R.id.history_list, 1).findViewById(R.id.history_item_delete).performClick();
        assertEquals(1, store().getHistories().size());
        assertEquals(1, count(history, R.id.history_list));
        row(history, R.id.history_list, 0).performClick();
        assertOpens(history, "https://a.example/");
    }

    @Test
    public void historySearchMatchesTitleOrUrl() {
        store().addHistory("News today", "https://a.example/");
        store().addHistory("Weather", "https://news.example/");
        store().addHistory("Cats", "https://c.example/");
        HistoryActivity history = open(startMain(), R.id.history, HistoryActivity.class);
        menu(history, R.id.bookmark_history_toolbar, R.id.menu_search);
        EditText input = history.findViewById(R.id.find_on_page_input);
        // "NEWS" in upper case matches the title "News today" and the url news.example, so
        // matching ignores case and looks at both title and url, giving 2 rows.
        input.setText("NEWS");
        assertEquals(2, count(history, R.id.history_list));
        input.setText("zzz");
        assertEquals(0, count(history, R.id.history_list));
        assertEquals(View.VISIBLE, history.findViewById(R.id.find_empty_view).getVisibility());
        // The clear button restores the full list of 3 and hides the empty view shown for "zzz".
        history.findViewById(R.id.find_on_page_input_clear).performClick();
        assertEquals(3, count(history, R.id.history_list));
        assertEquals(View.GONE, history.findViewById(R.id.find_empty_view).getVisibility());
        input.setText("cat");
        // Back while searching ends the search instead of leaving the screen: all 3 rows return
        // and the toolbar is visible again.
        history.onBackPressed();
        assertFalse(history.isFinishing());
        assertEquals(3, count(history, R.id.history_list));
        assertEquals(View.VISIBLE, history.findViewById(R.id.bookmark_history_toolbar).getVisibility());
    }

    @Test
    public void clearAllWhileSearchingEmptiesHistory() {
        store().addHistory("News", "https://a.example/");
        HistoryActivity history = open(startMain(), R.id.history, HistoryActivity.class);
        menu(history, R.id.bookmark_history_toolbar, R.id.menu_search);
        ((EditText) history.findViewById(R.id.find_on_page_input)).setText("news");
        // Clear from the menu during a search wipes the whole history, not just the matches, and
        // shows the empty view; the next back then finishes the screen.
        menu(history, R.id.bookmark_history_toolbar, R.id.menu_clear);
        clickText(dialogView(), str(R.string.confirm));
        assertTrue(store().getHistories().isEmpty());
        assertEquals(View.VISIBLE, history.findViewById(R.id.history_empty).getVisibility());
        history.onBackPressed();
        assertTrue(history.isFinishing());
    }

    /** The host has no WebView provider; the framework's own GeolocationPermissions does nothing. */
    @Implements(GeolocationPermissions.class)
    public static class ShadowGeolocation {
        @Implementation
        protected static GeolocationPermissions getInstance() {
            return ReflectionHelpers.callConstructor(GeolocationPermissions.class);
        }
    }

    /** Adds a remembered location answer (nothing in the app writes one yet) and counts them. */
    private static long locations(boolean add) {
        store().getHistories();
        // The file comes from getDatabasePath("webview.db") and is opened read-write so a row can
        // be inserted.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("webview.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        if (add) {
            // The origin is bound as an argument and allow is 1. Counting after the optional
            // insert means a call with true on an empty table returns 1, which the location test
            // asserts.
            db.execSQL("insert into geolocation (origin, allow) values (?, 1)", new Object[]{"https://maps.example"});
        }
        long rows = DatabaseUtils.queryNumEntries(db, "geolocation");
        // The connection is closed before returning, so each call opens its own and leaves none
        // open.
        db.close();
        return rows;
    }

    /** The download ids that the store's table keeps for one mode, in order, or null for none. */
    static String downloadIds(boolean secret) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("webview.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The inner query orders by _id, so group_concat joins the ids with commas in insertion
        // order; one stored id 42 gives "42". The secret flag is bound as "1" or "0".
        String ids = DatabaseUtils.stringForQuery(db, "select group_concat(download_id) from"
                + " (select download_id from download where secret = ? order by _id)", new String[]{secret ? "1" : "0"});
        db.close();
        return ids;
    }

    @Test
    @Config(shadows = ShadowGeolocation.class)
    public void locationAnswersAreClearedByClearDataScreenAndAtExit() {
        // One remembered location answer is seeded before the app starts.
        locations(true);
        MainActivity main = startMain();
        // Settings, then its clear-private-data entry, leads to the clear-data screen, where only
        // the location box is ticked before clearing and confirming.
        open(main, R.id.settings, SettingActivity.class).findViewById(R.id.setting_clear_private_data).performClick();
        ClearDataActivity clear = startNext(ClearDataActivity.class);
        ((CompoundButton) clear.findViewById(R.id.location_access)).setChecked(true);
        clear.findViewById(R.id.clear_data_btn).performClick();
        clickText(dialogView(), str(R.string.confirm));
        assertEquals(0, locations(false));

        // The seed is repeated, giving 1 again, to check the second path: with
        // clear_location_access_on_exit set, exiting through the menu dialog and confirming
        // finishes MainActivity and empties the table.
        assertEquals(1, locations(true));
        AppPrefs.getInstance().putBoolean("clear_location_access_on_exit", true);
        main.findViewById(R.id.navigation_menu).performClick();
        dialogView().findViewById(R.id.exit).performClick();
        clickText(dialogView(), str(R.string.exit_app));
        assertTrue(main.isFinishing());
        assertEquals(0, locations(false));
    }

    private static File backupFile() {
        // The expected backup name is the fixed prefix plus today's date as eight digits in
        // yyyyMMdd form, under Browser/Backup on external storage.
        return new File(Environment.getExternalStorageDirectory(), "Browser/Backup/Bookmarks&History_"
                + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()));
    }

    /**
     * Opens the backup dialog, its "more" button, then the option whose label is the given string
     * resource.
     */
    private static void backupMenu(SettingActivity settings, int option) {
        settings.findViewById(R.id.backup_restore).performClick();
        dialogView().findViewById(R.id.more).performClick();
        clickText(dialogView(), str(option));
    }

    @Test
    public void backupDialogWritesBackupAndShowsItsName() {
        add("Top", "https://top.example/", -1);
        store().addHistory("A", "https://a.example/");
        SettingActivity settings = open(startMain(), R.id.settings, SettingActivity.class);
        settings.findViewById(R.id.backup_restore).performClick();
        // Writing happens off the click, so the test waits for the success toast before checking
        // that the file exists.
        dialogView().findViewById(R.id.backup).performClick();
        await(() -> str(R.string.backup_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(backupFile().isFile());
        // Reopening the dialog fills in the file name later, so the test waits until the TextView
        // shows the backup's name.
        settings.findViewById(R.id.backup_restore).performClick();
        TextView name = dialogView().findViewById(R.id.file_name);
        await(() -> backupFile().getName().contentEquals(name.getText()));
        assertEquals(View.VISIBLE, dialogView().findViewById(R.id.backup_data_layout).getVisibility());
    }

    @Test
    public void settingsRestoresSendsAndDeletesBackup() {
        BookmarkItem folder = add("F", null, -1);
        add("C", "https://c.example/", folder.getId());
        store().addHistory("A", "https://a.example/");
        SettingActivity settings = open(startMain(), R.id.settings, SettingActivity.class);
        settings.findViewById(R.id.backup_restore).performClick();
        dialogView().findViewById(R.id.backup).performClick();
        await(() -> backupFile().isFile());
        // The store is emptied and a same-named folder F is added back, so the restore below runs
        // over existing data.
        store().clear(false);
        add("F", null, -1);

        settings.findViewById(R.id.backup_restore).performClick();
        View row = dialogView().findViewById(R.id.backup_data_layout);
        // The backup row only becomes visible once the dialog has found the file.
        await(() -> row.getVisibility() == View.VISIBLE);
        dialogView().findViewById(R.id.more).performClick();
        clickText(dialogView(), str(R.string.restore));
        clickText(dialogView(), str(R.string.confirm));
        await(() -> str(R.string.restore_success).equals(ShadowToast.getTextOfLatestToast()));
        // After restore, exactly two bookmarks must exist, F and its child C, so the re-added F
        // must not end up beside a second F; the single history entry comes back too.
        assertEquals(2, store().getAllBookmarks().size());
        assertEquals("C", store().getBookmarks(store().getFolders().get(0).getId()).get(0).getTitle());
        assertEquals(1, store().getHistories().size());

        // Send starts an ACTION_SEND activity from the settings screen; delete, once confirmed,
        // removes the file and shows the delete toast.
        backupMenu(settings, R.string.send);
        assertEquals(Intent.ACTION_SEND, shadowOf(settings).getNextStartedActivity().getAction());
        backupMenu(settings, R.string.delete);
        clickText(dialogView(), str(R.string.confirm));
        assertFalse(backupFile().exists());
        assertEquals(str(R.string.delete_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreWithoutBackupSendsNothingAndRestoreFails() {
        SettingActivity settings = open(startMain(), R.id.settings, SettingActivity.class);
        backupMenu(settings, R.string.send);
        // Without a backup file, send starts no activity and restore ends with the failure toast.
        assertNull(shadowOf(settings).getNextStartedActivity());
        backupMenu(settings, R.string.restore);
        clickText(dialogView(), str(R.string.confirm));
        await(() -> str(R.string.restore_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void upgradeMovesLegacyBookmarksHistoryAndDownloadIds() throws InterruptedException {
        startMain();
        // The start's own migration runs first.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) BackgroundTask.getExecutor();
        // The check runs twice with a pause, so work queued by a task that has just finished is
        // also waited for before the legacy tables are written.
        for (int i = 0; i < 2; i++) {
            await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
            Thread.sleep(30);
        }
        SQLiteDatabase db = BrowserDatabase.getInstance().openDatabase();
        // Creates the legacy bookmark and user_history tables if they are missing and puts one row
        // in each for the migration to move.
        db.execSQL("create table if not exists bookmark (_id integer primary key, title text, url text, sort integer)");
        db.execSQL("create table if not exists user_history (_id integer primary key, title text, url text, time integer)");
        db.execSQL("insert into bookmark (title, url, sort) values (?, ?, 0)", new Object[]{"Old", "https://old.example/"});
        db.execSQL("insert into user_history (title, url, time) values (?, ?, 5)", new Object[]{"Past", "https://past.example/"});
        // Releases the handle taken by openDatabase before the migration runs.
        BrowserDatabase.getInstance().releaseDatabase(null);
        // Resets the three flags that the migration sets; the end of the test checks that two of
        // them are true again.
        for (String key : new String[]{"prisario_restore_bookmark", "prisario_restore_user_history", "prisario_restore_download"}) {
            AppPrefs.getInstance().putBoolean(key, false);
        }
        // Legacy download ids live in default SharedPreferences as a size plus indexed ids, one
        // list for normal mode (42) and one for secret mode (43). commit writes them
        // synchronously, before migrate runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("download_list_size", 1).putLong("download_list_id_0", 42L)
                .putInt("secret_download_list_size", 1).putLong("secret_download_list_id_0", 43L).commit();
        DataVersionMigrator.migrate();
        // The migration is awaited through the bookmark flag. Afterwards the old bookmark is at
        // the top level, the old visit is in history, and each download id is in the download
        // table under its own mode.
        await(() -> AppPrefs.getInstance().getBoolean("prisario_restore_bookmark", false));
        assertEquals("https://old.example/", store().getBookmarks(-1).get(0).getUrl());
        assertEquals("Past", store().getHistories().get(0).getTitle());
        assertEquals("42", downloadIds(false));
        assertEquals("43", downloadIds(true));
        assertTrue(AppPrefs.getInstance().getBoolean("prisario_restore_user_history", false));
    }
}
