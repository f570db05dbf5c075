/*
 * Lets the user pick which kinds of browsing data to clear, then clears them after a confirmation
 * dialog. Each of the seven checkboxes is loaded from its own AppPrefs key, and taps by the user
 * write the new state back to that key. The clear button is debounced and calls clearSelectedData,
 * which rejects an empty selection and then shows the dialog. The confirm handler clears each
 * checked kind directly, or by posting a MessageEvent for open tabs and cache.
 */
package com.prisario.browser.activity;

import org.greenrobot.eventbus.EventBus;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;

import com.prisario.browser.activity.base.WebBaseActivity;

import browser.database.BrowserDatabase;

import dialog.AlertDialogHelper;

import download.NotificationHelper;

import app.browser.util.AppPrefs;
import app.browser.util.BrowserUtils;

import event.MessageEvent;

import privacy.explorer.fast.safe.browser.R;

import store.BrowserStore;

import theme.ThemeManager;

import common.ConfirmDialogs;

import common.ToastUtils;

public class ClearDataActivity extends WebBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private Toolbar toolbar;
    private AppCompatCheckBox openTabsBox;
    private AppCompatCheckBox browserHistoryBox;
    private AppCompatCheckBox searchHistoryBox;
    private AppCompatCheckBox cookiesBox;
    private AppCompatCheckBox cacheBox;
    private AppCompatCheckBox locationAccessBox;
    private AppCompatCheckBox downloadsBox;
    /**
     * Time of the last accepted clear-button click, in milliseconds. Starting at 0 lets the first
     * click through.
     */
    private long lastClickTime = 0;

    private void clearSelectedData() {
        // With all seven boxes unchecked nothing would be cleared, so a toast is shown and no
        // dialog opens.
        if (!openTabsBox.isChecked() && !browserHistoryBox.isChecked() && !searchHistoryBox.isChecked() && !cookiesBox.isChecked() && !cacheBox.isChecked() && !locationAccessBox.isChecked() && !downloadsBox.isChecked()) {
            ToastUtils.show(this, R.string.select_empty);
            return;
        }
        AlertDialogHelper.CustomAlertDialogParams customAlertDialogParams = BrowserUtils.createThemedDialog(this);
        customAlertDialogParams.title = getString(R.string.setting_clear_private_data);
        customAlertDialogParams.message = getString(R.string.clear_data_warning);
        customAlertDialogParams.negativeText = getString(R.string.cancel);
        customAlertDialogParams.positiveText = getString(R.string.confirm);
        // The boxes are read when confirm is tapped, not when the dialog opens, so the checkbox
        // state at that moment decides what is cleared.
        customAlertDialogParams.positiveListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed first, then each checked kind is cleared in turn, and a
                // single success toast follows at the end.
                dialog.dismiss();
                if (openTabsBox.isChecked()) {
                    // Open tabs and cache are handled by passing a MessageEvent to EventBus.getDefault().post,
                    // not cleared here.
                    EventBus.getDefault().post(new MessageEvent(108));
                }
                if (browserHistoryBox.isChecked()) {
                    BrowserStore.getInstance().clearHistory();
                }
                if (searchHistoryBox.isChecked()) {
                    BrowserDatabase.getInstance().clearSearchHistory();
                }
                if (cookiesBox.isChecked()) {
                    // CookieSyncManager.createInstance runs before removeAllCookie. Any exception
                    // is caught and printed, so the remaining kinds are still cleared.
                    try {
                        CookieManager cookieManager = CookieManager.getInstance();
                        CookieSyncManager.createInstance(ClearDataActivity.this);
                        cookieManager.removeAllCookie();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (cacheBox.isChecked()) {
                    EventBus.getDefault().post(new MessageEvent(102));
                }
                if (locationAccessBox.isChecked()) {
                    // Location access is cleared in both the WebView permission store and
                    // BrowserStore.
                    // As with cookies, a missing WebView provider must not stop the rest.
                    try {
                        GeolocationPermissions.getInstance().clearAll();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    BrowserStore.getInstance().clearGeolocation();
                }
                if (downloadsBox.isChecked()) {
                    // Downloads are handled by clearing their notifications through
                    // NotificationHelper.
                    NotificationHelper.getInstance().clearDownloadNotifications();
                }
                ToastUtils.show(ClearDataActivity.this, R.string.clear_data_succeed);
            }
        };
        AlertDialogHelper.show(this, customAlertDialogParams);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_clear_data;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ConfirmDialogs.setEnabled(true);
        toolbar = findViewById(R.id.clear_data_tb);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });
        openTabsBox = findViewById(R.id.open_tabs);
        browserHistoryBox = findViewById(R.id.browser_history);
        searchHistoryBox = findViewById(R.id.search_history);
        cookiesBox = findViewById(R.id.cookies);
        cacheBox = findViewById(R.id.cache);
        locationAccessBox = findViewById(R.id.location_access);
        downloadsBox = findViewById(R.id.downloads);
        openTabsBox.setOnCheckedChangeListener(this);
        browserHistoryBox.setOnCheckedChangeListener(this);
        searchHistoryBox.setOnCheckedChangeListener(this);
        cookiesBox.setOnCheckedChangeListener(this);
        cacheBox.setOnCheckedChangeListener(this);
        locationAccessBox.setOnCheckedChangeListener(this);
        downloadsBox.setOnCheckedChangeListener(this);
        findViewById(R.id.clear_data_btn).setOnClickListener(this);
        // The listeners are attached before these setChecked calls, so onCheckedChanged fires for
        // each one, and its isPressed check keeps these restores from being written back. Five
        // boxes default to checked; location access and downloads default to unchecked.
        openTabsBox.setChecked(AppPrefs.getInstance().getBoolean("clear_open_tabs", true));
        browserHistoryBox.setChecked(AppPrefs.getInstance().getBoolean("clear_user_history", true));
        searchHistoryBox.setChecked(AppPrefs.getInstance().getBoolean("clear_search_history", true));
        cookiesBox.setChecked(AppPrefs.getInstance().getBoolean("clear_cookies", true));
        cacheBox.setChecked(AppPrefs.getInstance().getBoolean("clear_cache", true));
        locationAccessBox.setChecked(AppPrefs.getInstance().getBoolean("clear_location_access", false));
        downloadsBox.setChecked(AppPrefs.getInstance().getBoolean("clear_downloads", false));
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        ThemeManager.getInstance().applyToolbarTheme(toolbar);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // isPressed is false for the programmatic setChecked calls in initView, so those calls
        // leave the saved choices unchanged.
        if (compoundButton.isPressed()) {
            AppPrefs prefs;
            String prefName;
            switch (compoundButton.getId()) {
                case R.id.browser_history:
                    prefs = AppPrefs.getInstance();
                    prefName = "clear_user_history";
                    break;
                case R.id.cache:
                    prefs = AppPrefs.getInstance();
                    prefName = "clear_cache";
                    break;
                case R.id.cookies:
                    prefs = AppPrefs.getInstance();
                    prefName = "clear_cookies";
                    break;
                case R.id.downloads:
                    prefs = AppPrefs.getInstance();
                    prefName = "clear_downloads";
                    break;
                case R.id.location_access:
                    prefs = AppPrefs.getInstance();
                    prefName = "clear_location_access";
                    break;
                case R.id.open_tabs:
                    prefs = AppPrefs.getInstance();
                    prefName = "clear_open_tabs";
                    break;
                case R.id.search_history:
                    prefs = AppPrefs.getInstance();
                    prefName = "clear_search_history";
                    break;
                // An id outside the seven boxes returns without writing anything.
                default:
                    return;
            }
            prefs.putBoolean(prefName, isChecked);
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks within 1000 ms of the last accepted one are ignored. After an accepted click at
        // 5000, a click at 5800 gives 800 and is dropped, while one at 6001 gives 1001 and runs. A
        // gap of exactly 1000 is also dropped because the test is strict.
        if (view.getId() == R.id.clear_data_btn && System.currentTimeMillis() - lastClickTime > 1000) {
            lastClickTime = System.currentTimeMillis();
            clearSelectedData();
        }
    }
}
