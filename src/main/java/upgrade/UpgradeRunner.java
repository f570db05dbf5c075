package upgrade;

/**
 * Per-version upgrade steps run by DataVersionMigrator. No version needs a step yet.
 */
public class UpgradeRunner {

    public void upgrade(int lastVersion, int currentVersion) {
        if (lastVersion >= currentVersion) {
            return;
        }
        // Steps go here, one per version, in order.
    }
}
