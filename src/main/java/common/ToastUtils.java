/*
 * Shows short or long toasts for a string resource and does nothing when the context is null.
 */
package common;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts from string resources.
 */
public class ToastUtils {

    public static void show(Context context, int resId) {
        if (context != null) {
            // The toast is built from the application context rather than from the context passed
            // in.
            Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showLong(Context context, int resId) {
        if (context != null) {
            Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_LONG).show();
        }
    }
}
