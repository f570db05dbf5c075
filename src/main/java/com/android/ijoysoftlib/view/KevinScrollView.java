/*
 * A ScrollView subclass that adds no behaviour; its three constructors hand their arguments to the
 * matching ScrollView constructors.
 */
package com.android.ijoysoftlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Scroll view of the settings screen (named in its layout).
 */
public class KevinScrollView extends ScrollView {

    public KevinScrollView(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this two-argument form with the XML attributes.
     */
    public KevinScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KevinScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
