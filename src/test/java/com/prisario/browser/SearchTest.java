/*
 * Exercises the search screen and the search engine settings under Robolectric. Most tests open
 * the search screen through the main activity's address bar and drive its input, history labels,
 * popups or keyboard strip. They then check the URL last loaded into the controller's current web
 * view, whether the screen finished, and what search history the database holds. History is seeded
 * straight through the database before the screen opens, so the label stack is built from it, and
 * recorded queries are awaited rather than checked at once. Engine choices are read back from the
 * one preference key that both the engine popup and the engine screen write.
 */
package com.prisario.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.android.webviewlib.CustomWebView;
import com.prisario.browser.activity.MainActivity;
import com.prisario.browser.activity.SearchActivity;
import com.prisario.browser.activity.SearchEngineActivity;
import com.prisario.browser.entity.SearchHistoryItem;
import com.prisario.browser.view.labelview.StackLabel;

import app.browser.fragment.SearchFragment;
import app.browser.ui.BrowserController;
import browser.database.BrowserDatabase;
import prefs.AppPreferences;
import privacy.explorer.fast.safe.browser.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends BrowserTestBase {

    /**
     * Starts a fresh main activity and reaches search the way a user would.
     */
    private SearchActivity openSearch() {
        return openSearch(startMain());
    }

    /**
     * Takes the main activity as a parameter so a test can prepare it first, such as loading a
     * page or turning on private mode, before the search screen reads that state on start.
     */
    private static SearchActivity openSearch(MainActivity main) {
        main.findViewById(R.id.address_bar).performClick();
        return startNext(SearchActivity.class);
    }

    private static EditText input(Activity search) {
        return search.findViewById(R.id.main_title_url);
    }

    /**
     * Reads the URL from the Robolectric shadow of whichever web view is current, so it still
     * works if a load opened a new tab; null means nothing was loaded.
     */
    private static String lastLoaded() {
        return shadowOf(BrowserController.getInstance().getCurrentWebView()).getLastLoadedUrl();
    }

    /**
     * Times count down from 1000, so the first query given is the newest: for three queries the
     * times are 1000, 999 and 998. Title and URL are both the query text, which is what
     * getSearchHistoryUrls returns.
     */
    private static void seedHistory(String... queries) {
        long time = 1000;
        for (String query : queries) {
            SearchHistoryItem item = new SearchHistoryItem();
            item.setTitle(query);
            item.setUrl(query);
            item.setTime(time--);
            BrowserDatabase.getInstance().addSearchHistory(item);
        }
    }

    /**
     * Waits instead of asserting, since the query is recorded after the screen finishes; it passes
     * once the query appears anywhere in the list.
     */
    private static void awaitRecorded(String query) {
        await(() -> BrowserDatabase.getInstance().getSearchHistoryUrls().contains(query));
    }

    /**
     * Waits until the label view holds exactly count children, so it can also wait for a label to
     * disappear after a delete.
     */
    private static StackLabel labels(Activity search, int count) {
        StackLabel labels = search.findViewById(R.id.stackLabelView);
        await(() -> labels.getChildCount() == count);
        return labels;
    }

    /**
     * Fails unless the latest popup is still showing, then returns its content so its buttons can
     * be found.
     */
    private static View popupView() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /**
     * The clip label is arbitrary; the paste menus read only the text.
     */
    private static void setClipboard(String text) {
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("t", text));
    }

    @Test
    public void wordsGoThroughEngineAndAreRecorded() {
        // Plain words are not an address, so they go to the default engine with the space
        // percent-encoded as %20, and the screen closes after loading.
        SearchActivity search = openSearch();
        input(search).setText("red cat");
        search.findViewById(R.id.main_icon_search).performClick();
        assertEquals("https://www.google.com/search?q=red%20cat", lastLoaded());
        assertTrue(search.isFinishing());
        awaitRecorded("red cat");
    }

    @Test
    public void keyboardGoLoadsAddressAsIsButEnterKeyUpDoesNot() {
        SearchActivity search = openSearch();
        SearchFragment fragment = (SearchFragment) search.getSupportFragmentManager().findFragmentByTag("SearchFragment");
        input(search).setText("example.com/page");
        // An Enter key-up that arrives as IME_NULL is reported as unhandled and leaves the screen
        // open, so only the Go action below triggers the load.
        assertFalse(fragment.onEditorAction(input(search), EditorInfo.IME_NULL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
        assertFalse(search.isFinishing());
        input(search).onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.com/page", lastLoaded());
        assertTrue(search.isFinishing());
        awaitRecorded("example.com/page");
    }

    @Test
    public void historyShowsTwentyLabelsAndFilteredListAndLabelTapSearchesIt() {
        // 22 queries get times 1000 down to 979, but the stack shows only the newest 20, q0
        // through q19. Index 5 is renamed so that the sixth label is a two-word query.
        String[] queries = new String[22];
        for (int i = 0; i < queries.length; i++) {
            queries[i] = "q" + i;
        }
        queries[5] = "beta news";
        seedHistory(queries);
        SearchActivity search = openSearch();
        StackLabel labels = labels(search, 20);
        assertEquals(View.VISIBLE, search.findViewById(R.id.label_wrap).getVisibility());
        // Typing swaps the labels for the filtered list, and the match ignores case: NEWS finds
        // only beta news.
        input(search).setText("NEWS");
        RecyclerView list = search.findViewById(R.id.history_record);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.label_wrap).getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        // Clearing the text brings the labels back, so child 5, the sixth newest, can be tapped.
        input(search).setText("");
        labels.getChildAt(5).performClick();
        assertEquals("https://www.google.com/search?q=beta%20news", lastLoaded());
        assertTrue(search.isFinishing());
        // Searching a label again moves its entry to the front of the history list, so the test
        // awaits index 0 rather than mere presence.
        await(() -> BrowserDatabase.getInstance().getSearchHistoryUrls().get(0).equals("beta news"));
    }

    @Test
    public void labelEditModeDeletesOneAndClearEmptiesAll() {
        seedHistory("alpha", "beta");
        SearchActivity search = openSearch();
        StackLabel labels = labels(search, 2);
        // A long press puts the whole stack into edit mode, where a tap deletes that label's entry
        // instead of searching it.
        labels.getChildAt(0).performLongClick();
        assertTrue(labels.isEditable());
        labels.getChildAt(0).performClick();
        labels(search, 1);
        assertEquals(Arrays.asList("beta"), BrowserDatabase.getInstance().getSearchHistoryUrls());
        // Nothing was loaded, so the delete tap did not also run a search.
        assertNull(lastLoaded());
        // Clear-all asks for confirmation first; after confirming, the label area hides once the
        // list is empty.
        search.findViewById(R.id.btn_clear).performClick();
        clickText(dialogView(), search.getString(R.string.confirm));
        await(() -> search.findViewById(R.id.label_wrap).getVisibility() == View.GONE);
        assertTrue(BrowserDatabase.getInstance().getSearchHistoryUrls().isEmpty());
    }

    @Test
    public void enginePopupChoiceIsUsedByNextQuery() {
        SearchActivity search = openSearch();
        // Child 1 of the popup list stores engine index 1, and the next query is built on that
        // engine's search URL.
        search.findViewById(R.id.select_search_engine).performClick();
        ((ViewGroup) popupView().findViewById(R.id.search_engine_list)).getChildAt(1).performClick();
        assertEquals(1, AppPreferences.getInstance().getInt("prisario_search_engine", 0));
        input(search).setText("red cat");
        search.findViewById(R.id.main_icon_search).performClick();
        assertEquals("https://www.bing.com/search?q=red%20cat", lastLoaded());
        awaitRecorded("red cat");
    }

    @Test
    public void engineScreenRowAndBoxKeepOneEngineChosen() {
        startMain();
        SearchEngineActivity screen = Robolectric.buildActivity(SearchEngineActivity.class).setup().get();
        AppCompatCheckBox google = screen.findViewById(R.id.setting_search_google_box);
        AppCompatCheckBox yandex = screen.findViewById(R.id.setting_search_yandex_box);
        AppCompatCheckBox duck = screen.findViewById(R.id.setting_search_duck_box);
        assertTrue(google.isChecked());
        // Tapping a row selects its engine: index 6 is stored, its box becomes checked and
        // unclickable so the chosen engine cannot be unticked, and the previous box clears.
        screen.findViewById(R.id.setting_search_yandex).performClick();
        assertEquals(6, AppPreferences.getInstance().getInt("prisario_search_engine", 0));
        assertTrue(yandex.isChecked() && !yandex.isClickable());
        assertFalse(google.isChecked());
        // The box itself can also change the engine. It is set pressed before the click, as a
        // touch would leave it, and the choice then moves to index 4 and clears the yandex box.
        duck.setPressed(true);
        duck.performClick();
        assertEquals(4, AppPreferences.getInstance().getInt("prisario_search_engine", 0));
        assertFalse(yandex.isChecked());
        // toUrl follows the same preference, so the newly chosen engine shapes the URL for a b.
        assertEquals("https://duckduckgo.com/?q=a%20b", BrowserController.toUrl("a b"));
        // Leaving by back reports result code 2 to the activity that started the screen.
        screen.onBackPressed();
        assertEquals(2, shadowOf(screen).getResultCode());
    }

    @Test
    public void voiceResultIsSearched() {
        SearchActivity search = openSearch();
        // The mic starts speech recognition with request code 400. Only the low 16 bits are
        // compared, because a request routed through a fragment carries extra bits above them.
        search.findViewById(R.id.main_icon_mic).performClick();
        Intent request = shadowOf(search).peekNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        assertEquals(400, shadowOf(search).getNextStartedActivityForResult().requestCode & 0xffff);
        // Only the first candidate the recognizer returns is searched; blue ski is ignored.
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("blue sky", "blue ski")));
        shadowOf(search).receiveResult(request, Activity.RESULT_OK, data);
        assertEquals("https://www.google.com/search?q=blue%20sky", lastLoaded());
        assertTrue(search.isFinishing());
        awaitRecorded("blue sky");
    }

    @Test
    public void noRecognizerOffersTheStore() {
        SearchActivity search = openSearch();
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that nothing resolves. The mic tap therefore finds no recognizer and shows the download
        // dialog instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        search.findViewById(R.id.main_icon_mic).performClick();
        View dialog = dialogView();
        // Checking is turned off again, so the intent started by the download button is recorded
        // rather than thrown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        clickText(dialog, search.getString(R.string.download));
        Intent store = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The button opens the store listing for the recognizer by its package id.
        assertTrue(store.getDataString().endsWith("id=com.google.android.googlequicksearchbox"));
    }

    @Test
    public void pasteAndGoLoadsClipboard() {
        setClipboard("https://paste.example/x");
        SearchActivity search = openSearch();
        // Tapping the input with text on the clipboard shows the paste popup. Paste-and-go loads
        // the clip unchanged, since it already has a scheme.
        input(search).performClick();
        popupView().findViewById(R.id.paste_menu_paste_go).performClick();
        assertEquals("https://paste.example/x", lastLoaded());
        assertTrue(search.isFinishing());
        awaitRecorded("https://paste.example/x");
    }

    @Test
    public void pasteOnlyFillsAndNoMenuOverText() {
        setClipboard("hello");
        SearchActivity search = openSearch();
        input(search).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Plain paste only fills the field and closes the popup; the screen stays open.
        menu.getContentView().findViewById(R.id.paste_menu_paste).performClick();
        assertEquals("hello", input(search).getText().toString());
        assertFalse(menu.isShowing());
        // Once the field holds text, tapping it shows no new popup, so the latest popup is still
        // the closed one.
        input(search).performClick();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertFalse(search.isFinishing());
    }

    @Test
    public void keyboardHelperStripReplacesSelectionAndMovesCursor() {
        setClipboard("XY");
        SearchActivity search = openSearch();
        EditText input = input(search);
        input.setText("abcdef");
        // Selection 2 to 4 covers cd.
        input.setSelection(2, 4);
        View root = input.getRootView();
        // Laying the root out 800 pixels taller and firing a global layout makes the screen react
        // to the size change by showing the helper strip as a dialog.
        root.layout(0, 0, root.getWidth(), root.getHeight() + 800);
        input.getViewTreeObserver().dispatchOnGlobalLayout();
        Dialog strip = ShadowDialog.getLatestDialog();
        assertTrue(strip.isShowing());
        // The .com button is kept so it can be clicked directly later, after a reversed selection.
        View dotCom = findText(strip.getWindow().getDecorView(), ".com");
        // Paste replaces cd with XY, giving abXYef with the cursor at 4.
        strip.findViewById(R.id.paste).performClick();
        assertEquals("abXYef", input.getText().toString());
        // Left, left, right moves the cursor from 4 to 3, and the next line then selects Y, from 3
        // to 4.
        strip.findViewById(R.id.cursor_to_left).performClick();
        strip.findViewById(R.id.cursor_to_left).performClick();
        strip.findViewById(R.id.cursor_to_right).performClick();
        input.setSelection(input.getSelectionStart(), input.getSelectionStart() + 1);
        // .com replaces Y, giving abX.comef.
        clickText(strip.getWindow().getDecorView(), ".com");
        assertEquals("abX.comef", input.getText().toString());
        // A reversed selection from 7 back to 3 still covers .com, so paste gives abX + XY + ef =
        // abXXYef.
        input.setSelection(7, 3);
        strip.findViewById(R.id.paste).performClick();
        assertEquals("abXXYef", input.getText().toString());
        // In the same way, 4 back to 2 covers XX, which .com replaces to give ab.comYef.
        input.setSelection(4, 2);
        dotCom.performClick();
        assertEquals("ab.comYef", input.getText().toString());
    }

    @Test
    public void assistSearchesInPrivateModeBuildTheirUrls() {
        MainActivity main = startMain();
        BrowserController.getInstance().setSecretMode(true);
        SearchActivity search = openSearch(main);
        // In secret mode the current page card stays hidden.
        assertEquals(View.GONE, search.findViewById(R.id.current_page_info_layout).getVisibility());
        // Address-like input hides the assist search row, and plain words show it.
        input(search).setText("example.com");
        assertEquals(View.GONE, search.findViewById(R.id.assist_search_layout).getVisibility());
        input(search).setText("red cat");
        assertEquals(View.VISIBLE, search.findViewById(R.id.assist_search_layout).getVisibility());
        // The wiki search builds its own URL and encodes the space as +, unlike the engine's %20.
        // It loads in a trackless tab and adds nothing to history.
        search.findViewById(R.id.search_wiki).performClick();
        CustomWebView tab = BrowserController.getInstance().getCurrentWebView();
        assertTrue(tab.isTrackless());
        assertEquals("https://en.wikipedia.org/w/index.php?search=red+cat", shadowOf(tab).getLastLoadedUrl());
        assertTrue(search.isFinishing());
        assertTrue(BrowserDatabase.getInstance().getSearchHistoryUrls().isEmpty());
    }

    @Test
    public void currentPageCardSharesCopiesEditsAndReloads() {
        MainActivity main = startMain();
        main.loadUrl("https://example.com/a", false);
        SearchActivity search = openSearch(main);
        // The input opens prefilled with the current page URL, the same URL shown on the card.
        assertEquals("https://example.com/a", input(search).getText().toString());
        assertEquals("https://example.com/a", ((TextView) search.findViewById(R.id.current_page_info_url)).getText().toString());
        search.findViewById(R.id.current_page_info_share).performClick();
        // Share starts a chooser, and the wrapped intent carries the URL as its text.
        Intent share = shadowOf(search).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://example.com/a", share.getStringExtra(Intent.EXTRA_TEXT));
        // Copy puts the URL on the clipboard and confirms with a toast.
        search.findViewById(R.id.current_page_info_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) search.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/a", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(search.getString(R.string.menu_copy_succeed), ShadowToast.getTextOfLatestToast());
        input(search).setText("other");
        // Edit throws away the typed text and puts the page URL back into the input.
        search.findViewById(R.id.current_page_info_edit).performClick();
        assertEquals("https://example.com/a", input(search).getText().toString());
        // Tapping the card itself reopens the page: the screen closes and the URL is recorded in
        // history.
        search.findViewById(R.id.current_page_info_layout).performClick();
        assertTrue(search.isFinishing());
        awaitRecorded("https://example.com/a");
    }

    @Test
    public void touchOutsideLabelsOrBackLeavesEditModeThenBackCloses() {
        seedHistory("alpha");
        SearchActivity search = openSearch();
        StackLabel labels = labels(search, 1);
        labels.getChildAt(0).performLongClick();
        View root = search.findViewById(R.id.main_title_url).getRootView();
        // A touch at the bottom-left corner, outside the labels, ends edit mode.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, root.getHeight() - 5, 0));
        assertFalse(labels.isEditable());
        labels.getChildAt(0).performLongClick();
        // The first back only leaves edit mode and keeps the screen open; the second back closes
        // it without loading anything.
        search.onBackPressed();
        assertFalse(labels.isEditable());
        assertFalse(search.isFinishing());
        search.onBackPressed();
        assertTrue(search.isFinishing());
        assertNull(lastLoaded());
    }
}
