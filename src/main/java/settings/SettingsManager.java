package settings;

import listener.SettingsListener;

/**
 * Takes the app's listener for web-settings changes.
 */
public class SettingsManager {

    private static final SettingsManager INSTANCE = new SettingsManager();

    public static SettingsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Nothing in the program calls the listener back, so it is not kept.
     */
    public void setSettingsListener(SettingsListener listener) {
    }
}
