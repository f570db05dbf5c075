/*
 * A ProgressBar kept in indeterminate mode by both constructors, with one call that recolours its
 * animation.
 */
package com.android.ijoysoftlib.view.avi;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

/**
 * Loading spinner: an indeterminate ProgressBar whose colour can be set.
 */
public class AVLoadingIndicatorView extends android.widget.ProgressBar {

    public AVLoadingIndicatorView(Context context) {
        super(context);
        // Called after super, so the bar is indeterminate whatever the attributes asked.
        setIndeterminate(true);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public void setIndicatorColor(int color) {
        // One colour wrapped as a ColorStateList, so every state gets the same tint.
        setIndeterminateTintList(ColorStateList.valueOf(color));
    }
}
