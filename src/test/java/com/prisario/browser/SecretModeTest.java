/*
 * Drives secret mode through the first-use guide, the PIN dialogs, the tab switcher, the settings
 * screens and reset. Each test checks the stored mode type and password, the screenshot policy,
 * whether the current tab is trackless, and the tab count. Activities started for a result are
 * built by hand from the recorded request, and their result is later fed back to the activity that
 * started them. startRequested stores that request in a field that returnResult reads, so
 * returnResult always answers the most recent startRequested. The tests show type 0 after reset, 1
 * for secret mode without a password and 2 with a PIN. In the guide and reset tests, tabs change
 * only once the starting activity receives the result.
 */
package com.prisario.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.android.ijoysoftlib.view.KevinSwitch;
import com.android.webviewlib.CustomWebView;
import com.prisario.browser.activity.MainActivity;
import com.prisario.browser.activity.SearchActivity;
import com.prisario.browser.activity.SecretGuideActivity;
import com.prisario.browser.activity.SecretSettingActivity;
import com.prisario.browser.activity.SettingActivity;
import com.prisario.browser.activity.TabManagerActivity;

import app.browser.event.OpenIncognitoTabEvent;
import app.browser.ui.BrowserController;
import app.browser.ui.SecretModeManager;
import app.browser.util.AppPrefs;
import app.dialog.VerifyPasswordDialog;
import browser.database.BrowserDatabase;
import privacy.explorer.fast.safe.browser.R;
import security.ScreenshotPolicy;
import store.BrowserStore;
import task.BackgroundTask;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SecretModeTest extends BrowserTestBase {

    private static final String PIN = "2580";
    /**
     * Set by startRequested and read by returnResult; it holds only the latest launch-for-result.
     */
    private ShadowActivity.IntentForResult request;

    /**
     * Sets the manager to mode 2 and stores PIN, so turning secret mode on or opening an incognito
     * tab asks for the PIN first.
     */
    private static void passwordMode() {
        SecretModeManager.getInstance().setMode(2);
        AppPrefs.getInstance().putString("prisario_secret_mode_password", PIN);
    }

    /**
     * Reads the stored mode type, which defaults to 0 when nothing is stored.
     */
    private static int storedType() {
        return AppPrefs.getInstance().getInt("prisario_secret_mode_type", 0);
    }

    private static CustomWebView current() {
        return BrowserController.getInstance().getCurrentWebView();
    }

    /**
     * Taps each digit button by its label, then lets 100 ms pass so the panel can handle the
     * finished entry before the test checks it.
     */
    private static void enterPin(View panel, String pin) {
        for (char digit : pin.toCharArray()) {
            clickText(panel, String.valueOf(digit));
        }
        idleFor(100);
    }

    /**
     * Opens the main menu and returns the latest dialog, which is the menu.
     */
    private static Dialog openMenu(MainActivity main) {
        main.findViewById(R.id.navigation_menu).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Takes the next activity that from started for a result, checks its class and the low 16 bits
     * of its request code, and builds it from the same intent. It is marked as not the task root,
     * as an activity started by another one would be, and the looper is idled so its start-up work
     * runs.
     */
    private <T extends Activity> T startRequested(Activity from, Class<T> type, int requestCode) {
        request = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        assertEquals(requestCode, request.requestCode & 0xffff);
        T activity = Robolectric.buildActivity(type, request.intent).setup().get();
        shadowOf(activity).setIsTaskRoot(false);
        idle();
        return activity;
    }

    /**
     * Passes the child's result code and intent back to the starting activity through the intent
     * stored in request, so it must follow the startRequested that built from.
     */
    private void returnResult(Activity to, Activity from) {
        shadowOf(to).receiveResult(request.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /**
     * Fails unless the activity set RESULT_OK, then returns its settings bundle. The bundle may
     * still be empty, as it is after backing out of the guide.
     */
    private static Bundle resultOf(Activity activity) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getBundleExtra("key_secret_mode_setting");
    }

    /**
     * The settings activity from the latest openSecretSettings, kept so a test can deliver the
     * secret settings result to it.
     */
    private SettingActivity setting;

    /**
     * Goes from the menu to settings (request 100) and then to the secret mode settings (request
     * 600), building each screen in turn.
     */
    private SecretSettingActivity openSecretSettings(MainActivity main) {
        openMenu(main).findViewById(R.id.settings).performClick();
        setting = startRequested(main, SettingActivity.class, 100);
        setting.findViewById(R.id.secret_mode_settings).performClick();
        return startRequested(setting, SecretSettingActivity.class, 600);
    }

    @Test
    public void firstUseFromMenuOpensGuideAndNoPasswordTurnsModeOn() {
        MainActivity main = startMain();
        openMenu(main).findViewById(R.id.secret).performClick();
        SecretGuideActivity guide = startRequested(main, SecretGuideActivity.class, 102);
        // Choosing no password stores type 1 and turns the screenshot policy on while still in the
        // guide.
        guide.findViewById(R.id.not_use_password).performClick();
        assertTrue(guide.isFinishing());
        assertEquals(1, storedType());
        assertTrue(ScreenshotPolicy.getInstance().isEnabled());
        assertEquals(1, resultOf(guide).getInt("key_secret_mode_type"));
        // The current tab becomes trackless only when main receives the guide's result, not when
        // the guide finishes.
        assertFalse(current().isTrackless());
        returnResult(main, guide);
        assertTrue(current().isTrackless());
        assertEquals(main.getString(R.string.secret_mode_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstIncognitoOpenSetsPinTwiceThenOpensIncognitoTab() {
        // The secret-tab action on the starting intent opens the guide with request 103 instead of
        // the menu's 102.
        MainActivity main = startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction("com.prisario.music.ACTION_SECRET_TAB_ADD"));
        SecretGuideActivity guide = startRequested(main, SecretGuideActivity.class, 103);
        guide.findViewById(R.id.set_password).performClick();
        idle();
        View panel = guide.findViewById(R.id.num_lock_panel);
        // The first PIN only moves the panel to its confirm prompt; nothing is stored until the
        // confirming entry matches.
        enterPin(panel, PIN);
        assertNotNull(findText(panel, guide.getString(R.string.please_confirm_password)));
        assertNull(AppPrefs.getInstance().getString("prisario_secret_mode_password", null));
        enterPin(panel, PIN);
        assertEquals(PIN, AppPrefs.getInstance().getString("prisario_secret_mode_password", null));
        assertEquals(2, storedType());
        assertTrue(guide.isFinishing());
        assertEquals(2, resultOf(guide).getInt("key_secret_mode_type"));
        returnResult(main, guide);
        // The returned type 2 opens a second tab, and that tab is trackless.
        assertTrue(current().isTrackless());
        assertEquals(2, BrowserController.getInstance().getTabCount());
    }

    @Test
    public void guideLeftByBackDropsThePendingIncognitoOpen() {
        MainActivity main = startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction("com.prisario.music.ACTION_SECRET_TAB_ADD"));
        SecretGuideActivity guide = startRequested(main, SecretGuideActivity.class, 103);
        // Backing out still returns RESULT_OK but with an empty bundle, so main opens no tab and
        // secret mode stays off.
        pressBack(guide);
        assertTrue(resultOf(guide).isEmpty());
        returnResult(main, guide);
        assertEquals(1, BrowserController.getInstance().getTabCount());
        assertFalse(ScreenshotPolicy.getInstance().isEnabled());

        // A later incognito request with a URL starts the guide again; once it is answered, a new
        // trackless tab loads that URL.
        EventBus.getDefault().post(new OpenIncognitoTabEvent("https://example.com/a"));
        guide = startRequested(main, SecretGuideActivity.class, 103);
        guide.findViewById(R.id.not_use_password).performClick();
        returnResult(main, guide);
        assertEquals(2, BrowserController.getInstance().getTabCount());
        assertEquals("https://example.com/a", shadowOf(current()).getLastLoadedUrl());
        assertTrue(current().isTrackless());
    }

    @Test
    public void mismatchedConfirmStoresNothingAndKeepsFirstPin() {
        MainActivity main = startMain();
        openMenu(main).findViewById(R.id.secret).performClick();
        SecretGuideActivity guide = startRequested(main, SecretGuideActivity.class, 102);
        guide.findViewById(R.id.set_password).performClick();
        idle();
        View panel = guide.findViewById(R.id.num_lock_panel);
        enterPin(panel, "1111");
        // A confirm that doesn't match shows the mismatch message, and after the 400 ms pause
        // nothing is stored and the guide stays open.
        enterPin(panel, "2222");
        assertNotNull(findText(panel, guide.getString(R.string.password_mismatch)));
        idleFor(400);
        assertEquals(0, storedType());
        assertFalse(guide.isFinishing());
        // The panel goes back to confirming the first PIN, so entering 1111 again completes setup
        // with 1111.
        enterPin(panel, "1111");
        assertEquals("1111", AppPrefs.getInstance().getString("prisario_secret_mode_password", null));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void pinDialogCancelLeavesWrongPinShakesAndClearsRightPinEnters() {
        passwordMode();
        MainActivity main = startMain();
        openMenu(main).findViewById(R.id.secret).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof VerifyPasswordDialog);
        View panel = dialog.findViewById(R.id.num_lock_panel);
        // The cancel button in the PIN panel closes the dialog and leaves secret mode off.
        clickText(panel, main.getString(R.string.cancel));
        assertFalse(dialog.isShowing());
        assertFalse(ScreenshotPolicy.getInstance().isEnabled());

        openMenu(main).findViewById(R.id.secret).performClick();
        dialog = ShadowDialog.getLatestDialog();
        panel = dialog.findViewById(R.id.num_lock_panel);
        // A wrong PIN shows the error and keeps the dialog open. After 400 ms the entry is cleared
        // and the panel shows its cancel label again.
        enterPin(panel, "1111");
        assertNotNull(findText(panel, main.getString(R.string.password_error)));
        assertTrue(dialog.isShowing());
        idleFor(400);
        assertNotNull(findText(panel, main.getString(R.string.cancel)));
        // The right PIN closes the dialog and turns secret mode on for the current tab.
        enterPin(panel, PIN);
        assertFalse(dialog.isShowing());
        assertTrue(ScreenshotPolicy.getInstance().isEnabled());
        assertTrue(current().isTrackless());
    }

    @Test
    public void passwordGatedIncognitoOpenCancelledThenVerifiedOpensOnlyNewUrl() {
        passwordMode();
        MainActivity main = startMain();
        // Cancelling the PIN for an incognito request opens no tab.
        EventBus.getDefault().post(new OpenIncognitoTabEvent("https://example.com/a"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        clickText(dialog.findViewById(R.id.num_lock_panel), main.getString(R.string.cancel));
        assertFalse(dialog.isShowing());
        assertEquals(1, BrowserController.getInstance().getTabCount());

        // The next request, once the PIN is verified, opens a single tab that loads only its own
        // URL; the cancelled URL is not carried over.
        EventBus.getDefault().post(new OpenIncognitoTabEvent("https://example.com/b"));
        enterPin(ShadowDialog.getLatestDialog().findViewById(R.id.num_lock_panel), PIN);
        assertEquals(2, BrowserController.getInstance().getTabCount());
        assertTrue(current().isTrackless());
        assertEquals("https://example.com/b", shadowOf(current()).getLastLoadedUrl());
    }

    @Test
    public void tabSwitcherAsksPinOnlyToTurnSecretModeOn() {
        passwordMode();
        MainActivity main = startMain();
        main.findViewById(R.id.navigation_tabs).performClick();
        TabManagerActivity switcher = startNext(TabManagerActivity.class);
        ViewPager pager = switcher.findViewById(R.id.tab_pager);
        // Turning secret mode on from the switcher asks for the PIN, then moves the pager to page
        // 1.
        switcher.findViewById(R.id.secret_mode_icon).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        enterPin(dialog.findViewById(R.id.num_lock_panel), PIN);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(ScreenshotPolicy.getInstance().isEnabled());
        // Turning it off asks for nothing, so the latest dialog is still the closed PIN dialog,
        // and the pager returns to page 0.
        switcher.findViewById(R.id.secret_mode_icon).performClick();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());
        assertEquals(0, pager.getCurrentItem());
        assertFalse(ScreenshotPolicy.getInstance().isEnabled());
    }

    @Test
    public void settingsPasswordOffAsksPinAndKeepsModeWithoutPassword() {
        passwordMode();
        SecretSettingActivity settings = openSecretSettings(startMain());
        KevinSwitch usePassword = settings.findViewById(R.id.use_password);
        assertTrue(usePassword.isChecked());
        // Switching the password off needs the PIN. Afterwards change password is disabled and
        // type 1 is stored.
        settings.findViewById(R.id.use_password_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        enterPin(dialog.findViewById(R.id.num_lock_panel), PIN);
        assertFalse(dialog.isShowing());
        assertFalse(usePassword.isChecked());
        assertFalse(settings.findViewById(R.id.change_password).isEnabled());
        assertEquals(1, storedType());
        // Back returns type 1 with secret mode still on, so secret mode stays active without a
        // password.
        pressBack(settings);
        Bundle result = resultOf(settings);
        assertEquals(1, result.getInt("key_secret_mode_type"));
        assertTrue(result.getBoolean("key_is_secret_on"));
    }

    @Test
    public void changePasswordChecksOldPinThenStoresNewOne() {
        passwordMode();
        SecretSettingActivity settings = openSecretSettings(startMain());
        // Change password first asks for the old PIN inside the settings screen. A wrong PIN shows
        // the error, and after 400 ms it can be entered again.
        settings.findViewById(R.id.change_password).performClick();
        idle();
        View panel = settings.findViewById(R.id.num_lock_panel);
        enterPin(panel, "1111");
        assertNotNull(findText(panel, settings.getString(R.string.password_error)));
        idleFor(400);
        enterPin(panel, PIN);
        // The new PIN is entered and then confirmed. It is stored and the password fragment is
        // removed, while the screen stays open and the type stays 2.
        enterPin(panel, "1357");
        enterPin(panel, "1357");
        idle();
        assertEquals("1357", AppPrefs.getInstance().getString("prisario_secret_mode_password", null));
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("PasswordFragment"));
        assertEquals(2, storedType());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void resetClearsSecretDataAndMainFollowsThroughCode104() throws Exception {
        // Secret mode is turned on before main starts, so its first tab is trackless from the
        // start.
        SecretModeManager.getInstance().setMode(1);
        ScreenshotPolicy.getInstance().setEnabled(true);
        MainActivity main = startMain();
        assertTrue(current().isTrackless());
        // One download id is kept for secret mode (7) and one for normal mode (8), and a page is
        // saved under the secret offline folder. This lets the test check that reset removes only
        // secret data.
        BrowserStore.getInstance().restoreSecretDownloads(Collections.singletonList(7L), true);
        BrowserStore.getInstance().restoreSecretDownloads(Collections.singletonList(8L), false);
        File secretPage = new File(main.getFilesDir(), "offline_secret/page.mht");
        secretPage.getParentFile().mkdirs();
        assertTrue(secretPage.createNewFile());

        SecretSettingActivity settings = openSecretSettings(main);
        settings.findViewById(R.id.reset_secret_mode).performClick();
        // Confirming the reset stores type 0, turns the policy off, clears the secret download ids
        // and the saved page, and disables the reset button, while id 8 stays.
        clickText(dialogView(), main.getString(R.string.confirm));
        assertEquals(0, storedType());
        assertFalse(ScreenshotPolicy.getInstance().isEnabled());
        assertNull(BookmarkHistoryTest.downloadIds(true));
        assertEquals("8", BookmarkHistoryTest.downloadIds(false));
        assertFalse(secretPage.exists());
        assertFalse(settings.findViewById(R.id.reset_secret_mode).isEnabled());
        // The open tab stays trackless until the result travels back through the settings screen.
        assertTrue(current().isTrackless());

        // Handing the secret settings result to the settings screen is enough to take the current
        // tab out of secret mode.
        pressBack(settings);
        returnResult(setting, settings);
        assertFalse(current().isTrackless());
    }

    @Test
    public void secretModeOnOpensIncognitoTabsAndKeepsSearchesOutOfHistory() {
        SecretModeManager.getInstance().setMode(1);
        ScreenshotPolicy.getInstance().setEnabled(true);
        MainActivity main = startMain();
        assertTrue(current().isTrackless());
        // Main's window carries FLAG_SECURE while secret mode is on.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        main.findViewById(R.id.address_bar).performClick();
        SearchActivity search = startNext(SearchActivity.class);
        ((EditText) search.findViewById(R.id.main_title_url)).setText("red cat");
        search.findViewById(R.id.main_icon_search).performClick();
        assertTrue(current().isTrackless());
        assertEquals("https://www.google.com/search?q=red%20cat", shadowOf(current()).getLastLoadedUrl());
        // Waits until the background executor has no running or queued task, so any history write
        // would have finished before the empty-history check.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) BackgroundTask.getExecutor();
        await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        assertTrue(BrowserDatabase.getInstance().getSearchHistoryUrls().isEmpty());
    }

    @Test
    public void menuIconToolsScreenshotAndSwitcherColoursFollowSecretMode() {
        SecretModeManager.getInstance().setMode(1);
        ScreenshotPolicy.getInstance().setEnabled(true);
        MainActivity main = startMain();
        BrowserController.getInstance().loadUrl("https://example.com/", false);
        Dialog menu = openMenu(main);
        // While secret mode is on, the menu's secret icon shows as selected and the tools dialog
        // has its screenshot item disabled.
        assertTrue(menu.findViewById(R.id.secret_icon).isSelected());
        menu.findViewById(R.id.tools).performClick();
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.screenshot).isEnabled());
        main.findViewById(R.id.navigation_tabs).performClick();
        TabManagerActivity switcher = startNext(TabManagerActivity.class);
        // The switcher toolbar takes a fixed colour in secret mode.
        assertEquals(0xFF27253B, ((ColorDrawable) switcher.findViewById(R.id.tab_manager_toolbar).getBackground()).getColor());
        switcher.onBackPressed();

        // With no password set, the menu item turns secret mode off directly with no PIN dialog,
        // and the icon and the screenshot item change to match.
        openMenu(main).findViewById(R.id.secret).performClick();
        assertFalse(ScreenshotPolicy.getInstance().isEnabled());
        BrowserController.getInstance().loadUrl("https://example.com/", false);
        menu = openMenu(main);
        assertFalse(menu.findViewById(R.id.secret_icon).isSelected());
        menu.findViewById(R.id.tools).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.screenshot).isEnabled());
    }
}
