/*
 * Inflates an error page once and adds it to or removes it from the given container as needed,
 * tinting its reload control with the theme's accent colour. The constructor registers the page as
 * a ThemeManager listener, so release must be called when the page is discarded in order to
 * unregister it. onThemeChanged re-applies the theme and restyles the reload control, a tap on
 * that control asks MainActivity to reload, and captureBitmap snapshots the page through its
 * drawing cache.
 */
package app.browser.views;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;

import com.prisario.browser.activity.MainActivity;

import theme.ThemeManager;


import privacy.explorer.fast.safe.browser.R;

public class ErrorPageView implements ThemeManager.ThemeListener, View.OnClickListener {

    private final MainActivity activity;
    private final ViewGroup container;
    private View errorView;
    private View refreshButton;
    private AppCompatImageView refreshIcon;

    @SuppressLint("InflateParams")
    public ErrorPageView(MainActivity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
        // Inflated with a null parent so that show and hide can later attach and detach it from
        // the container.
        errorView = activity.getLayoutInflater().inflate(
            R.layout.page_display_error, null);

        refreshButton = errorView.findViewById(R.id.refresh);
        refreshButton.setOnClickListener(this);
        refreshIcon = errorView.findViewById(R.id.refresh_icon);
        applyStyle();
        ThemeManager.getInstance().applyTheme(errorView);
        ThemeManager.getInstance().addListener(this);
    }

    private void applyStyle() {
        // The cast expects the reload control's background to be a GradientDrawable. The stroke is
        // 2 pixels wide and uses the current accent colour.
        GradientDrawable background = (GradientDrawable) refreshButton
            .getBackground();
        background.setStroke(2, ThemeManager.getInstance().getAccentColor());
        // A single WILD_CARD state gives every view state, such as pressed or disabled, the same
        // accent tint.
        ImageViewCompat.setImageTintList(
            refreshIcon,
            new ColorStateList(new int[][]{StateSet.WILD_CARD},
                new int[]{ThemeManager.getInstance().getAccentColor()}));
    }

    public void show() {
        // The parent check makes repeat calls harmless. Adding a view that already has a parent
        // would throw IllegalStateException.
        if (errorView.getParent() == null) {
            container.addView(errorView);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (errorView.getParent() != null) {
            container.removeView(errorView);
            errorView.setVisibility(View.INVISIBLE);
        }
    }

    public Bitmap captureBitmap() {
        errorView.setDrawingCacheEnabled(true);
        Bitmap viewBitmap = errorView.getDrawingCache();
        Bitmap copiedBitmap = null;
        if (viewBitmap != null && !viewBitmap.isRecycled()) {
            // The copy is immutable and is made before destroyDrawingCache below, so the caller
            // does not hold the cache's own bitmap. The result is null when no cache bitmap was
            // produced.
            copiedBitmap = viewBitmap.copy(viewBitmap.getConfig(), false);
        }
        errorView.setDrawingCacheEnabled(false);
        errorView.destroyDrawingCache();
        return copiedBitmap;
    }

    public void release() {
        // Must be called once the page is no longer used, because the constructor registered it
        // with ThemeManager.
        ThemeManager.getInstance().removeListener(this);
    }

    @Override
    public void onThemeChanged() {
        // The full theme is pushed onto the view tree only while it is detached, but the accent
        // styling below is refreshed in both cases.
        if (errorView.getParent() == null) {
            ThemeManager.getInstance().applyTheme(errorView);
        }
        applyStyle();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.refresh) {
            activity.reloadPage();
        }
    }
}
