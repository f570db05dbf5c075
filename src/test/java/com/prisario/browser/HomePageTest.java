/*
 * Robolectric tests of the home-page tile grid in MainActivity, from a fresh install's twelve
 * tiles through taps, the long-press popup menu, the add dialog and the separate edit screen. Each
 * test starts the main activity and gets the grid through grid(), which awaits a condition that
 * the adapter holds the expected count with no pending updates and at least one laid-out child. It
 * then acts on tiles by adapter position. Outcomes are checked on screen, in BrowserDatabase's
 * stored home pages through storedUrls(), and on the current web view through lastLoaded().
 * Position 0 and the last position are not pages, so page tile n matches stored item n−1, as tests
 * 123, 193 and 208 rely on.
 */
package com.prisario.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.webviewlib.CustomWebView;
import com.prisario.browser.activity.AddCityActivity;
import com.prisario.browser.activity.HomeItemEditActivity;
import com.prisario.browser.activity.MainActivity;
import com.prisario.browser.activity.SecretGuideActivity;

import app.browser.adapter.HomeAdapter;
import app.browser.ui.BrowserController;
import app.browser.ui.SecretModeManager;
import app.browser.util.ItemTouchAdapter;
import app.dialog.VerifyPasswordDialog;
import browser.database.BrowserDatabase;
import event.MessageEvent;
import model.HomeItem;
import prefs.AppPreferences;
import privacy.explorer.fast.safe.browser.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomePageTest extends BrowserTestBase {

    /**
     * Because the condition requires a matching count and at least one child, callers can use
     * tile() straight away. After an add or remove, passing the new count (11 or 13) makes the
     * caller wait until the grid reflects the change rather than reading stale holders.
     */
    private static RecyclerView grid(Activity main, int count) {
        RecyclerView grid = main.findViewById(R.id.home_item_layout);
        await(() -> grid.getAdapter().getItemCount() == count && !grid.hasPendingAdapterUpdates()
                && grid.getChildCount() > 0);
        return grid;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position with no bound holder, so this
     * throws if the position has not been laid out yet.
     */
    private static View tile(RecyclerView grid, int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(RecyclerView grid, int position) {
        return ((TextView) tile(grid, position).findViewById(R.id.item_title)).getText().toString();
    }

    /**
     * Long-pressing shows a PopupWindow, and the item is looked up in the application shadow's
     * latest popup. In these tests text_0 opens a new tab, text_1 opens incognito, text_2 removes,
     * text_3 opens the edit screen and text_4 picks an icon. idle() runs work posted by the click
     * before the caller checks results.
     */
    private static void menu(RecyclerView grid, int position, int item) {
        tile(grid, position).performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(item).performClick();
        idle();
    }

    /**
     * Reads the shadow of whichever tab is current at the moment of the call, so after a new tab
     * opens it reports that tab's last loadUrl.
     */
    private static String lastLoaded() {
        return shadowOf(BrowserController.getInstance().getCurrentWebView()).getLastLoadedUrl();
    }

    /**
     * Reads persisted order straight from the database, independent of what the grid currently
     * shows.
     */
    private static List<String> storedUrls() {
        List<String> urls = new ArrayList<>();
        for (HomeItem item : BrowserDatabase.getInstance().getHomePages()) {
            urls.add(item.getUrl());
        }
        return urls;
    }

    /**
     * With the text-size preference at 150, titles are scaled from a 14sp base: 14 × 150 / 100 =
     * 21sp. View type 2 is the first tile and type 4 is the last one.
     */
    @Test
    public void newInstallShowsDefaultTilesWithTheirIconsAtChosenTextSize() {
        AppPreferences.getInstance().putInt("prisario_text_size_change", 150);
        MainActivity main = startMain();
        RecyclerView grid = grid(main, 12);
        HomeAdapter adapter = (HomeAdapter) grid.getAdapter();
        assertEquals(2, adapter.getItemViewType(0));
        assertEquals(4, adapter.getItemViewType(11));
        assertEquals("Facebook", title(grid, 1));
        assertEquals("Gmail", title(grid, 10));
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        TextView title = tile(grid, 1).findViewById(R.id.item_title);
        // applyDimension converts sp to pixels with the test display metrics, so the comparison
        // holds under any screen density.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 21, main.getResources().getDisplayMetrics());
        assertEquals(px, title.getTextSize(), 0.01f);
        ImageView icon = tile(grid, 2).findViewById(R.id.item_icon);
        await(() -> icon.getDrawable() != null);
        // Tile 2 has an icon drawable, so its short-title text stays empty.
        assertEquals("", ((TextView) tile(grid, 2).findViewById(R.id.item_title_simplify)).getText().toString());
        AppPreferences.getInstance().putInt("prisario_text_size_change", 100);
        // The same TextView reference is checked afterwards. After the preference returns to 100,
        // event code 103 must resize bound titles in place, without a rebind.
        EventBus.getDefault().post(new MessageEvent(103));
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, main.getResources().getDisplayMetrics()),
                title.getTextSize(), 0.01f);
    }

    /**
     * The xlarge qualifier gives 5 columns in portrait, and changing orientation must raise it to
     * 6.
     */
    @Test
    @Config(qualifiers = "xlarge-port")
    public void tabletGridHasFiveColumnsThenSixInLandscape() {
        MainActivity main = startMain();
        RecyclerView grid = grid(main, 12);
        assertEquals(5, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // "+land" keeps xlarge and only switches orientation. The activity is then told of the new
        // configuration explicitly, and the layout manager is read again afterwards.
        RuntimeEnvironment.setQualifiers("+land");
        main.onConfigurationChanged(main.getResources().getConfiguration());
        assertEquals(6, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    /**
     * Stored item 0 is edited before the activity starts, so the grid loads it with an empty
     * title, an unreachable address and an icon path that does not exist.
     */
    @Test
    public void untitledTileWithoutIconGetsColourAndDragMovesIconWithPage() {
        HomeItem first = BrowserDatabase.getInstance().getHomePages().get(0);
        first.setTitle("");
        first.setUrl("http://127.0.0.1:9/a");
        first.setImageUrl("/missing/icon.png");
        BrowserDatabase.getInstance().updateHomePage(first);
        MainActivity main = startMain();
        RecyclerView grid = grid(main, 12);
        ImageView icon = tile(grid, 1).findViewById(R.id.item_icon);
        // The fallback background is picked by path length: "/missing/icon.png" has 17 characters,
        // so the colour is colors[17 % colors.length].
        await(() -> icon.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) icon.getBackground()).getColor() == HomeAdapter.colors["/missing/icon.png".length() % HomeAdapter.colors.length]);
        assertEquals("", ((TextView) tile(grid, 1).findViewById(R.id.item_title_simplify)).getText().toString());
        HomeAdapter adapter = (HomeAdapter) grid.getAdapter();
        // getItems() is indexed one below adapter positions here. Moving tile 1 to tile 2 puts the
        // edited page at item 1, with its icon path, and leaves the previous tile-2 page at item 0
        // with a null image URL. The icon therefore travels with its page.
        adapter.onItemMove(1, 2);
        assertEquals("http://127.0.0.1:9/a", adapter.getItems().get(1).getUrl());
        assertEquals("/missing/icon.png", adapter.getItems().get(1).getImageUrl());
        assertEquals(null, adapter.getItems().get(0).getImageUrl());
    }

    @Test
    public void tapOnTileOpensItInCurrentTab() {
        MainActivity main = startMain();
        tile(grid(main, 12), 2).performClick();
        assertEquals("https://www.google.com", lastLoaded());
        // A plain tap loads into the existing tab; the tab count stays at 1.
        assertEquals(1, BrowserController.getInstance().getTabCount());
    }

    @Test
    public void tileMenuRemovesAndOpensInNewTab() {
        MainActivity main = startMain();
        RecyclerView grid = grid(main, 12);
        // Removing Facebook shrinks the grid to 11 and shifts Google into position 1. The database
        // removal is awaited rather than asserted at once.
        menu(grid, 1, R.id.text_2);
        grid = grid(main, 11);
        assertEquals("Google", title(grid, 1));
        await(() -> !storedUrls().contains("https://www.facebook.com"));
        menu(grid, 1, R.id.text_0);
        assertEquals(main.getString(R.string.new_tab_opened), ShadowToast.getTextOfLatestToast());
        // The new tab is counted only after 150 ms of delayed work has run, following the toast.
        idleFor(150);
        assertEquals(2, BrowserController.getInstance().getTabCount());
        assertEquals("https://www.google.com", lastLoaded());
    }

    @Test
    public void incognitoEntryGoesThroughSecretGuideThenOpens() {
        MainActivity main = startMain();
        menu(grid(main, 12), 1, R.id.text_1);
        // Entering incognito from a tile first starts the guide for result with request code 103.
        // The guide's result is handed back to main by hand through the shadow.
        ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(103, request.requestCode);
        SecretGuideActivity guide = startNext(SecretGuideActivity.class);
        guide.findViewById(R.id.not_use_password).performClick();
        shadowOf(main).receiveResult(request.intent, shadowOf(guide).getResultCode(), shadowOf(guide).getResultIntent());
        // After the delay, the current tab must be trackless and loaded with the tile's page.
        idleFor(150);
        CustomWebView tab = BrowserController.getInstance().getCurrentWebView();
        assertTrue(tab.isTrackless());
        assertEquals("https://www.facebook.com", shadowOf(tab).getLastLoadedUrl());
    }

    @Test
    public void incognitoEntryAsksPasswordOutsideSecretMode() {
        // With secret mode set to 2, the same menu item shows a VerifyPasswordDialog instead. No
        // tab opens and private mode stays off.
        SecretModeManager.getInstance().setMode(2);
        MainActivity main = startMain();
        menu(grid(main, 12), 1, R.id.text_1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof VerifyPasswordDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idleFor(150);
        assertEquals(1, BrowserController.getInstance().getTabCount());
        assertFalse(BrowserController.getInstance().isPrivateMode());
    }

    @Test
    public void pickedIconBecomesTileIcon() throws Exception {
        MainActivity main = startMain();
        RecyclerView grid = grid(main, 12);
        menu(grid, 3, R.id.text_4);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The file's bytes are arbitrary; only the absolute path is checked. Tile 3 is stored item
        // 2, Amazon.
        File icon = File.createTempFile("icon", ".png");
        Files.write(icon.toPath(), new byte[]{1, 2, 3});
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(icon)));
        HomeItem amazon = BrowserDatabase.getInstance().getHomePages().get(2);
        assertEquals("https://www.amazon.com", amazon.getUrl());
        assertEquals(icon.getAbsolutePath(), amazon.getImageUrl());
    }

    @Test
    public void addTileSavesTitleAndAddressAsNewTile() {
        MainActivity main = startMain();
        RecyclerView grid = grid(main, 12);
        // Tapping the add tile twice must still leave exactly one dialog shown.
        tile(grid, 11).performClick();
        tile(grid, 11).performClick();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        View dialog = dialogView();
        ((EditText) dialog.findViewById(R.id.edit_title)).setText("Local");
        ((EditText) dialog.findViewById(R.id.edit_address)).setText("http://127.0.0.1:9/a");
        clickText(dialog, main.getString(R.string.confirm));
        assertEquals(main.getString(R.string.add_home_success), ShadowToast.getTextOfLatestToast());
        // The new tile is inserted before the add tile, at grid position 11, and is stored last
        // among the pages, at index 10.
        grid = grid(main, 13);
        assertEquals("Local", title(grid, 11));
        assertEquals("http://127.0.0.1:9/a", storedUrls().get(10));
    }

    @Test
    public void addDialogRejectsMissingTitleBareSchemeAndDuplicate() {
        MainActivity main = startMain();
        tile(grid(main, 12), 11).performClick();
        View dialog = dialogView();
        EditText title = dialog.findViewById(R.id.edit_title);
        // Checks run in order: empty title, then address, then duplicate. Each failure shows its
        // toast and keeps the dialog open.
        clickText(dialog, main.getString(R.string.confirm));
        assertEquals(main.getString(R.string.title_invalid), ShadowToast.getTextOfLatestToast());
        title.setText("Again");
        clickText(dialog, main.getString(R.string.confirm));
        assertEquals(main.getString(R.string.address_invalid), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.edit_address)).setText("https://www.google.com");
        clickText(dialog, main.getString(R.string.confirm));
        assertEquals(main.getString(R.string.add_home_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShown());
        assertEquals(10, storedUrls().size());
    }

    @Test
    public void weatherTileOpensCitySearchAndNoGiftTilesWithoutGifts() {
        MainActivity main = startMain();
        RecyclerView grid = grid(main, 12);
        // Only view types 2, 3 and 4 may appear without gift data.
        for (int i = 0; i < 12; i++) {
            int type = grid.getAdapter().getItemViewType(i);
            assertTrue(type == 2 || type == 3 || type == 4);
        }
        tile(grid, 0).performClick();
        assertEquals(AddCityActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void visitedPageFaviconReachesItsTile() {
        MainActivity main = startMain();
        grid(main, 12);
        // The URL matches a default tile at stored item 4. The title callback is fired by hand
        // through the shadow's chrome client, and the test then waits for that item's image URL to
        // become the bundled asset path.
        main.loadUrl("https://www.youtube.com", false);
        CustomWebView tab = BrowserController.getInstance().getCurrentWebView();
        shadowOf(tab).getWebChromeClient().onReceivedTitle(tab, "YouTube");
        await(() -> "file:///android_asset/home/youtube.png".equals(BrowserDatabase.getInstance().getHomePages().get(4).getImageUrl()));
    }

    /**
     * Opens the edit screen from tile 1's menu and waits until its list has children, so row()
     * finds holders.
     */
    private static HomeItemEditActivity openEditScreen(RecyclerView grid) {
        menu(grid, 1, R.id.text_3);
        HomeItemEditActivity edit = startNext(HomeItemEditActivity.class);
        await(() -> ((RecyclerView) edit.findViewById(R.id.recycler_view)).getChildCount() > 0);
        return edit;
    }

    /**
     * Like tile(), this throws if the row at that position is not bound.
     */
    private static View row(Activity edit, int position) {
        return ((RecyclerView) edit.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void editScreenStoresDragOrderAndRenameAndHomeReloads() {
        MainActivity main = startMain();
        RecyclerView grid = grid(main, 12);
        HomeItemEditActivity edit = openEditScreen(grid);
        ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
        // The edit screen is started for result with request code 107.
        assertEquals(107, request.requestCode);
        RecyclerView list = edit.findViewById(R.id.recycler_view);
        ((ItemTouchAdapter) list.getAdapter()).onItemMove(0, 1);
        assertEquals("https://www.google.com", storedUrls().get(0));
        assertEquals("https://www.facebook.com", storedUrls().get(1));
        row(edit, 1).findViewById(R.id.item_edit).performClick();
        View dialog = dialogView();
        ((EditText) dialog.findViewById(R.id.edit_title)).setText("FB");
        ((EditText) dialog.findViewById(R.id.edit_address)).setText("https://m.facebook.com");
        clickText(dialog, edit.getString(R.string.confirm));
        assertEquals("https://m.facebook.com", storedUrls().get(1));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Home reloads only after the OK result reaches main. The await rereads the grid on each
        // check, since the reload can rebind holders.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        grid = grid(main, 12);
        await(() -> "FB".equals(title(grid(main, 12), 2)));
        assertEquals("Google", title(grid, 1));
    }

    @Test
    public void editDialogRejectsEmptyFieldsAndDeletingLastTileCloses() {
        List<HomeItem> items = BrowserDatabase.getInstance().getHomePages();
        // Only the first stored page survives, so the grid has three tiles: the first tile,
        // Facebook and the add tile.
        for (HomeItem item : items.subList(1, items.size())) {
            BrowserDatabase.getInstance().deleteHomePage(item);
        }
        MainActivity main = startMain();
        HomeItemEditActivity edit = openEditScreen(grid(main, 3));
        row(edit, 0).findViewById(R.id.item_edit).performClick();
        View dialog = dialogView();
        ((EditText) dialog.findViewById(R.id.edit_title)).setText("");
        clickText(dialog, edit.getString(R.string.confirm));
        assertEquals(edit.getString(R.string.title_invalid), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.edit_title)).setText("X");
        ((EditText) dialog.findViewById(R.id.edit_address)).setText("");
        clickText(dialog, edit.getString(R.string.confirm));
        assertEquals(edit.getString(R.string.address_invalid), ShadowToast.getTextOfLatestToast());
        // Both rejected saves leave the stored title unchanged.
        assertEquals("Facebook", BrowserDatabase.getInstance().getHomePages().get(0).getTitle());
        row(edit, 0).findViewById(R.id.item_delete).performClick();
        clickText(dialogView(), edit.getString(R.string.confirm));
        // Deleting the last remaining page finishes the edit screen, and storage empties.
        assertTrue(edit.isFinishing());
        await(() -> storedUrls().isEmpty());
    }
}
