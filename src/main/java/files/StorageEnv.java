package files;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

import common.AppHolder;

/**
 * Which storage rules apply: scoped storage (API 29+ without legacy access) and whether a path lies
 * in the app's own directories.
 */
public class StorageEnv {

    private static final StorageEnv INSTANCE = new StorageEnv();

    private StorageEnv() {
    }

    public static StorageEnv getInstance() {
        return INSTANCE;
    }

    public boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy();
    }

    /**
     * True for paths under the app's internal data directory or its external files directory.
     */
    public boolean isAppPrivatePath(String path) {
        if (path == null) {
            return false;
        }
        Context context = AppHolder.getInstance().getContext();
        String internal = context.getFilesDir().getParent();
        if (internal != null && path.startsWith(internal)) {
            return true;
        }
        File external = context.getExternalFilesDir(null);
        return external != null && external.getParent() != null && path.startsWith(external.getParent());
    }
}
