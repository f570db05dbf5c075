package com.lzy.okserver.model;

import java.io.Serializable;

/**
 * Replacement for the okserver download extra (okserver is not on Maven Central): the mime type,
 * the folder the file went to (path and SAF tree URI) and whether the user opened it.
 */
public class ProgressExtra1 implements Serializable {
    private static final long serialVersionUID = 1L;

    public String mUrl;
    public String mMimeType;
    public String mFolderAbsolutePath;
    public String mFolderContentUri;
    public int isOpenedFile;

    public ProgressExtra1(String url) {
        this.mUrl = url;
    }
}
