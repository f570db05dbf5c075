/*
 * Brings stored preferences up to date at startup, keyed on the version code saved after the
 * previous run. migrate reads that code and hands it to runMigration. runMigration flags a first
 * launch, runs UpgradeRunner and the version-gated preference fixes, starts the background move of
 * legacy data, and then saves the current code. Each gated fix runs only when the saved code is
 * below its threshold and the current code is at or above it. The legacy move is instead guarded
 * by its own restore flags.
 */
package browser.database;

import app.browser.util.AppPrefs;

import async.AsyncCallback;
import async.AsyncResult;
import async.AsyncTask;
import async.AsyncTaskBuilder;

import upgrade.UpgradeRunner;

import theme.ThemeManager;

import common.AppHolder;
import common.LogUtils;

import config.DefaultSettings;

import prefs.AppPreferences;

/**
 * 数据版本升级助手
 */
public class DataVersionMigrator {
    public static void migrate() {
        // 0 when no code was ever saved, which runMigration treats as a first launch.
        final int lastVersion = AppPrefs.getInstance().getInt("prisario_version_code", 0);
        final int currentVersion = 261;

        runMigration(lastVersion, currentVersion);
    }

    private static void applyVersionUpgrades(int lastVersion, int currentVersion) {
        // Example: moving from 140 to 261 runs both blocks, from 155 runs only the 160 block, and
        // from 0 (a fresh install) runs both.
        if (lastVersion < 150 && currentVersion >= 150) {
            int screenOrientation = AppPrefs.getInstance().getInt("screen_orientation_mode", 0);
            // A stored orientation mode of 2 is reset to 0. Other values are kept.
            if (screenOrientation == 2) {
                AppPrefs.getInstance().putInt("screen_orientation_mode", 0);
            }
            migrateQuickFlipSetting();
        }

        if (lastVersion < 160 && currentVersion >= 160) {
            int index = ThemeManager.getInstance().getSkinIndex();
            // Only an index inside skinNames is turned into a path, skinDir plus the skin name.
            if (index < ThemeManager.getInstance().getConfig().skinNames.length) {
                ThemeManager.getInstance().setSkinPath(ThemeManager.getInstance().getConfig().skinDir
                        + ThemeManager.getInstance().getConfig().skinNames[index]);
            }
        }
    }

    private static void runMigration(final int lastVersion, final int currentVersion) {
        // 仅在首次启动时为 true
        ThemeManager.getInstance().firstLaunch = (lastVersion == 0);

        UpgradeRunner upgradeRunner = new UpgradeRunner();
        upgradeRunner.upgrade(lastVersion, currentVersion);

        applyVersionUpgrades(lastVersion, currentVersion);
        // Runs on every start, not only on a version change. The restore flags inside decide
        // whether any work is done.
        migrateLegacyData();

        // With an unchanged code there is nothing to save. Otherwise saving the current code keeps
        // the gates above from firing again.
        if (lastVersion == currentVersion) {
            return;
        }
        AppPrefs.getInstance().putInt("prisario_version_code", currentVersion);
    }

    private static void migrateQuickFlipSetting() {
        // Enable flag, falling back to the configured default when unset.
        boolean userSet = AppPreferences.getInstance().getBoolean(
                "prisario_quick_page_flip_enable",
                DefaultSettings.getInstance().getConfig().quickFlipEnabled
        );

        int currentIndex = AppPreferences.getInstance().getInt("prisario_quick_page_flip_index", -1);

        // -1 means no flip index is stored, so there is nothing to reconcile.
        if (currentIndex == -1) {
            return;
        }

        // Example: enabled with index 0 becomes enabled with the default index. Disabled with
        // index 2 becomes enabled, and the index is kept.
        if (userSet) {
            if (currentIndex == 0) {
                AppPreferences.getInstance().putInt(
                        "prisario_quick_page_flip_index",
                        DefaultSettings.getInstance().getConfig().quickFlipIndex
                );
            }
        } else {
            if (currentIndex != 0) {
                AppPreferences.getInstance().putBoolean("prisario_quick_page_flip_enable", true);
            }
        }
    }

    private static void migrateLegacyData() {
        // Any of the four restore flags still false means at least one legacy step is pending.
        boolean needMigrate = !AppPrefs.getInstance().getBoolean("prisario_restore_user_history", false) ||
                !AppPrefs.getInstance().getBoolean("prisario_restore_bookmark", false) ||
                !AppPrefs.getInstance().getBoolean("prisario_restore_web_setting", false) ||
                !AppPrefs.getInstance().getBoolean("prisario_restore_download", false);

        if (!needMigrate) {
            LogUtils.log("MigrationLog", "1.2.0版本数据迁移已完成，无需迁移。");
            return;
        }

        AsyncTaskBuilder.with(null)
                .task(new AsyncTask<Void, Void, Void, Void>() {
                    @Override
                    public Void doInBackground(
                            Void param,
                            AsyncResult<Void> result,
                            Void... args
                    ) {
                        // Web settings go first. The callback reconciles the flip index, which
                        // migrateWebSettings writes.
                        LegacyDataMigrator.migrateWebSettings();
                        LegacyDataMigrator.migrateDownloads();
                        LegacyDataMigrator.migrateUserHistory(AppHolder.getInstance().getContext());
                        LegacyDataMigrator.migrateBookmarks(AppHolder.getInstance().getContext());

                        LogUtils.log("MigrationLog", "1.2.0版本数据迁移完成。");
                        return null;
                    }
                })
                .callback(new AsyncCallback<Void, Void>() {
                    @Override
                    public void onResult(Void input, Void result) {
                        // Runs after the background steps, once the flip index may have been
                        // copied from the old key.
                        DataVersionMigrator.migrateQuickFlipSetting();
                    }
                })
                .execute();
    }
}
