/*
 * Robolectric tests of the main menu dialog opened from the navigation button: sharing, opening
 * other screens, image loading modes, night mode, full screen, secret mode, saving the page, exit,
 * and the media sniffer badge. openMenu() shows the dialog and returns the latest one, while
 * choose() clicks an item and asserts the menu has closed. startOnPage() starts the activity with
 * a page already loaded, and sniff() calls the current tab's WebViewClient interception directly,
 * the way page resources would arrive. Settings are checked through AppPreferences or AppPrefs and
 * through each tab's WebSettings, alongside the latest toast.
 */
package com.prisario.browser;

import static com.prisario.browser.BrowserScreenTest.assertStarted;
import static com.prisario.browser.BrowserScreenTest.browser;
import static com.prisario.browser.BrowserScreenTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.prisario.browser.activity.DownloadActivity;
import com.prisario.browser.activity.HistoryActivity;
import com.prisario.browser.activity.MainActivity;
import com.prisario.browser.activity.OfflineWebActivity;
import com.prisario.browser.activity.ThemeActivity;

import app.browser.ui.SecretModeManager;
import app.browser.util.AppPrefs;
import common.AppHolder;
import browser.database.BrowserDatabase;
import model.HomeItem;
import offline.OfflineManager;
import prefs.AppPreferences;
import privacy.explorer.fast.safe.browser.R;
import security.ScreenshotPolicy;
import store.BrowserStore;
import theme.ThemeManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

public class MainMenuTest extends BrowserTestBase {

    /**
     * Assumes the dialog shown by the click is the latest one Robolectric recorded.
     */
    static Dialog openMenu(MainActivity main) {
        main.findViewById(R.id.navigation_menu).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Asserting dismissal here means every item picked through choose() must close the menu
     * itself.
     */
    static void choose(MainActivity main, int item) {
        Dialog menu = openMenu(main);
        menu.findViewById(item).performClick();
        idle();
        assertFalse(menu.isShowing());
    }

    static MainActivity startOnPage(String url) {
        MainActivity main = startMain();
        main.loadUrl(url, false);
        return main;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Sends one resource request through the tab's interception hook, as a loading page would.
     */
    static void sniff(String url) {
        shadowOf(web()).getWebViewClient().shouldInterceptRequest(web(), BrowserScreenTest.request(url, false));
    }

    @Test
    public void shareSendsTheAppOnTheHomePageAndTheUrlOnAPage() {
        MainActivity main = startMain();
        choose(main, R.id.share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("market://details?id=" + main.getPackageName()));

        main.loadUrl("https://example.com/page", false);
        choose(main, R.id.share);
        sent = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("https://example.com/page", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsHistoryOfflinePagesAndThemeStoreScreensOpen() {
        MainActivity main = startMain();
        choose(main, R.id.download);
        assertStarted(DownloadActivity.class);
        choose(main, R.id.history);
        assertStarted(HistoryActivity.class);
        choose(main, R.id.offline_page);
        assertStarted(OfflineWebActivity.class);
        choose(main, R.id.theme);
        assertStarted(ThemeActivity.class);
    }

    @Test
    public void imageModeChooserBlocksImagesInEveryTabAndTheToggleLoadsThemAgain() {
        MainActivity main = startMain();
        // A second tab is opened first, so the image setting must reach every open tab, not just
        // the current one.
        browser().addNewTab(false);
        choose(main, R.id.no_image);
        // The latest dialog here is the mode chooser that the menu item opened. Its "always"
        // option stores mode 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.always_no_load_image).performClick();
        assertEquals(2, AppPreferences.getInstance().getInt("prisario_load_image_mode", 0));
        for (int i = 0; i < 2; i++) {
            assertTrue(browser().getTab(i).getSettings().getBlockNetworkImage());
        }
        assertTrue(openMenu(main).findViewById(R.id.no_image_icon).isSelected());
        // Tapping the menu item while a mode is active switches images back on directly: mode 0,
        // images unblocked and a toast, with no chooser.
        ShadowDialog.getLatestDialog().findViewById(R.id.no_image).performClick();
        assertEquals(0, AppPreferences.getInstance().getInt("prisario_load_image_mode", -1));
        assertFalse(web().getSettings().getBlockNetworkImage());
        assertTrue(web().getSettings().getLoadsImagesAutomatically());
        assertEquals(main.getString(R.string.no_picture_off), toast());
    }

    @Test
    public void cellularOnlyImageModeBlocksImagesOnlyOnAMobileNetwork() {
        MainActivity main = startMain();
        ConnectivityManager manager = main.getSystemService(ConnectivityManager.class);
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), cellular);
        choose(main, R.id.no_image);
        ShadowDialog.getLatestDialog().findViewById(R.id.cellular_network_no_load_image).performClick();
        assertEquals(1, AppPreferences.getInstance().getInt("prisario_load_image_mode", 0));
        assertTrue(web().getSettings().getBlockNetworkImage());
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), wifi);
        // A fresh tab is checked after the switch to Wi-Fi, so the network type is read when a
        // tab's settings are set up.
        assertFalse(browser().addNewTab(false).getSettings().getBlockNetworkImage());
    }

    @Test
    public void nightModeSwitchRethemesTheScreenUnderAFadingSnapshot() {
        MainActivity main = startMain();
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        int children = decor.getChildCount();
        int dayColor = ((ColorDrawable) main.findViewById(R.id.main_root).getBackground()).getColor();
        openMenu(main).findViewById(R.id.night).performClick();
        assertTrue(ThemeManager.getInstance().isNightMode());
        // One extra decor child holds the snapshot of the old look while the new colours apply
        // underneath. It must be gone after 2100 ms.
        assertEquals(children + 1, decor.getChildCount());
        assertNotEquals(dayColor, ((ColorDrawable) main.findViewById(R.id.main_root).getBackground()).getColor());
        assertEquals(main.getString(R.string.night_on), toast());
        idleFor(2100);
        assertEquals(children, decor.getChildCount());
        choose(main, R.id.night);
        assertFalse(ThemeManager.getInstance().isNightMode());
        assertEquals(dayColor, ((ColorDrawable) main.findViewById(R.id.main_root).getBackground()).getColor());
    }

    @Test
    public void fullScreenTogglesTheWindowFlagAndIsStored() {
        MainActivity main = startMain();
        choose(main, R.id.full_screen);
        assertTrue(AppPrefs.getInstance().getBoolean("prisario_is_full_sceen", false));
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(0, main.findViewById(R.id.action_bar_margin_top).getLayoutParams().height);
        assertTrue(openMenu(main).findViewById(R.id.full_screen_icon).isSelected());
        ShadowDialog.getLatestDialog().findViewById(R.id.full_screen).performClick();
        assertFalse(AppPrefs.getInstance().getBoolean("prisario_is_full_sceen", true));
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(main.getString(R.string.full_screen_off), toast());
    }

    @Test
    public void secretModeWithoutPasswordTogglesAndBackReturnsToTheLastNormalTab() {
        MainActivity main = startOnPage("https://example.com/");
        SecretModeManager.getInstance().setMode(1);
        choose(main, R.id.secret);
        assertTrue(web().isTrackless());
        assertEquals(main.getString(R.string.secret_mode_on), toast());
        choose(main, R.id.secret);
        assertFalse(ScreenshotPolicy.getInstance().isEnabled());
        assertFalse(web().isTrackless());
        assertEquals("https://example.com/", web().getUrl());
        assertEquals(main.getString(R.string.secret_mode_off), toast());
    }

    @Test
    public void addToSavesTheCurrentPageAsBookmarkOrHomeTile() {
        MainActivity main = startOnPage("https://example.com/page");
        choose(main, R.id.add_to);
        // Option tag 0 adds a bookmark, and tag 1 adds a home tile.
        ShadowDialog.getLatestDialog().findViewById(R.id.option_list).findViewWithTag(0).performClick();
        assertTrue(BrowserStore.getInstance().isBookmarked("https://example.com/page"));
        choose(main, R.id.add_to);
        ShadowDialog.getLatestDialog().findViewById(R.id.option_list).findViewWithTag(1).performClick();
        boolean onHome = false;
        for (HomeItem item : BrowserDatabase.getInstance().getHomePages()) {
            onHome |= "https://example.com/page".equals(item.getUrl());
        }
        assertTrue(onHome);
    }

    @Test
    public void saveOfflineWritesThePageIntoTheOfflineFolder() {
        MainActivity main = startOnPage("https://example.com/");
        // File.delete removes only an empty or plain file, so this also requires the folder to
        // exist empty before saving. Saving must recreate it without showing a toast.
        assertTrue(OfflineManager.getInstance().getOfflineDir().delete());
        choose(main, R.id.save_offline_page);
        assertTrue(OfflineManager.getInstance().getOfflineDir().isDirectory());
        assertNull(toast());
    }

    @Test
    public void exitConfirmedReleasesTheTabsFinishesAndResetsTheAppState() {
        MainActivity main = startOnPage("https://example.com/");
        // The open count is read before exit, because a confirmed exit must raise it by exactly
        // one.
        int opens = AppPrefs.getInstance().getInt("key_open_app_count", 0);
        android.webkit.WebView tab = web();
        choose(main, R.id.exit);
        // Confirming destroys the tab's WebView, detaches the activity from the browser controller
        // and leaves AppHolder not started.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.exit_app));
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(tab).wasDestroyCalled());
        assertNull(browser().getActivity());
        assertEquals(opens + 1, AppPrefs.getInstance().getInt("key_open_app_count", 0));
        assertFalse(AppHolder.getInstance().isStarted());
    }

    @Test
    public void exitNotConfirmedKeepsTheScreen() {
        MainActivity main = startMain();
        choose(main, R.id.exit);
        // Cancelling leaves the activity running with its single tab.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.cancel));
        assertFalse(main.isFinishing());
        assertEquals(1, browser().getTabCount());
    }

    @Test
    public void pageItemsAreDisabledOnTheHomePageAndTheSnifferBadgeCountsMedia() {
        MainActivity main = startMain();
        Dialog menu = openMenu(main);
        assertFalse(menu.findViewById(R.id.add_to_home_screen).isEnabled());
        assertFalse(menu.findViewById(R.id.save_offline_page).isEnabled());
        assertEquals(View.GONE, menu.findViewById(R.id.tool_sniffer_count).getVisibility());
        menu.dismiss();

        main.loadUrl("https://example.com/", false);
        // Four requests give a count of 2: the repeated mp4 URL counts once, the mp3 once, and the
        // stylesheet not at all.
        sniff("https://cdn.example.com/a.mp4?x=1");
        sniff("https://cdn.example.com/a.mp4?x=1");
        sniff("https://cdn.example.com/b.mp3");
        sniff("https://cdn.example.com/style.css");
        menu = openMenu(main);
        assertTrue(menu.findViewById(R.id.add_to_home_screen).isEnabled());
        assertTrue(menu.findViewById(R.id.save_offline_page).isEnabled());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.tool_sniffer_count).getVisibility());
        assertEquals("2", ((TextView) menu.findViewById(R.id.tool_sniffer_count)).getText().toString());
        menu.dismiss();
        // Starting another page clears the sniffed media, so the badge hides again.
        shadowOf(web()).getWebViewClient().onPageStarted(web(), "https://example.com/next", null);
        assertEquals(View.GONE, openMenu(main).findViewById(R.id.tool_sniffer_count).getVisibility());
    }
}
