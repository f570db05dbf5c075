/*
 * Handles application startup. It stores the application context in AppHolder, wires listeners
 * into the theme, settings and dialog managers, configures the OkGo HTTP client, and runs storage
 * setup and data migration. It then records the launch in preferences and shows the notification.
 * AppHolder.init runs first because later steps, such as the notification callbacks, read the
 * context back from AppHolder.
 */
package com.prisario.browser.activity;

import android.app.PendingIntent;
import android.content.res.Configuration;

import androidx.multidex.MultiDexApplication;

import com.lb.library.AndroidUtil;

import common.AppInitializer;

import browser.database.DataVersionMigrator;

import download.NotificationHelper;
import offline.OfflineManager;

import app.browser.util.AppPrefs;
import helper.NotificationIntents;
import app.browser.util.ShortcutUtil;

import java.util.concurrent.TimeUnit;

import language.LanguageUtils;

import listener.DialogListener;
import listener.SettingsListener;
import listener.ThemeListener;

import settings.SettingsManager;

import storage.StorageManager;

import prefs.AppPreferences;

import okhttp3.OkHttpClient;
import com.lzy.okgo.OkGo;

import theme.ThemeManager;

import common.ConfirmDialogs;

import util.ActivityWatcher;
import common.AppHolder;
import util.DebugFlags;
import weather.WeatherManager;

/**
 * Application 初始化
 */

public class App extends MultiDexApplication {

    /**
     * Called on every launch. It resets the two flags to false and adds one to the open count,
     * which starts from 0 when unset, so the first launch stores 1. It then sets the launch state
     * to -1.
     */
    private static void updateLaunchPreferences() {
        AppPrefs.getInstance().putBoolean("prisario_notification_on_off", false);
        AppPrefs.getInstance().putBoolean("prisario_is_full_sceen", false);

        AppPrefs.getInstance().putInt("key_open_app_count", AppPrefs.getInstance().getInt("key_open_app_count", 0) + 1);

        AppPreferences.getInstance().setLaunchState(-1);
    }

    /**
     * Reapplies the launch preferences, so the open count rises by one again, then releases
     * AppHolder.
     */
    public static void resetAppState() {
        updateLaunchPreferences();
        AppHolder.getInstance().release();
    }

    private void initManagers() {
        ThemeManager.getInstance().setListener(new ThemeListener());
        ThemeManager.getInstance().applyDefault();
        SettingsManager.getInstance().setSettingsListener(new SettingsListener());
        ConfirmDialogs.getInstance().setListener(new DialogListener());
        AppPreferences.getInstance().setLaunchState(-1);
        // Refreshes the weather screen (MessageEvent 111) however it was opened.
        WeatherManager.getInstance();
    }

    private void initNotifications() {
        NotificationHelper.getInstance().setSmallIcon(2131165575);
        // Each callback looks up the context through AppHolder when an intent is requested, not
        // when the callback is created.
        NotificationHelper.getInstance().setActionCallback(new NotificationHelper.ActionCallback() {

            @Override
            public PendingIntent getSearchIntent(String action) {
                return NotificationIntents.getSearchIntent(AppHolder.getInstance().getContext(), action);
            }

            @Override
            public PendingIntent getSettingsIntent(String action) {
                return NotificationIntents.getSettingsIntent(AppHolder.getInstance().getContext(), action);
            }

            @Override
            public PendingIntent getWeatherIntent(String action) {
                return NotificationIntents.getWeatherIntent(AppHolder.getInstance().getContext(), action);
            }
        });
        NotificationHelper.getInstance().show();
    }

    //初始化网络库
    private void initHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // 30L * 1000L gives 30000 ms, so connect and read each time out after 30 seconds. OkGo
        // also retries a failed request twice.
        builder.connectTimeout(30L * 1000L, TimeUnit.MILLISECONDS);
        builder.readTimeout(30L * 1000L, TimeUnit.MILLISECONDS);
        OkGo.getInstance().init(this).setOkHttpClient(builder.build()).setRetryCount(2);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The locale is updated and the shortcuts are rebuilt before the superclass handles the
        // new configuration.
        LanguageUtils.updateLocale(this, newConfig);
        ShortcutUtil.createShortcuts(getApplicationContext());
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppHolder.getInstance().init(this);

        DebugFlags.enabled = false;

        initManagers();

        AndroidUtil.a(this, -1333798595);

        ActivityWatcher.getInstance().init(this);

        AppInitializer.getInstance().start();

        ConfirmDialogs.init(this);

        LanguageUtils.setLocaleProvider(new LanguageUtils.LocaleProvider() {
            @Override
            public boolean isEnglishLanguage() {
                // The preference is read on each call with a default of false, so a change takes
                // effect on the next locale check without rebuilding the provider.
                return AppPrefs.getInstance().getBoolean("key_use_english_language", false);
            }
        });

        initHttpClient();

        StorageManager.initialize();

        DataVersionMigrator.migrate();

        // Runs after DataVersionMigrator.migrate returns, so the launch is recorded after the
        // migration step.
        updateLaunchPreferences();

        OfflineManager.getInstance().setEnabled(true);

        initNotifications();
    }
}
