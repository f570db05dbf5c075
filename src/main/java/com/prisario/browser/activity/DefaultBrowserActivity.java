/*
 * Shows which app currently opens web links and sends the user to the system setting where the
 * default browser is picked. initView wires the toolbar and the action text. onResume reads the
 * current default package through BrowserUtils and turns it into an app label with getAppLabel. A
 * tap on the action text opens the system settings screen. When the user comes back, onResume runs
 * again, so the label and the button text show the new choice.
 */
package com.prisario.browser.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.prisario.browser.activity.base.WebBaseActivity;

import app.browser.util.BrowserUtils;
import common.ConfirmDialogs;
import common.ToastUtils;
import theme.ThemeManager;

import privacy.explorer.fast.safe.browser.R;

/**
 * "Set as default browser" guide: shows which app opens web links now and leads to the system's
 * default-apps setting, where this browser can be chosen.
 */
public class DefaultBrowserActivity extends WebBaseActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private TextView currentText;
    private TextView actionText;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_default_browser;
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
        currentText = findViewById(R.id.default_browser_current);
        actionText = findViewById(R.id.default_browser_action);
        actionText.setOnClickListener(this);
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        ThemeManager.getInstance().applyToolbarTheme(toolbar);
    }

    /**
     * Read again on every resume, so coming back from the system setting shows the new choice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String pkg = BrowserUtils.getDefaultBrowserPackage(this);
        // getAppLabel never returns null: for an empty package or the chooser it gives the "none"
        // string, and for an uninstalled package it gives the package name.
        currentText.setText(getString(R.string.default_browser_current, getAppLabel(pkg)));
        // The button reads "done" only when the default package is exactly this app's own package
        // name; any other app or no default shows the "set" prompt.
        actionText.setText(getPackageName().equals(pkg) ? R.string.default_browser_done : R.string.default_browser_set);
    }

    private String getAppLabel(String pkg) {
        // "android" is the chooser: no default is set.
        if (TextUtils.isEmpty(pkg) || "android".equals(pkg)) {
            return getString(R.string.default_browser_none);
        }
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(pkg, 0);
            return getPackageManager().getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not installed, its raw package name is shown in place of a label,
            // so the text is never left blank.
            return pkg;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.default_browser_action) {
            // From API 24 the intent goes to the default-apps screen; older systems have no such
            // screen and get the general settings page.
            Intent intent = new Intent(Build.VERSION.SDK_INT >= 24
                    ? Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS : Settings.ACTION_SETTINGS);
            try {
                startActivity(intent);
            } catch (Exception e) {
                ToastUtils.show(this, R.string.default_browser_failed);
            }
        }
    }
}
