package permission;

import android.app.Activity;

/**
 * Stand-in for the vendor-ROM permission probe (e.g. "create shortcut", type 16): reports every
 * permission as granted.
 */
public class PermissionManager {

    private static final PermissionManager INSTANCE = new PermissionManager();

    private PermissionManager() {
    }

    public static PermissionManager getInstance() {
        return INSTANCE;
    }

    public PermissionResult checkPermission(Activity activity, int type) {
        return new PermissionResult(PermissionResult.GRANTED);
    }
}
