/*
 * Tracks one tab's page lifecycle for its CustomWebView and gathers, per page, the requested URLs
 * that look like media or files. Every request passes through shouldInterceptRequest into sniff,
 * which filters by scheme and extension and drops duplicates; onPageStarted empties the list, so
 * it holds only the current page's finds. Page start, commit, history updates and main-frame
 * errors set the tab's flags and are passed to the listener, which may be null.
 */
package com.android.webviewlib;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.webviewlib.entity.DownloadFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import webclient.WebPageListener;

/**
 * WebViewClient of one tab: keeps the tab's page state, collects the media/file URLs the page
 * requests (resource sniffer) and forwards page events to the WebPageListener.
 */
public class CustomWebViewClient extends WebViewClient {

    /** File extensions the sniffer collects. */
    private static final List<String> SNIFFED_TYPES = Arrays.asList(
            "mp4", "webm", "mkv", "3gp", "m3u8", "flv", "mp3", "m4a", "aac", "ogg", "wav", "apk", "pdf", "zip");

    private final CustomWebView webView;
    /**
     * Synchronized because sniff adds from a WebView thread while the UI thread clears it; callers
     * iterating the returned list must hold its lock, as sniff does.
     */
    private final List<DownloadFile> downloadFiles = Collections.synchronizedList(new ArrayList<DownloadFile>());
    private WebPageListener listener;

    public CustomWebViewClient(CustomWebView webView) {
        this.webView = webView;
    }

    public void setListener(WebPageListener listener) {
        this.listener = listener;
    }

    public List<DownloadFile> getDownloadFiles() {
        return downloadFiles;
    }

    /**
     * Sniffing means something only while a page (not the home page) is shown.
     */
    public boolean isSnifferEnabled() {
        return !webView.isHomePage();
    }

    /**
     * Adds the URL to the sniffer list when its path ends with a sniffed extension.
     */
    void sniff(String url) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return;
        }
        String path = url;
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return;
        }
        // Locale.ROOT makes MP4 match mp4 whatever the device language.
        String extension = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        if (!SNIFFED_TYPES.contains(extension)) {
            return;
        }
        // Check and add share one lock, so two threads sniffing the same URL cannot both add it.
        synchronized (downloadFiles) {
            for (DownloadFile file : downloadFiles) {
                if (file.getUrl().equals(url)) {
                    return;
                }
            }
            downloadFiles.add(new DownloadFile(url));
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Runs on a WebView thread; the request itself is left to the WebView.
        sniff(request.getUrl().toString());
        return null;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        downloadFiles.clear();
        webView.setLoadFailed(false);
        // Any page start ends home-page mode, which turns isSnifferEnabled true.
        webView.setHomePage(false);
        webView.pageInfo.icon = url;
        if (listener != null) {
            listener.onPageStarted(view, url, favicon);
            listener.onPageUrlChanged(view, url);
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        if (listener != null) {
            listener.onPageCommitVisible(view, url);
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (listener != null) {
            listener.onPageUrlChanged(view, url);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Failed images or scripts are ignored; only a main-frame failure marks the tab, making
        // isErrorPage true.
        if (!request.isForMainFrame()) {
            return;
        }
        webView.setLoadFailed(true);
        if (listener != null) {
            listener.onReceivedError(view, error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
        }
    }
}
