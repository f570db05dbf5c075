package app.browser.util;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * Window brightness of an activity.
 */
public class BrightnessUtils {

    /**
     * brightness 0..255, or -1 to follow the system.
     */
    public static void setBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        if (brightness < 0) {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            // 0 would turn the screen off on some devices: keep a small minimum.
            lp.screenBrightness = Math.max(brightness, 1) / 255f;
        }
        activity.getWindow().setAttributes(lp);
    }

    /**
     * The system brightness, 0..255.
     */
    public static int getBrightness(Context context) {
        try {
            return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            return 125;
        }
    }
}
