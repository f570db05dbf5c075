/*
 * Exercises launcher shortcuts and notifications under Robolectric. It covers the dynamic
 * shortcuts published at startup, a pinned shortcut made from the menu, the persistent
 * notification screen, and how the clear-data screen affects notifications. Shortcut launches go
 * through launch, which drives WelcomeActivity as a non-root task so it forwards to MainActivity.
 * Notifications are read from the shadow NotificationManager by id, with 1001 as the persistent
 * one, and PendingIntents are unwrapped with opened to check which activity they target. One test
 * runs a local HTTP server so the icon fetch for a pinned shortcut can be counted.
 */
package com.prisario.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.view.View;
import android.widget.EditText;

import com.prisario.browser.activity.App;
import com.prisario.browser.activity.BookmarkActivity;
import com.prisario.browser.activity.ClearDataActivity;
import com.prisario.browser.activity.MainActivity;
import com.prisario.browser.activity.NotificationActivity;
import com.prisario.browser.activity.SearchActivity;
import com.prisario.browser.activity.SecretGuideActivity;
import com.prisario.browser.activity.SettingActivity;
import com.prisario.browser.activity.WeatherActivity;
import com.prisario.browser.activity.WelcomeActivity;
import com.sun.net.httpserver.HttpServer;

import app.browser.ui.BrowserController;
import app.browser.util.AppPrefs;
import download.DownloadTask;
import download.NotificationHelper;
import privacy.explorer.fast.safe.browser.R;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class ShortcutNotificationTest extends BrowserTestBase {

    /**
     * Application context Robolectric creates for each test; every system service here is looked
     * up on it.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Shadow of the system NotificationManager, used to read posted notifications by id and to
     * count them.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The activity a PendingIntent of the notification opens. */
    private static Intent opened(android.app.PendingIntent intent) {
        // getSavedIntent returns the Intent the PendingIntent was created with, so its component
        // and action can be compared directly.
        return shadowOf(intent).getSavedIntent();
    }

    /** Starts a launcher shortcut's intent as the launcher does once the app runs, up to MainActivity. */
    private static MainActivity launch(Intent intent) {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, intent);
        // Marking the welcome activity as not the task root before create sends it down the
        // forwarding path, so the next started activity must be MainActivity; that intent is then
        // started with startMain.
        shadowOf(welcome.get()).setIsTaskRoot(false);
        welcome.create();
        Intent next = shadowOf(welcome.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return startMain(next);
    }

    @Test
    public void dynamicShortcutsArePublishedAtStartRebuiltOnConfigurationChangeAndEachDoesItsAction() {
        // Running WelcomeActivity through setup performs the app start that publishes the four
        // dynamic shortcuts.
        Robolectric.buildActivity(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        ShortcutManager manager = app().getSystemService(ShortcutManager.class);
        List<ShortcutInfo> shortcuts = manager.getDynamicShortcuts();
        assertEquals(4, shortcuts.size());
        // Removing them all and then sending App a configuration change, built from a copy of the
        // current configuration, shows the shortcuts are rebuilt there: four again.
        manager.removeAllDynamicShortcuts();
        ((App) app()).onConfigurationChanged(new Configuration(app().getResources().getConfiguration()));
        assertEquals(4, manager.getDynamicShortcuts().size());

        // Iterates the ShortcutInfo list captured before removal; each entry keeps its id and
        // intent, so it can still be launched.
        for (ShortcutInfo shortcut : shortcuts) {
            // Clears queued start requests so getNextStartedActivity below sees only what this
            // launch triggered, not leftovers from earlier iterations.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            MainActivity main = launch(shortcut.getIntent());
            Intent next = shadowOf(main).getNextStartedActivity();
            // Each shortcut id maps to one effect: a second tab, or the search, secret guide or
            // bookmark screen started next.
            switch (shortcut.getId()) {
                case "shortcut_new_tab":
                    assertEquals(2, BrowserController.getInstance().getTabCount());
                    break;
                case "shortcut_search":
                    assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
                    break;
                case "shortcut_new_secret_tab":
                    assertEquals(SecretGuideActivity.class.getName(), next.getComponent().getClassName());
                    break;
                // The default branch asserts the id, so an unexpected shortcut id fails instead of
                // passing silently.
                default:
                    assertEquals("shortcut_bookmark", shortcut.getId());
                    assertEquals(BookmarkActivity.class.getName(), next.getComponent().getClassName());
            }
        }
    }

    @Test
    public void pageAddedToHomeScreenFromTheMenuGetsAPinnedShortcutThatOpensIt() throws Exception {
        AtomicInteger iconRequests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back to build the page URL. Only
        // /favicon.ico is served, answering a 16 by 16 PNG and counting each request.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/favicon.ico", exchange -> {
            iconRequests.incrementAndGet();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
            // The content length is the exact PNG size, so the client gets the whole image before
            // the exchange is closed.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
        try {
            MainActivity main = startMain();
            BrowserController.getInstance().loadUrl(url, false);
            SettingsTest.menu(main, R.id.add_to_home_screen);
            // The name dialog is polled for because it shows only after work the test cannot wait
            // on directly; by then exactly one icon request has been made.
            await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.home_screen_name) != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(1, iconRequests.get());
            EditText name = dialog.findViewById(R.id.home_screen_name);
            // A name of only spaces is rejected with the invalid-title toast, and only the later
            // valid name pins a shortcut.
            name.setText("  ");
            SettingsTest.tap(R.string.confirm);
            assertEquals(main.getString(R.string.title_invalid), ShadowToast.getTextOfLatestToast());
            name.setText("Weather Forecast");
            SettingsTest.tap(R.string.confirm);

            // The pinned shortcut's id is the page URL. Its short label is the name cut to ten
            // characters: "Weather Forecast", 16 characters, becomes "Weather Fo". Its intent
            // carries the URL in the web_browser_shortcut extra.
            List<ShortcutInfo> pinned = app().getSystemService(ShortcutManager.class).getPinnedShortcuts();
            assertEquals(1, pinned.size());
            assertEquals(url, pinned.get(0).getId());
            assertEquals("Weather Fo", pinned.get(0).getShortLabel().toString());
            Intent open = pinned.get(0).getIntent();
            assertEquals(url, open.getStringExtra("web_browser_shortcut"));
            // Starting MainActivity with that intent loads the URL in the current web view.
            startMain(open);
            assertEquals(url, shadowOf(BrowserController.getInstance().getCurrentWebView()).getLastLoadedUrl());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server thread and port
            // open.
            server.stop(0);
        }
    }

    @Test
    public void homePageCannotBeAddedToTheHomeScreen() {
        // On the home page the add-to-home-screen item shows the failure toast and pins nothing.
        MainActivity main = startMain();
        SettingsTest.menu(main, R.id.add_to_home_screen);
        assertEquals(main.getString(R.string.add_to_home_screen_faild), ShadowToast.getTextOfLatestToast());
        assertTrue(app().getSystemService(ShortcutManager.class).getPinnedShortcuts().isEmpty());
    }

    @Test
    public void notificationScreenTurnsThePersistentNotificationOnOffAndPicksItsType() {
        // No persistent notification exists before the switch is turned on.
        assertNull(notifications().getNotification(1001));
        MainActivity main = startMain();
        SettingsTest.menu(main, R.id.settings);
        SettingActivity settings = startNext(SettingActivity.class);
        settings.findViewById(R.id.notification_search_bar).performClick();
        NotificationActivity screen = startNext(NotificationActivity.class);

        // Turning the switch on stores the preference and reveals the type choices. It also posts
        // notification 1001 with small icon ic_notification, a body that opens WeatherActivity,
        // and a first action that opens NotificationActivity.
        SettingsTest.press(screen, R.id.notification_on_off);
        assertTrue(AppPrefs.getInstance().getBoolean("prisario_notification_on_off", false));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.notification_type_layout).getVisibility());
        Notification weather = notifications().getNotification(1001);
        assertEquals(R.drawable.ic_notification, weather.getSmallIcon().getResId());
        assertEquals(WeatherActivity.class.getName(), opened(weather.contentIntent).getComponent().getClassName());
        assertEquals(NotificationActivity.class.getName(), opened(weather.actions[0].actionIntent).getComponent().getClassName());

        // Choosing the search type stores type 1 and reposts 1001 with a body that opens
        // SearchActivity under ACTION_SEARCH.
        screen.findViewById(R.id.notification_search).performClick();
        assertEquals(1, AppPrefs.getInstance().getInt("prisario_notification_type", 0));
        Intent search = opened(notifications().getNotification(1001).contentIntent);
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(NotificationHelper.ACTION_SEARCH, search.getAction());

        // Turning the switch off cancels 1001 and hides the type choices again.
        SettingsTest.press(screen, R.id.notification_on_off);
        assertNull(notifications().getNotification(1001));
        assertEquals(View.GONE, screen.findViewById(R.id.notification_type_layout).getVisibility());
    }

    @Test
    public void clearingDownloadsRemovesOnlyTheDownloadNotifications() {
        // The preference is set before show so the persistent notification is posted; a finished
        // download adds a second notification, two in all.
        AppPrefs.getInstance().putBoolean("prisario_notification_on_off", true);
        NotificationHelper.getInstance().show();
        DownloadTask task = new DownloadTask();
        task.name = "https://example.com/a.zip";
        task.fileName = "a.zip";
        NotificationHelper.getInstance().notifyDownloadFinished(task);
        assertEquals(2, notifications().size());

        MainActivity main = startMain();
        SettingsTest.menu(main, R.id.settings);
        startNext(SettingActivity.class).findViewById(R.id.setting_clear_private_data).performClick();
        ClearDataActivity clear = startNext(ClearDataActivity.class);
        // Presses each of the six data options, downloads among them, before clearing and
        // confirming.
        for (int id : new int[]{R.id.open_tabs, R.id.browser_history, R.id.search_history, R.id.cookies, R.id.cache, R.id.downloads}) {
            SettingsTest.press(clear, id);
        }
        clear.findViewById(R.id.clear_data_btn).performClick();
        SettingsTest.tap(R.string.confirm);
        // Only the download notification is removed; the persistent one, 1001, stays.
        assertEquals(1, notifications().size());
        assertNotNull(notifications().getNotification(1001));
    }
}
