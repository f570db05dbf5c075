/*
 * Robolectric tests that drive the browser's settings screens by clicks, then check the preference
 * keys they store, the EventBus events they post, and what MainActivity and its current web view
 * do with the stored values. Most tests start with openSettings, which also fills the main field.
 * After the actions, returnToMain hands the settings result back to MainActivity by hand, because
 * the shadowed activities do not deliver it themselves. The codes list is shared state: it only
 * fills while the test object is registered with the default EventBus, and each test registers and
 * unregisters around just the steps it checks. The later tests skip the settings screen: they
 * write preference keys directly and check that the browser follows them during flings, key
 * presses, scrolling, restarts and package installs.
 */
package com.prisario.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.webviewlib.CustomWebView;
import com.prisario.browser.activity.ClearDataActivity;
import com.prisario.browser.activity.DefaultBrowserActivity;
import com.prisario.browser.activity.MainActivity;
import com.prisario.browser.activity.NightModeActivity;
import com.prisario.browser.activity.QuickFlipSettingActivity;
import com.prisario.browser.activity.SettingActivity;
import com.prisario.browser.entity.SearchHistoryItem;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import app.browser.adapter.HomeAdapter;
import app.browser.ui.BrowserController;
import app.browser.util.AppPrefs;
import app.browser.util.BrowserUtils;
import browser.database.BrowserDatabase;
import download.DownloadTask;
import event.MessageEvent;
import events.RefreshEvent;
import prefs.AppPreferences;
import privacy.explorer.fast.safe.browser.R;
import service.DownloadService;
import store.BrowserStore;
import theme.ThemeManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

public class SettingsTest extends BrowserTestBase {

    /**
     * The MainActivity that the settings result goes back to. It is set by openSettings or by a
     * test's own startMain call, and it must be set before returnToMain runs.
     */
    private MainActivity main;
    /**
     * Event codes in the order they arrive, with -1 for each RefreshEvent, so a test can assert an
     * exact sequence such as [108, 102].
     */
    private final List<Integer> codes = new ArrayList<>();

    /**
     * Only receives events while the test has registered this object with the default EventBus.
     */
    @Subscribe
    public void onMessage(MessageEvent event) {
        codes.add(event.getCode());
    }

    /**
     * RefreshEvent has no code, so -1 marks it in the same list as the message codes.
     */
    @Subscribe
    public void onRefresh(RefreshEvent event) {
        codes.add(-1);
    }

    /** Picks the item of the main menu. */
    static void menu(MainActivity main, int item) {
        // The menu opens as a dialog, so it must be the latest dialog when the item is looked up
        // on the next line.
        main.findViewById(R.id.navigation_menu).performClick();
        idle();
        // getLatestDialog returns the most recently shown dialog, so nothing else may open between
        // these two clicks.
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        idle();
    }

    /**
     * Besides returning the settings screen, this sets the main field that returnToMain and
     * several assertions use.
     */
    private SettingActivity openSettings() {
        main = startMain();
        menu(main, R.id.settings);
        return startNext(SettingActivity.class);
    }

    /** Finishes the settings screen and hands its result to MainActivity (request 100). */
    private void returnToMain(SettingActivity settings) {
        // Finishing alone does not reach MainActivity here. The result code and intent recorded by
        // the settings shadow are fed to main's result handling by hand, and then pending work is
        // run.
        settings.finish();
        shadowOf(main).receiveResult(new Intent(main, SettingActivity.class),
                shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle();
    }

    /**
     * Casts to CompoundButton, so the id must name a switch or checkbox. The button is marked
     * pressed during the click, as a real touch would leave it, and is released afterwards.
     */
    static void press(Activity activity, int id) {
        CompoundButton button = activity.findViewById(id);
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
        idle();
    }

    /** Clicks the view of the latest dialog that shows the string. */
    static void tap(int text) {
        // Matches the text of a string resource, so the match follows the test's locale qualifier.
        clickText(dialogView(), RuntimeEnvironment.getApplication().getString(text));
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Views of the popups shown over the activity. */
    private static View popupView(Activity activity, int id) {
        // Popup windows are not dialogs, so they are found among the root views added to the
        // window manager. The first root that contains the id wins.
        ShadowWindowManagerImpl manager = Shadow.extract(activity.getSystemService(Activity.WINDOW_SERVICE));
        for (View root : manager.getViews()) {
            View view = root.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        // No popup holds the id. A caller that chains a call on the result then fails with
        // NullPointerException.
        return null;
    }

    @Test
    public void switchesStoreTheirKeysAndTheBrowserFollowsThem() {
        SettingActivity settings = openSettings();
        EventBus.getDefault().register(this);
        // Made visible first so that the GONE check below shows the flip-top switch hid it, and
        // not that it was hidden already.
        main.findViewById(R.id.flip_top).setVisibility(View.VISIBLE);
        for (int id : new int[]{R.id.swipe_forward_backward, R.id.show_weather_information, R.id.lock_portrait_screen,
                R.id.setting_enable_window, R.id.setting_restore_last, R.id.setting_save_password, R.id.control_zoom,
                R.id.flip_top_on_off, R.id.delete_apk_after_installed}) {
            press(settings, id);
        }
        AppPreferences prefs = AppPreferences.getInstance();
        assertTrue(prefs.getBoolean("prisario_side_slip_back_forward", false));
        assertFalse(AppPrefs.getInstance().getBoolean("key_show_weather_information", true));
        // Mode 1 of screen_orientation_mode goes with SENSOR_PORTRAIT on the next line.
        assertEquals(1, AppPrefs.getInstance().getInt("screen_orientation_mode", 0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, settings.getRequestedOrientation());
        assertTrue(prefs.getBoolean("prisario_window_enable", false));
        assertFalse(prefs.getBoolean("prisario_restore_trace_web", true));
        assertFalse(prefs.getBoolean("prisario_save_password", true));
        assertFalse(prefs.getBoolean("prisario_web_support_zoom", true));
        assertFalse(prefs.getBoolean("prisario_flip_top_on_off", true));
        assertTrue(AppPrefs.getInstance().getBoolean("prisario_auto_delete_apk_after_installed", false));
        assertEquals(View.GONE, main.findViewById(R.id.flip_top).getVisibility());
        // Uses contains and not equals, because the nine presses may post other codes besides
        // 1202.
        assertTrue(codes.contains(1202));
        EventBus.getDefault().unregister(this);

        // From here the stored values must reach the browser through the settings result that
        // MainActivity handles.
        returnToMain(settings);
        WebSettings web = BrowserController.getInstance().getCurrentWebView().getSettings();
        assertFalse(web.supportZoom());
        assertTrue(web.supportMultipleWindows());
        // A new MainActivity must read the orientation and the header state from the stored keys,
        // not from the old instance.
        MainActivity next = startMain();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, next.getRequestedOrientation());
        assertEquals(0, ((HomeAdapter) ((RecyclerView) next.findViewById(R.id.home_item_layout)).getAdapter()).getHeaderState());
    }

    @Test
    @Config(qualifiers = "fr")
    public void englishSwitchRecreatesSettingsInEnglishKeepingEarlierChanges() {
        SettingActivity settings = openSettings();
        assertEquals("fr", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Changed before the language switch, to prove the change survives the recreation of the
        // settings screen.
        press(settings, R.id.control_zoom);
        press(settings, R.id.use_english_language);
        assertTrue(AppPrefs.getInstance().getBoolean("key_use_english_language", false));
        // The language switch destroys the settings instance it was pressed on. A new one is then
        // the resumed SettingActivity.
        assertTrue(settings.isDestroyed());
        assertEquals("en", RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Finds the recreated settings screen among the resumed activities, because no handle to
        // it exists, and returns its result.
        for (Activity shown : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (shown instanceof SettingActivity) {
                returnToMain((SettingActivity) shown);
            }
        }
        // Zoom was turned off before the recreation, so this shows the earlier change still
        // reached the browser.
        assertFalse(BrowserController.getInstance().getCurrentWebView().getSettings().supportZoom());
    }

    @Test
    public void portraitLockReachesTheOpenBrowserOnAndOff() {
        SettingActivity settings = openSettings();
        press(settings, R.id.lock_portrait_screen);
        returnToMain(settings);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, main.getRequestedOrientation());
        menu(main, R.id.settings);
        settings = startNext(SettingActivity.class);
        press(settings, R.id.lock_portrait_screen);
        returnToMain(settings);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
    }

    @Test
    public void textSizeBrightnessToolbarAndScrollBarModesAreStoredAndShown() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.setting_text_size).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(20);
        tap(R.string.save);
        assertEquals(150, AppPreferences.getInstance().getInt("prisario_text_size_change", 0));
        assertEquals("150%", text(settings, R.id.setting_text_size_text));

        settings.findViewById(R.id.setting_brightness).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // Unchecking follow-system is what lets the manual brightness apply to the window.
        dialog.findViewById(R.id.checkbox).performClick();
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(51);
        tap(R.string.save);
        assertFalse(AppPrefs.getInstance().getBoolean("prisario_brightness_is_follow_system", true));
        assertEquals(51, AppPrefs.getInstance().getInt("prisario_brightness", 0));
        // The window brightness 0.2 is 51/255, with a tolerance of 0.001 for float rounding.
        assertEquals(0.2f, settings.getWindow().getAttributes().screenBrightness, 0.001f);

        EventBus.getDefault().register(this);
        settings.findViewById(R.id.hide_tool_bar_mode).performClick();
        // Mode rows in the popup carry their mode number as a tag, so tag 1 selects mode 1.
        popupView(settings, R.id.mode_list).findViewWithTag(1).performClick();
        assertEquals(1, AppPrefs.getInstance().getInt("prisario_hide_tool_bar_mode", 0));
        assertEquals(settings.getString(R.string.hide_tool_bar_when_scroll), text(settings, R.id.hide_tool_bar_mode_text));
        settings.findViewById(R.id.layout_scroll_bar).performClick();
        popupView(settings, R.id.mode_list).findViewWithTag(2).performClick();
        // Lets pending work finish before the scroll bar key and label are read.
        idle();
        assertEquals(2, AppPreferences.getInstance().getInt("key_scroll_bar_mode", 0));
        assertEquals(settings.getString(R.string.hide), text(settings, R.id.text_scroll_bar));
        // Each of the two mode changes posts one RefreshEvent and no MessageEvent.
        assertEquals(List.of(-1, -1), codes);
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void quickFlipScreenStoresSwitchAndModeAndSettingsShowsItsLabel() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.setting_quick_page_flip).performClick();
        QuickFlipSettingActivity flip = startNext(QuickFlipSettingActivity.class);
        assertEquals(View.GONE, flip.findViewById(R.id.quick_flip_select_mode_layout).getVisibility());
        press(flip, R.id.quick_flip_switch);
        assertEquals(View.VISIBLE, flip.findViewById(R.id.quick_flip_select_mode_layout).getVisibility());
        flip.findViewById(R.id.quick_left_layout).performClick();
        assertTrue(AppPreferences.getInstance().getBoolean("prisario_quick_page_flip_enable", false));
        assertEquals(2, AppPreferences.getInstance().getInt("prisario_quick_page_flip_index", 0));
        flip.finish();
        // The cancelled result still refreshes the label, so the label comes from the stored index
        // and not from the result code.
        shadowOf(settings).receiveResult(new Intent(settings, QuickFlipSettingActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals(settings.getString(R.string.setting_quick_left), text(settings, R.id.setting_quick_page_flip_text));
    }

    @Test
    public void nightModeScreenStoresItsChoicesAndTheScheduleIsApplied() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.day_night_mode).performClick();
        NightModeActivity night = startNext(NightModeActivity.class);
        press(night, R.id.follow_the_system);
        assertTrue(AppPrefs.getInstance().isNightFollowSystem());
        press(night, R.id.auto_on_off_night_mode);
        assertTrue(AppPrefs.getInstance().isAutoNightEnabled());
        assertFalse(AppPrefs.getInstance().isNightFollowSystem());
        assertFalse(((CompoundButton) night.findViewById(R.id.follow_the_system)).isChecked());

        Calendar now = Calendar.getInstance();
        // Current time as a minute of the day from 0 to 1439, for example 13:05 gives 785.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        night.findViewById(R.id.auto_on_day_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.time_picker);
        // The day starts two minutes from now, wrapped past midnight: minute 1439 gives 1.
        int dayOn = (minute + 2) % 1440;
        picker.setCurrentHour(dayOn / 60);
        picker.setCurrentMinute(dayOn % 60);
        tap(R.string.confirm);
        assertEquals(dayOn, AppPrefs.getInstance().getDayOnTime());
        assertEquals(BrowserUtils.formatDuration(dayOn), text(night, R.id.auto_on_day_time));

        night.findViewById(R.id.auto_on_night_layout).performClick();
        dialog = ShadowDialog.getLatestDialog();
        picker = dialog.findViewById(R.id.time_picker);
        // Adding 1439 and wrapping is minute - 1 without a negative value: minute 0 gives 1439.
        // The night started a minute ago, so night mode must be on.
        int nightOn = (minute + 1439) % 1440;
        picker.setCurrentHour(nightOn / 60);
        picker.setCurrentMinute(nightOn % 60);
        tap(R.string.confirm);
        assertEquals(nightOn, AppPrefs.getInstance().getNightOnTime());
        assertTrue(ThemeManager.getInstance().isNightMode());

        press(night, R.id.web_view_dark_switch);
        assertTrue(AppPreferences.getInstance().isWebDarkEnabled());
        night.findViewById(R.id.web_view_dark_filter_layout).performClick();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekbar)).setProgress(80);
        assertEquals(80, AppPreferences.getInstance().getFilterAlpha());
        night.finish();
        // The night screen reports RESULT_OK, which is then passed on to settings and on to main.
        assertEquals(Activity.RESULT_OK, shadowOf(night).getResultCode());
        shadowOf(settings).receiveResult(new Intent(settings, NightModeActivity.class), Activity.RESULT_OK, null);
        returnToMain(settings);
        assertEquals(View.VISIBLE, main.findViewById(R.id.web_dark_filter).getVisibility());

        // The day start has come when the scheduled check runs.
        AppPrefs.getInstance().setDayOnTime(minute);
        // Three minutes, or 180000 ms, of simulated time let the scheduled check see that the day
        // start has passed.
        idleFor(3 * 60 * 1000);
        assertFalse(ThemeManager.getInstance().isNightMode());
    }

    @Test
    public void followingTheSystemTracksItsNightModeOnlyWhileOn() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.day_night_mode).performClick();
        NightModeActivity night = startNext(NightModeActivity.class);
        press(night, R.id.follow_the_system);
        // A copy of the current configuration, so that only uiMode differs in what main receives.
        Configuration config = new Configuration(main.getResources().getConfiguration());
        config.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        main.onConfigurationChanged(config);
        assertTrue(ThemeManager.getInstance().isNightMode());
        press(night, R.id.follow_the_system);
        config.uiMode = Configuration.UI_MODE_NIGHT_NO | Configuration.UI_MODE_TYPE_NORMAL;
        main.onConfigurationChanged(config);
        assertTrue(ThemeManager.getInstance().isNightMode());
    }

    @Test
    public void clearDataNowRemembersChoicesAndClearsEachChosenItem() {
        SettingActivity settings = openSettings();
        BrowserController.getInstance().loadUrl("https://example.com/a", true);
        BrowserStore.getInstance().addHistory("A", "https://example.com/a");
        SearchHistoryItem search = new SearchHistoryItem();
        search.setUrl("red cat");
        BrowserDatabase.getInstance().addSearchHistory(search);
        CookieManager.getInstance().setCookie("https://example.com", "a=b");
        settings.findViewById(R.id.setting_clear_private_data).performClick();
        ClearDataActivity clear = startNext(ClearDataActivity.class);
        press(clear, R.id.location_access);
        press(clear, R.id.downloads);
        assertTrue(AppPrefs.getInstance().getBoolean("clear_location_access", false));
        assertTrue(AppPrefs.getInstance().getBoolean("clear_downloads", false));
        EventBus.getDefault().register(this);
        clear.findViewById(R.id.clear_data_btn).performClick();
        tap(R.string.confirm);
        EventBus.getDefault().unregister(this);
        // Clearing posts code 108 and then 102, in that order, and nothing else while registered.
        assertEquals(List.of(108, 102), codes);
        // The tab opened by the earlier loadUrl call is gone, leaving a single tab.
        assertEquals(1, BrowserController.getInstance().getTabCount());
        assertTrue(BrowserStore.getInstance().getHistories().isEmpty());
        assertTrue(BrowserDatabase.getInstance().getSearchHistoryUrls().isEmpty());
        assertNull(CookieManager.getInstance().getCookie("https://example.com"));
        assertEquals(clear.getString(R.string.clear_data_succeed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearDataWithNothingChosenOnlyTellsSo() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.setting_clear_private_data).performClick();
        ClearDataActivity clear = startNext(ClearDataActivity.class);
        for (int id : new int[]{R.id.open_tabs, R.id.browser_history, R.id.search_history, R.id.cookies, R.id.cache}) {
            press(clear, id);
        }
        Dialog before = ShadowDialog.getLatestDialog();
        clear.findViewById(R.id.clear_data_btn).performClick();
        assertEquals(clear.getString(R.string.select_empty), ShadowToast.getTextOfLatestToast());
        // Compared by identity: the latest dialog is still the one from before the click.
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void clearOnExitChoicesAreStoredMirroredAndClearedAtExit() {
        SettingActivity settings = openSettings();
        BrowserStore.getInstance().addHistory("A", "https://example.com/a");
        CompoundButton exitSwitch = settings.findViewById(R.id.clear_private_data_exit_switch);
        assertFalse(exitSwitch.isChecked());
        settings.findViewById(R.id.clear_private_data_exit_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.browser_history).performClick();
        dialog.findViewById(R.id.setting).performClick();
        idle();
        assertTrue(AppPrefs.getInstance().getBoolean("clear_user_history_on_exit", false));
        assertTrue(exitSwitch.isChecked());

        menu(main, R.id.exit);
        tap(R.string.exit_app);
        assertTrue(main.isFinishing());
        // The clearing finishes after main starts finishing, so the history is polled until it is
        // empty, not read once.
        await(() -> BrowserStore.getInstance().getHistories().isEmpty());
    }

    @Test
    public void onlyOpenTabsChosenStillTurnsTheExitSwitchOn() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.clear_private_data_exit_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.open_tabs).performClick();
        dialog.findViewById(R.id.setting).performClick();
        idle();
        assertTrue(((CompoundButton) settings.findViewById(R.id.clear_private_data_exit_switch)).isChecked());
        // Reopening shows the same dialog object, which is why the earlier reference still works.
        // Cancel must not store the cookie choice and must undo the checkbox.
        settings.findViewById(R.id.clear_private_data_exit_layout).performClick();
        dialog.findViewById(R.id.cookies).performClick();
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(AppPrefs.getInstance().getBoolean("clear_cookies_on_exit", false));
        assertFalse(((CompoundButton) dialog.findViewById(R.id.cookies)).isChecked());
    }

    @Test
    public void exitClearsCookiesOnlyWhilePasswordsAreNotSaved() {
        SettingActivity settings = openSettings();
        CookieManager.getInstance().setCookie("https://example.com", "a=b");
        settings.findViewById(R.id.clear_private_data_exit_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cookies).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.setting).performClick();
        menu(main, R.id.exit);
        tap(R.string.exit_app);
        assertNotNull(CookieManager.getInstance().getCookie("https://example.com"));
        press(settings, R.id.setting_save_password);
        // The first exit finished main, so a new one is started for the second exit.
        main = startMain();
        menu(main, R.id.exit);
        tap(R.string.exit_app);
        assertNull(CookieManager.getInstance().getCookie("https://example.com"));
    }

    @Test
    public void resetRateUpdateShareAndDefaultBrowserRows() {
        // Set before settings opens, because the default-browser row checked below is visible with
        // this manufacturer.
        ShadowBuild.setManufacturer("Xiaomi");
        SettingActivity settings = openSettings();
        // Zoom is turned off first so that the reset has a change to undo, both in the key and in
        // the switch.
        press(settings, R.id.control_zoom);
        settings.findViewById(R.id.setting_reset_default).performClick();
        tap(R.string.confirm);
        assertTrue(AppPreferences.getInstance().getBoolean("prisario_web_support_zoom", true));
        assertTrue(((CompoundButton) settings.findViewById(R.id.control_zoom)).isChecked());
        assertEquals(settings.getString(R.string.succeed), ShadowToast.getTextOfLatestToast());

        // Drops activities started earlier, so that the next read returns the intent started by
        // the rate row.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        settings.findViewById(R.id.rate_for_us).performClick();
        Intent rate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The rate intent points the market scheme at this app's own package name.
        assertEquals("market://details?id=" + settings.getPackageName(), rate.getDataString());
        settings.findViewById(R.id.share_app).performClick();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        settings.findViewById(R.id.check_for_update).performClick();
        assertEquals(settings.getString(R.string.update_latest_version), ShadowToast.getTextOfLatestToast());
        // With no newer version, the check shows a toast and keeps the update badge hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.has_update).getVisibility());

        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_default_browser_layout).getVisibility());
        settings.findViewById(R.id.setting_default_browser_layout).performClick();
        DefaultBrowserActivity browser = startNext(DefaultBrowserActivity.class);
        browser.findViewById(R.id.default_browser_action).performClick();
        assertEquals(android.provider.Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS,
                shadowOf(browser).getNextStartedActivity().getAction());
    }

    @Test
    public void finishReportsChangedSettingsAndMainActivityAppliesThem() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.setting_text_size).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(0);
        tap(R.string.save);
        returnToMain(settings);
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("PreferenceChanged", false));
        assertEquals(50, BrowserController.getInstance().getCurrentWebView().getSettings().getTextZoom());
    }

    @Test
    public void backWithoutChangesReportsNothingAndMainActivityKeepsItsSettings() {
        SettingActivity settings = openSettings();
        AppPreferences.getInstance().putBoolean("prisario_web_support_zoom", false);
        settings.onBackPressed();
        returnToMain(settings);
        // The default true is used so the check fails if the extra is missing. The extra must be
        // present and false.
        assertFalse(shadowOf(settings).getResultIntent().getBooleanExtra("PreferenceChanged", true));
        assertTrue(BrowserController.getInstance().getCurrentWebView().getSettings().supportZoom());
    }

    private static CustomWebView pageOpen() {
        // Loads in the current tab, since the flag is false, and returns that tab's web view.
        BrowserController.getInstance().loadUrl("https://example.com/a", false);
        return BrowserController.getInstance().getCurrentWebView();
    }

    /** A touch from x1 to x2 on the web view: a fling when they differ, else a tap. */
    private static void swipe(View view, float x1, float x2) {
        // Down at x1, three moves at thirds of the way 10 ms apart, then up at 31 ms, all at y
        // 100. For 20 to 300 the moves land at about 113.3, 206.7 and 300. Equal ends skip the
        // moves, which makes a tap.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 100, 0));
        for (int i = 1; x1 != x2 && i <= 3; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 3, 100, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 31, MotionEvent.ACTION_UP, x2, 100, 0));
    }

    @Test
    public void horizontalFlingGoesBackAndForwardOnlyWhileSwipeIsOn() {
        startMain();
        CustomWebView web = pageOpen();
        shadowOf(web).pushEntryToHistory("https://example.com/a");
        shadowOf(web).pushEntryToHistory("https://example.com/b");
        swipe(web, 20, 300);
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        AppPreferences.getInstance().putBoolean("prisario_side_slip_back_forward", true);
        swipe(web, 20, 300);
        swipe(web, 300, 20);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
    }

    @Test
    public void restoreLastSessionReopensTheNormalTabsOnlyWhileOn() {
        // Tabs a and b are normal tabs. Tab c is opened through openUrl with both flags true and
        // is not among the restored tabs, so only two come back, in their order.
        AppPreferences.getInstance().putBoolean("prisario_restore_trace_web", true);
        startMain();
        pageOpen();
        BrowserController.getInstance().loadUrl("https://example.com/b", true);
        BrowserController.getInstance().openUrl("https://example.com/c", true, true);
        startMain();
        BrowserController browser = BrowserController.getInstance();
        assertEquals(2, browser.getTabCount());
        assertEquals("https://example.com/a", shadowOf(browser.getTab(0)).getLastLoadedUrl());
        assertEquals("https://example.com/b", shadowOf(browser.getTab(1)).getLastLoadedUrl());
        // With the key off, a restart gives one tab showing the home page.
        AppPreferences.getInstance().putBoolean("prisario_restore_trace_web", false);
        startMain();
        assertEquals(1, BrowserController.getInstance().getTabCount());
        assertTrue(BrowserController.getInstance().getCurrentWebView().isHomePage());
    }

    @Test
    public void quickFlipPagesByVolumeKeysOrATapOnTheChosenEdge() {
        main = startMain();
        CustomWebView web = pageOpen();
        int page = main.findViewById(R.id.web_container).getHeight();
        // A zero height would make the page-sized assertions pass without any scrolling.
        assertTrue(page > 0);
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, web.getScrollY());
        AppPreferences.getInstance().putBoolean("prisario_quick_page_flip_enable", true);
        AppPreferences.getInstance().putInt("prisario_quick_page_flip_index", 1);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(page, web.getScrollY());
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(0, web.getScrollY());
        AppPreferences.getInstance().putInt("prisario_quick_page_flip_index", 3);
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        swipe(web, 5, 5);
        // Still 0 after both the mode-3 volume press and the left tap, so neither of them flipped.
        assertEquals(0, web.getScrollY());
        swipe(web, 315, 315);
        assertEquals(page, web.getScrollY());
    }

    @Test
    public void toolBarsHideWhileScrollingDownAsTheModeSays() {
        main = startMain();
        CustomWebView web = pageOpen();
        View address = main.findViewById(R.id.address_layout);
        View bottom = main.findViewById(R.id.navigation_bar);
        web.scrollTo(0, 300);
        assertEquals(View.GONE, address.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());
        AppPrefs.getInstance().putInt("prisario_hide_tool_bar_mode", 1);
        EventBus.getDefault().post(new RefreshEvent());
        assertEquals(View.VISIBLE, address.getVisibility());
        web.scrollTo(0, 600);
        assertEquals(View.GONE, bottom.getVisibility());
        web.scrollTo(0, 500);
        assertEquals(View.VISIBLE, address.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());
        AppPrefs.getInstance().putInt("prisario_hide_tool_bar_mode", 2);
        web.scrollTo(0, 900);
        assertEquals(View.VISIBLE, address.getVisibility());
    }

    @Test
    public void installedApkDownloadIsDeletedOnlyWhileOn() throws Exception {
        startMain();
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game.apk");
        Files.write(apk.toPath(), new byte[]{1});
        DownloadTask task = new DownloadTask();
        task.filePath = apk.getPath();
        task.status = DownloadTask.STATUS_FINISH;
        DownloadService.getInstance().addTask(task);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        // Makes the package manager report the downloaded file as the archive of com.example.game,
        // which ties the install broadcast to this task.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        // This install happens while the delete switch is still off. The file's survival is only
        // checked after the next broadcast.
        idle();
        AppPrefs.getInstance().putBoolean("prisario_auto_delete_apk_after_installed", true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        idle();
        assertTrue(apk.exists());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        idle();
        assertFalse(apk.exists());
        // The task list is empty, so deleting the file also removes its download task.
        assertTrue(DownloadService.getInstance().getTasks().isEmpty());
    }
}
