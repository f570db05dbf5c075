package media;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import common.AppHolder;

/**
 * A file in shared storage made through MediaStore (API 29+): insert registers the entry under
 * Downloads, then the app writes its own entry through the file path.
 */
public class MediaFile {

    private final File file;
    private Uri uri;

    public MediaFile(String path) {
        this.file = new File(path);
    }

    public File getFile() {
        return file;
    }

    /**
     * Returns the new entry's URI as a string, or null when MediaStore refused it.
     */
    public String insert(ContentValues values) {
        Uri collection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? MediaStore.Downloads.EXTERNAL_CONTENT_URI : MediaStore.Files.getContentUri("external");
        uri = AppHolder.getInstance().getContext().getContentResolver().insert(collection, values);
        return uri == null ? null : uri.toString();
    }

    public OutputStream openOutputStream() throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return new FileOutputStream(file);
    }
}
