package app.browser.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.webviewlib.CustomWebView;
import com.android.webviewlib.TabManager;
import com.prisario.browser.activity.MainActivity;

import com.lzy.okserver.model.ProgressExtra1;
import common.AppHolder;
import config.DefaultSettings;
import download.DownloadTask;
import prefs.AppPreferences;
import security.ScreenshotPolicy;
import service.DownloadService;

/**
 * Singleton over the tabs of the browser screen: loading (URL or search query), navigation, tab
 * list, secret (trackless) tabs and the web settings of every tab.
 */
public class BrowserController {

    /** Query URLs of the engines, in SearchEngineActivity's order (prisario_search_engine). */
    private static final String[] SEARCH_URLS = {
            "https://www.google.com/search?q=",
            "https://www.bing.com/search?q=",
            "https://search.yahoo.com/search?p=",
            "https://www.startpage.com/do/search?query=",
            "https://duckduckgo.com/?q=",
            "https://www.baidu.com/s?wd=",
            "https://yandex.com/search/?text=",
            "https://lite.duckduckgo.com/lite/?q="
    };

    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    /** The normal tabs' URLs kept for prisario_restore_trace_web, one a line. */
    private static final String KEY_SESSION = "prisario_restore_tab_urls";

    private static BrowserController instance;

    private MainActivity activity;
    private TabManager tabManager;
    private BrowserChromeCallbacks callbacks;

    public static BrowserController getInstance() {
        if (instance == null) {
            instance = new BrowserController();
        }
        return instance;
    }

    /**
     * Binds the controller to the browser screen and opens the first tab.
     */
    public void init(MainActivity activity, TabManager tabManager) {
        this.activity = activity;
        this.tabManager = tabManager;
        this.callbacks = new BrowserChromeCallbacks(activity);
        String urls = isRestoreTrace() ? AppPreferences.getInstance().getString(KEY_SESSION, "") : "";
        for (String url : urls.split("\n")) {
            if (!url.isEmpty()) {
                addNewTab(false);
                loadInCurrentTab(url);
            }
        }
        if (getTabCount() == 0) {
            addNewTab(ScreenshotPolicy.getInstance().isEnabled());
        }
    }

    private static boolean isRestoreTrace() {
        return AppPreferences.getInstance().getBoolean("prisario_restore_trace_web", DefaultSettings.getInstance().getConfig().restoreTrace);
    }

    /**
     * Keeps the URLs of the normal tabs showing a page, for the next start (restore last session).
     */
    public void saveSession() {
        StringBuilder urls = new StringBuilder();
        boolean restore = isRestoreTrace();
        for (int i = 0; restore && i < getTabCount(); i++) {
            CustomWebView webView = getTab(i);
            if (!webView.isTrackless() && !webView.isHomePage() && !TextUtils.isEmpty(webView.getUrl())) {
                urls.append(webView.getUrl()).append('\n');
            }
        }
        AppPreferences.getInstance().putString(KEY_SESSION, urls.toString());
    }

    public MainActivity getActivity() {
        return activity;
    }

    public TabManager getTabManager() {
        return tabManager;
    }

    public CustomWebView getCurrentWebView() {
        return tabManager == null ? null : tabManager.getCurrentWebView();
    }

    /**
     * The URL of the current tab, "" while it shows the home page.
     */
    public String getCurrentUrl() {
        CustomWebView webView = getCurrentWebView();
        if (webView == null || webView.isHomePage() || webView.getUrl() == null) {
            return "";
        }
        return webView.getUrl();
    }

    public int getTabCount() {
        return tabManager == null ? 0 : tabManager.getCount();
    }

    public CustomWebView getTab(int index) {
        return tabManager.get(index);
    }

    public boolean isPrivateMode() {
        CustomWebView webView = getCurrentWebView();
        return webView != null && webView.isTrackless();
    }

    /**
     * Home or error page showing (or no tab): page tools do not apply.
     */
    public boolean isRestricted() {
        CustomWebView webView = getCurrentWebView();
        return webView == null || webView.isHomePage() || webView.isErrorPage();
    }

    /**
     * Text that is a URL (with a scheme, or a host such as "example.com") loads as it is; any
     * other text becomes a query of the chosen search engine.
     */
    public static String toUrl(String input) {
        String text = input == null ? "" : input.trim();
        if (text.isEmpty()) {
            return null;
        }
        String lower = text.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("file://")
                || lower.startsWith("content://") || lower.startsWith("about:") || lower.startsWith("data:")
                || lower.startsWith("javascript:")) {
            return text;
        }
        if (!text.contains(" ") && (lower.startsWith("localhost")
                || (text.contains(".") && Patterns.WEB_URL.matcher(text).matches()))) {
            return "http://" + text;
        }
        return getSearchUrl(text);
    }

    public static String getSearchUrl(String query) {
        int engine = AppPreferences.getInstance().getInt("prisario_search_engine", 0);
        if (engine < 0 || engine >= SEARCH_URLS.length) {
            engine = 0;
        }
        return SEARCH_URLS[engine] + Uri.encode(query);
    }

    /**
     * Loads what the user typed (URL or query) in the current tab or in a new one.
     */
    public void loadUrl(String input, boolean newTab) {
        String url = toUrl(input);
        if (url == null || tabManager == null) {
            return;
        }
        chooseTab(newTab, false);
        loadInCurrentTab(url);
    }

    private void loadInCurrentTab(String url) {
        CustomWebView webView = getCurrentWebView();
        webView.setHomePage(false);
        webView.setLoadFailed(false);
        webView.loadUrl(url);
        activity.updateState(-1);
    }

    /**
     * Opens the URL in a new tab (or the current one) of the given kind; an empty URL opens the
     * home page.
     */
    public void openUrl(String url, boolean newTab, boolean incognito) {
        if (tabManager == null) {
            return;
        }
        chooseTab(newTab, incognito);
        String target = toUrl(url);
        if (target != null) {
            loadInCurrentTab(target);
        }
    }

    /**
     * Keeps the current tab unless a new one is asked for or its kind differs: in secret mode
     * every tab a load goes to is trackless.
     */
    private void chooseTab(boolean newTab, boolean incognito) {
        boolean trackless = incognito || ScreenshotPolicy.getInstance().isEnabled();
        CustomWebView webView = getCurrentWebView();
        if (newTab || webView == null || webView.isTrackless() != trackless) {
            addNewTab(trackless);
        }
    }

    public void reload() {
        CustomWebView webView = getCurrentWebView();
        if (webView != null && !webView.isHomePage()) {
            webView.reload();
        }
    }

    public void goBack() {
        CustomWebView webView = getCurrentWebView();
        if (webView == null) {
            return;
        }
        if (!webView.isHomePage() && webView.canGoBack()) {
            webView.goBack();
        } else {
            // The first page of a tab goes back to the home page.
            webView.setHomePage(true);
        }
        activity.updateState(-1);
    }

    public void goForward() {
        CustomWebView webView = getCurrentWebView();
        if (webView == null) {
            return;
        }
        if (webView.isHomePage()) {
            // From the home page, forward returns to the tab's page, if it has one.
            webView.setHomePage(TextUtils.isEmpty(webView.getUrl()));
        } else if (webView.canGoForward()) {
            webView.goForward();
        }
        activity.updateState(-1);
    }

    public void goHome() {
        CustomWebView webView = getCurrentWebView();
        if (webView == null) {
            return;
        }
        webView.stopLoading();
        webView.setHomePage(true);
        activity.updateState(-1);
    }

    public boolean canGoBack() {
        CustomWebView webView = getCurrentWebView();
        return webView != null && !webView.isHomePage();
    }

    public boolean canGoForward() {
        CustomWebView webView = getCurrentWebView();
        return webView != null && (webView.isHomePage() ? !TextUtils.isEmpty(webView.getUrl()) : webView.canGoForward());
    }

    /**
     * Adds a tab showing the home page, selects it and returns it.
     */
    public CustomWebView addNewTab(boolean incognito) {
        if (tabManager == null) {
            return null;
        }
        // In secret mode every new tab is trackless, or the next load would open yet another tab.
        incognito |= ScreenshotPolicy.getInstance().isEnabled();
        CustomWebView webView = new CustomWebView(activity, incognito);
        applySettings(webView);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long length) {
                DownloadTask task = new DownloadTask();
                task.url = url;
                task.fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                task.totalSize = length;
                ProgressExtra1 extra = new ProgressExtra1(url);
                extra.mMimeType = mimeType;
                task.extra = extra;
                DownloadService.getInstance().addTask(task);
            }
        });
        tabManager.add(webView);
        switchTab(webView);
        return webView;
    }

    /**
     * Selects the tab; only the selected tab reports its page events to the screen.
     */
    public void switchTab(CustomWebView webView) {
        if (tabManager == null || tabManager.indexOf(webView) < 0) {
            return;
        }
        for (int i = 0; i < tabManager.getCount(); i++) {
            tabManager.get(i).setListeners(null, null);
        }
        webView.setListeners(callbacks, callbacks);
        tabManager.selectTab(webView);
        activity.updateState(-1);
    }

    public void switchTab(int index) {
        if (index >= 0 && index < getTabCount()) {
            switchTab(getTab(index));
        }
    }

    /**
     * Closes the tab; another tab (or a new one, when none is left) becomes the selected one.
     */
    public void closeTab(CustomWebView webView) {
        if (tabManager == null) {
            return;
        }
        int index = tabManager.indexOf(webView);
        if (index < 0) {
            return;
        }
        boolean wasCurrent = webView == tabManager.getCurrentWebView();
        tabManager.remove(webView);
        if (tabManager.getCount() == 0) {
            addNewTab(webView.isTrackless());
        } else if (wasCurrent) {
            // Another tab of the same kind, if any, else the neighbour.
            CustomWebView next = tabManager.findLast(webView.isTrackless());
            switchTab(next != null ? next : tabManager.get(Math.min(index, tabManager.getCount() - 1)));
        } else {
            activity.updateState(-1);
        }
    }

    /**
     * Closes every tab and opens one new tab.
     */
    public void clearAllTabs() {
        if (tabManager == null) {
            return;
        }
        while (tabManager.getCount() > 0) {
            tabManager.remove(tabManager.get(0));
        }
        addNewTab(ScreenshotPolicy.getInstance().isEnabled());
    }

    /**
     * Closes the blank tabs (home page, nothing loaded) other than the selected one.
     */
    public void clearTabs() {
        if (tabManager == null) {
            return;
        }
        for (int i = tabManager.getCount() - 1; i >= 0; i--) {
            CustomWebView webView = tabManager.get(i);
            if (webView != tabManager.getCurrentWebView() && webView.isHomePage() && TextUtils.isEmpty(webView.getUrl())) {
                tabManager.remove(webView);
            }
        }
        activity.updateState(-1);
    }

    /**
     * Clears the web cache (shared by all web views).
     */
    public void clearCache() {
        CustomWebView webView = getCurrentWebView();
        if (webView != null) {
            webView.clearCache(true);
        } else {
            WebView temporary = new WebView(AppHolder.getInstance().getContext());
            temporary.clearCache(true);
            temporary.destroy();
        }
    }

    /**
     * Called before the main menu opens.
     */
    public void prepareMenu() {
        setEditing(false);
    }

    /**
     * Editing = the find-on-page input is open; ending it closes the bar.
     */
    public void setEditing(boolean editing) {
        if (!editing && activity != null) {
            activity.closeFindBar();
        }
    }

    public void finishEditing(boolean save, boolean hideInput) {
        setEditing(false);
    }

    /**
     * A new window asked for by a page opens as a new tab of the same kind.
     */
    public WebView createWindowWebView() {
        return addNewTab(isPrivateMode());
    }

    public void setSecretMode(boolean enabled) {
        ScreenshotPolicy.getInstance().setEnabled(enabled);
        onSecretModeChanged();
    }

    /**
     * Follows ScreenshotPolicy: secret mode shows the last trackless tab (a new one when there is
     * none), normal mode the last normal tab.
     */
    public void onSecretModeChanged() {
        if (tabManager == null) {
            return;
        }
        boolean secret = ScreenshotPolicy.getInstance().isEnabled();
        CustomWebView current = getCurrentWebView();
        if (current != null && current.isTrackless() == secret) {
            activity.updateState(-1);
            return;
        }
        CustomWebView target = secret ? tabManager.lastTracklessTab : tabManager.lastTab;
        if (target == null) {
            target = tabManager.findLast(secret);
        }
        if (target != null) {
            switchTab(target);
        } else {
            addNewTab(secret);
        }
    }

    /**
     * Re-applies the AppPreferences web settings to every tab.
     */
    public void reloadSettings() {
        for (int i = 0; i < getTabCount(); i++) {
            applySettings(getTab(i));
        }
    }

    /**
     * Applies prisario_web_view_agent to every tab and reloads the current page.
     */
    public void updateUserAgent() {
        for (int i = 0; i < getTabCount(); i++) {
            applyUserAgent(getTab(i).getSettings());
        }
        reload();
    }

    /**
     * Text zoom in percent for every tab (live preview; the stored value is applied by
     * reloadSettings).
     */
    public void setTextZoom(int textZoom) {
        for (int i = 0; i < getTabCount(); i++) {
            getTab(i).getSettings().setTextZoom(textZoom);
        }
    }

    /**
     * What the page area shows (the current web view inside its container), or null before it
     * is laid out.
     */
    public Bitmap captureScreenshot() {
        CustomWebView webView = getCurrentWebView();
        View page = webView == null ? null : (View) webView.getParent();
        if (page == null || page.getWidth() <= 0 || page.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Keeps the session, destroys every tab and forgets the screen; the next browser screen starts anew.
     */
    public void release() {
        if (tabManager != null) {
            saveSession();
            while (tabManager.getCount() > 0) {
                tabManager.remove(tabManager.get(0));
            }
            tabManager.getErrorView().release();
        }
        tabManager = null;
        activity = null;
        callbacks = null;
        instance = null;
    }

    private void applySettings(CustomWebView webView) {
        AppPreferences prefs = AppPreferences.getInstance();
        WebSettings settings = webView.getSettings();
        boolean blockImages = isImageBlocked();
        settings.setLoadsImagesAutomatically(!blockImages);
        settings.setBlockNetworkImage(blockImages);
        settings.setJavaScriptEnabled(prefs.getBoolean("prisario_js_enable", true));
        // Saved (offline) pages open as file:// URIs.
        settings.setAllowFileAccess(true);
        boolean zoom = prefs.getBoolean("prisario_web_support_zoom", true);
        settings.setSupportZoom(zoom);
        settings.setBuiltInZoomControls(zoom);
        settings.setDisplayZoomControls(false);
        boolean windows = prefs.getBoolean("prisario_window_enable", false);
        settings.setSupportMultipleWindows(windows);
        settings.setJavaScriptCanOpenWindowsAutomatically(windows);
        settings.setTextZoom(prefs.getInt("prisario_text_size_change", DefaultSettings.getInstance().getConfig().textSize));
        applyUserAgent(settings);
    }

    /**
     * prisario_web_view_agent: 0 mobile (the web view's own agent), 1 desktop.
     */
    private void applyUserAgent(WebSettings settings) {
        boolean desktop = AppPreferences.getInstance().getInt("prisario_web_view_agent", 0) == 1;
        settings.setUserAgentString(desktop ? DESKTOP_USER_AGENT : null);
        settings.setUseWideViewPort(desktop);
        settings.setLoadWithOverviewMode(desktop);
    }

    /**
     * prisario_load_image_mode: 0 load images, 1 not on a cellular network, 2 never.
     */
    private boolean isImageBlocked() {
        int mode = AppPreferences.getInstance().getInt("prisario_load_image_mode",
                DefaultSettings.getInstance().getConfig().loadImageMode);
        if (mode != 1) {
            return mode == 2;
        }
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }
}
