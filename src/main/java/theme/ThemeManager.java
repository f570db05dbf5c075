package theme;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.List;

import privacy.explorer.fast.safe.browser.R;
import style.ThemePreferences;

/**
 * Day/night theme of the app: colours, activity theme, skins (wallpapers) and the listeners told
 * of each change. The night flag, style index and skin path live in style.ThemePreferences.
 *
 * applyTheme(View) walks a view tree: a root with a plain colour background gets the page
 * background; TextViews get the text colour (EditTexts also the hint colour); Toolbars are
 * themed as by applyToolbarTheme. Tags in layouts pick other roles: "theme_bg" (page
 * background), "theme_divider", "theme_icon" (ImageView tinted with the icon colour),
 * "theme_accent" (accent text or tint) and "theme_keep" (left as it is, with its children).
 */
public class ThemeManager {

    public interface ThemeListener {
        void onThemeChanged();
    }

    /**
     * Built-in skins: wallpapers named skinNames under skinDir (drawables of the app, as
     * android.resource URIs that Glide loads), and the style index a new install starts on.
     */
    public static class Config {
        public String skinDir = "android.resource://privacy.explorer.fast.safe.browser/drawable/";
        public String[] skinNames = {"prisario_wallpaper"};
        public int defaultStyleIndex = 0;
    }

    public static final String TAG_BACKGROUND = "theme_bg";
    public static final String TAG_DIVIDER = "theme_divider";
    public static final String TAG_ICON = "theme_icon";
    public static final String TAG_ACCENT = "theme_accent";
    public static final String TAG_KEEP = "theme_keep";

    private static final ThemeManager INSTANCE = new ThemeManager();

    /** True on the first launch after install (set by DataVersionMigrator). */
    public boolean firstLaunch;

    private final Config config = new Config();
    private final List<ThemeListener> listeners = new ArrayList<>();
    private ThemeListener appListener;
    private Boolean nightMode;

    private ThemeManager() {
    }

    public static ThemeManager getInstance() {
        return INSTANCE;
    }

    public Config getConfig() {
        return config;
    }

    // ---- state ----

    public boolean isNightMode() {
        if (nightMode == null) {
            nightMode = ThemePreferences.getInstance().getBoolean(ThemePreferences.KEY_NIGHT_MODE, false);
        }
        return nightMode;
    }

    public void setNightMode(boolean night) {
        nightMode = night;
        ThemePreferences.getInstance().putBoolean(ThemePreferences.KEY_NIGHT_MODE, night);
        notifyThemeChanged();
    }

    /**
     * Marks a day/night switch in progress; nothing waits on it (setNightMode switches at once).
     */
    public void setThemeSwitching(boolean switching) {
    }

    /**
     * Loads the stored state at app start and puts the app's listener on the current theme.
     */
    public void applyDefault() {
        // A new app process: nothing registered before belongs to it.
        listeners.clear();
        nightMode = null;
        isNightMode();
        if (appListener != null) {
            appListener.onThemeChanged();
        }
    }

    public int getSkinIndex() {
        return ThemePreferences.getInstance().getInt(ThemePreferences.KEY_STYLE_INDEX, config.defaultStyleIndex);
    }

    public void setSkinPath(String path) {
        ThemePreferences.getInstance().putString(ThemePreferences.KEY_SKIN_PATH, path);
        notifyThemeChanged();
    }

    /**
     * Path (or URI) of the wallpaper in use; "" when none is set.
     */
    public String getCurrentWallpaper() {
        return ThemePreferences.getInstance().getString(ThemePreferences.KEY_SKIN_PATH, "");
    }

    public int getThemeRes() {
        return isNightMode() ? R.style.ThemeNightColor : R.style.ThemeDayColorDefault;
    }

    public int getDialogBackground() {
        return isNightMode() ? R.drawable.dialog_bg_night : R.drawable.dialog_bg_day;
    }

    /**
     * True when the status bar shows dark icons on a light bar: day mode over no wallpaper or the
     * light default skin.
     */
    public boolean isStatusBarLight() {
        String wallpaper = getCurrentWallpaper();
        return !isNightMode() && (wallpaper.isEmpty() || wallpaper.equals(config.skinDir + config.skinNames[0]));
    }

    // ---- listeners ----

    public void setListener(ThemeListener listener) {
        appListener = listener;
    }

    public void addListener(ThemeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ThemeListener listener) {
        listeners.remove(listener);
    }

    private void notifyThemeChanged() {
        if (appListener != null) {
            appListener.onThemeChanged();
        }
        for (ThemeListener listener : new ArrayList<>(listeners)) {
            listener.onThemeChanged();
        }
    }

    // ---- colours ----

    public int getTextColor() {
        return isNightMode() ? 0xFFB4B7BC : 0xFF222222;
    }

    public int getHintColor() {
        return isNightMode() ? 0xFF6B6E73 : 0xFF9E9E9E;
    }

    public int getIconColor() {
        return isNightMode() ? 0xFF8E9196 : 0xFF5F6368;
    }

    public int getAccentColor() {
        return isNightMode() ? 0xFF5C8FE0 : 0xFF2F7BF5;
    }

    public int getPrimaryColor() {
        return getAccentColor();
    }

    /** Colour of unselected options. */
    public int getNormalColor() {
        return getHintColor();
    }

    public int getDialogButtonColor() {
        return getAccentColor();
    }

    public int getDividerColor() {
        return isNightMode() ? 0x1FFFFFFF : 0x1F000000;
    }

    public int getBackgroundColor() {
        return isNightMode() ? 0xFF1B1C1E : 0xFFFFFFFF;
    }

    public int getToolbarBackgroundColor() {
        return isNightMode() ? 0xFF2B2C2E : 0xFFFAFAFA;
    }

    // ---- views ----

    public void applyTheme(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() instanceof ColorDrawable && view.getTag() == null) {
            view.setBackgroundColor(getBackgroundColor());
        }
        applyToTree(view);
    }

    private void applyToTree(View view) {
        Object tag = view.getTag();
        if (TAG_KEEP.equals(tag)) {
            return;
        }
        if (TAG_BACKGROUND.equals(tag)) {
            view.setBackgroundColor(getBackgroundColor());
        } else if (TAG_DIVIDER.equals(tag)) {
            view.setBackgroundColor(getDividerColor());
        }
        if (view instanceof Toolbar) {
            applyToolbarTheme((Toolbar) view);
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTextColor(TAG_ACCENT.equals(tag) ? getAccentColor() : getTextColor());
            if (view instanceof EditText) {
                textView.setHintTextColor(getHintColor());
            }
        } else if (view instanceof ImageView) {
            if (TAG_ICON.equals(tag)) {
                ((ImageView) view).setColorFilter(getIconColor(), PorterDuff.Mode.SRC_IN);
            } else if (TAG_ACCENT.equals(tag)) {
                ((ImageView) view).setColorFilter(getAccentColor(), PorterDuff.Mode.SRC_IN);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyToTree(group.getChildAt(i));
            }
        }
    }

    /**
     * Bar background, title and icons in the theme's colours.
     */
    public void applyToolbarTheme(Toolbar toolbar) {
        if (toolbar == null) {
            return;
        }
        toolbar.setBackgroundColor(getToolbarBackgroundColor());
        applyToolbarTheme(toolbar, getIconColor());
        toolbar.setTitleTextColor(getTextColor());
    }

    /**
     * Tints the title, navigation, overflow and menu icons of the toolbar with one colour.
     */
    public void applyToolbarTheme(Toolbar toolbar, int color) {
        if (toolbar == null) {
            return;
        }
        toolbar.setTitleTextColor(color);
        toolbar.setNavigationIcon(tint(toolbar.getNavigationIcon(), color));
        toolbar.setOverflowIcon(tint(toolbar.getOverflowIcon(), color));
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setIcon(tint(item.getIcon(), color));
        }
    }

    /**
     * A mutated copy of the drawable in one colour (null stays null).
     */
    public static Drawable tint(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(wrapped, ColorStateList.valueOf(color));
        return wrapped;
    }

    /**
     * Fades a disabled menu item (the callers enable or disable it themselves).
     */
    public void applyEnabledStyle(View view, boolean enabled) {
        if (view != null) {
            view.setAlpha(enabled ? 1f : 0.4f);
        }
    }

    /**
     * Icon colour in the normal state, accent colour in the active (editing) state.
     */
    public void tintIcon(ImageView imageView, boolean normal) {
        if (imageView != null) {
            imageView.setColorFilter(normal ? getIconColor() : getAccentColor(), PorterDuff.Mode.SRC_IN);
        }
    }
}
