/*
 * Holds the secret mode value in memory for the whole process, loaded from preferences on first
 * access and written back on every change.
 */
package app.browser.ui;

import app.browser.util.AppPrefs;

public class SecretModeManager {
    /**
     * Volatile together with the double check, so other threads see a fully built instance.
     */
    private static volatile SecretModeManager instance;

    public static SecretModeManager getInstance() {
        if (instance == null) {
            synchronized (SecretModeManager.class) {
                if (instance == null) {
                    instance = new SecretModeManager();
                }
            }
        }
        return instance;
    }

    private int mode;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        AppPrefs.getInstance().putInt("prisario_secret_mode_type", mode);
    }

    private SecretModeManager() {
        mode = AppPrefs.getInstance().getInt("prisario_secret_mode_type", 0);
    }
}
