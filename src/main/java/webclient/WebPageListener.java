package webclient;

import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * Page (WebViewClient) events of a tab, forwarded by CustomWebViewClient.
 */
public interface WebPageListener {

    void onPageStarted(WebView webView, String url, Bitmap favicon);

    void onPageCommitVisible(WebView view, String url);

    /**
     * Called when the page starts and whenever the visited URL changes (history updates).
     */
    void onPageUrlChanged(WebView view, String url);

    /**
     * Called for main-frame load errors only.
     */
    void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
}
