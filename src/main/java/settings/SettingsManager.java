package settings;

import listener.SettingsListener;

/**
 * Holds the app's listener for web-settings changes.
 */
public class SettingsManager {

    private static final SettingsManager INSTANCE = new SettingsManager();

    private SettingsListener settingsListener;

    public static SettingsManager getInstance() {
        return INSTANCE;
    }

    public void setSettingsListener(SettingsListener listener) {
        this.settingsListener = listener;
    }

    public SettingsListener getSettingsListener() {
        return settingsListener;
    }
}
