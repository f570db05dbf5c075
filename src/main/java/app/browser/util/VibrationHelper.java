/*
 * Vibrates the device once for the given milliseconds through the system Vibrator service.
 */
package app.browser.util;

import android.content.Context;
import android.os.Vibrator;

public class VibrationHelper {
    public static void vibrate(Context context, long time) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(time);
    }
}
