/*
 * Exercises the tools dialog opened from the main menu, and the text-size, brightness and
 * dark-filter settings, through Robolectric with helpers borrowed from BrowserScreenTest and
 * MainMenuTest. Each page tool is reached through tool, which opens the menu, picks the tools
 * entry, clicks one item and returns the dialog left showing. Checks read the web views the
 * helpers expose, values stored in AppPreferences and AppPrefs, window attributes, toasts and
 * shadow logs. Changes made live while a dialog is open must be kept on confirm and undone on
 * cancel.
 */
package com.prisario.browser;

import static com.prisario.browser.BrowserScreenTest.loaded;
import static com.prisario.browser.BrowserScreenTest.browser;
import static com.prisario.browser.BrowserScreenTest.web;
import static com.prisario.browser.MainMenuTest.openMenu;
import static com.prisario.browser.MainMenuTest.sniff;
import static com.prisario.browser.MainMenuTest.startOnPage;
import static com.prisario.browser.MainMenuTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prisario.browser.activity.MainActivity;
import com.prisario.browser.activity.NightModeActivity;
import com.prisario.browser.activity.SettingActivity;

import app.browser.util.AppPrefs;
import prefs.AppPreferences;
import privacy.explorer.fast.safe.browser.R;
import theme.ThemeManager;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class ToolsTest extends BrowserTestBase {

    /**
     * The tools dialog must close once an item is picked; the dialog returned is the latest one,
     * which is the one the item opened if it opened any.
     */
    private static Dialog tool(MainActivity main, int item) {
        openMenu(main).findViewById(R.id.tools).performClick();
        idle();
        Dialog tools = ShadowDialog.getLatestDialog();
        tools.findViewById(item).performClick();
        idle();
        assertFalse(tools.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void translateLoadsTheTranslatorWithThePageUrlEncoded() {
        MainActivity main = startOnPage("https://example.com/a?b=c d");
        tool(main, R.id.translate);
        // The page URL is percent-encoded with the space as %20, and the target language comes
        // from the default locale; loaded gives the URL the web view was last told to load.
        assertEquals("https://translate.google.com/translate?u=https%3A%2F%2Fexample.com%2Fa%3Fb%3Dc%20d&langpair=auto|"
                + Locale.getDefault().getLanguage() + "&complete=1&hl=auto&newwindow=1&ie=UTF-8&oe=UTF-8&prev=/language_tools", loaded());
    }

    @Test
    public void pageToolsAreDisabledOnTheHomePageWhileTextSizeAndAgentStayOn() {
        MainActivity main = startMain();
        openMenu(main).findViewById(R.id.tools).performClick();
        Dialog tools = ShadowDialog.getLatestDialog();
        // With no web page loaded, all five page-dependent tools are disabled, while text size and
        // agent stay usable.
        for (int id : new int[]{R.id.translate, R.id.save_as_pdf, R.id.screenshot, R.id.find_on_page, R.id.resource_sniffer}) {
            assertFalse(tools.findViewById(id).isEnabled());
        }
        assertTrue(tools.findViewById(R.id.text_size).isEnabled());
        assertTrue(tools.findViewById(R.id.agent).isEnabled());
        // performClick calls the click listener even on a disabled view, so this reaches the
        // handler's own check, which toasts the failure and keeps the find bar hidden.
        tools.findViewById(R.id.find_on_page).performClick();
        assertEquals(main.getString(R.string.find_on_page_failed), toast());
        assertEquals(View.GONE, main.findViewById(R.id.find_on_page_layout).getVisibility());
    }

    @Test
    public void saveAsPdfHandsThePageToTheSystemPrintManager() {
        MainActivity main = startOnPage("https://example.com/");
        tool(main, R.id.save_as_pdf);
        assertNull(toast());
        // The host has no print service: the system PrintManager took the job and says so.
        assertEquals("Feature android.software.print not available", ShadowLog.getLogsForTag("PrintManager").get(0).msg);
    }

    @Test
    public void screenshotShowsTheCaptureInTheOverlayAndSaveStoresIt() {
        MainActivity main = startOnPage("https://example.com/");
        tool(main, R.id.screenshot);
        // The capture is kept on the activity and shown in the overlay; saving hides the overlay
        // at once, but the saved toast comes later, hence the await.
        assertEquals(View.VISIBLE, main.screenshotLayout.getVisibility());
        assertNotNull(main.screenshotBitmap);
        main.findViewById(R.id.screenshot_save).performClick();
        assertEquals(View.GONE, main.screenshotLayout.getVisibility());
        await(() -> main.getString(R.string.screenshot_saved).equals(toast()));
    }

    @Test
    public void textSizeSliderZoomsLiveAndIsStoredWhenTheDialogCloses() {
        MainActivity main = startOnPage("https://example.com/");
        Dialog dialog = tool(main, R.id.text_size);
        ((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(20);
        // The slider changes zoom live: progress 20 gives a text zoom of 150 and the label 150%.
        assertEquals(150, web().getSettings().getTextZoom());
        assertEquals("150%", ((TextView) dialog.findViewById(R.id.percent)).getText().toString());
        // Confirm stores the zoom under prisario_text_size_change and reloads the page exactly
        // once.
        dialog.findViewById(R.id.confirm).performClick();
        idle();
        assertEquals(150, AppPreferences.getInstance().getInt("prisario_text_size_change", 0));
        assertEquals(1, shadowOf(web()).getReloadInvocations());

        dialog = tool(main, R.id.text_size);
        // The slider reopens at the stored position 20; moving it to 0 and cancelling must put the
        // zoom back to 150 and leave the stored value unchanged.
        assertEquals(20, ((SeekBar) dialog.findViewById(R.id.seek_bar)).getProgress());
        ((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(0);
        dialog.findViewById(R.id.cancel).performClick();
        idle();
        assertEquals(150, web().getSettings().getTextZoom());
        assertEquals(150, AppPreferences.getInstance().getInt("prisario_text_size_change", 0));
    }

    @Test
    public void findOnPageOpensTheFindBarWhichCloseAndBackShut() {
        MainActivity main = startOnPage("https://example.com/");
        tool(main, R.id.find_on_page);
        View bar = main.findViewById(R.id.find_on_page_layout);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The close button and, below, back both hide the bar.
        main.findViewById(R.id.find_on_page_close).performClick();
        assertEquals(View.GONE, bar.getVisibility());

        tool(main, R.id.find_on_page);
        // Back closes the open find bar without leaving the page, as the unchanged URL shows.
        main.onBackPressed();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("https://example.com/", web().getUrl());
    }

    @Test
    public void resourceSnifferListsFoundMediaAndOpensTheChosenOneInANewTab() {
        MainActivity main = startOnPage("https://example.com/");
        tool(main, R.id.resource_sniffer);
        // With nothing sniffed, the tool only toasts that the list is empty.
        assertEquals(main.getString(R.string.resource_sniffer_empty), toast());

        sniff("https://cdn.example.com/clip.mp4");
        sniff("https://cdn.example.com/song.mp3");
        // The two recorded media URLs are listed in the order sniffed; picking index 1 opens the
        // song in a second tab and loads it.
        ListView list = ((androidx.appcompat.app.AlertDialog) tool(main, R.id.resource_sniffer)).getListView();
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        assertEquals(2, browser().getTabCount());
        assertEquals("https://cdn.example.com/song.mp3", loaded());
    }

    @Test
    public void agentSwitchesEveryTabBetweenDesktopAndMobile() {
        MainActivity main = startOnPage("https://example.com/");
        // A second tab makes the switch cover more than the active one; the mobile agent is
        // recorded from the active tab before switching.
        browser().addNewTab(false);
        String mobile = web().getSettings().getUserAgentString();
        tool(main, R.id.agent);
        assertEquals(1, AppPreferences.getInstance().getInt("prisario_web_view_agent", 0));
        for (int i = 0; i < 2; i++) {
            String agent = browser().getTab(i).getSettings().getUserAgentString();
            // Both tabs get a desktop agent with the Linux desktop marker and a wide viewport.
            assertTrue(agent, agent.contains("X11; Linux x86_64"));
            assertTrue(browser().getTab(i).getSettings().getUseWideViewPort());
        }
        openMenu(main).findViewById(R.id.tools).performClick();
        // After the switch the menu entry offers the mobile version. Its click stores 0, which is
        // read with default 1 so only a stored 0 passes, and restores the recorded agent.
        assertEquals(main.getString(R.string.mobile_version),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.agent_text)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.agent).performClick();
        assertEquals(0, AppPreferences.getInstance().getInt("prisario_web_view_agent", 1));
        assertEquals(mobile, web().getSettings().getUserAgentString());
    }

    @Test
    public void settingsTextSizeAndBrightnessCancelKeepTheStoredValues() {
        MainActivity main = startMain();
        openMenu(main).findViewById(R.id.settings).performClick();
        SettingActivity settings = startNext(SettingActivity.class);
        // Default -1 lets the later check pass whether or not a size was stored, as long as
        // cancelling changes nothing.
        int size = AppPreferences.getInstance().getInt("prisario_text_size_change", -1);
        settings.findViewById(R.id.setting_text_size).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar bar = dialog.findViewById(R.id.seekbar);
        bar.setProgress(20);
        assertEquals("150%", ((TextView) dialog.findViewById(R.id.tv_percent)).getText().toString());
        // Cancel is found by its text; reopening must show the same slider back at 10 and the
        // stored size unchanged.
        clickText(dialog.getWindow().getDecorView(), settings.getString(R.string.cancel));
        settings.findViewById(R.id.setting_text_size).performClick();
        assertEquals(10, bar.getProgress());
        assertEquals(size, AppPreferences.getInstance().getInt("prisario_text_size_change", -1));
        ShadowDialog.getLatestDialog().dismiss();

        settings.findViewById(R.id.setting_brightness).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // Unticking follow-system and setting progress 51 gives the window a brightness of 0.2
        // while the dialog is open.
        dialog.findViewById(R.id.checkbox).performClick();
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(51);
        assertEquals(0.2f, settings.getWindow().getAttributes().screenBrightness, 0.001f);
        clickText(dialog.getWindow().getDecorView(), settings.getString(R.string.cancel));
        // Cancel clears the override and stores nothing: follow-system keeps its default true and
        // no brightness value exists.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, settings.getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue(AppPrefs.getInstance().getBoolean("prisario_brightness_is_follow_system", true));
        assertEquals(-1, AppPrefs.getInstance().getInt("prisario_brightness", -1));
    }

    @Test
    public void darkFilterStrengthFromTheNightScreenDimsThePagesAtNight() {
        // Builds the main screen through a controller so it can be paused and resumed later.
        ActivityController<MainActivity> controller = BrowserScreenTest.buildMain(BrowserScreenTest.action(Intent.ACTION_MAIN));
        MainActivity main = controller.get();
        View filter = main.findViewById(R.id.web_dark_filter);
        assertEquals(View.GONE, filter.getVisibility());
        // Night mode and the web dark setting are both turned on before the night settings screen
        // opens.
        ThemeManager.getInstance().setNightMode(true);
        AppPreferences.getInstance().setWebDarkEnabled(true);
        NightModeActivity night = Robolectric.buildActivity(NightModeActivity.class).setup().get();
        night.findViewById(R.id.web_view_dark_filter_layout).performClick();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekbar)).setProgress(50);
        // Progress 50 shows as alpha 0.3 on the dialog's preview view.
        assertEquals(0.3f, ShadowDialog.getLatestDialog().findViewById(R.id.filter_view).getAlpha(), 0.001f);
        // The main screen picks up the strength on resume, so the filter becomes visible with the
        // same alpha 0.3.
        controller.pause().resume();
        assertEquals(View.VISIBLE, filter.getVisibility());
        assertEquals(0.3f, filter.getAlpha(), 0.001f);
    }
}
