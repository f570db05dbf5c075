package webclient;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Chrome (WebChromeClient) events of a tab, forwarded by CustomWebView's chrome client.
 */
public interface WebChromeListener {

    void onFaviconReceived(WebView view, Bitmap favicon);

    void onProgressChanged(WebView webView, int progress);

    /**
     * Returns the web view that receives the new window, or null to refuse it.
     */
    WebView onCreateNewWindow(WebView srcWebView);

    boolean onShowFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams fileChooserParams);

    /**
     * Called when the page title arrives, for tabs that keep history.
     */
    void recordVisitAsync(WebView webView, String title);
}
