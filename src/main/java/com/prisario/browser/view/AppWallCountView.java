/*
 * Gives a text view a centered white count on a red oval, all set in code; the one-argument
 * constructor calls the two-argument one, so both get the same styling.
 */
package com.prisario.browser.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Small round count badge.
 */
public class AppWallCountView extends AppCompatTextView {

    public AppWallCountView(Context context) {
        this(context, null);
    }

    public AppWallCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(0xFFFFFFFF);
        // A background given in XML attributes is kept, and the oval is added only when none was
        // set.
        if (getBackground() == null) {
            GradientDrawable badge = new GradientDrawable();
            badge.setShape(GradientDrawable.OVAL);
            badge.setColor(0xFFFF4A4A);
            setBackground(badge);
        }
    }
}
