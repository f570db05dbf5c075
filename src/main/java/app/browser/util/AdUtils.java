package app.browser.util;

import android.app.Activity;
import android.content.res.Configuration;

import java.util.List;

import theme.ThemeManager;

import privacy.explorer.fast.safe.browser.R;

/**
 * Stand-in for the ad helpers (no ads: lists pass through unchanged); applyUiMode is real.
 */
public class AdUtils {

    /**
     * Background of the small "AD" label of the ad tiles.
     */
    public static int getAdBackground() {
        return ThemeManager.getInstance().isNightMode()
            ? R.drawable.home_page_ad_bg_night
            : R.drawable.home_page_ad_bg_day;
    }

    /**
     * Builds the rows of a list; with no ads to mix in, the list itself.
     */
    public static <T> List<T> buildList(Activity activity, List<T> items) {
        return items;
    }

    /**
     * Follows the system night mode: {@code nightBits} are the UI_MODE_NIGHT_MASK bits of the
     * configuration. With {@code followSystemOnly}, nothing changes unless the user chose to follow
     * the system.
     */
    public static void applyUiMode(Activity activity, int nightBits, boolean followSystemOnly) {
        if (followSystemOnly && !AppPrefs.getInstance().isNightFollowSystem()) {
            return;
        }
        boolean night = nightBits == Configuration.UI_MODE_NIGHT_YES;
        if (ThemeManager.getInstance().isNightMode() != night) {
            ThemeManager.getInstance().setNightMode(night);
        }
    }
}
