package common;

import java.io.File;
import java.io.IOException;

/**
 * File helpers.
 */
public class FileUtils {

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Makes sure the parent folder exists; with recreate an existing file is deleted and created
     * empty. Returns the file.
     */
    public static File prepareFile(String path, boolean recreate) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            if (recreate && file.exists()) {
                file.delete();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            LogUtils.error(e.getMessage());
        }
        return file;
    }
}
