package update;

/**
 * Stand-in: result of an update check; with no update server there is never an update.
 */
public class UpdateInfo {

    public boolean isAvailable() {
        return false;
    }
}
