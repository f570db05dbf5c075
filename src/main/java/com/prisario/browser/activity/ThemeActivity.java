/*
 * Builds one list of skin paths, with the config's built-in skins followed by the custom wallpaper
 * paths from BrowserDatabase, and shows it in a three-column ThemeAdapter after one header cell. A
 * tap applies a path through ThemeManager and switches night mode off first. The header type opens
 * an image picker, and the picked image is copied into app storage, recorded, listed and applied.
 * Deleting a wallpaper removes its record and its file, then reloads the list.
 */
package com.prisario.browser.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prisario.browser.activity.base.WebBaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.browser.adapter.ThemeAdapter;
import app.browser.common.IoUtils;
import app.browser.util.BrowserUtils;
import app.browser.util.ViewHelper;
import browser.database.BrowserDatabase;
import common.ToastUtils;
import dialog.AlertDialogHelper;
import privacy.explorer.fast.safe.browser.R;
import theme.ThemeManager;

/**
 * Theme store: the built-in skins of ThemeManager's config and the user's own wallpapers in a
 * grid behind an "add" cell. A tap applies the skin (day mode), the add cell picks an image that
 * becomes a custom wallpaper, a long press on a custom wallpaper offers to delete it.
 */
public class ThemeActivity extends WebBaseActivity implements ThemeAdapter.ThemeListener {
    /**
     * Request code for the image picker, checked in onActivityResult.
     */
    private static final int REQUEST_PICK_IMAGE = 1;

    private RecyclerView recyclerView;
    private ThemeAdapter adapter;
    /**
     * Replaced on every loadThemes; onItemLongClick uses it to tell custom wallpapers from
     * built-in skins.
     */
    private List<String> customSkins = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_theme;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        ViewHelper.addListDecoration(this, recyclerView);
        adapter = new ThemeAdapter(this);
        // The single header row is the "add wallpaper" cell.
        adapter.setHeaderCount(1);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        loadThemes();
    }

    private void loadThemes() {
        ThemeManager.Config config = ThemeManager.getInstance().getConfig();
        List<String> themes = new ArrayList<>();
        // The directory is prefixed as is, with no separator added, so a dir "skins/" and a name
        // "a.jpg" give "skins/a.jpg".
        for (String name : config.skinNames) {
            themes.add(config.skinDir + name);
        }
        customSkins = BrowserDatabase.getInstance().getCustomSkins();
        // Built-in skins come first, then custom ones, and adapter.getTheme resolves positions
        // against this order.
        themes.addAll(customSkins);
        adapter.setThemes(themes);
        adapter.notifyDataSetChanged();
    }

    private void applySkin(String path) {
        if (ThemeManager.getInstance().isNightMode()) {
            // Wallpapers show in day mode only.
            ThemeManager.getInstance().setNightMode(false);
        }
        ThemeManager.getInstance().setSkinPath(path);
        // Rebinds all cells after the skin or mode change.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(int type, View view, int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // Type 101 launches a picker limited to image MIME types; the chosen URI comes back in
        // onActivityResult.
        if (type == 101) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } else {
            applySkin(adapter.getTheme(position));
        }
    }

    @Override
    public void onItemLongClick(int type, View view, int position) {
        // Only type 100 items can be deleted, and only when their path is also a custom skin.
        if (type != 100 || position == RecyclerView.NO_POSITION) {
            return;
        }
        final String path = adapter.getTheme(position);
        if (!customSkins.contains(path)) {
            return;
        }
        AlertDialogHelper.CustomAlertDialogParams params = BrowserUtils.createThemedDialog(this);
        params.title = getString(R.string.theme_delete_title);
        params.message = getString(R.string.theme_delete_message);
        params.negativeText = getString(R.string.cancel);
        params.positiveText = getString(R.string.delete);
        params.positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleteCustomSkin(path);
            }
        };
        AlertDialogHelper.show(this, params);
    }

    private void deleteCustomSkin(String path) {
        BrowserDatabase.getInstance().deleteCustomSkin(path);
        // The delete result is ignored, so the entry is gone from the database even if the file
        // stays.
        new File(path).delete();
        // If the deleted wallpaper was active, the first built-in skin replaces it; this needs
        // skinNames to hold at least one name.
        if (path.equals(ThemeManager.getInstance().getCurrentWallpaper())) {
            ThemeManager.Config config = ThemeManager.getInstance().getConfig();
            ThemeManager.getInstance().setSkinPath(config.skinDir + config.skinNames[0]);
        }
        loadThemes();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result with no URI, changes nothing.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            String path = copyImage(data.getData());
            if (path == null) {
                ToastUtils.show(this, R.string.theme_add_failed);
                return;
            }
            // Stored first so the reload lists the new wallpaper, then applied at once.
            BrowserDatabase.getInstance().addCustomSkin(path);
            loadThemes();
            applySkin(path);
        }
    }

    /**
     * Copies the picked image into the app's files (skins/custom_<time>); null when it cannot be
     * read.
     */
    private String copyImage(Uri uri) {
        File dir = new File(getFilesDir(), "skins");
        // The millisecond suffix keeps wallpapers from earlier picks from being overwritten.
        File file = new File(dir, "custom_" + System.currentTimeMillis());
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // Returns before the output file is opened, so nothing is left to clean up here.
            if (in == null || (!dir.isDirectory() && !dir.mkdirs())) {
                return null;
            }
            try (OutputStream out = new FileOutputStream(file)) {
                IoUtils.copy(in, out);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            // Any failure while reading or writing removes the partial file, which may not exist
            // yet.
            file.delete();
            return null;
        }
    }
}
