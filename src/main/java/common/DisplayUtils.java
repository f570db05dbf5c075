/*
 * Reads screen width and orientation from a context's resources or from a Configuration. The ratio
 * helpers scale a width and truncate it. hasNavigationBar asks a system resource first, then
 * compares the content view with the window's decor.
 */
package common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * Screen size and orientation helpers.
 */
public class DisplayUtils {

    /**
     * ratio of the screen width, in px.
     */
    public static int widthPercent(Context context, float ratio) {
        // The result is truncated: a 1080 px screen with ratio 0.85 gives 918.
        return (int) (screenWidth(context) * ratio);
    }

    /**
     * ratio of the width the configuration gives (for a configuration change not yet applied).
     */
    public static int getConfigWidthByRatio(Context context, Configuration configuration, float ratio) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // screenWidthDp is in dp, so it is converted with the current density; an undefined width
        // of 0 falls back to the current pixel width.
        float widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, configuration.screenWidthDp, metrics);
        if (widthPx <= 0) {
            widthPx = metrics.widthPixels;
        }
        return (int) (widthPx * ratio);
    }

    public static int screenWidth(Context context) {
        if (context == null) {
            return Resources.getSystem().getDisplayMetrics().widthPixels;
        }
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isLandscape(Context context) {
        return isLandscape(context.getResources().getConfiguration());
    }

    public static boolean isLandscape(Configuration configuration) {
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * True when the window shows an on-screen navigation bar below the content.
     */
    public static boolean hasNavigationBar(Activity activity) {
        Resources resources = activity.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        // getIdentifier returns 0 when no such resource exists, and the view check runs instead.
        if (id > 0) {
            return resources.getBoolean(id);
        }
        View decor = activity.getWindow().getDecorView();
        // Before the first layout the decor has height 0, so the bar cannot be judged and false is
        // returned.
        if (decor instanceof ViewGroup && decor.getHeight() > 0) {
            View content = activity.findViewById(android.R.id.content);
            return content != null && content.getBottom() < decor.getHeight();
        }
        return false;
    }
}
