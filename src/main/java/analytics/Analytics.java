/*
 * Takes lifecycle, show and dialog calls and does nothing with them, since every method body is
 * empty.
 */
package analytics;

import android.app.Activity;

/**
 * Stand-in for usage analytics: records nothing.
 */
public class Analytics {

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void recordShow(int type) {
    }

    public static void onDialogShow() {
    }

    public static void onDialogDismiss() {
    }
}
