/*
 * The main browser screen. It owns the views around the tabs and wires them to BrowserController,
 * the shared object that holds the tabs; initView creates the TabManager from the home and error
 * page views. Incoming intents, EventBus messages and results of other screens are turned into
 * controller calls such as loadUrl, switchTab and clearCache. updateState then redraws the address
 * bar, buttons and home or web view for the current tab. Page scrolls, touches, gestures and
 * volume keys feed the scroll thumb, bar hiding, swipe navigation and quick page flip. A
 * self-rescheduling runnable keeps night mode in step with the auto night schedule.
 */
package com.prisario.browser.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.webviewlib.CustomWebView;
import com.android.webviewlib.TabManager;
import com.android.webviewlib.entity.DownloadFile;
import com.bumptech.glide.Glide;
import com.prisario.appwall.GiftEntity;
import com.prisario.browser.activity.base.WebBaseActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.browser.event.OpenIncognitoTabEvent;
import app.browser.event.OpenNewTabEvent;
import app.browser.ui.BrowserController;
import app.browser.ui.NavigationBarController;
import app.browser.util.AdUtils;
import app.browser.util.AppPrefs;
import app.browser.util.BookmarkUtils;
import app.browser.util.BrowserUtils;
import app.browser.util.IconPicker;
import app.browser.views.ErrorPageView;
import app.browser.views.HomePageView;
import app.browser.views.SearchBoxView;
import common.ToastUtils;
import config.DefaultSettings;
import event.MessageEvent;
import events.RefreshEvent;
import prefs.AppPreferences;
import task.BackgroundTask;
import theme.ThemeManager;

import privacy.explorer.fast.safe.browser.R;

/**
 * The browser screen: the selected tab's web view with the home and error pages, the address
 * bar, the bottom navigation bar and the overlays (find on page, screenshot, dark filter).
 */
public class MainActivity extends WebBaseActivity implements View.OnClickListener {

    public ImageView wallpaperView;
    /**
     * Mirrors the prisario_is_full_sceen preference. updateFullScreenLayout reads it to set or
     * clear the window's fullscreen flag.
     */
    public boolean fullScreen;
    public View webSeekBar;
    public TextView addressBar;
    public ProgressBar progressBar;
    public View bookmarkIcon;
    public View cancelIcon;
    public View refreshIcon;
    public View screenshotLayout;
    /**
     * The captured page bitmap while the screenshot overlay is open; hideScreenshot clears it, and
     * saveScreenshot saves it in the background.
     */
    public Bitmap screenshotBitmap;
    public ImageView screenshotImage;
    /** Gift wall stand-in: no gifts. */
    public List<GiftEntity> giftList = new ArrayList<>();

    private HomePageView homePageView;
    private NavigationBarController navigationBar;
    private ViewGroup webContainer;
    private View webDarkFilter;
    private View flipTopView;
    private View findBar;
    private EditText findInput;
    private TextView findCount;
    private TextView tabCount;
    /**
     * Pending callback of a web file chooser, answered by the result for request 101.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * True between onResume and onPause; canShowDialog reads it.
     */
    private boolean resumed;
    private View addressLayout;
    private View navigationBarView;
    private GestureDetector gestureDetector;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // A screen left over from an earlier start gives up the tabs to this one.
        if (BrowserController.getInstance().getActivity() != null) {
            BrowserController.getInstance().release();
        }
        // fullScreen is read before any view is touched so that later layout calls see the stored
        // value.
        fullScreen = AppPrefs.getInstance().getBoolean("prisario_is_full_sceen", false);
        wallpaperView = findViewById(R.id.wallpaper);
        webSeekBar = findViewById(R.id.web_seek_bar);
        addressBar = findViewById(R.id.address_bar);
        progressBar = findViewById(R.id.progress_bar);
        bookmarkIcon = findViewById(R.id.bookmark_icon);
        cancelIcon = findViewById(R.id.cancel_icon);
        refreshIcon = findViewById(R.id.refresh_icon);
        screenshotLayout = findViewById(R.id.screenshot_layout);
        screenshotImage = findViewById(R.id.screenshot_image);
        webContainer = findViewById(R.id.web_container);
        webDarkFilter = findViewById(R.id.web_dark_filter);
        flipTopView = findViewById(R.id.flip_top);
        findBar = findViewById(R.id.find_on_page_layout);
        findInput = findViewById(R.id.find_on_page_input);
        findCount = findViewById(R.id.find_on_page_count);
        tabCount = findViewById(R.id.tab_count);
        addressLayout = findViewById(R.id.address_layout);
        navigationBarView = findViewById(R.id.navigation_bar);
        gestureDetector = new GestureDetector(this, gestureListener);

        // One click handler serves all these buttons; onClick tells them apart by view id.
        for (int id : new int[]{R.id.bookmark_icon, R.id.cancel_icon, R.id.refresh_icon, R.id.flip_top,
                R.id.find_on_page_previous, R.id.find_on_page_next, R.id.find_on_page_close,
                R.id.screenshot_cancel, R.id.screenshot_save}) {
            findViewById(id).setOnClickListener(this);
        }
        // The SearchBoxView instance is not kept; it only attaches itself to the address bar.
        new SearchBoxView(this, addressBar);
        findInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                CustomWebView webView = BrowserController.getInstance().getCurrentWebView();
                if (webView != null) {
                    // Every edit of the search text starts a fresh search on the current tab. The
                    // count comes back through the find listener set in showFindBar.
                    webView.findAllAsync(s.toString());
                }
            }
        });
        webSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the thumb, the down event as well as each move, jumps the page.
                // Returning true keeps the whole drag on the thumb.
                scrollPageTo(event.getRawY());
                return true;
            }
        });

        homePageView = new HomePageView(this, webContainer);
        ErrorPageView errorPageView = new ErrorPageView(this, webContainer);
        navigationBar = new NavigationBarController(this);
        // The home and error page views must exist before this call, because the TabManager is
        // built on them. The controller must be set up before handleIntent, which loads URLs
        // through it.
        BrowserController.getInstance().init(this, new TabManager(webContainer, homePageView, errorPageView));
        EventBus.getDefault().register(this);
        // The launch intent is handled last, once the tabs and the event subscription are ready.
        handleIntent(getIntent());
    }

    public TabManager getTabManager() {
        return BrowserController.getInstance().getTabManager();
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        // Each part reloads its look from the theme: bar tint, dark filter, wallpaper (cleared
        // when none is set, else loaded by Glide), then the whole tab state.
        navigationBar.updateTint();
        updateWebDarkFilter();
        String wallpaper = ThemeManager.getInstance().getCurrentWallpaper();
        if (TextUtils.isEmpty(wallpaper)) {
            wallpaperView.setImageDrawable(null);
        } else {
            Glide.with(this).load(wallpaper).into(wallpaperView);
        }
        updateState(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        homePageView.onResume();
        AdUtils.applyUiMode(this, getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK, true);
        // Runs the schedule check now, because time may have passed the next switch while the
        // screen was paused.
        applyNightSchedule();
        // The tab switcher and the settings screens may have changed the tab or the filter.
        updateWebDarkFilter();
        updateState(-1);
    }

    @Override
    protected void onPause() {
        resumed = false;
        // Only the screen that currently owns the controller saves the session; a screen already
        // replaced by a newer one leaves it alone.
        if (BrowserController.getInstance().getActivity() == this) {
            BrowserController.getInstance().saveSession();
        }
        if (homePageView != null) {
            homePageView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (webContainer != null) {
            // Removes the pending schedule check so the posted runnable does not run after this
            // screen is gone.
            webContainer.removeCallbacks(nightScheduleCheck);
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // A newer screen has already released this one's hold in its own initView, so the check
        // keeps an old screen from releasing the newer screen's tabs.
        if (BrowserController.getInstance().getActivity() == this) {
            BrowserController.getInstance().release();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, so later reads see the latest one.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Links (VIEW http/https, or the bare data the start redirect passes on), pinned page
     * shortcuts and the four app shortcuts.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String shortcutUrl = intent.getStringExtra("web_browser_shortcut");
        String action = intent.getAction();
        Uri data = intent.getData();
        // The order decides precedence: a shortcut URL wins, then an http or https link, then the
        // app shortcut actions. Any other intent opens nothing.
        if (!TextUtils.isEmpty(shortcutUrl)) {
            // A pinned page shortcut carries its URL in an extra rather than in the data.
            openInTab(shortcutUrl);
        } else if ((Intent.ACTION_VIEW.equals(action) || action == null) && data != null
                && ("http".equalsIgnoreCase(data.getScheme()) || "https".equalsIgnoreCase(data.getScheme()))) {
            openInTab(data.toString());
        } else if ("com.prisario.music.ACTION_SEARCH".equals(action)) {
            SearchActivity.start(this);
        } else if ("com.prisario.music.ACTION_TAB_ADD".equals(action)) {
            BrowserController.getInstance().addNewTab(false);
        } else if ("com.prisario.music.ACTION_SECRET_TAB_ADD".equals(action)) {
            openIncognitoTab("");
        } else if ("com.prisario.music.ACTION_BOOKMARK".equals(action)) {
            BookmarkActivity.start(this);
        }
        // Handled once; a recreated screen must not open it again.
        intent.setAction(null);
        intent.setData(null);
        intent.removeExtra("web_browser_shortcut");
    }

    /**
     * Loads the URL in the current tab while it is blank, else in a new tab.
     */
    private void openInTab(String url) {
        CustomWebView webView = BrowserController.getInstance().getCurrentWebView();
        // "Blank" means the current tab shows the home page and has no URL. Only then is the URL
        // loaded in place; any other state, or no web view, opens a new tab.
        boolean blank = webView != null && webView.isHomePage() && TextUtils.isEmpty(webView.getUrl());
        BrowserController.getInstance().loadUrl(url, !blank);
    }

    /**
     * Opens the URL ("" = home page) in a new incognito tab through the secret mode gate (guide,
     * password or direct, as the secret mode type says).
     */
    private void openIncognitoTab(String url) {
        // The URL is queued in the home page's history before the gate runs. If the gate needs the
        // secret mode guide, the result for request 103 reads this queue to finish the job or to
        // drop it.
        homePageView.history.add(url);
        BrowserUtils.handlePrivacyGateAction(this, homePageView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            // Request 100: only a result carrying PreferenceChanged = true reapplies the settings;
            // a plain back does nothing.
            if (data != null && data.getBooleanExtra("PreferenceChanged", false)) {
                applySettings();
            }
        } else if (requestCode == 101) {
            if (fileChooserCallback != null) {
                // Request 101: a cancel or a missing Uri answers the chooser with null. The
                // callback is then dropped so a later chooser gets a fresh one.
                Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
                fileChooserCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
                fileChooserCallback = null;
            }
        } else if (requestCode == 102 || requestCode == 103) {
            Bundle bundle = data == null ? null : data.getBundleExtra("key_secret_mode_setting");
            // Requests 102 and 103: secret mode counts as on only with RESULT_OK and the flag set
            // in the returned bundle; a missing bundle means off.
            boolean secretOn = resultCode == RESULT_OK && bundle != null && bundle.getBoolean("key_is_secret_on", false);
            // Pending incognito URLs open their own tabs below: no extra blank incognito tab.
            boolean opensTabs = requestCode == 103 && TextUtils.isEmpty(homePageView.searchText) && !homePageView.history.isEmpty();
            if (secretOn) {
                if (!opensTabs) {
                    BrowserController.getInstance().onSecretModeChanged();
                }
                ToastUtils.show(this, R.string.secret_mode_on);
            }
            if (requestCode == 103) {
                // The guide was opened to open an incognito page: go on with it, or drop it.
                if (secretOn && !TextUtils.isEmpty(homePageView.searchText)) {
                    BrowserUtils.handlePrivacyGate(homePageView);
                } else if (secretOn && !homePageView.history.isEmpty()) {
                    BrowserUtils.handlePrivacyGateAction(this, homePageView);
                } else {
                    homePageView.searchText = "";
                    homePageView.history.clear();
                }
            }
        } else if (requestCode == 107) {
            if (resultCode == RESULT_OK) {
                // Request 107: the home page reloads its data only when the other screen reports
                // RESULT_OK.
                homePageView.loadData();
            }
        } else if (requestCode == IconPicker.REQUEST_CODE) {
            String path = resultCode == RESULT_OK ? IconPicker.getPickedIconPath(this, data) : null;
            if (path != null) {
                // A picked icon completes the home page's pending item. A cancel or no path drops
                // the pending item, so it is not applied later.
                homePageView.applyPendingItem(path);
            } else {
                homePageView.pendingItem = null;
            }
        }
    }

    /**
     * The settings changed: the tabs, the screen orientation, the home page's text size and the theme
     * follow them.
     */
    private void applySettings() {
        // Order: the tabs take the new settings first, then orientation, home page text size, and
        // finally the full theme pass, which ends with updateState.
        BrowserController.getInstance().reloadSettings();
        applyScreenOrientation();
        homePageView.updateTextSize();
        applyTheme();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Each event code maps to one action on the controller or the views; codes not listed are
        // ignored.
        switch (event.getCode()) {
            case 102:
                BrowserController.getInstance().clearCache();
                break;
            case 103:
                // Night schedule changed or settings reset.
                applyNightSchedule();
                applySettings();
                break;
            case 104:
                BrowserController.getInstance().onSecretModeChanged();
                break;
            case 105:
                // The payload is loaded in the current tab only when it is a String; any other
                // payload is dropped.
                if (event.getPayload() instanceof String) {
                    BrowserController.getInstance().loadUrl((String) event.getPayload(), false);
                }
                break;
            case 108:
                BrowserController.getInstance().clearAllTabs();
                break;
            case 1202:
                // Hides the back-to-top button until the scroll listener shows it again.
                flipTopView.setVisibility(View.GONE);
                break;
            case 400:
                // The weather was fetched again: the home page's weather tile shows it.
                homePageView.updateWeather();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEvent(RefreshEvent event) {
        // The thumb hides on refresh; the next page scroll shows it again.
        webSeekBar.setVisibility(View.GONE);
        updateState(-1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenNewTabEvent(OpenNewTabEvent event) {
        // A plain new tab, never incognito; incognito requests come through
        // onOpenIncognitoTabEvent and the privacy gate.
        loadUrlInNewTab(event.getUrl(), false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenIncognitoTabEvent(OpenIncognitoTabEvent event) {
        openIncognitoTab(event.getUrl());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new night mask is passed on so the UI mode follows the system change.
        AdUtils.applyUiMode(this, newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK, true);
        navigationBar.applyConfiguration(newConfig);
        homePageView.refreshLayout();
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost layer first: screenshot overlay, then find bar, then tab
        // history. Only when none applies does the task move to the background; the activity is
        // not finished, so the tabs stay.
        if (screenshotLayout.getVisibility() == View.VISIBLE) {
            hideScreenshot();
        } else if (findBar.getVisibility() == View.VISIBLE) {
            BrowserController.getInstance().setEditing(false);
        } else if (BrowserController.getInstance().canGoBack()) {
            BrowserController.getInstance().goBack();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Quick flip by the volume keys: down pages down, up pages up.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                && quickFlipMode() == 1 && !isHomeShowing()) {
            flipPage(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Quick page flip (QuickFlipSettingActivity): 0 off, 2 tap the left edge, 3 tap the right
     * edge, 1 (any other index) the volume keys.
     */
    private int quickFlipMode() {
        DefaultSettings.Config config = DefaultSettings.getInstance().getConfig();
        // Both the switch and the index fall back to the DefaultSettings config when the
        // preference was never saved.
        if (!AppPreferences.getInstance().getBoolean("prisario_quick_page_flip_enable", config.quickFlipEnabled)) {
            return 0;
        }
        int index = AppPreferences.getInstance().getInt("prisario_quick_page_flip_index", config.quickFlipIndex);
        // For example, index 3 gives mode 3, while index 0 or 5 gives mode 1.
        return index == 2 || index == 3 ? index : 1;
    }

    private void flipPage(boolean down) {
        CustomWebView webView = BrowserController.getInstance().getCurrentWebView();
        if (webView != null) {
            // One flip moves by the container's height, e.g. 1800 px from scrollY 500 to 2300.
            // Paging up is clamped at the top, so from 500 it stops at 0.
            webView.scrollTo(0, Math.max(0, webView.getScrollY() + (down ? 1 : -1) * webContainer.getHeight()));
        }
    }

    /**
     * Swipe back/forward (prisario_side_slip_back_forward): a horizontal fling over a quarter of
     * the page goes back (to the right) or forward; quick flip by tapping an edge pages down.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Listener of gestureDetector; it is fed by webTouchListener, which updateState attaches
        // to the current web view.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling without a start event gives dx = 0, which fails the distance test, so e1 is
            // never read in that case.
            float dx = e1 == null ? 0 : e2.getX() - e1.getX();
            // On a 1080 px wide container the swipe must pass 270 px and be more than twice as
            // wide as it is tall; a diagonal fling does not navigate.
            if (Math.abs(dx) > webContainer.getWidth() / 4f && Math.abs(dx) > 2 * Math.abs(e2.getY() - e1.getY())
                    && AppPreferences.getInstance().getBoolean("prisario_side_slip_back_forward",
                    DefaultSettings.getInstance().getConfig().swipeBackForward)) {
                if (dx > 0) {
                    BrowserController.getInstance().goBack();
                } else {
                    BrowserController.getInstance().goForward();
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int mode = quickFlipMode();
            int width = webContainer.getWidth();
            // The && pairs bind before the ||. On a 1080 px container, mode 2 pages on a tap left
            // of 216 px and mode 3 on a tap right of 864 px.
            if (mode == 2 && e.getX() < width / 5f || mode == 3 && e.getX() > width * 4 / 5f) {
                flipPage(true);
            }
            // Returning false leaves the tap to the web view, so links under an edge tap still
            // work.
            return false;
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private final View.OnTouchListener webTouchListener = (v, event) -> {
        // The listener only observes the touch and returns false, so the web view still scrolls,
        // selects and clicks as usual.
        gestureDetector.onTouchEvent(event);
        return false;
    };

    public void loadUrl(String url, boolean newTab) {
        BrowserController.getInstance().loadUrl(url, newTab);
    }

    public void loadUrlInNewTab(String url, boolean incognito) {
        BrowserController.getInstance().openUrl(url, true, incognito);
    }

    /**
     * Selects the tab at the index; -1 keeps the current tab and only refreshes the screen.
     */
    public void switchPage(int index) {
        BrowserController.getInstance().switchTab(index);
        updateState(-1);
    }

    public void reloadPage() {
        BrowserController.getInstance().reload();
    }

    public boolean isHomeShowing() {
        // isShown is true only if the home view and all its parents are visible.
        return homePageView != null && homePageView.isShown();
    }

    /**
     * A page is loading or loaded in the current tab: the home page goes away.
     */
    public void hideHomePanel() {
        CustomWebView webView = BrowserController.getInstance().getCurrentWebView();
        if (webView != null) {
            webView.setHomePage(false);
            webView.setVisibility(View.VISIBLE);
        }
        // The home view is detached rather than hidden, and the wallpaper goes with it; the status
        // bar is restyled for the page behind.
        homePageView.detach();
        wallpaperView.setVisibility(View.GONE);
        BrowserUtils.applyStatusBarTheme(this);
    }

    private void showHomePanel() {
        CustomWebView webView = BrowserController.getInstance().getCurrentWebView();
        if (webView != null) {
            // INVISIBLE keeps the web view's layout and scroll while the home page covers it.
            webView.setVisibility(View.INVISIBLE);
        }
        // Showing the home page also clears the error page and the page-only bars: progress,
        // scroll thumb and back-to-top.
        getTabManager().getErrorView().hide();
        homePageView.attach();
        wallpaperView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        webSeekBar.setVisibility(View.GONE);
        flipTopView.setVisibility(View.GONE);
        BrowserUtils.applyStatusBarTheme(this);
    }

    /**
     * Opens the find-on-page bar (the Tools "find on page" item).
     */
    public void showFindBar() {
        BrowserController.getInstance().setEditing(true);
        CustomWebView webView = BrowserController.getInstance().getCurrentWebView();
        if (webView != null) {
            // The counter shows the active match counted from one, e.g. active 0 of 5 matches
            // gives "1/5"; no match gives "0/0".
            webView.setFindListener((active, count, done) -> findCount.setText(count == 0 ? "0/0" : (active + 1) + "/" + count));
        }
        findBar.setVisibility(View.VISIBLE);
        // The search starts empty each time the bar opens, and the keyboard is asked for once the
        // field has focus.
        findInput.setText("");
        findInput.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(findInput, 0);
    }

    public void closeFindBar() {
        // Returns early when the bar is already hidden, so calling it again does nothing.
        if (findBar.getVisibility() != View.VISIBLE) {
            return;
        }
        findBar.setVisibility(View.GONE);
        findCount.setText("");
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(findInput.getWindowToken(), 0);
        CustomWebView webView = BrowserController.getInstance().getCurrentWebView();
        if (webView != null) {
            // Removes the highlighted matches the search left on the page.
            webView.clearMatches();
        }
    }

    public void setWebViewVisibility(int visibility) {
        CustomWebView webView = BrowserController.getInstance().getCurrentWebView();
        if (webView != null) {
            webView.setVisibility(visibility);
        }
    }

    /**
     * The page URL changed: the bookmark icon and the back/forward buttons follow it.
     */
    public void updateBookmarkIcon() {
        // The bookmark button works only when the current tab has a URL, so the home page cannot
        // be bookmarked.
        bookmarkIcon.setEnabled(!TextUtils.isEmpty(BrowserController.getInstance().getCurrentUrl()));
        navigationBar.setNavigationEnabled(BrowserController.getInstance().canGoBack(),
                BrowserController.getInstance().canGoForward());
    }

    public void setFileChooserCallback(ValueCallback<Uri[]> callback) {
        fileChooserCallback = callback;
    }

    public void refreshTabList() {
        // The tab counter shows the controller's tab count as plain digits.
        tabCount.setText(String.valueOf(BrowserController.getInstance().getTabCount()));
    }

    /**
     * Shows the state of the current tab: home or web page, error page, address bar, buttons and
     * tab count; hidden tool bars show again. index: -1, the current tab (the only caller's value).
     */
    public void updateState(int index) {
        TabManager tabManager = getTabManager();
        CustomWebView webView = tabManager == null ? null : tabManager.getCurrentWebView();
        // Nothing is drawn before the controller has a tab manager and a current web view.
        if (webView == null) {
            return;
        }
        if (webView.isHomePage()) {
            showHomePanel();
        } else {
            hideHomePanel();
            if (webView.isErrorPage()) {
                tabManager.getErrorView().show();
            } else {
                tabManager.getErrorView().hide();
            }
        }
        // The scroll and touch listeners are set again on each update, because the current web
        // view may belong to a newly selected tab.
        webView.setOnScrollChangeListener(scrollListener);
        webView.setOnTouchListener(webTouchListener);
        // Both bars are shown again here, because the scroll listener may have hidden them while
        // the last page scrolled down.
        addressLayout.setVisibility(View.VISIBLE);
        navigationBarView.setVisibility(View.VISIBLE);
        String url = BrowserController.getInstance().getCurrentUrl();
        addressBar.setText(url);
        updateBookmarkIcon();
        refreshTabList();
    }

    /**
     * Applies fullScreen (prisario_is_full_sceen) to the window and the status bar strip.
     */
    public void updateFullScreenLayout() {
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setActionBarHeight(contentView);
    }

    /**
     * Kept in a field so applyNightSchedule and onDestroy remove the same runnable they posted.
     */
    private final Runnable nightScheduleCheck = this::applyNightSchedule;

    /**
     * The auto night schedule (AppPrefs): night from the night start to the day start, both in
     * minutes of the day; checked again when the next of the two comes.
     */
    private void applyNightSchedule() {
        // Any pending check is removed first, so only one check is ever queued. With the auto
        // schedule off, none stays queued.
        webContainer.removeCallbacks(nightScheduleCheck);
        if (!AppPrefs.getInstance().isAutoNightEnabled()) {
            return;
        }
        Calendar now = Calendar.getInstance();
        long minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        long nightOn = AppPrefs.getInstance().getNightOnTime();
        long dayOn = AppPrefs.getInstance().getDayOnTime();
        // With nightOn <= dayOn the night falls inside one day; otherwise it wraps past midnight.
        // For example, nightOn 1320 (22:00) and dayOn 420 (07:00) give night at 23:30 (minute
        // 1410) and at 03:00.
        boolean night = nightOn <= dayOn ? minute >= nightOn && minute < dayOn : minute >= nightOn || minute < dayOn;
        if (ThemeManager.getInstance().isNightMode() != night) {
            ThemeManager.getInstance().setNightMode(night);
        }
        // The result is always 1 to 1440 minutes ahead. At 23:30 during the night above: (420 -
        // 1410 + 1439) % 1440 + 1 = 450 minutes, which lands at 07:00.
        long minutes = ((night ? dayOn : nightOn) - minute + 1439) % 1440 + 1;
        // The current second and millisecond are subtracted so the check fires right at the target
        // minute, not part way through it.
        webContainer.postDelayed(nightScheduleCheck, minutes * 60000 - now.get(Calendar.SECOND) * 1000 - now.get(Calendar.MILLISECOND));
    }

    /**
     * The dark filter over web pages: night mode with the web dark option on, at the strength set
     * in FilterAlphaPanel (60 % at most).
     */
    private void updateWebDarkFilter() {
        boolean on = ThemeManager.getInstance().isNightMode() && AppPreferences.getInstance().isWebDarkEnabled();
        webDarkFilter.setVisibility(on ? View.VISIBLE : View.GONE);
        // The strength is scaled so that 100 gives 0.6; for example, 50 gives alpha 0.3. Alpha is
        // set even while the filter is hidden, so it is ready when it shows.
        webDarkFilter.setAlpha(AppPreferences.getInstance().getFilterAlpha() * 0.6f / 100f);
    }

    /**
     * Lists the media and files the sniffer found on the page; a tap opens one in a new tab.
     */
    public void showResourceSniffer() {
        CustomWebView webView = BrowserController.getInstance().getCurrentWebView();
        // The sniffer's list is copied so the dialog's indices stay valid even if the page finds
        // more files while the dialog is open.
        final List<DownloadFile> files = webView == null ? new ArrayList<DownloadFile>()
                : new ArrayList<>(webView.getCustomWebViewClient().getDownloadFiles());
        if (files.isEmpty()) {
            ToastUtils.show(this, R.string.resource_sniffer_empty);
            return;
        }
        String[] names = new String[files.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = files.get(i).getName();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.resource_sniffer)
                .setItems(names, (dialog, which) -> loadUrlInNewTab(files.get(which).getUrl(), BrowserController.getInstance().isPrivateMode()))
                .show();
    }

    /**
     * Dialogs of the host (start/ad dialogs) only over a resumed screen.
     */
    public boolean canShowDialog() {
        return resumed && !isFinishing();
    }

    private void hideScreenshot() {
        screenshotLayout.setVisibility(View.GONE);
        screenshotImage.setImageBitmap(null);
        screenshotBitmap = null;
    }

    private void saveScreenshot() {
        // The bitmap is taken before hideScreenshot clears the field; otherwise there would be
        // nothing left to save.
        final Bitmap bitmap = screenshotBitmap;
        hideScreenshot();
        if (bitmap == null) {
            return;
        }
        // The file name comes from the current time in milliseconds, e.g.
        // Screenshot_1700000000000.jpg.
        final String fileName = "Screenshot_" + System.currentTimeMillis() + ".jpg";
        BackgroundTask.execute(new Runnable() {
            @Override
            public void run() {
                // Saving runs off the UI thread. A null file means the save failed, and the toast
                // is posted back on the UI thread.
                final File file = BrowserUtils.saveBitmapToGallery(bitmap, fileName, true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(MainActivity.this, file != null ? R.string.screenshot_saved : R.string.screenshot_save_failed);
                    }
                });
            }
        });
    }

    /**
     * The scroll thumb (key_scroll_bar_mode: 0 right, 1 left, 2 hidden) and the back-to-top
     * button (prisario_flip_top_on_off) follow the page scroll.
     */
    private final View.OnScrollChangeListener scrollListener = new View.OnScrollChangeListener() {
        @Override
        public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            // The home page is not a web page: its scrolls leave the thumb and bars alone.
            if (isHomeShowing()) {
                return;
            }
            int mode = AppPreferences.getInstance().getInt("key_scroll_bar_mode", 0);
            int range = scrollRange((CustomWebView) v);
            // A page no taller than the view has no range, so the thumb is not moved or shown.
            if (mode != 2 && range > 0) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webSeekBar.getLayoutParams();
                int gravity = (mode == 1 ? Gravity.START : Gravity.END) | Gravity.TOP;
                // Layout params are reset only when the side really changes, which avoids a new
                // layout on every scroll step.
                if (params.gravity != gravity) {
                    params.gravity = gravity;
                    webSeekBar.setLayoutParams(params);
                }
                // The thumb moves across the same fraction of the container as the page has
                // scrolled. For example, scrollY 1500 of range 3000, with a 1800 px container and
                // a 100 px thumb, gives 850 px.
                webSeekBar.setTranslationY((float) scrollY / range * (webContainer.getHeight() - webSeekBar.getHeight()));
                webSeekBar.setVisibility(View.VISIBLE);
            }
            boolean flipTop = AppPreferences.getInstance().getBoolean("prisario_flip_top_on_off", true);
            // Back-to-top shows once the page has scrolled by more than one view height.
            flipTopView.setVisibility(flipTop && scrollY > v.getHeight() ? View.VISIBLE : View.GONE);
            // prisario_hide_tool_bar_mode: 0 the address bar, 1 both bars hide while scrolling down; 2 never.
            int barMode = AppPrefs.getInstance().getInt("prisario_hide_tool_bar_mode", 0);
            if (barMode != 2 && scrollY != oldScrollY) {
                // Scrolling down hides the bars and scrolling up shows them; an unchanged scrollY
                // leaves them as they are.
                int visibility = scrollY > oldScrollY ? View.GONE : View.VISIBLE;
                addressLayout.setVisibility(visibility);
                if (barMode == 1) {
                    navigationBarView.setVisibility(visibility);
                }
            }
        }
    };

    private int scrollRange(CustomWebView webView) {
        // getContentHeight is in density-independent units, so it is scaled to pixels first. For
        // example, 2000 at density 2.5 minus a 1800 px view gives 3200. A short page gives zero or
        // less, which both callers treat as nothing to scroll.
        return (int) (webView.getContentHeight() * getResources().getDisplayMetrics().density) - webView.getHeight();
    }

    /**
     * Dragging the scroll thumb moves the page to the same fraction of its length.
     */
    private void scrollPageTo(float rawY) {
        CustomWebView webView = BrowserController.getInstance().getCurrentWebView();
        // A container not yet measured (height 0) would divide by zero, so nothing happens then.
        if (webView == null || webContainer.getHeight() == 0) {
            return;
        }
        int[] location = new int[2];
        webContainer.getLocationOnScreen(location);
        // The touch point is measured from the container's top on screen and clamped to 0..1. With
        // the top at 200 px, a height of 1800 and rawY 1100, the fraction is 0.5, which scrolls to
        // 1600 of a 3200 px range.
        float fraction = Math.max(0f, Math.min(1f, (rawY - location[1]) / webContainer.getHeight()));
        webView.scrollTo(0, (int) (fraction * Math.max(0, scrollRange(webView))));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The web view is fetched once for all buttons; each page action checks it for null, since
        // no tab may be selected.
        CustomWebView webView = BrowserController.getInstance().getCurrentWebView();
        if (id == R.id.bookmark_icon) {
            BookmarkUtils.showAddToDialog(this);
        } else if (id == R.id.cancel_icon) {
            if (webView != null) {
                webView.stopLoading();
            }
        } else if (id == R.id.refresh_icon) {
            reloadPage();
        } else if (id == R.id.flip_top) {
            if (webView != null) {
                webView.scrollTo(0, 0);
            }
        } else if (id == R.id.find_on_page_previous || id == R.id.find_on_page_next) {
            if (webView != null) {
                // The previous and next buttons share one call; the boolean picks the direction.
                webView.findNext(id == R.id.find_on_page_next);
            }
        } else if (id == R.id.find_on_page_close) {
            // The close button closes the bar the same way back does, through the controller's
            // setEditing(false).
            BrowserController.getInstance().setEditing(false);
        } else if (id == R.id.screenshot_cancel) {
            hideScreenshot();
        } else if (id == R.id.screenshot_save) {
            saveScreenshot();
        }
    }
}
