/*
 * A FrameLayout that relays each configuration change it receives to one optional listener, after
 * its own handling.
 */
package com.lb.library.configuration;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import config.ConfigurationListener;

/**
 * FrameLayout that passes its configuration changes on to a listener.
 */
public class ConfigurationFrameLayout extends FrameLayout {
    /**
     * Only one listener is held; a new one replaces it, and null stops forwarding.
     */
    private ConfigurationListener listener;

    public ConfigurationFrameLayout(Context context) {
        super(context);
    }

    public ConfigurationFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnConfigurationChangeListener(ConfigurationListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Runs first, so the frame's own handling is done before the listener is called.
        super.onConfigurationChanged(newConfig);
        if (listener != null) {
            listener.onConfigurationChanged(newConfig);
        }
    }
}
