package common;

/**
 * Stand-in for the host SDK start-up: there is no host SDK to start.
 */
public class AppInitializer {

    private static final AppInitializer INSTANCE = new AppInitializer();

    public static AppInitializer getInstance() {
        return INSTANCE;
    }

    public void start() {
    }
}
