package com.android.webviewlib;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.browser.views.ErrorPageView;
import app.browser.views.HomePageView;

/**
 * Holds the tab web views, the selected tab and the pages all tabs share: the home page, the
 * error page and the zoom controller. Only the selected web view sits in the container.
 */
public class TabManager {

    /** Last selected normal and trackless tab, to return to when the mode changes. */
    public CustomWebView lastTab;
    public CustomWebView lastTracklessTab;

    private final ViewGroup container;
    private final HomePageView homePage;
    private final ErrorPageView errorView;
    private final ZoomController zoomController;
    private final List<CustomWebView> tabs = new ArrayList<>();
    private CustomWebView currentWebView;

    public TabManager(ViewGroup container, HomePageView homePage, ErrorPageView errorView) {
        this.container = container;
        this.homePage = homePage;
        this.errorView = errorView;
        this.zoomController = new ZoomController(homePage);
    }

    public CustomWebView getCurrentWebView() {
        return currentWebView;
    }

    public HomePageView getHomePage() {
        return homePage;
    }

    public ErrorPageView getErrorView() {
        return errorView;
    }

    public ZoomController getZoomController() {
        return zoomController;
    }

    public int getCount() {
        return tabs.size();
    }

    public CustomWebView get(int index) {
        return tabs.get(index);
    }

    public int indexOf(CustomWebView webView) {
        return tabs.indexOf(webView);
    }

    public void add(CustomWebView webView) {
        tabs.add(webView);
    }

    /**
     * Makes the tab the selected one and puts its web view, alone, into the container (below the
     * home and error pages).
     */
    public void selectTab(CustomWebView webView) {
        if (webView == null || !tabs.contains(webView)) {
            return;
        }
        if (currentWebView != null && currentWebView != webView) {
            container.removeView(currentWebView);
        }
        currentWebView = webView;
        if (webView.getParent() == null) {
            container.addView(webView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (webView.isTrackless()) {
            lastTracklessTab = webView;
        } else {
            lastTab = webView;
        }
    }

    /**
     * Removes and destroys the tab. The caller selects another tab when it was the selected one.
     */
    public void remove(CustomWebView webView) {
        if (!tabs.remove(webView)) {
            return;
        }
        if (webView == currentWebView) {
            container.removeView(webView);
            currentWebView = null;
        }
        if (webView == lastTab) {
            lastTab = null;
        }
        if (webView == lastTracklessTab) {
            lastTracklessTab = null;
        }
        webView.destroy();
    }

    /**
     * The last tab of the given kind in the list, or null.
     */
    public CustomWebView findLast(boolean trackless) {
        for (int i = tabs.size() - 1; i >= 0; i--) {
            if (tabs.get(i).isTrackless() == trackless) {
                return tabs.get(i);
            }
        }
        return null;
    }
}
