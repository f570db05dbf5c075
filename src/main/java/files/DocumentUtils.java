package files;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

import common.AppHolder;

/**
 * Maps a File under a folder the user granted as an SAF tree (folderPath = that folder's path,
 * folderUri = its tree URI) to its DocumentFile. Without a tree URI the plain file is used.
 */
public class DocumentUtils {

    public static DocumentFile toDocumentFile(File file, String folderPath, String folderUri) {
        DocumentFile parent = findFolder(file, folderPath, folderUri, false);
        if (parent == null) {
            return DocumentFile.fromFile(file);
        }
        DocumentFile document = parent.findFile(file.getName());
        return document == null ? DocumentFile.fromFile(file) : document;
    }

    /**
     * Returns the existing document or creates it (a directory when isDirectory), making the
     * folders between the tree root and it.
     */
    public static DocumentFile createDocumentFile(File file, boolean isDirectory, String folderPath, String folderUri, String mimeType) {
        DocumentFile parent = findFolder(file, folderPath, folderUri, true);
        if (parent == null) {
            return DocumentFile.fromFile(file);
        }
        DocumentFile document = parent.findFile(file.getName());
        if (document == null) {
            document = isDirectory ? parent.createDirectory(file.getName()) : parent.createFile(mimeType, file.getName());
        }
        return document == null ? DocumentFile.fromFile(file) : document;
    }

    private static DocumentFile findFolder(File file, String folderPath, String folderUri, boolean create) {
        if (TextUtils.isEmpty(folderUri) || TextUtils.isEmpty(folderPath)) {
            return null;
        }
        String parentPath = file.getParent();
        if (parentPath == null || !parentPath.startsWith(folderPath)) {
            return null;
        }
        Context context = AppHolder.getInstance().getContext();
        DocumentFile folder = DocumentFile.fromTreeUri(context, Uri.parse(folderUri));
        String rest = parentPath.substring(folderPath.length());
        for (String name : rest.split("/")) {
            if (folder == null || name.isEmpty()) {
                continue;
            }
            DocumentFile child = folder.findFile(name);
            if (child == null && create) {
                child = folder.createDirectory(name);
            }
            folder = child;
        }
        return folder;
    }
}
