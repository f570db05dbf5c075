package config;

import android.content.res.Configuration;

/**
 * Told of a view's configuration change (rotation, screen size).
 */
public interface ConfigurationListener {
    void onConfigurationChanged(Configuration newConfig);
}
