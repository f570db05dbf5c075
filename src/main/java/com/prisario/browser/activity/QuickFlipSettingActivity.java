/*
 * Settings screen for a quick page-flip feature: a switch turns it on or off, and three rows pick
 * how pages are flipped. Both values are read from AppPreferences when the view is built, falling
 * back to DefaultSettings, and each user change is written straight back. The switch shows or
 * hides the mode rows. The chosen mode is marked by tinting its row's icons and text with the
 * accent colour while the other two rows get the normal colour. pageFlipIndex is the shared state:
 * onClick sets it and updateSelection paints from it.
 */
package com.prisario.browser.activity;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.ijoysoftlib.view.KevinSwitch;
import com.prisario.browser.activity.base.WebBaseActivity;

import common.ConfirmDialogs;

import privacy.explorer.fast.safe.browser.R;

import prefs.AppPreferences;

import theme.ThemeManager;

public class QuickFlipSettingActivity extends WebBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Four label ids in the order close, volume, left, right, so positions 1 to 3 line up with the
     * pageFlipIndex values onClick stores for the volume, left and right rows.
     */
    public static final int[] optionLabels = {R.string.setting_quick_close, R.string.setting_quick_volume, R.string.setting_quick_left, R.string.setting_quick_right};
    private Toolbar toolbar;
    private boolean enabled;
    /**
     * 1 is volume, 2 left, 3 right. A stored 0 is rewritten to 1 the first time the rows are
     * painted, and any other value is painted as volume but left stored as it is.
     */
    private int pageFlipIndex;
    private View selectModeLayout;
    private ViewGroup volumeLayout;
    private ViewGroup leftLayout;
    private ViewGroup rightLayout;
    private KevinSwitch flipSwitch;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_quick_flip_setting;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ConfirmDialogs.setEnabled(true);
        enabled = AppPreferences.getInstance().getBoolean("prisario_quick_page_flip_enable", config.DefaultSettings.getInstance().getConfig().quickFlipEnabled);
        pageFlipIndex = AppPreferences.getInstance().getInt("prisario_quick_page_flip_index", config.DefaultSettings.getInstance().getConfig().quickFlipIndex);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        flipSwitch = findViewById(R.id.quick_flip_switch);
        // The state is set before the listener is attached, so restoring the saved value triggers
        // no callback.
        flipSwitch.setChecked(enabled);
        flipSwitch.setOnCheckedChangeListener(this);
        selectModeLayout = this.findViewById(R.id.quick_flip_select_mode_layout);
        volumeLayout = findViewById(R.id.quick_volume_layout);
        volumeLayout.setOnClickListener(this);
        leftLayout = findViewById(R.id.quick_left_layout);
        leftLayout.setOnClickListener(this);
        rightLayout = findViewById(R.id.quick_right_layout);
        rightLayout.setOnClickListener(this);
        // This must come after the three row layouts are found, because updateSelection tints them
        // when the feature is on.
        updateSelectModeVisibility();
    }

    /**
     * Only direct children are recoloured. ImageViews get an SRC_IN filter, so each icon keeps its
     * own shape and alpha but takes the single colour; TextViews get a text colour; other child
     * types and nested views are left alone.
     */
    private void tintChildren(ViewGroup viewGroup, boolean selected) {
        int color = selected ? ThemeManager.getInstance().getAccentColor() : ThemeManager.getInstance().getNormalColor();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ImageView) {
                ((ImageView) child).setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } else if (child instanceof TextView) {
                ((TextView) child).setTextColor(color);
            }
        }
    }

    /**
     * Index 2 lights the left row and 3 the right row; every other value lights the volume row.
     * For example, a stored 5 shows volume selected but stays 5 in preferences, while a 0 is
     * changed to 1 and saved.
     */
    private void updateSelection() {
        if (pageFlipIndex == 2) {
            tintChildren(volumeLayout, false);
            tintChildren(leftLayout, true);
            tintChildren(rightLayout, false);
        } else if (pageFlipIndex == 3) {
            tintChildren(volumeLayout, false);
            tintChildren(leftLayout, false);
            tintChildren(rightLayout, true);
        } else {
            tintChildren(volumeLayout, true);
            tintChildren(leftLayout, false);
            tintChildren(rightLayout, false);
            // Index 0 falls back to the volume mode and is stored as such
            if (pageFlipIndex == 0) {
                pageFlipIndex = 1;
                AppPreferences.getInstance().putInt("prisario_quick_page_flip_index", pageFlipIndex);
            }
        }
    }

    /**
     * The selection is repainted only while the rows are visible, so turning the switch on redraws
     * the tints in the current theme colours.
     */
    private void updateSelectModeVisibility() {
        if (enabled) {
            selectModeLayout.setVisibility(View.VISIBLE);
            updateSelection();
        } else {
            selectModeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        ThemeManager.getInstance().applyToolbarTheme(toolbar);
        flipSwitch.setNight(ThemeManager.getInstance().isNightMode());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // isPressed keeps only changes made by the user's touch; state set from code is ignored
        // here.
        if (buttonView.isPressed()) {
            switch (buttonView.getId()) {
                case R.id.quick_flip_switch:
                    enabled = isChecked;
                    AppPreferences.getInstance().putBoolean("prisario_quick_page_flip_enable", enabled);
                    updateSelectModeVisibility();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.quick_volume_layout:
                pageFlipIndex = 1;
                break;
            case R.id.quick_left_layout:
                pageFlipIndex = 2;
                break;
            case R.id.quick_right_layout:
                pageFlipIndex = 3;
                break;
        }
        // This is saved on every row tap, even when the index does not change, and then repainted.
        AppPreferences.getInstance().putInt("prisario_quick_page_flip_index", pageFlipIndex);
        updateSelection();
    }

}
