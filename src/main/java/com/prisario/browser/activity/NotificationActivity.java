/*
 * Notification settings screen with an on/off switch and a choice of two types, stored in AppPrefs
 * under string keys. The type rows are visible only while the switch is on, and an indicator marks
 * the chosen type. Every user change calls NotificationHelper.show so the notification is
 * refreshed from the new settings.
 */
package com.prisario.browser.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import app.browser.util.AppPrefs;

import com.android.ijoysoftlib.view.KevinSwitch;
import com.prisario.browser.activity.base.WebBaseActivity;

import common.ConfirmDialogs;

import download.NotificationHelper;

import privacy.explorer.fast.safe.browser.R;

import theme.ThemeManager;

public class NotificationActivity extends WebBaseActivity implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {

    private KevinSwitch notificationSwitch;
    private ViewGroup typeLayout;
    private AppCompatImageView weatherIndicator;
    private AppCompatImageView searchIndicator;
    private Toolbar toolbar;

    /**
     * Called after each stored change, whether notifications were switched on or off.
     */
    private void notifySettingsChanged() {
        NotificationHelper.getInstance().show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_notification;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ConfirmDialogs.setEnabled(true);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.notification_weather).setOnClickListener(this);
        findViewById(R.id.notification_search).setOnClickListener(this);

        notificationSwitch = findViewById(R.id.notification_on_off);
        notificationSwitch.setOnCheckedChangeListener(this);
        typeLayout = findViewById(R.id.notification_type_layout);
        weatherIndicator = findViewById(R.id.notification_weather_indicator);
        searchIndicator = findViewById(R.id.notification_search_indicator);

        // Defaults to off when never stored, which also hides the type rows.
        boolean notificationOn = AppPrefs.getInstance().getBoolean("prisario_notification_on_off", false);
        notificationSwitch.setChecked(notificationOn);
        typeLayout.setVisibility(notificationOn ? View.VISIBLE : View.GONE);

        // Defaults to 0, which marks the weather row. Any other stored value marks the search row.
        int type = AppPrefs.getInstance().getInt("prisario_notification_type", 0);
        weatherIndicator.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
        searchIndicator.setVisibility(type == 0 ? View.GONE : View.VISIBLE);

    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        // The switch is told whether night mode is active.
        notificationSwitch.setNight(ThemeManager.getInstance().isNightMode());
        ThemeManager.getInstance().applyToolbarTheme(toolbar);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The setChecked call in initView fires this listener too; checking isPressed makes it
        // act only on user taps.
        if (compoundButton.isPressed()) {
            if (compoundButton.getId() == R.id.notification_on_off) {
                AppPrefs.getInstance().putBoolean("prisario_notification_on_off", isChecked);
                typeLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                notifySettingsChanged();
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.notification_weather) {
            // Tapping the row that is already chosen still rewrites the value and refreshes the
            // notification.
            AppPrefs.getInstance().putInt("prisario_notification_type", 0);
            weatherIndicator.setVisibility(View.VISIBLE);
            searchIndicator.setVisibility(View.GONE);
        } else if (id == R.id.notification_search) {
            AppPrefs.getInstance().putInt("prisario_notification_type", 1);
            weatherIndicator.setVisibility(View.GONE);
            searchIndicator.setVisibility(View.VISIBLE);
        } else
            return;
        notifySettingsChanged();
    }
}
