package storage;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.browser.common.IoUtils;
import app.browser.util.AppPrefs;
import common.AppHolder;
import files.DocumentUtils;

/**
 * Where downloads go: the shared Download folder (internal), or a folder on removable storage that
 * the user granted as an SAF tree (external). refresh() recomputes the location from the stored
 * choice and grant.
 */
public class StorageManager {

    private static final String KEY_TREE_URI = "prisario_download_tree_uri";
    private static final String KEY_USE_EXTERNAL = "prisario_download_use_external";
    private static final StorageManager INSTANCE = new StorageManager();

    /**
     * True when downloads are plain files; false when they are written through the SAF tree.
     */
    public boolean internalStorage = true;
    private String downloadPath;
    private String downloadUri = "";
    private String relativePath = Environment.DIRECTORY_DOWNLOADS;

    private StorageManager() {
    }

    public static void initialize() {
        INSTANCE.refresh();
    }

    public static StorageManager getInstance() {
        return INSTANCE;
    }

    public synchronized void refresh() {
        String tree = getTreeUri();
        if (isUseExternal() && hasStorageAccess()) {
            String documentId = DocumentsContract.getTreeDocumentId(Uri.parse(tree));
            int split = documentId.indexOf(':');
            String volume = split < 0 ? documentId : documentId.substring(0, split);
            String folder = split < 0 ? "" : documentId.substring(split + 1);
            internalStorage = false;
            relativePath = Uri.encode(folder);
            downloadPath = "/storage/" + volume + (folder.isEmpty() ? "" : "/" + folder);
            downloadUri = tree;
        } else {
            internalStorage = true;
            relativePath = Environment.DIRECTORY_DOWNLOADS;
            downloadPath = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).getPath();
            downloadUri = "";
        }
    }

    /**
     * Stores a tree the user picked on removable storage and selects it. A tree on the primary
     * volume is refused (false).
     */
    public boolean saveTreeUri(Uri treeUri) {
        if (treeUri == null || !DocumentsContract.isTreeUri(treeUri)) {
            return false;
        }
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        if (documentId.startsWith("primary")) {
            return false;
        }
        AppPrefs.getInstance().putString(KEY_TREE_URI, treeUri.toString());
        setUseExternal(true);
        return true;
    }

    /**
     * True when a stored tree still holds a persisted write grant.
     */
    public boolean hasStorageAccess() {
        String tree = getTreeUri();
        if (TextUtils.isEmpty(tree)) {
            return false;
        }
        Context context = AppHolder.getInstance().getContext();
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.isWritePermission() && tree.equals(permission.getUri().toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Root path of the removable volume, or "" when there is none.
     */
    public String getStoragePath() {
        File[] dirs = AppHolder.getInstance().getContext().getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            File dir = dirs[i];
            if (dir == null) {
                continue;
            }
            try {
                if (Environment.isExternalStorageRemovable(dir)) {
                    String path = dir.getPath();
                    int end = path.indexOf("/Android/");
                    return end < 0 ? path : path.substring(0, end);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return "";
    }

    public String getDownloadPath() {
        if (downloadPath == null) {
            refresh();
        }
        return downloadPath;
    }

    /**
     * The tree URI when downloads go to removable storage, else "".
     */
    public String getDownloadUri() {
        return downloadUri;
    }

    /**
     * The download folder relative to its volume, URL-encoded.
     */
    public String getRelativePath() {
        return relativePath;
    }

    public void setUseExternal(boolean useExternal) {
        AppPrefs.getInstance().putBoolean(KEY_USE_EXTERNAL, useExternal);
    }

    public boolean isUseExternal() {
        return AppPrefs.getInstance().getBoolean(KEY_USE_EXTERNAL, false);
    }

    public String getTreeUri() {
        return AppPrefs.getInstance().getString(KEY_TREE_URI, "");
    }

    /**
     * Copies a file into the download location (plain file or SAF document) and, when asked,
     * deletes the source. Returns false when the copy failed.
     */
    public boolean moveFile(String fromPath, String toPath, boolean deleteSource) {
        File from = new File(fromPath);
        File to = new File(toPath);
        try {
            OutputStream out;
            if (internalStorage) {
                File parent = to.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                out = new FileOutputStream(to);
            } else {
                DocumentFile document = DocumentUtils.createDocumentFile(to, false, downloadPath, downloadUri, "*/*");
                out = AppHolder.getInstance().getContext().getContentResolver().openOutputStream(document.getUri());
            }
            InputStream in = new FileInputStream(from);
            try {
                IoUtils.copy(in, out);
            } finally {
                in.close();
                out.close();
            }
        } catch (Exception e) {
            return false;
        }
        if (deleteSource) {
            from.delete();
        }
        return true;
    }
}
