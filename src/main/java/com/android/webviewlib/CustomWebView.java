package com.android.webviewlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import webclient.WebChromeListener;
import webclient.WebPageListener;

/**
 * The web view of one tab. Keeps the tab's state (home page shown, load failed, trackless) and
 * forwards page and chrome events to the listeners set with setListeners().
 */
@SuppressLint("ViewConstructor")
public class CustomWebView extends WebView {

    public final PageInfo pageInfo = new PageInfo();
    private final boolean trackless;
    private final CustomWebViewClient webViewClient;
    private WebChromeListener chromeListener;
    private boolean homePage = true;
    private boolean loadFailed;

    /**
     * A trackless (secret mode) tab uses no cache, saves no form data and records no visits.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public CustomWebView(Context context, boolean trackless) {
        super(context);
        this.trackless = trackless;
        webViewClient = new CustomWebViewClient(this);
        setWebViewClient(webViewClient);
        setWebChromeClient(new ChromeClient());
        WebSettings settings = getSettings();
        settings.setDomStorageEnabled(true);
        if (trackless) {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setSaveFormData(false);
        }
    }

    public void setListeners(WebPageListener pageListener, WebChromeListener chromeListener) {
        webViewClient.setListener(pageListener);
        this.chromeListener = chromeListener;
    }

    public CustomWebViewClient getCustomWebViewClient() {
        return webViewClient;
    }

    public boolean isTrackless() {
        return trackless;
    }

    /**
     * True while the tab shows the home page instead of its web page (a new tab, or after home).
     */
    public boolean isHomePage() {
        return homePage;
    }

    public void setHomePage(boolean homePage) {
        this.homePage = homePage;
    }

    public boolean isLoadFailed() {
        return loadFailed;
    }

    public void setLoadFailed(boolean loadFailed) {
        this.loadFailed = loadFailed;
    }

    /**
     * The tab shows the error page while its last main-frame load failed.
     */
    public boolean isErrorPage() {
        return loadFailed && !homePage;
    }

    /**
     * Find on page needs a loaded page.
     */
    public boolean isFindDisabled() {
        return homePage || loadFailed || TextUtils.isEmpty(getUrl());
    }

    /**
     * A copy of what the web view shows, or null before it has been laid out.
     */
    public Bitmap getThumbnail() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-getScrollX(), -getScrollY());
        draw(canvas);
        return bitmap;
    }

    /**
     * Icon source of the page: the page URL, from which FaviconLoader resolves the icon.
     */
    public static class PageInfo {
        String icon;

        public String getIcon() {
            return icon;
        }
    }

    private class ChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (chromeListener != null) {
                chromeListener.onProgressChanged(view, newProgress);
            }
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            if (chromeListener != null) {
                chromeListener.onFaviconReceived(view, icon);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (!trackless && chromeListener != null) {
                chromeListener.recordVisitAsync(view, title);
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView newWebView = chromeListener == null ? null : chromeListener.onCreateNewWindow(view);
            if (newWebView == null) {
                return false;
            }
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            return chromeListener != null && chromeListener.onShowFileChooser(filePathCallback, fileChooserParams);
        }
    }
}
