package com.android.webviewlib.entity;

/**
 * A media or file URL found by the resource sniffer of CustomWebViewClient.
 */
public class DownloadFile {

    private final String url;

    public DownloadFile(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The last path segment of the URL, without the query.
     */
    public String getName() {
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
