/*
 * Styles the status and navigation bars of an activity window. Each colour setter first lets the
 * window draw the bar backgrounds. Light icons and layout behind the bars are system-UI visibility
 * bits, toggled on the decor view through setFlag. getStatusBarHeight reads the platform
 * dimension.
 */
package common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status and navigation bar styling of a window.
 */
public class WindowStyler {

    /**
     * light = dark icons on a light status bar.
     */
    public static void setLightStatusBar(Activity activity, boolean light) {
        if (activity != null) {
            setFlag(activity.getWindow(), View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
        }
    }

    public static void setStatusBarColor(Activity activity, int color, boolean lightStatusBar) {
        if (activity != null) {
            setStatusBarColor(activity.getWindow(), color, lightStatusBar);
        }
    }

    public static void setStatusBarColor(Window window, int color, boolean lightStatusBar) {
        if (window == null) {
            return;
        }
        // The colour set below shows only while the window draws the bar backgrounds and the
        // status bar is not translucent.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(color);
        setFlag(window, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, lightStatusBar);
    }

    /**
     * Content drawn under a transparent status bar.
     */
    public static void setupSystemBars(Window window) {
        if (window == null) {
            return;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        // LAYOUT_STABLE together with LAYOUT_FULLSCREEN lays the content out behind the status
        // bar, which is now transparent.
        setFlag(window, View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, true);
    }

    /**
     * light = dark buttons on a light navigation bar.
     */
    public static void setNavigationBarColor(Window window, int color, boolean light) {
        if (window == null) {
            return;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(color);
        // The light navigation bar flag exists from API 26; below that only the colour changes.
        if (Build.VERSION.SDK_INT >= 26) {
            setFlag(window, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
        }
    }

    /**
     * Lays the content out under the status bar, which takes the given colour.
     */
    public static void setTranslucent(Activity activity, boolean translucent, int color) {
        Window window = activity.getWindow();
        if (translucent) {
            // setupSystemBars makes the bar transparent first, and the given colour is then set
            // over it.
            setupSystemBars(window);
            window.setStatusBarColor(color);
        } else {
            // Only LAYOUT_FULLSCREEN is cleared; LAYOUT_STABLE and the status bar colour stay as
            // they were.
            setFlag(window, View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, false);
        }
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the dimension is not found. That case, or a size that is
        // not positive, falls back to 24dp converted with the display density, for example 72px at
        // density 3.
        if (id > 0) {
            int height = resources.getDimensionPixelSize(id);
            if (height > 0) {
                return height;
            }
        }
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, resources.getDisplayMetrics());
    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int mode) {
        // layoutInDisplayCutoutMode exists from API 28; on older versions the params stay
        // unchanged.
        if (params != null && Build.VERSION.SDK_INT >= 28) {
            params.layoutInDisplayCutoutMode = mode;
        }
    }

    private static void setFlag(Window window, int flag, boolean on) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Only the given bits change: on ORs them in and off masks them out, so any other flag
        // already set on the decor view is kept.
        decor.setSystemUiVisibility(on ? (flags | flag) : (flags & ~flag));
    }
}
