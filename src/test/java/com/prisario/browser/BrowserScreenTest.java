/*
 * Robolectric tests for MainActivity and BrowserController: how typed text becomes a URL or a
 * search, how WebViewClient and WebChromeClient callbacks drive the address bar, progress, error
 * page, file chooser and new windows, and how tabs, secret mode, intents, activity results and
 * EventBus events change the screen. Instead of loading real pages, tests call the clients that
 * the shadow WebView captured, then read what the shadow records, such as the last loaded URL and
 * the reload, back and forward counts. The static helpers are package-private rather than private.
 */
package com.prisario.browser;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.webviewlib.CustomWebView;
import com.prisario.browser.activity.BookmarkActivity;
import com.prisario.browser.activity.HomeItemEditActivity;
import com.prisario.browser.activity.MainActivity;
import com.prisario.browser.activity.SearchActivity;
import com.prisario.browser.activity.SecretGuideActivity;
import com.prisario.browser.activity.TabManagerActivity;
import com.prisario.browser.activity.WelcomeActivity;

import app.browser.event.OpenIncognitoTabEvent;
import app.browser.event.OpenNewTabEvent;
import app.browser.ui.BrowserController;
import app.browser.ui.SecretModeManager;
import app.browser.util.AppPrefs;
import app.browser.util.ShortcutUtil;
import browser.database.BrowserDatabase;
import common.AppHolder;
import event.MessageEvent;
import events.RefreshEvent;
import model.HomeItem;
import prefs.AppPreferences;
import privacy.explorer.fast.safe.browser.R;
import security.ScreenshotPolicy;
import store.BrowserStore;

import java.lang.reflect.Proxy;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BrowserScreenTest extends BrowserTestBase {

    static BrowserController browser() {
        return BrowserController.getInstance();
    }

    static CustomWebView web() {
        return browser().getCurrentWebView();
    }

    /**
     * The last URL passed to loadUrl on the current tab's shadow, not a URL any page reported.
     */
    static String loaded() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    static int tabs() {
        return browser().getTabCount();
    }

    /**
     * Takes the next started activity from the application's queue, so each call consumes one
     * intent. The message names the expected type when nothing was started.
     */
    static void assertStarted(Class<?> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("expected " + type.getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
    }

    /** A request of the page (the web view's client reads only these two). */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers getUrl with the parsed url and every other method with the mainFrame
        // boolean, so only getUrl and boolean getters such as isForMainFrame give usable answers.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    static ActivityController<MainActivity> buildMain(Intent intent) {
        // The started flag is set before create. The pinned-shortcut test clears it instead and
        // sees MainActivity hand off to WelcomeActivity.
        AppHolder.getInstance().setStarted(true);
        // setup runs create, start and resume; idle then lets posted work finish before the test
        // reads the screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static Intent action(String action) {
        return new Intent(action).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    private static WebChromeClient.FileChooserParams accepting(String type) {
        // A minimal FileChooserParams with one accept type and MODE_OPEN; the other getters return
        // false or null.
        return new WebChromeClient.FileChooserParams() {
            public String[] getAcceptTypes() { return new String[]{type}; }
            public int getMode() { return MODE_OPEN; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void typedUrlLoadsAsItIsAndOtherTextGoesToTheChosenEngine() {
        startMain();
        AppPreferences.getInstance().putInt("prisario_search_engine", 4);
        browser().loadUrl("example.com/a", false);
        assertEquals("http://example.com/a", loaded());
        browser().loadUrl("red cat", false);
        assertEquals("https://duckduckgo.com/?q=red%20cat", loaded());
        assertEquals(1, tabs());
    }

    @Test
    public void schemesHostsAndPortsLoadAsUrlsWhileSpacesAndBareWordsAreSearched() {
        startMain();
        String[][] cases = {
                {"HTTPS://Example.com/A", "HTTPS://Example.com/A"},
                {"localhost:8080/x", "http://localhost:8080/x"},
                {"127.0.0.1:9/p", "http://127.0.0.1:9/p"},
                {"about:blank", "about:blank"},
                {"  www.example.org  ", "http://www.example.org"},
                {"example.com is down", "https://lite.duckduckgo.com/lite/?q=example.com%20is%20down"},
                {"c++", "https://lite.duckduckgo.com/lite/?q=c%2B%2B"},
        };
        AppPreferences.getInstance().putInt("prisario_search_engine", 7);
        for (String[] c : cases) {
            browser().loadUrl(c[0], false);
            assertEquals(c[1], loaded());
        }
        // With setting 9, "cats" goes to the Google search URL. The blank input loads nothing, so
        // the last loaded URL is still the cats search.
        AppPreferences.getInstance().putInt("prisario_search_engine", 9);
        browser().loadUrl("cats", false);
        browser().loadUrl("   ", false);
        assertEquals("https://www.google.com/search?q=cats", loaded());
        assertEquals(1, tabs());
    }

    @Test
    public void pageEventsDriveAddressBarProgressIconsFaviconAndVisitRecord() {
        MainActivity main = startMain();
        main.loadUrl("https://example.com/", false);
        CustomWebView web = web();
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // onPageStarted writes the page URL into the address bar.
        client.onPageStarted(web, "https://example.com/", null);
        assertEquals("https://example.com/", main.addressBar.getText().toString());
        chrome.onProgressChanged(web, 40);
        assertEquals(40, main.progressBar.getProgress());
        // While loading, progress and cancel are shown, refresh is gone and the bookmark star is
        // invisible; at 100 percent each of the four flips.
        int[] loading = {main.progressBar.getVisibility(), main.cancelIcon.getVisibility(), main.refreshIcon.getVisibility(), main.bookmarkIcon.getVisibility()};
        assertArrayEquals(new int[]{VISIBLE, VISIBLE, GONE, INVISIBLE}, loading);
        chrome.onProgressChanged(web, 100);
        int[] done = {main.progressBar.getVisibility(), main.cancelIcon.getVisibility(), main.refreshIcon.getVisibility(), main.bookmarkIcon.getVisibility()};
        assertArrayEquals(new int[]{GONE, GONE, VISIBLE, VISIBLE}, done);
        main.refreshIcon.performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // doUpdateVisitedHistory moves the address bar to the new URL without a new page start.
        // The title callback records a visit, which the test polls for until the store holds one
        // entry.
        client.doUpdateVisitedHistory(web, "https://example.com/next", false);
        assertEquals("https://example.com/next", main.addressBar.getText().toString());
        chrome.onReceivedTitle(web, "Example");
        await(() -> BrowserStore.getInstance().getHistories().size() == 1);
        assertEquals("Example", BrowserStore.getInstance().getHistories().get(0).getTitle());
    }

    @Test
    public void failedMainFrameShowsErrorPageWhoseRefreshReloadsUntilThePageComesBack() {
        MainActivity main = startMain();
        main.loadUrl("https://nowhere.example/", false);
        CustomWebView web = web();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An error on a subresource, not the main frame, shows no error page.
        client.onReceivedError(web, request("https://nowhere.example/x.png", false), null);
        assertNull(main.findViewById(R.id.refresh));
        // A main-frame host-lookup error adds the error page with its refresh view and hides the
        // web view. Progress at 80 with no new page start leaves the error page in place.
        client.onReceivedError(web, request("https://nowhere.example/", true), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        View refresh = main.findViewById(R.id.refresh);
        assertEquals(INVISIBLE, web.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 80);
        assertNotNull(main.findViewById(R.id.refresh));

        // Refresh reloads once, and only a new page start followed by progress removes the error
        // page and shows the web view again.
        refresh.performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        client.onPageStarted(web, "https://nowhere.example/", null);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 60);
        assertNull(main.findViewById(R.id.refresh));
        assertEquals(VISIBLE, web.getVisibility());
    }

    @Test
    public void fileChooserAsksForRequest101AndHandsTheResultOrNothingBack() {
        MainActivity main = startMain();
        Object[] got = new Object[2];
        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
        // The chooser returns true and starts ACTION_GET_CONTENT for result code 101 with the
        // page's accept type. An OK result hands its data URI to the callback as the first array
        // element.
        assertTrue(chrome.onShowFileChooser(web(), value -> got[0] = value[0], accepting("image/*")));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(101, request.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, got[0]);

        chrome.onShowFileChooser(web(), value -> got[1] = value == null ? "none" : value, accepting(""));
        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("*/*", request.intent.getType());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("none", got[1]);
    }

    @Test
    public void newWindowRequestOpensTabOfSameKindAndSecretTabsRecordNoVisit() {
        startMain();
        CustomWebView secret = browser().addNewTab(true);
        WebView.WebViewTransport transport = secret.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);
        // A window request from a secret tab adds a third tab, puts it in the transport and makes
        // it current, and it is trackless like its opener.
        assertTrue(shadowOf(secret).getWebChromeClient().onCreateWindow(secret, false, true, message));
        assertEquals(3, tabs());
        assertSame(web(), transport.getWebView());
        assertTrue(web().isTrackless());

        // A title from a trackless tab records no visit, even after idling.
        web().loadUrl("https://secret.example/");
        shadowOf(web()).getWebChromeClient().onReceivedTitle(web(), "Secret");
        idle();
        assertTrue(BrowserStore.getInstance().getHistories().isEmpty());
    }

    @Test
    public void bottomBarButtonsReachTheWebViewAndTheOtherScreens() {
        MainActivity main = startMain();
        main.loadUrl("https://a.example/", false);
        // Two history entries are pushed onto the shadow, and updateBookmarkIcon is called before
        // the back and forward enabled states are read.
        shadowOf(web()).pushEntryToHistory("https://a.example/");
        shadowOf(web()).pushEntryToHistory("https://b.example/");
        main.updateBookmarkIcon();
        View back = main.findViewById(R.id.navigation_back);
        View forward = main.findViewById(R.id.navigation_forward);
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());
        back.performClick();
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals(1, shadowOf(web()).getGoForwardInvocations());
        // Going back past the first entry shows the home page rather than calling goBack again,
        // and forward from home leaves it.
        back.performClick();
        back.performClick();
        assertTrue(main.isHomeShowing());
        forward.performClick();
        assertFalse(main.isHomeShowing());
        main.findViewById(R.id.navigation_home).performClick();
        assertTrue(main.isHomeShowing());

        // Bookmark and tabs buttons each start their screen; the menu button opens a dialog
        // holding the tools view.
        main.findViewById(R.id.navigation_bookmark).performClick();
        assertStarted(BookmarkActivity.class);
        main.findViewById(R.id.navigation_tabs).performClick();
        assertStarted(TabManagerActivity.class);
        main.findViewById(R.id.navigation_menu).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tools));

        View added = main.findViewById(R.id.add_animation);
        // A long click on the tabs button adds a tab, shows "2" and plays the add animation, which
        // is gone once 1100 ms of looper time have passed.
        assertTrue(main.findViewById(R.id.navigation_tabs).performLongClick());
        assertEquals("2", ((TextView) main.findViewById(R.id.tab_count)).getText().toString());
        assertEquals(VISIBLE, added.getVisibility());
        idleFor(1100);
        assertEquals(GONE, added.getVisibility());
    }

    @Test
    public void tabsAreAddedSwitchedClosedAndClearedWithOnlyTheSelectedOneShown() {
        MainActivity main = startMain();
        BrowserController tabs = browser();
        CustomWebView first = web();
        // The new secret tab lands at index 1 and becomes current. Only the current tab is
        // attached to web_container; the other has no parent.
        CustomWebView secret = tabs.addNewTab(true);
        assertTrue(secret.isTrackless());
        assertSame(secret, tabs.getTab(1));
        assertSame(secret, web());
        assertNull(first.getParent());
        assertSame(main.findViewById(R.id.web_container), secret.getParent());

        tabs.switchTab(0);
        assertSame(first, web());
        assertNull(secret.getParent());
        // Closing the current first tab destroys its WebView and leaves the secret tab current.
        tabs.closeTab(first);
        assertEquals(1, tabs());
        assertSame(secret, web());
        assertTrue(shadowOf(first).wasDestroyCalled());

        tabs.addNewTab(false);
        // clearAllTabs leaves one normal tab, destroys the rest including the secret one, and
        // resets the counter to "1".
        tabs.clearAllTabs();
        assertEquals(1, tabs());
        assertFalse(web().isTrackless());
        assertTrue(shadowOf(secret).wasDestroyCalled());
        assertEquals("1", ((TextView) main.findViewById(R.id.tab_count)).getText().toString());
    }

    @Test
    public void secretModeKeepsEveryLoadAndNewTabTracklessAndSecuresTheWindow() {
        MainActivity main = startMain();
        // Secret mode makes the current tab trackless and sets FLAG_SECURE on the window; turning
        // it off makes the tab normal again.
        browser().setSecretMode(true);
        assertTrue(web().isTrackless());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        browser().setSecretMode(false);
        assertFalse(web().isTrackless());

        // With ScreenshotPolicy enabled, a load, an OpenNewTabEvent, a long-click new tab and
        // clearAllTabs each leave a trackless current tab; the tab counts asserted along the way
        // are 3, 4 and 5.
        ScreenshotPolicy.getInstance().setEnabled(true);
        browser().loadUrl("https://example.com/", false);
        assertTrue(web().isTrackless());
        assertEquals(3, tabs());
        EventBus.getDefault().post(new OpenNewTabEvent("file:///data/offline/page.mht"));
        assertEquals(4, tabs());
        assertTrue(web().isTrackless());
        assertEquals("file:///data/offline/page.mht", loaded());
        main.findViewById(R.id.navigation_tabs).performLongClick();
        browser().loadUrl("example.com", false);
        assertEquals(5, tabs());
        assertTrue(web().isTrackless());
        browser().clearAllTabs();
        assertTrue(web().isTrackless());
    }

    @Test
    public void homePageShowsOnNewTabAndHomeAndGoesWhenAPageLoads() {
        MainActivity main = startMain();
        // At start the home page shows and the web view is invisible; a page start hides home and
        // shows the web view.
        assertTrue(main.isHomeShowing());
        assertEquals(INVISIBLE, web().getVisibility());
        shadowOf(web()).getWebViewClient().onPageStarted(web(), "https://example.com/", null);
        assertFalse(main.isHomeShowing());
        assertEquals(VISIBLE, web().getVisibility());
        // The home button shows home and empties the address bar, and a new normal tab also opens
        // on home.
        main.findViewById(R.id.navigation_home).performClick();
        assertTrue(main.isHomeShowing());
        assertEquals("", main.addressBar.getText().toString());
        browser().addNewTab(false);
        assertTrue(main.isHomeShowing());
    }

    @Test
    public void linksShortcutsAndShortcutActionsReachingMainActivityOpenWhatTheyName() {
        // A VIEW link loads in the existing single tab, while the shortcut extra opens a second
        // tab; an ftp VIEW link opens no tab.
        ActivityController<MainActivity> controller = buildMain(action(Intent.ACTION_VIEW).setData(Uri.parse("https://example.com/link")));
        assertEquals("https://example.com/link", loaded());
        assertEquals(1, tabs());
        controller.newIntent(action(Intent.ACTION_MAIN).putExtra("web_browser_shortcut", "https://pinned.example/"));
        assertEquals(2, tabs());
        assertEquals("https://pinned.example/", loaded());
        controller.newIntent(action(Intent.ACTION_VIEW).setData(Uri.parse("ftp://files.example/x")));
        assertEquals(2, tabs());

        // The custom actions add a tab on the home page, start SearchActivity or BookmarkActivity,
        // or, after setMode(1), add a trackless tab.
        controller.newIntent(action("com.prisario.music.ACTION_TAB_ADD"));
        assertEquals(3, tabs());
        assertTrue(controller.get().isHomeShowing());
        controller.newIntent(action("com.prisario.music.ACTION_SEARCH"));
        assertStarted(SearchActivity.class);
        controller.newIntent(action("com.prisario.music.ACTION_BOOKMARK"));
        assertStarted(BookmarkActivity.class);
        SecretModeManager.getInstance().setMode(1);
        controller.newIntent(action("com.prisario.music.ACTION_SECRET_TAB_ADD"));
        assertEquals(4, tabs());
        assertTrue(web().isTrackless());
    }

    @Test
    public void pinnedShortcutTappedWhileTheAppIsNotRunningStillOpensItsPage() {
        MainActivity first = startMain();
        first.loadUrl("https://pinned.example/page", false);
        // The shortcut intent is read back from ShortcutManager, then the controller is released
        // and the started flag cleared, as if the app were not running.
        ShortcutUtil.addPinnedShortcut(first, web(), "Pinned", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        Intent shortcut = first.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
        browser().release();
        AppHolder.getInstance().setStarted(false);

        // Creating MainActivity with that intent leads to WelcomeActivity; after 1600 ms of looper
        // time it starts MainActivity again, which still loads the pinned page.
        Robolectric.buildActivity(MainActivity.class, shortcut).create();
        startNext(WelcomeActivity.class);
        idleFor(1600);
        startNext(MainActivity.class);
        assertEquals("https://pinned.example/page", loaded());
    }

    @Test
    public void resultsOfSecretGuideAndHomeEditReachTheScreen() {
        MainActivity main = startMain();
        EventBus.getDefault().post(new OpenIncognitoTabEvent("https://private.example/"));
        // OpenIncognitoTabEvent starts the secret guide for result 103. The guide's result, after
        // its no-password choice, is fed back, and then a trackless tab loads the URL and the
        // secret-mode toast appears.
        ShadowActivity.IntentForResult guide = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(103, guide.requestCode);
        SecretGuideActivity activity = Robolectric.buildActivity(SecretGuideActivity.class, guide.intent).setup().get();
        activity.findViewById(R.id.not_use_password).performClick();
        shadowOf(main).receiveResult(guide.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertTrue(web().isTrackless());
        assertEquals("https://private.example/", loaded());
        assertEquals(main.getString(R.string.secret_mode_on), ShadowToast.getTextOfLatestToast());

        Intent edit = new Intent(main, HomeItemEditActivity.class);
        main.startActivityForResult(edit, 107);
        RecyclerView.Adapter<?> home = main.getTabManager().getHomePage().adapter;
        // The home list is first awaited past three items, so the baseline count is taken after it
        // has loaded. An RESULT_OK for request 107 then reloads it to include the item inserted
        // straight into the database.
        await(() -> home.getItemCount() > 3);
        int before = home.getItemCount();
        HomeItem item = new HomeItem();
        item.setTitle("Added");
        item.setUrl("https://added.example/");
        BrowserDatabase.getInstance().insertHomePage(item);
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, null);
        await(() -> home.getItemCount() == before + 1);
    }

    @Test
    public void busEventsClearCacheOpenFilesCloseTabsAndOpenNewTabs() {
        MainActivity main = startMain();
        // The test expects event 102 to clear the current tab's cache, and event 105 with a file
        // URL to load it in the current tab.
        EventBus.getDefault().post(new MessageEvent(102));
        assertTrue(shadowOf(web()).wasClearCacheCalled());
        MessageEvent open = new MessageEvent();
        open.set("file:///sdcard/Download/page.html", 105);
        EventBus.getDefault().post(open);
        assertEquals("file:///sdcard/Download/page.html", loaded());
        EventBus.getDefault().post(new OpenNewTabEvent("https://new.example/"));
        assertEquals(2, tabs());
        assertEquals("https://new.example/", loaded());

        main.findViewById(R.id.flip_top).setVisibility(VISIBLE);
        main.webSeekBar.setVisibility(VISIBLE);
        // Both views are shown first, so the assertion proves that event 1202 plus a RefreshEvent
        // hides them.
        EventBus.getDefault().post(new MessageEvent(1202));
        EventBus.getDefault().post(new RefreshEvent());
        assertEquals(GONE, main.findViewById(R.id.flip_top).getVisibility());
        assertEquals(GONE, main.webSeekBar.getVisibility());

        // With ScreenshotPolicy enabled, event 104 leaves a trackless current tab, and event 108
        // leaves one tab showing home.
        ScreenshotPolicy.getInstance().setEnabled(true);
        EventBus.getDefault().post(new MessageEvent(104));
        assertTrue(web().isTrackless());
        EventBus.getDefault().post(new MessageEvent(108));
        assertEquals(1, tabs());
        assertTrue(main.isHomeShowing());
    }

    @Test
    public void fullScreenAtStartAndDialogsOnlyOverTheResumedScreen() {
        // The pref key is used exactly as the app spells it. Set before build, it makes the
        // activity start full screen with FLAG_FULLSCREEN set.
        AppPrefs.getInstance().putBoolean("prisario_is_full_sceen", true);
        ActivityController<MainActivity> controller = buildMain(action(Intent.ACTION_MAIN));
        MainActivity main = controller.get();
        assertTrue(main.fullScreen);
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(main.canShowDialog());
        // canShowDialog holds only while the activity is resumed; after pause it is false.
        controller.pause();
        assertFalse(main.canShowDialog());
    }

    @Test
    public void backClosesOverlayThenFindBarThenGoesBackThenStaysHome() {
        MainActivity main = startMain();
        main.loadUrl("https://a.example/", false);
        // Back closes the screenshot overlay first, then the find bar, then goes back to home. At
        // home it stays put without finishing.
        main.screenshotLayout.setVisibility(VISIBLE);
        main.onBackPressed();
        assertEquals(GONE, main.screenshotLayout.getVisibility());
        main.showFindBar();
        main.onBackPressed();
        assertEquals(GONE, main.findViewById(R.id.find_on_page_layout).getVisibility());
        assertFalse(main.isHomeShowing());
        main.onBackPressed();
        assertTrue(main.isHomeShowing());
        main.onBackPressed();
        assertTrue(main.isHomeShowing());
        assertFalse(main.isFinishing());
    }
}
