/*
 * Drives the theme store through Robolectric: the main screen's menu opens it, then cells are
 * clicked or long-pressed. The results are checked in ThemeManager, BrowserDatabase, files on disk
 * and the main screen's wallpaper view. Custom wallpapers come in by answering the store's
 * image-picker request with a content URI whose bytes the shadow content resolver serves. The
 * wallpaper on screen is read from the model of the Glide request bound to the view, not from a
 * drawn image. Each test begins with startMain and uses BrowserTestBase helpers such as idle,
 * dialogView, clickText and startNext.
 */
package com.prisario.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prisario.browser.activity.MainActivity;
import com.prisario.browser.activity.SettingActivity;
import com.prisario.browser.activity.ThemeActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;

import browser.database.BrowserDatabase;
import privacy.explorer.fast.safe.browser.R;
import theme.ThemeManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ThemeGiftTest extends BrowserTestBase {

    /**
     * The wallpaper path the tests expect as the fallback and first built-in choice: the skin
     * directory joined with the first built-in skin name.
     */
    private static final String DEFAULT_SKIN = ThemeManager.getInstance().getConfig().skinDir
            + ThemeManager.getInstance().getConfig().skinNames[0];

    private static View row(RecyclerView list, int position) {
        // Lets the list lay out before lookup; findViewHolderForAdapterPosition returns null for a
        // position with no bound holder, and reading itemView would then throw.
        idleFor(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static ThemeActivity openStore(MainActivity main) {
        // The menu dialog must be open before dialogView can find its theme entry; startNext then
        // returns the activity that this click launched.
        main.findViewById(R.id.navigation_menu).performClick();
        dialogView().findViewById(R.id.theme).performClick();
        return startNext(ThemeActivity.class);
    }

    private static RecyclerView grid(ThemeActivity store) {
        return store.findViewById(R.id.recycler_view);
    }

    /** The model of the Glide request bound to the view (what the view shows once loaded). */
    private static Object glideModel(View view) throws Exception {
        Object request = view.getTag(R.id.glide_custom_view_target_tag);
        // Reads Glide's private field by reflection, so this relies on the request class having a
        // field named model; getDeclaredField throws otherwise and the test errors.
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return model.get(request);
    }

    /** Picks an image in the store's add cell; the picker answers with this content. */
    private static void addWallpaper(ThemeActivity store, String name, byte[] content) {
        // Position 0 is the add cell; its click must fire a GET_CONTENT request for any image
        // type, which is checked before the request is answered.
        row(grid(store), 0).performClick();
        Intent pick = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri image = Uri.parse("content://images/" + name);
        // With null content no stream is registered, so the URI stays unreadable and the store
        // takes its failure path.
        if (content != null) {
            shadowOf(store.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(content));
        }
        shadowOf(store).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        // Runs the work the result queued, so the copy, database entry and wallpaper change are
        // done before the caller checks them.
        idle();
    }

    @Test
    public void menuOpensStoreWithAddCellAndBuiltInSkins() {
        ThemeActivity store = openStore(startMain());
        RecyclerView grid = grid(store);
        // One add cell plus one cell per built-in skin name.
        assertEquals(1 + ThemeManager.getInstance().getConfig().skinNames.length, grid.getAdapter().getItemCount());
        assertEquals(101, grid.getAdapter().getItemViewType(0));
        // Row 1 is the first built-in skin, which is DEFAULT_SKIN, and its select mark shows.
        assertEquals(View.VISIBLE, row(grid, 1).findViewById(R.id.select).getVisibility());
    }

    @Test
    public void pickedSkinRethemesAppAndSurvivesRestart() throws Exception {
        MainActivity main = startMain();
        // An empty skin path and night mode on mean the pick below must visibly turn night mode
        // off and set the wallpaper.
        ThemeManager.getInstance().setSkinPath("");
        ThemeManager.getInstance().setNightMode(true);
        ThemeActivity store = openStore(main);
        row(grid(store), 1).performClick();
        assertFalse(ThemeManager.getInstance().isNightMode());
        assertEquals(DEFAULT_SKIN, glideModel(main.wallpaperView));
        // applyDefault runs before a fresh MainActivity starts, so the second pair of checks shows
        // the pick still holds on the new screen.
        ThemeManager.getInstance().applyDefault();
        MainActivity restarted = startMain();
        assertFalse(ThemeManager.getInstance().isNightMode());
        assertEquals(DEFAULT_SKIN, glideModel(restarted.wallpaperView));
    }

    @Test
    public void customWallpaperIsAddedAppliedAndDeleted() throws Exception {
        MainActivity main = startMain();
        ThemeActivity store = openStore(main);
        addWallpaper(store, "sea", new byte[]{1, 2, 3});
        // The picked image is copied to a file whose path is the single database entry; that path
        // becomes the current wallpaper and the main screen's Glide model.
        assertEquals(1, BrowserDatabase.getInstance().getCustomSkins().size());
        String path = BrowserDatabase.getInstance().getCustomSkins().get(0);
        assertTrue(new File(path).isFile());
        assertEquals(path, ThemeManager.getInstance().getCurrentWallpaper());
        assertEquals(path, glideModel(main.wallpaperView));
        RecyclerView grid = grid(store);
        // The add cell, the built-in skin and the new custom one; the later count of 2 shows that
        // deleting removes the custom cell.
        assertEquals(3, grid.getAdapter().getItemCount());
        // Row 2 is the custom wallpaper; deleting it while in use removes the entry and the file
        // and falls back to DEFAULT_SKIN.
        row(grid, 2).performLongClick();
        clickText(dialogView(), store.getString(R.string.delete));
        assertTrue(BrowserDatabase.getInstance().getCustomSkins().isEmpty());
        assertFalse(new File(path).exists());
        assertEquals(DEFAULT_SKIN, ThemeManager.getInstance().getCurrentWallpaper());
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void unreadableImageAddsNothingAndBuiltInSkinCannotBeDeleted() {
        ThemeActivity store = openStore(startMain());
        addWallpaper(store, "gone", null);
        // An unreadable image ends in the failure toast, with no database entry and the wallpaper
        // left at DEFAULT_SKIN.
        assertEquals(store.getString(R.string.theme_add_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(BrowserDatabase.getInstance().getCustomSkins().isEmpty());
        assertEquals(DEFAULT_SKIN, ThemeManager.getInstance().getCurrentWallpaper());
        // Long-pressing a built-in skin must open no delete dialog, so the latest dialog is not
        // showing.
        row(grid(store), 1).performLongClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deletingWallpaperNotInUseKeepsCurrentOne() {
        ThemeActivity store = openStore(startMain());
        addWallpaper(store, "one", new byte[]{1});
        String first = ThemeManager.getInstance().getCurrentWallpaper();
        // Lets time pass between the two adds; the check that follows requires their stored paths
        // to differ.
        idleFor(5);
        addWallpaper(store, "two", new byte[]{2});
        String second = ThemeManager.getInstance().getCurrentWallpaper();
        assertFalse(first.equals(second));
        // The second wallpaper stays current, so row 2 here holds the first one, which is not in
        // use; deleting it keeps the current wallpaper and one entry.
        row(grid(store), 2).performLongClick();
        clickText(dialogView(), store.getString(R.string.delete));
        assertEquals(second, ThemeManager.getInstance().getCurrentWallpaper());
        assertEquals(1, BrowserDatabase.getInstance().getCustomSkins().size());
    }

    @Test
    public void giftStandInLeavesNoHomeTileAndZeroCountInSettings() {
        MainActivity main = startMain();
        RecyclerView home = main.findViewById(R.id.home_item_layout);
        // No home item may have view type 0, 1 or 5.
        for (int i = 0; i < home.getAdapter().getItemCount(); i++) {
            int type = home.getAdapter().getItemViewType(i);
            assertTrue(type != 0 && type != 1 && type != 5);
        }
        main.findViewById(R.id.navigation_menu).performClick();
        dialogView().findViewById(R.id.settings).performClick();
        SettingActivity settings = startNext(SettingActivity.class);
        View gift = settings.findViewById(R.id.setting_gift);
        // The settings gift row shows, but its count reads "0" and is hidden, and clicking the row
        // starts no activity.
        assertEquals(View.VISIBLE, gift.getVisibility());
        TextView count = gift.findViewById(R.id.main_gift_count);
        assertEquals("0", count.getText().toString());
        assertEquals(View.INVISIBLE, count.getVisibility());
        gift.performClick();
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
