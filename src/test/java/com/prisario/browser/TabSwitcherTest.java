/*
 * Drives the tab switcher, TabManagerActivity, opened from MainActivity's tabs button. It covers
 * deck cards, closing tabs by button, swipe and close-all, the secret page with its guide,
 * settings and empty-deck auto-close, the view-as dialog, thumbnail files, rotation and leaving.
 * openSwitcher stores the started activity and its TabManagerFragment in fields that deck reads,
 * so they must be set again after any reopen or recreation. Page 0 holds normal tabs and page 1
 * secret ones, as the pagerItem and isTrackless checks show. Tabs are read and added through the
 * BrowserController singleton.
 */
package com.prisario.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.webviewlib.CustomWebView;
import com.prisario.browser.activity.MainActivity;
import com.prisario.browser.activity.SecretGuideActivity;
import com.prisario.browser.activity.SecretSettingActivity;
import com.prisario.browser.activity.TabManagerActivity;
import com.prisario.stackview.views.DeckChildView;
import com.prisario.stackview.views.DeckView;

import app.browser.fragment.TabManagerFragment;
import app.browser.ui.BrowserController;
import app.browser.ui.SecretModeManager;
import app.browser.util.AppPrefs;
import image.cache.ThumbnailCache;
import privacy.explorer.fast.safe.browser.R;
import security.ScreenshotPolicy;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class TabSwitcherTest extends BrowserTestBase {

    /**
     * Reassigned on each openSwitcher call, and by hand after the activity is recreated.
     */
    private TabManagerActivity switcher;
    private TabManagerFragment manager;

    @Before
    public void viewAsDialogAlreadySeen() {
        AppPrefs.getInstance().putBoolean("key_tab_view_as_dialog", false);
    }

    private void openSwitcher(MainActivity main) {
        main.findViewById(R.id.navigation_tabs).performClick();
        switcher = startNext(TabManagerActivity.class);
        // The fragment is found by its tag, which has to match the tag the activity adds it under.
        manager = (TabManagerFragment) switcher.getSupportFragmentManager().findFragmentByTag("TabManagerFragment");
    }

    /**
     * Page 0 is the normal deck and page 1 the secret one; each deck's task view map keys a card
     * by its tab's web view.
     */
    private DeckView deck(int page) {
        return manager.getTabFragment(page).getView().findViewById(R.id.deck_view);
    }

    private static CustomWebView current() {
        return BrowserController.getInstance().getCurrentWebView();
    }

    private static int pagerItem(Activity switcher) {
        return ((androidx.viewpager.widget.ViewPager) switcher.findViewById(R.id.tab_pager)).getCurrentItem();
    }

    @Test
    public void cardsShowTabsInChosenModeAndTapSwitchesToTab() {
        // Grid mode is stored before start so the deck opens in it.
        AppPrefs.getInstance().putInt("key_tab_view_as", DeckView.MODE_GRID);
        MainActivity main = startMain();
        CustomWebView first = current();
        CustomWebView second = BrowserController.getInstance().addNewTab(false);
        openSwitcher(main);
        DeckView deck = deck(0);
        assertEquals(DeckView.MODE_GRID, deck.getViewMode());
        assertEquals(2, deck.getTaskViewMap().size());
        // Only the second tab's card is marked selected; tapping the first card's content makes
        // that tab current and finishes the switcher.
        assertTrue(deck.getTaskViewMap().get(second).getChildAt(0).isSelected());
        DeckChildView card = deck.getTaskViewMap().get(first);
        assertEquals(main.getString(R.string.new_tab), ((TextView) card.findViewById(R.id.tab_title)).getText().toString());
        card.getChildAt(0).performClick();
        assertSame(first, current());
        assertTrue(switcher.isFinishing());
    }

    @Test
    public void closeCardThenNewTabClosesSwitcher() {
        MainActivity main = startMain();
        CustomWebView first = current();
        BrowserController.getInstance().loadUrl("https://example.com/", true);
        openSwitcher(main);
        DeckView deck = deck(0);
        // Closing a card closes its tab at once and keeps the switcher open. The add button, after
        // 100 ms of idling, opens a normal home-page tab and finishes the switcher.
        deck.getTaskViewMap().get(first).findViewById(R.id.tab_close).performClick();
        assertEquals(1, BrowserController.getInstance().getTabCount());
        assertEquals(1, deck.getTaskViewMap().size());
        assertFalse(switcher.isFinishing());
        switcher.findViewById(R.id.add).performClick();
        idleFor(100);
        assertEquals(2, BrowserController.getInstance().getTabCount());
        assertTrue(current().isHomePage());
        assertFalse(current().isTrackless());
        assertTrue(switcher.isFinishing());
    }

    @Test
    public void closeAllAsksFirstThenLeavesOneNewTab() {
        MainActivity main = startMain();
        BrowserController.getInstance().addNewTab(false);
        BrowserController.getInstance().addNewTab(false);
        openSwitcher(main);
        switcher.findViewById(R.id.close_all).performClick();
        // close_all only asks first: all three tabs stay until confirm is clicked, which leaves
        // one tab and finishes the switcher.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(3, BrowserController.getInstance().getTabCount());
        clickText(confirm.getWindow().getDecorView(), main.getString(R.string.confirm));
        assertFalse(confirm.isShowing());
        assertEquals(1, BrowserController.getInstance().getTabCount());
        assertTrue(switcher.isFinishing());
    }

    @Test
    public void swipedCardClosesItsTabShortSwipeKeepsIt() {
        MainActivity main = startMain();
        CustomWebView first = current();
        BrowserController.getInstance().addNewTab(false);
        openSwitcher(main);
        DeckChildView card = deck(0).getTaskViewMap().get(first);
        // The card must be laid out because swipe distances are fractions of its width: one sixth
        // keeps the tab, one half closes it and removes its card.
        assertTrue(card.getWidth() > 0);
        swipe(card, card.getWidth() / 6f);
        assertEquals(2, BrowserController.getInstance().getTabCount());
        swipe(card, card.getWidth() / 2f);
        assertEquals(1, BrowserController.getInstance().getTabCount());
        assertFalse(deck(0).getTaskViewMap().containsKey(first));
    }

    /**
     * Sends DOWN at x=10, three MOVE events at thirds of the distance 10 ms apart, and UP at the
     * full distance. With a distance of 100, x runs 10, 43.3, 76.7, 110, 110. Idling 300 ms lets
     * work posted after release run before the caller checks.
     */
    private static void swipe(View card, float distance) {
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 3; i++) {
            card.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + distance * i / 3, 10, 0));
        }
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 10 + distance, 10, 0));
        idleFor(300);
    }

    @Test
    public void secretSwitchOpensGuideFirstThenTogglesDirectly() {
        MainActivity main = startMain();
        openSwitcher(main);
        switcher.findViewById(R.id.secret_mode_icon).performClick();
        // With no secret mode set, the icon starts the guide for a result instead of switching
        // pages.
        ShadowActivity.IntentForResult request = shadowOf(switcher).getNextStartedActivityForResult();
        assertEquals(SecretGuideActivity.class.getName(), request.intent.getComponent().getClassName());
        // Masking keeps the low 16 bits, so the check still sees 500 when higher bits are set on a
        // request routed through a fragment.
        assertEquals(500, request.requestCode & 0xffff);
        SecretGuideActivity guide = Robolectric.buildActivity(SecretGuideActivity.class, request.intent).setup().get();
        guide.findViewById(R.id.not_use_password).performClick();
        // The guide's result is handed to the switcher by hand. After idling, the pager is on page
        // 1 and ScreenshotPolicy reports enabled. A second click switches back to page 0 directly,
        // turns the policy off and keeps the switcher open.
        shadowOf(switcher).receiveResult(request.intent, shadowOf(guide).getResultCode(), shadowOf(guide).getResultIntent());
        idle();
        assertEquals(1, pagerItem(switcher));
        assertTrue(ScreenshotPolicy.getInstance().isEnabled());
        switcher.findViewById(R.id.secret_mode_icon).performClick();
        assertEquals(0, pagerItem(switcher));
        assertFalse(ScreenshotPolicy.getInstance().isEnabled());
        assertFalse(switcher.isFinishing());
    }

    @Test
    public void secretSettingsResetFromMenuReturnsToNormalDeckAndGuide() {
        // With mode 1 set beforehand, the icon switches straight to page 1 and the new trackless
        // tab is current.
        SecretModeManager.getInstance().setMode(1);
        MainActivity main = startMain();
        CustomWebView trackless = BrowserController.getInstance().addNewTab(true);
        openSwitcher(main);
        switcher.findViewById(R.id.secret_mode_icon).performClick();
        assertEquals(1, pagerItem(switcher));
        assertSame(trackless, current());
        ((Toolbar) switcher.findViewById(R.id.tab_manager_toolbar)).getMenu().performIdentifierAction(R.id.secret_mode_settings, 0);
        ShadowActivity.IntentForResult request = shadowOf(switcher).getNextStartedActivityForResult();
        assertEquals(500, request.requestCode & 0xffff);
        SecretSettingActivity settings = Robolectric.buildActivity(SecretSettingActivity.class, request.intent).setup().get();
        shadowOf(settings).setIsTaskRoot(false);
        settings.findViewById(R.id.reset_secret_mode).performClick();
        clickText(dialogView(), main.getString(R.string.confirm));
        pressBack(settings);
        shadowOf(switcher).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle();
        // After the reset the pager returns to page 0 with a normal tab current, and the icon
        // starts the guide again.
        assertEquals(0, pagerItem(switcher));
        assertFalse(current().isTrackless());
        switcher.findViewById(R.id.secret_mode_icon).performClick();
        assertEquals(SecretGuideActivity.class.getName(),
                shadowOf(switcher).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void emptyIncognitoDeckCountsDownAndClosesAfterFiveSeconds() {
        SecretModeManager.getInstance().setMode(1);
        MainActivity main = startMain();
        openSwitcher(main);
        switcher.findViewById(R.id.secret_mode_icon).performClick();
        // Page 1 holds no tab, so its empty view shows and the toolbar is hidden.
        View trackless = manager.getTabFragment(1).getView();
        assertEquals(View.VISIBLE, trackless.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, switcher.findViewById(R.id.tab_manager_toolbar).getVisibility());
        // The empty secret deck closes after five seconds. After 1100 ms the hint reads 4 s and
        // the switcher is still open. At 5100 ms in all it has finished, with the policy off and a
        // normal tab current.
        idleFor(1100);
        assertEquals("Incognito closes in 4 s", ((TextView) trackless.findViewById(R.id.empty_hint)).getText().toString());
        assertFalse(switcher.isFinishing());
        idleFor(4000);
        assertTrue(switcher.isFinishing());
        assertFalse(ScreenshotPolicy.getInstance().isEnabled());
        assertFalse(current().isTrackless());
    }

    @Test
    public void switcherDestroyedBeforeAutoCloseLeavesSecretModeOn() {
        SecretModeManager.getInstance().setMode(1);
        MainActivity main = startMain();
        main.findViewById(R.id.navigation_tabs).performClick();
        // Built with its own controller so the switcher can be destroyed before the five-second
        // close; 5100 ms later the policy is still enabled, so secret mode was not turned off.
        ActivityController<TabManagerActivity> controller = Robolectric.buildActivity(TabManagerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        controller.get().findViewById(R.id.secret_mode_icon).performClick();
        controller.pause().stop().destroy();
        idleFor(5100);
        assertTrue(ScreenshotPolicy.getInstance().isEnabled());
    }

    @Test
    public void viewAsDialogChangesModeAndDecksFollow() {
        MainActivity main = startMain();
        openSwitcher(main);
        assertEquals(DeckView.MODE_STACK, deck(0).getViewMode());
        Toolbar toolbar = switcher.findViewById(R.id.tab_manager_toolbar);
        // Stack is the default mode; choosing list and then done stores MODE_LIST, and both decks
        // switch to it.
        toolbar.getMenu().performIdentifierAction(R.id.view_as, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.list_layout).performClick();
        dialog.findViewById(R.id.done).performClick();
        assertEquals(DeckView.MODE_LIST, AppPrefs.getInstance().getInt("key_tab_view_as", -1));
        assertEquals(DeckView.MODE_LIST, deck(0).getViewMode());
        assertEquals(DeckView.MODE_LIST, deck(1).getViewMode());
    }

    @Test
    public void firstOpenShowsViewAsOnceAndCancelKeepsMode() {
        // With the dialog flag on, the first open shows view-as. Grid then cancel stores nothing,
        // the -1 default showing the key is still absent, and the deck stays in stack mode.
        // Reopening shows no new dialog, so the latest dialog is still the same instance.
        AppPrefs.getInstance().putBoolean("key_tab_view_as_dialog", true);
        MainActivity main = startMain();
        openSwitcher(main);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.gird_layout).performClick();
        dialog.findViewById(R.id.cancel).performClick();
        assertEquals(-1, AppPrefs.getInstance().getInt("key_tab_view_as", -1));
        assertEquals(DeckView.MODE_STACK, deck(0).getViewMode());
        switcher.onBackPressed();
        openSwitcher(main);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void homePageThumbnailIsSavedAndReadBackFromFile() throws Exception {
        MainActivity main = startMain();
        // The file is deleted first so its appearance proves a fresh save; the current card's
        // image is then polled until it shows a bitmap.
        File saved = new File(ThumbnailCache.thumbnailDir + main.getPackageName() + "/HomePageThumbnailPort.prisario");
        saved.delete();
        openSwitcher(main);
        await(saved::exists);
        ImageView thumbnail = deck(0).getTaskViewMap().get(current()).findViewById(R.id.tab_thumbnail);
        await(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
        switcher.onBackPressed();

        File error = new File(ThumbnailCache.thumbnailDir + main.getPackageName() + "/ErrorPageThumbnailPort.prisario");
        // An 8 by 6 PNG is written as the error-page thumbnail, and the current tab is marked as
        // failed, not home. The cache then loads that file, and a width of 8 proves the bitmap
        // came from it.
        try (FileOutputStream out = new FileOutputStream(error)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        current().setHomePage(false);
        current().setLoadFailed(true);
        openSwitcher(main);
        await(() -> ThumbnailCache.getInstance().getThumbnail("error_page") != null);
        assertEquals(8, ThumbnailCache.getInstance().getThumbnail("error_page").getWidth());
        error.delete();
    }

    @Test
    public void rotatedSwitcherKeepsDecksAndSavesLandscapeThumbnail() {
        MainActivity main = startMain();
        BrowserController.getInstance().addNewTab(false);
        main.findViewById(R.id.navigation_tabs).performClick();
        ActivityController<TabManagerActivity> controller = Robolectric.buildActivity(TabManagerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        File land = new File(ThumbnailCache.thumbnailDir + main.getPackageName() + "/HomePageThumbnailLand.prisario");
        land.delete();
        // Switching qualifiers to landscape and passing the configuration change may recreate the
        // activity, so switcher and manager are read again. Both cards remain, and the landscape
        // thumbnail file is written.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(main.getResources().getConfiguration());
        idle();
        switcher = controller.get();
        manager = (TabManagerFragment) switcher.getSupportFragmentManager().findFragmentByTag("TabManagerFragment");
        assertEquals(2, deck(0).getTaskViewMap().size());
        await(land::exists);
        switcher.onBackPressed();
        assertTrue(switcher.isFinishing());
    }

    @Test
    public void backAndToolbarArrowCloseSwitcher() {
        MainActivity main = startMain();
        openSwitcher(main);
        switcher.onBackPressed();
        assertTrue(switcher.isFinishing());
        openSwitcher(main);
        Toolbar toolbar = switcher.findViewById(R.id.tab_manager_toolbar);
        // Clicks each ImageButton child of the toolbar, which covers its navigation arrow; this
        // finishes the switcher while a current tab still exists.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(switcher.isFinishing());
        assertNotNull(current());
    }
}
