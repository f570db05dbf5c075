package app.browser.util;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.browser.adapter.ThemeAdapter;
import common.DensityUtils;
import decoration.SpacingItemDecoration;

public class ViewHelper {

    /**
     * Spacing of 4dp is converted for the screen density, which gives 8px at density 2.0.
     */
    public static void addListDecoration(Activity activity, RecyclerView recyclerView) {
        recyclerView.addItemDecoration(new SpacingItemDecoration(DensityUtils.dpToPx(activity, 4F)));
    }

    /**
     * Sets the header count to zero. resetFooterCount below sets the footer count to zero.
     */
    public static void resetHeaderCount(ThemeAdapter adapter) {
        adapter.setHeaderCount(0);
    }

    public static void resetFooterCount(ThemeAdapter adapter) {
        adapter.setFooterCount(0);
    }

    public static void doNothing(View actionBarView, View tabStrip) {
    }

    public static int getThemeViewType(int position, int headerCount, int footerCount) {
        // Header rows (position < header count) are the add row (101); the rest are themes (100).
        return position < headerCount ? 101 : 100;
    }
}
