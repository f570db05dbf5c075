/*
 * Makes AppBarLayout's scrolling-view behavior available under this class name, with the
 * no-argument and XML-inflation constructors a CoordinatorLayout uses.
 */
package com.prisario.browser.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.appbar.AppBarLayout;

@SuppressWarnings("unused")
public class AppBarViewBehavior extends AppBarLayout.ScrollingViewBehavior {
    public AppBarViewBehavior() {
        super();
    }

    public AppBarViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
