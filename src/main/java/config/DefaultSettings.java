package config;

/**
 * Default values of the web settings, used when nothing is stored yet.
 */
public class DefaultSettings {

    public static class Config {
        /** Text zoom in percent. */
        public int textSize = 100;
        /** 0 loads images; other values are the no-image modes. */
        public int loadImageMode = 0;
        public boolean restoreTrace = true;
        public boolean swipeBackForward = false;
        public boolean quickFlipEnabled = false;
        public int quickFlipIndex = 1;
    }

    private static final DefaultSettings INSTANCE = new DefaultSettings();

    private final Config config = new Config();

    public static DefaultSettings getInstance() {
        return INSTANCE;
    }

    public Config getConfig() {
        return config;
    }
}
