package com.android.ijoysoftlib.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import theme.ThemeManager;

/**
 * Switch of the settings screens: the checked state takes the accent colour, the unchecked one a
 * grey that follows day or night.
 */
public class KevinSwitch extends SwitchCompat {

    private static final int[][] STATES = {{android.R.attr.state_checked}, {}};

    public KevinSwitch(Context context) {
        super(context);
    }

    public KevinSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KevinSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setNight(boolean night) {
        int accent = ThemeManager.getInstance().getAccentColor();
        // The track is the thumb colour at half opacity.
        int accentTrack = (accent & 0x00FFFFFF) | 0x80000000;
        int thumbOff = night ? 0xFF8A8B8D : 0xFFF1F1F1;
        int trackOff = night ? 0xFF4A4B4D : 0xFFBDBDBD;
        setThumbTintList(new ColorStateList(STATES, new int[]{accent, thumbOff}));
        setTrackTintList(new ColorStateList(STATES, new int[]{accentTrack, trackOff}));
    }
}
