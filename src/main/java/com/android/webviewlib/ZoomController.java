package com.android.webviewlib;

import app.browser.views.HomePageView;

/**
 * Live preview of the page text size on the home page tiles while the text-size slider moves;
 * applyZoom() puts back the stored size once the slider closes.
 */
public class ZoomController {

    private final HomePageView homePage;

    public ZoomController(HomePageView homePage) {
        this.homePage = homePage;
    }

    /**
     * Scale 1.0 is 100 %.
     */
    public void setZoomScale(float scale) {
        homePage.applyTextScale(scale);
    }

    /**
     * Re-applies the stored text size (prisario_text_size_change).
     */
    public void applyZoom() {
        homePage.updateTextSize();
    }
}
