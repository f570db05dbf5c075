/*
 * Checks app start: the splash path from the launcher to MainActivity, launch counting and stored
 * start state, the upgrade migration of the orientation setting, and the forwarding path a
 * non-root WelcomeActivity takes.
 */
package com.prisario.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.prisario.browser.activity.App;
import com.prisario.browser.activity.MainActivity;
import com.prisario.browser.activity.WelcomeActivity;

import app.browser.util.AppPrefs;
import browser.database.DataVersionMigrator;
import common.AppHolder;
import prefs.AppPreferences;
import privacy.explorer.fast.safe.browser.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartupTest extends BrowserTestBase {

    @Test
    public void launcherOpensMainActivityAfterSplashAndStartDialog() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(AppHolder.getInstance().isStarted());
        // After 1600 ms of scheduled time the splash has handed over: MainActivity is started, the
        // welcome screen is finishing and the home layout is visible.
        idleFor(1600);
        MainActivity main = startNext(MainActivity.class);
        assertTrue(welcome.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_item_layout).getVisibility());
    }

    @Test
    public void appCountsLaunchesAndMarksLaunchState() {
        // When the test body starts, one launch is already counted, -1 is stored as the launch
        // state and version code 261 is recorded; resetAppState then counts a second launch.
        assertEquals(1, AppPrefs.getInstance().getInt("key_open_app_count", 0));
        assertEquals(-1, AppPreferences.getInstance().getInt("prisario_launch_state", 0));
        assertEquals(261, AppPrefs.getInstance().getInt("prisario_version_code", 0));
        App.resetAppState();
        assertEquals(2, AppPrefs.getInstance().getInt("key_open_app_count", 0));
    }

    @Test
    public void upgradeFromOldVersionResetsLandscapeOrientation() {
        // A stored version of 140 with orientation mode 2 migrates to mode 0 and version 261; the
        // -1 default tells a missing key apart from the reset value 0.
        AppPrefs.getInstance().putInt("prisario_version_code", 140);
        AppPrefs.getInstance().putInt("screen_orientation_mode", 2);
        DataVersionMigrator.migrate();
        assertEquals(0, AppPrefs.getInstance().getInt("screen_orientation_mode", -1));
        assertEquals(261, AppPrefs.getInstance().getInt("prisario_version_code", 0));
    }

    @Test
    public void welcomeThatIsNotTaskRootGoesStraightToMain() {
        AppHolder.getInstance().setStarted(true);
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.com/a")));
        // Not being task root, the welcome screen forwards the VIEW intent's URL straight to
        // MainActivity and finishes.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.create();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://example.com/a", next.getDataString());
        assertTrue(controller.get().isFinishing());
    }
}
