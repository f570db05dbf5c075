/*
 * Fills each radio group at runtime from its unit array and checks the button whose index is
 * stored; on a change it writes the new index back and posts the group's event code.
 */
package com.prisario.browser.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;

import com.prisario.browser.activity.base.WebBaseActivity;

import org.greenrobot.eventbus.EventBus;

import app.weather.WeatherPrefs;
import event.MessageEvent;
import privacy.explorer.fast.safe.browser.R;

/**
 * Weather units: temperature, wind speed and pressure, each stored in WeatherPrefs as an index into
 * its array; a change posts MessageEvent 300 (temperature), 301 (wind speed) or 302 (pressure).
 */
public class UnitSettingActivity extends WebBaseActivity {
    /**
     * Array order is the stored index and index 0 is the default, so reordering entries changes
     * what saved values mean.
     */
    public static final String[] TEMPERATURE_UNITS = {"℃", "℉"};
    public static final String[] WIND_SPEED_UNITS = {"km/h", "m/s", "miles/h"};
    public static final String[] PRESSURE_UNITS = {"mbar", "atm", "kPa", "mmHg"};

    @Override
    protected int getLayoutId() {
        return R.layout.activity_unit_setting;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        setupGroup(R.id.temperature_unit_group, TEMPERATURE_UNITS, "temperature_unit", 300);
        setupGroup(R.id.wind_speed_unit_group, WIND_SPEED_UNITS, "wind_speed_unit", 301);
        setupGroup(R.id.pressure_unit_group, PRESSURE_UNITS, "pressure_unit", 302);
    }

    /**
     * One radio button per unit, the stored one checked (modulo the array length, as
     * WeatherActivity reads it).
     */
    private void setupGroup(int groupId, String[] units, final String key, final int code) {
        RadioGroup group = findViewById(groupId);
        // Modulo keeps a too-large stored index in range: 5 with four pressure units checks index
        // 1, "atm". A negative value stays negative and checks nothing.
        int selected = WeatherPrefs.getInstance().getInt(key, 0) % units.length;
        for (int i = 0; i < units.length; i++) {
            RadioButton button = new RadioButton(this);
            // A unique id lets the group track the checked button and find it again by checkedId.
            button.setId(View.generateViewId());
            button.setText(units[i]);
            button.setTag(i);
            group.addView(button);
            if (i == selected) {
                // Checked before the listener is set below, so building the group neither writes
                // prefs nor posts an event.
                button.setChecked(true);
            }
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                View button = radioGroup.findViewById(checkedId);
                // No button is found when the group is cleared (checkedId -1), and then nothing is
                // stored.
                if (button != null) {
                    WeatherPrefs.getInstance().putInt(key, (Integer) button.getTag());
                    EventBus.getDefault().post(new MessageEvent(code));
                }
            }
        });
    }
}
