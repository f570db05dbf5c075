/*
 * Applies an orientation mode to the activity. Mode 1 locks it to portrait, still flipping with
 * the sensor. Mode 0 and any other value release the lock.
 */
package app.browser.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class OrientationHelper {
    public static void setScreenOrientation(Activity activity, int mode) {
        switch (mode) {
            case 0: {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            }
            case 1: {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            }
            default: {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            }
        }
    }
}
