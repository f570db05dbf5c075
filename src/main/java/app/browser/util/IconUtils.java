/*
 * Builds widget colours and drawables from ThemeManager's current accent, normal and divider
 * colours and its night flag, so each call reflects the theme at that moment. The shared state
 * arrays feed ColorStateList and StateListDrawable, and dp converts sizes to pixels.
 */
package app.browser.util;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;

import theme.ThemeManager;

/**
 * Tinted drawables and colour lists for widgets, in the current theme's colours.
 */
public class IconUtils {

    /**
     * State specs for the lists below. ANY is empty and matches every state, so it must stay last
     * in each list or it would hide the states after it.
     */
    private static final int[] CHECKED = new int[]{android.R.attr.state_checked};
    private static final int[] SELECTED = new int[]{android.R.attr.state_selected};
    private static final int[] ANY = new int[]{};

    /**
     * Thumb and track of each switch: accent when on, grey when off.
     */
    public static void applySwitchTheme(SwitchCompat... switches) {
        int[] colors = getTintColors();
        ColorStateList thumb = new ColorStateList(new int[][]{CHECKED, ANY}, new int[]{colors[0], 0xFFF1F1F1});
        // Track colours keep the RGB of their source colour and force alpha to 0x80, about half
        // opacity; for example, an accent of 0xFF2196F3 gives a checked track of 0x802196F3.
        ColorStateList track = new ColorStateList(new int[][]{CHECKED, ANY},
                new int[]{(colors[0] & 0x00FFFFFF) | 0x80000000, (colors[1] & 0x00FFFFFF) | 0x80000000});
        for (SwitchCompat s : switches) {
            // Null entries in the varargs are skipped.
            if (s != null) {
                s.setThumbTintList(thumb);
                s.setTrackTintList(track);
            }
        }
    }

    /**
     * The drawable in color, and in selectedColor while the view is selected.
     */
    public static Drawable createStateDrawable(Resources resources, int drawableRes, int color, int selectedColor) {
        StateListDrawable drawable = new StateListDrawable();
        // The selected state is added first because a StateListDrawable uses the first state that
        // matches.
        drawable.addState(SELECTED, ThemeManager.tint(ResourcesCompat.getDrawable(resources, drawableRes, null), selectedColor));
        drawable.addState(ANY, ThemeManager.tint(ResourcesCompat.getDrawable(resources, drawableRes, null), color));
        return drawable;
    }

    /**
     * A 2dp wide text cursor in the accent colour.
     */
    public static Drawable getCursorDrawable(Resources resources) {
        GradientDrawable cursor = new GradientDrawable();
        cursor.setColor(ThemeManager.getInstance().getAccentColor());
        cursor.setSize(dp(resources, 2), dp(resources, 20));
        return cursor;
    }

    /**
     * {checked colour, default colour}.
     */
    public static int[] getTintColors() {
        // Index 0 is the accent colour and index 1 the normal colour; applySwitchTheme relies on
        // this order.
        return new int[]{ThemeManager.getInstance().getAccentColor(), ThemeManager.getInstance().getNormalColor()};
    }

    /**
     * Rounded input field background with a thin border.
     */
    public static Drawable getInputBackground(Resources resources) {
        boolean night = ThemeManager.getInstance().isNightMode();
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(resources, 4));
        background.setColor(night ? 0xFF2B2C2E : 0xFFF5F5F5);
        background.setStroke(dp(resources, 1), ThemeManager.getInstance().getDividerColor());
        return background;
    }

    /**
     * The cast truncates toward zero: 4dp at a density of 2.625 is 10.5px and becomes 10.
     */
    private static int dp(Resources resources, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
