/*
 * Turns web view page and chrome events into updates on the main activity: address bar text,
 * progress bar, toolbar icons, the error view and file picking. Callbacks reach the activity
 * through the reference given at construction, and the current tab's web view through the
 * BrowserController singleton. Finished visits are saved to history on a background task.
 */
package app.browser.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.android.webviewlib.CustomWebView;
import com.prisario.browser.activity.MainActivity;

import task.BackgroundTask;

import privacy.explorer.fast.safe.browser.R;

import browser.database.BrowserDatabase;
import image.cache.FaviconLoader;
import store.BrowserStore;

import webclient.WebChromeListener;
import webclient.WebPageListener;

public class BrowserChromeCallbacks implements WebPageListener, WebChromeListener {

    private final MainActivity activity;

    public BrowserChromeCallbacks(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        activity.hideHomePanel();
        activity.webSeekBar.setVisibility(View.GONE);
    }

    @Override
    public void onFaviconReceived(WebView view, Bitmap favicon) {
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
    }

    @Override
    public void onPageUrlChanged(WebView view, String url) {
        // An empty URL shows the hint string and leaves the bookmark icon untouched; any other URL
        // is shown as-is and the bookmark icon is refreshed for it.
        if (TextUtils.isEmpty(url)) {
            activity.addressBar.setText(activity.getResources().getString(R.string.main_url_hint));
        } else {
            activity.addressBar.setText(url);
            activity.updateBookmarkIcon();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // onProgressChanged shows the view again past 50 percent unless the current view is marked
        // as failed, so after a failure the error view stays up.
        activity.setWebViewVisibility(View.INVISIBLE);
        activity.getTabManager().getErrorView().show();
    }

    @Override
    public void onProgressChanged(WebView webView, int progress) {
        if (progress > 50) {
            CustomWebView currentWebView = BrowserController.getInstance().getCurrentWebView();
            if (currentWebView != null && !currentWebView.isLoadFailed()) {
                activity.getTabManager().getErrorView().hide();
                currentWebView.setVisibility(View.VISIBLE);
            }
        }

        activity.progressBar.setProgress(progress);
        // The bar hides only at exactly 100, while the icons switch at 90: at 95 the bar still
        // shows, with bookmark and refresh visible and cancel gone. While the home panel is up,
        // the icons are left alone.
        activity.progressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
        if (activity.isHomeShowing()) {
            return;
        }
        if (progress >= 90) {
            activity.bookmarkIcon.setVisibility(View.VISIBLE);
            activity.cancelIcon.setVisibility(View.GONE);
            activity.refreshIcon.setVisibility(View.VISIBLE);
        } else {
            activity.bookmarkIcon.setVisibility(View.INVISIBLE);
            activity.cancelIcon.setVisibility(View.VISIBLE);
            activity.refreshIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public WebView onCreateNewWindow(WebView srcWebView) {
        return BrowserController.getInstance().createWindowWebView();
    }

    @Override
    public boolean onShowFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Stored first so the picker result can complete the callback later; it is cleared again
        // when neither intent can be started.
        activity.setFileChooserCallback(callback);

        String[] acceptTypes = fileChooserParams.getAcceptTypes();

        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            if (acceptTypes != null && acceptTypes.length != 0 && !TextUtils.isEmpty(acceptTypes[0])) {
                intent.setType(acceptTypes[0]);
            } else {
                intent.setType("*/*");
            }
            // Throws when no app handles the intent, which moves on to the ACTION_PICK attempt
            // with the same type and request code.
            activity.startActivityForResult(intent, 101);
            return true;
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Intent.ACTION_PICK);
                if (acceptTypes != null && acceptTypes.length != 0 && !TextUtils.isEmpty(acceptTypes[0])) {
                    intent.setType(acceptTypes[0]);
                } else {
                    intent.setType("*/*");
                }
                activity.startActivityForResult(intent, 101);
                return true;
            } catch (Exception e1) {
                activity.setFileChooserCallback(null);
                return false;
            }
        }
    }

    @Override
    public void recordVisitAsync(final WebView webView, final String title) {
        // Read on the calling thread before the task is queued, since web view methods belong on
        // the UI thread.
        final String url = webView.getUrl();
        BackgroundTask.execute(new Runnable() {
            @Override
            public void run() {
                BrowserStore.getInstance().addHistory(title, url);
                // The tab list is refreshed, back on the UI thread, only when the icon update
                // reports at least one changed row.
                if (BrowserDatabase.getInstance().updateHomePageImage(url, FaviconLoader.resolveIconUrl("", url)) > 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.refreshTabList();
                        }
                    });
                }
            }
        });
    }
}
