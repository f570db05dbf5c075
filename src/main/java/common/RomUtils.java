package common;

import android.os.Build;

import java.util.Locale;

/**
 * Vendor ROM checks.
 */
public class RomUtils {

    /**
     * True on vendor ROMs that replace the system default-apps settings (MIUI, EMUI, ColorOS,
     * Funtouch, Flyme).
     */
    public static boolean isSpecialRom() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        return manufacturer.contains("xiaomi") || manufacturer.contains("huawei") || manufacturer.contains("honor")
                || manufacturer.contains("oppo") || manufacturer.contains("vivo") || manufacturer.contains("meizu");
    }
}
