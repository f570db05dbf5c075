/*
 * Shows the browser's settings screen: it loads each stored preference into its row, writes the
 * new value back when the user changes a row, and tells other screens through EventBus events.
 * initView finds the views and wires the click and checked listeners, then updateSettingsViews
 * fills every row from two preference stores (AppPrefs and AppPreferences), falling back to
 * DefaultSettings or literal defaults. Several rows open dialogs that are created on first use and
 * kept in fields, so a reset or a configuration change can update them later. Other rows start
 * child activities whose results come back through onActivityResult by request code. Changes that
 * the calling screen must react to set preferenceChanged, and finish() hands that flag back as a
 * result extra.
 */
package com.prisario.browser.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;


import dialog.AlertDialogHelper;

import backup.StorageUtils;

import org.greenrobot.eventbus.EventBus;

import com.android.ijoysoftlib.view.KevinScrollView;
import com.android.ijoysoftlib.view.KevinSwitch;
import com.prisario.browser.activity.base.WebBaseActivity;

import common.ConfirmDialogs;

import config.DefaultSettings;

import app.dialog.BackupRestoreDialog;
import app.dialog.BrightnessDialog;
import app.dialog.ClearDataDialog;
import app.dialog.OptionListDialog;
import app.dialog.ScrollBarModeDialog;
import app.dialog.TextSizeDialog;

import event.MessageEvent;
import events.RefreshEvent;

import app.browser.util.AppPrefs;
import app.browser.util.BrowserUtils;
import app.browser.util.OrientationHelper;
import app.browser.util.PermissionHelper;

import language.LanguageUtils;

import prefs.AppPreferences;

import privacy.explorer.fast.safe.browser.R;

import storage.StorageManager;

import async.AsyncCallback;
import async.AsyncResult;
import async.AsyncTask;
import async.AsyncTaskBuilder;
import async.ProgressCallback;

import theme.ThemeManager;


import update.UpdateInfo;
import update.UpdateManager;

import common.LogUtils;
import common.ShareUtils;
import common.ToastUtils;

import java.io.File;
import java.util.List;

/**
 * Acts as both the click listener for the plain rows and the checked listener for the switches, so
 * both callbacks switch on the view id.
 */
public class SettingActivity extends WebBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private TextView textSizeText;
    private KevinSwitch swipeSwitch;
    private KevinSwitch weatherSwitch;
    private KevinSwitch lockPortraitSwitch;
    private FrameLayout defaultBrowserLayout;
    private KevinSwitch defaultBrowserSwitch;
    private KevinSwitch enableWindowSwitch;
    private KevinSwitch restoreLastSwitch;
    private KevinSwitch deleteApkSwitch;
    private KevinSwitch savePasswordSwitch;
    private KevinSwitch zoomSwitch;
    private KevinSwitch flipTopSwitch;
    private KevinSwitch clearDataExitSwitch;
    private TextView quickPageFlipText;
    private View hideToolBarModeLayout;
    private TextView hideToolBarModeText;
    private View scrollBarLayout;
    private TextView scrollBarText;
    private KevinSwitch updateRemindSwitch;
    private ImageView updateBadge;

    /**
     * Scrolled to an offset passed in a new intent, and its current offset is saved under the same
     * extra key.
     */
    private KevinScrollView scrollView;
    private final String scrollDistanceKey = "key_scroll_distance";
    private KevinSwitch englishSwitch;
    /**
     * The dialog fields from here down start null, are built the first time their row is used, and
     * are then reused. Code that touches them checks for null first.
     */
    private TextSizeDialog textSizeDialog;
    private BrightnessDialog brightnessDialog;
    private TextView downloadPathText;
    private TextView backupRestoreText;
    private BackupRestoreDialog backupDialog;
    private OptionListDialog restoreOptionsDialog;
    /**
     * Set to the file from the most recent "more" callback in the backup dialog. The restore, send
     * and delete options read it when they run, so they act on that latest file.
     */
    private File backupFile;
    private Toolbar toolbar;
    private OptionListDialog downloadPathDialog;
    private ClearDataDialog clearDataDialog;
    /**
     * Goes back to the caller in finish(). It is set by any change the caller must pick up, such
     * as zoom, windows or text size, and is never cleared while the activity lives.
     */
    private boolean preferenceChanged = false;

    /**
     * The order must match the stored prisario_hide_tool_bar_mode values, which index straight
     * into this table.
     */
    private static final int[] hideToolBarLabels = {
            R.string.hide_tool_bar_only_address,
            R.string.hide_tool_bar_when_scroll,
            R.string.hide_tool_bar_never
    };

    /**
     * Labels for key_scroll_bar_mode. The stored value is reduced modulo the length before
     * indexing, so a value of 3 shows the first label again.
     */
    private static final int[] scrollBarLabels = {
            R.string.right,
            R.string.left,
            R.string.hide
    };

    /**
     * Public so other code can mark the settings as changed, and it is also called from the
     * listeners below.
     */
    public void setPreferenceChanged(boolean preferenceChanged) {
        this.preferenceChanged = preferenceChanged;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initView(final Bundle savedInstanceState) {
        ConfirmDialogs.setEnabled(true);
        if (savedInstanceState != null) {
            // Reads the flag written in onSaveInstanceState. A bundle without the key yields
            // false.
            preferenceChanged = savedInstanceState.getBoolean("PreferenceChanged");
        }

        toolbar = findViewById(R.id.settings_toolbar);
        // Toolbar navigation calls onBackPressed, so leaving by the toolbar arrow takes the same
        // path as the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.setting_text_size).setOnClickListener(this);
        findViewById(R.id.setting_brightness).setOnClickListener(this);
        findViewById(R.id.setting_quick_page_flip).setOnClickListener(this);
        hideToolBarModeLayout = findViewById(R.id.hide_tool_bar_mode);
        hideToolBarModeLayout.setOnClickListener(this);
        scrollBarLayout = findViewById(R.id.layout_scroll_bar);
        scrollBarLayout.setOnClickListener(this);
        findViewById(R.id.day_night_mode).setOnClickListener(this);
        findViewById(R.id.secret_mode_settings).setOnClickListener(this);
        findViewById(R.id.notification_search_bar).setOnClickListener(this);
        findViewById(R.id.setting_clear_private_data).setOnClickListener(this);
        findViewById(R.id.setting_reset_default).setOnClickListener(this);
        findViewById(R.id.clear_private_data_exit_layout).setOnClickListener(this);
        findViewById(R.id.backup_restore).setOnClickListener(this);
        findViewById(R.id.rate_for_us).setOnClickListener(this);
        findViewById(R.id.share_app).setOnClickListener(this);
        findViewById(R.id.check_for_update).setOnClickListener(this);

        scrollView = findViewById(R.id.scroll_view);

        defaultBrowserLayout = findViewById(R.id.setting_default_browser_layout);
        defaultBrowserLayout.setOnClickListener(this);
        swipeSwitch = findViewById(R.id.swipe_forward_backward);
        swipeSwitch.setOnCheckedChangeListener(this);
        weatherSwitch = findViewById(R.id.show_weather_information);
        weatherSwitch.setOnCheckedChangeListener(this);
        lockPortraitSwitch = findViewById(R.id.lock_portrait_screen);
        lockPortraitSwitch.setOnCheckedChangeListener(this);
        defaultBrowserSwitch = findViewById(R.id.setting_default_browser);
        // The default-browser and clear-on-exit switches get no checked listener. They only show
        // state, and their rows open another screen or dialog instead.
        enableWindowSwitch = findViewById(R.id.setting_enable_window);
        enableWindowSwitch.setOnCheckedChangeListener(this);
        restoreLastSwitch = findViewById(R.id.setting_restore_last);
        restoreLastSwitch.setOnCheckedChangeListener(this);
        deleteApkSwitch = findViewById(R.id.delete_apk_after_installed);
        deleteApkSwitch.setOnCheckedChangeListener(this);
        savePasswordSwitch = findViewById(R.id.setting_save_password);
        savePasswordSwitch.setOnCheckedChangeListener(this);
        zoomSwitch = findViewById(R.id.control_zoom);
        zoomSwitch.setOnCheckedChangeListener(this);
        flipTopSwitch = findViewById(R.id.flip_top_on_off);
        flipTopSwitch.setOnCheckedChangeListener(this);
        findViewById(R.id.setting_download_path_layout).setOnClickListener(this);
        clearDataExitSwitch = findViewById(R.id.clear_private_data_exit_switch);

        englishSwitch = findViewById(R.id.use_english_language);
        englishSwitch.setOnCheckedChangeListener(this);

        textSizeText = findViewById(R.id.setting_text_size_text);
        quickPageFlipText = findViewById(R.id.setting_quick_page_flip_text);
        hideToolBarModeText = findViewById(R.id.hide_tool_bar_mode_text);
        scrollBarText = findViewById(R.id.text_scroll_bar);
        downloadPathText = findViewById(R.id.setting_download_path_text);
        backupRestoreText = findViewById(R.id.backup_restore_text);
        updateRemindSwitch = findViewById(R.id.update_remind_switch);
        updateRemindSwitch.setOnCheckedChangeListener(this);
        updateBadge = findViewById(R.id.has_update);

        // Runs only after every view above is assigned, because it writes to each of them.
        updateSettingsViews();

        findViewById(R.id.setting_flash_layout).setVisibility(View.GONE);
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        ThemeManager.getInstance().applyToolbarTheme(toolbar);
        // Switch night styling follows the ThemeManager state each time the theme is applied.
        applyNightMode();
        // An open brightness dialog is dismissed on a theme change, so it is reopened fresh below
        // rather than kept in the old styling.
        if (brightnessDialog != null && brightnessDialog.isShowing()) {
            brightnessDialog.dismiss();
        }
        // The flag defaults to true and is cleared right after, so the brightness dialog pops up
        // by itself only the first time night mode is seen here.
        if (ThemeManager.getInstance().isNightMode() && AppPrefs.getInstance().getBoolean("prisario_first_show_night_mode", true)) {
            showBrightnessDialog();
            AppPrefs.getInstance().putBoolean("prisario_first_show_night_mode", false);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == 3004) {
            AlertDialogHelper.show(this, PermissionHelper.createPermissionDialog(this, 2));
        }
    }

    @Override
    public void finish() {
        // Always returns RESULT_OK, and the extra carries whether anything relevant changed, false
        // included.
        Intent intent = new Intent();
        intent.putExtra("PreferenceChanged", preferenceChanged);
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == 3004) {
            showBackupDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each case handles the result for one request code. Codes without a case are ignored.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2000:
                if (resultCode == Activity.RESULT_OK) {
                    setPreferenceChanged(true);
                }
                break;
            case 600:
                if (resultCode == Activity.RESULT_OK) {
                    // Only an OK result forwards the returned bundle. postSecretModeEvent then
                    // posts only if that bundle holds at least one entry.
                    postSecretModeEvent(data.getBundleExtra("key_secret_mode_setting"));
                }
                break;
            case 601:
                // Refreshes the quick-flip label whatever the result code, because the child
                // screen writes its choice straight to preferences.
                updateQuickFlipText();
                break;
            case 602:
                if (data != null) {
                    Uri treeUri = data.getData();
                    if (treeUri != null) {
                        try {
                            LogUtils.log("SampleLog", "Select Storage Uri = : " + treeUri.toString());
                            // Permission on the tree is made persistable only when StorageManager
                            // accepts the URI. The label is refreshed either way.
                            if (StorageManager.getInstance().saveTreeUri(treeUri)) {
                                getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                // Downloads go to the new tree from now on, not after a restart.
                                StorageManager.getInstance().refresh();
                            }
                            downloadPathText.setText(BrowserUtils.getDownloadPathDescription(this));
                        } catch (Exception e) {
                            // Any exception while saving the tree or taking the URI permission
                            // ends here as a failure toast. The label keeps its earlier text.
                            ToastUtils.show(this, R.string.sdcard_path_tip_failed);
                        }
                    }
                }
                break;
            case 3005:
                // Runs the permission check again when this request returns, and opens the backup
                // dialog only if the permission is now held.
                if (PermissionHelper.hasPermission(this, "video")) {
                    showBackupDialog();
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // isPressed filters out setChecked calls made from code, such as in updateSettingsViews
        // after a reset. Only a user touch writes a preference.
        if (buttonView.isPressed()) {
            switch (buttonView.getId()) {
                case R.id.swipe_forward_backward:
                    // Each key is written to the same store that updateSettingsViews reads it
                    // from. AppPrefs and AppPreferences are separate stores, so moving a key means
                    // changing both places.
                    AppPreferences.getInstance().putBoolean("prisario_side_slip_back_forward", isChecked);
                    break;
                case R.id.show_weather_information:
                    AppPrefs.getInstance().putBoolean("key_show_weather_information", isChecked);
                    break;
                case R.id.lock_portrait_screen:
                    // The stored 1 or 0 is applied to the window at once. updateSettingsViews
                    // treats only 1 as locked.
                    AppPrefs.getInstance().putInt("screen_orientation_mode", isChecked ? 1 : 0);
                    OrientationHelper.setScreenOrientation(this, isChecked ? 1 : 0);
                    setPreferenceChanged(true);
                    break;
                case R.id.setting_enable_window:
                    AppPreferences.getInstance().putBoolean("prisario_window_enable", isChecked);
                    setPreferenceChanged(true);
                    break;
                case R.id.setting_restore_last:
                    AppPreferences.getInstance().putBoolean("prisario_restore_trace_web", isChecked);
                    setPreferenceChanged(true);
                    break;
                case R.id.delete_apk_after_installed:
                    AppPrefs.getInstance().putBoolean("prisario_auto_delete_apk_after_installed", isChecked);
                    break;
                case R.id.setting_save_password:
                    AppPreferences.getInstance().putBoolean("prisario_save_password", isChecked);
                    break;
                case R.id.control_zoom:
                    AppPreferences.getInstance().putBoolean("prisario_web_support_zoom", isChecked);
                    setPreferenceChanged(true);
                    break;
                case R.id.flip_top_on_off:
                    AppPreferences.getInstance().putBoolean("prisario_flip_top_on_off", isChecked);
                    // Turning this off also posts a MessageEvent. Turning it on only saves the
                    // preference.
                    if (!isChecked) {
                        MessageEvent event = new MessageEvent();
                        event.set(8, 1202);
                        EventBus.getDefault().post(event);
                    }
                    break;
                case R.id.setting_flash:
                    // If the named package is installed, checking the switch only shows a warning
                    // and saves nothing. Any other case saves the value and marks a change.
                    if (isChecked && BrowserUtils.isPackageExists(this, "com.adobe.flashplayer")) {
                        showFlashWarning();
                    } else {
                        AppPreferences.getInstance().putBoolean("prisario_web_flash", isChecked);
                        setPreferenceChanged(true);
                    }
                    break;
                case R.id.use_english_language:
                    // Saved before switchLanguage is called, so the new value is already stored
                    // when the language change runs.
                    AppPrefs.getInstance().putBoolean("key_use_english_language", isChecked);
                    LanguageUtils.switchLanguage(this);
                    break;
                case R.id.update_remind_switch:
                    // UpdateManager holds this value, and updateSettingsViews reads it back from
                    // there.
                    UpdateManager.getInstance().setAutoRemind(isChecked);
                    break;
                default:
                    break;

            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.setting_default_browser_layout:
                intent = new Intent(this, DefaultBrowserActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_text_size:
                showTextSizeDialog();
                break;
            case R.id.setting_quick_page_flip:
                intent = new Intent(this, QuickFlipSettingActivity.class);
                // Started for a result so that the 601 case of onActivityResult can refresh the
                // quick-flip label on return.
                startActivityForResult(intent, 601);
                break;
            case R.id.hide_tool_bar_mode:
                showHideToolBarDialog();
                break;
            case R.id.layout_scroll_bar:
                showScrollBarDialog();
                break;
            case R.id.setting_download_path_layout:
                onDownloadPathClicked();
                break;
            case R.id.day_night_mode:
                NightModeActivity.start(this);
                break;
            case R.id.secret_mode_settings:
                intent = new Intent(this, SecretSettingActivity.class);
                // Its result is handled by the 600 case of onActivityResult.
                startActivityForResult(intent, 600);
                break;
            case R.id.notification_search_bar:
                intent = new Intent(this, NotificationActivity.class);
                startActivity(intent);
                break;
            case R.id.clear_private_data_exit_layout:
                showClearDataDialog();
                break;
            case R.id.setting_clear_private_data:
                intent = new Intent(this, ClearDataActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_brightness:
                showBrightnessDialog();
                break;
            case R.id.setting_reset_default:
                AlertDialogHelper.CustomAlertDialogParams params = BrowserUtils.createThemedDialog(this);
                params.title = getString(R.string.setting);
                params.message = getString(R.string.setting_reset_default_tip);
                params.negativeText = getString(R.string.cancel);
                params.positiveText = getString(R.string.confirm);
                params.positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // AppPrefs clears its own settings, and the listed keys are removed from
                        // AppPreferences. With the keys gone, the getters in updateSettingsViews
                        // return their defaults.
                        AppPrefs.getInstance().resetSettings();
                        String[] resetKeys = {
                                "prisario_quick_page_flip_enable",
                                "prisario_quick_page_flip_index",
                                "prisario_web_support_zoom",
                                "prisario_flip_top_on_off",
                                "prisario_save_password",
                                "prisario_restore_trace_web", // 恢复上次浏览页面
                                "prisario_window_enable", // 子窗口选项
                                "prisario_side_slip_back_forward", // 侧滑前进/后退
                                "prisario_text_size_change"
                        };
                        AppPreferences.getInstance().remove(resetKeys);
                        // Storage is refreshed before updateSettingsViews, so the download-path
                        // label shows the state after the reset.
                        StorageManager.getInstance().refresh();
                        updateSettingsViews();
                        // Written after updateSettingsViews, which does not read this key, so the
                        // order between them does not matter.
                        AppPrefs.getInstance().putBoolean("prisario_brightness_is_follow_system", true);
                        // Only dialogs that were already opened exist. Each one reloads its state
                        // so that reopening it shows the reset values.
                        if (textSizeDialog != null) {
                            textSizeDialog.restoreState();
                        }
                        if (brightnessDialog != null) {
                            brightnessDialog.restoreBrightness();
                        }
                        if (clearDataDialog != null) {
                            clearDataDialog.loadSettings();
                        }
                        postResetEvent();
                        // Mode 0 is the unlocked value the portrait switch writes, so the window
                        // follows the switch as redrawn.
                        OrientationHelper.setScreenOrientation(SettingActivity.this, 0);
                        setPreferenceChanged(true);
                        ToastUtils.show(SettingActivity.this, R.string.succeed);
                    }
                };
                AlertDialogHelper.show(this, params);
                break;
            case R.id.backup_restore:
                // With the permission the dialog opens at once. Otherwise a request is made, and
                // the grant and denial callbacks handle request code 3004 by opening the dialog or
                // showing a permission explanation.
                if (PermissionHelper.hasPermission(this, "video")) {
                    showBackupDialog();
                } else {
                    PermissionHelper.requestPermission(this, 2);
                }
                break;
            case R.id.rate_for_us:
                ConfirmDialogs.rateApp(getApplicationContext());
                break;
            case R.id.share_app:
                ShareUtils.shareApp(this);
                break;
            case R.id.check_for_update:
                UpdateManager.getInstance().checkForUpdate(this);
                break;
            default:
                break;
        }
    }

    private void onDownloadPathClicked() {
        // With storage access the user picks between internal and external storage. Without it the
        // system folder picker is opened instead.
        if (StorageManager.getInstance().hasStorageAccess()) {
            // An empty storage path makes the click do nothing.
            if (TextUtils.isEmpty(StorageManager.getInstance().getStoragePath())) return;
            if (downloadPathDialog == null) {
                downloadPathDialog = new OptionListDialog(this, new int[]{R.string.setting_internal_storage, R.string.setting_external_storage});
                // The listener is attached once, when the dialog is built. Index 0 selects
                // internal storage and index 1 external, and the refresh and label update run for
                // any index.
                downloadPathDialog.setListener(new OptionListDialog.OnOptionSelectListener() {
                    @Override
                    public void onOptionSelected(int index) {
                        if (index == 0) {
                            StorageManager.getInstance().setUseExternal(false);
                        } else if (index == 1) {
                            StorageManager.getInstance().setUseExternal(true);
                        }
                        StorageManager.getInstance().refresh();
                        downloadPathText.setText(BrowserUtils.getDownloadPathDescription(SettingActivity.this));
                    }
                });
            }
            downloadPathDialog.show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // The picker starts at the tree URI already stored. Its result comes back in the 602
            // case of onActivityResult.
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(StorageManager.getInstance().getTreeUri()));
            intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
            startActivityForResult(intent, 602);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showBackupDialog() {
        if (backupDialog == null) {
            backupDialog = new BackupRestoreDialog(this);
            // The callback is set when the dialog is built. Each onMore call stores its file
            // first, then shows the shared options dialog.
            backupDialog.setCallback(new BackupRestoreDialog.BackupCallback() {
                @Override
                public void onMore(File file) {
                    backupFile = file;
                    if (restoreOptionsDialog == null) {
                        // Built once. Its listener reads backupFile when an option is chosen, not
                        // when the dialog is built.
                        restoreOptionsDialog = new OptionListDialog(SettingActivity.this, new int[]{R.string.restore, R.string.send, R.string.delete});
                        restoreOptionsDialog.setListener(new OptionListDialog.OnOptionSelectListener() {
                            @Override
                            public void onOptionSelected(int index) {
                                AlertDialogHelper.CustomAlertDialogParams params;
                                switch (index) {
                                    // Restore asks for confirmation first and then runs
                                    // restoreBackup in the background.
                                    case 0:
                                        params = BrowserUtils.createThemedDialog(SettingActivity.this);
                                        params.title = getString(R.string.restore);
                                        params.message = getString(R.string.restore_confirm_describe);
                                        params.negativeText = getString(R.string.cancel);
                                        params.positiveText = getString(R.string.confirm);
                                        params.positiveListener = new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                restoreBackup();
                                            }
                                        };
                                        AlertDialogHelper.show(SettingActivity.this, params);
                                        break;
                                    case 1:
                                        // No backup (or its lookup not finished): nothing to send.
                                        if (backupFile != null) {
                                            BrowserUtils.shareImage(SettingActivity.this, backupFile.getPath());
                                        }
                                        break;
                                    case 2:
                                        params = BrowserUtils.createThemedDialog(SettingActivity.this);
                                        params.title = getString(R.string.delete);
                                        params.message = getString(R.string.delete_confirm_describe);
                                        params.negativeText = getString(R.string.cancel);
                                        params.positiveText = getString(R.string.confirm);
                                        params.positiveListener = new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Starts as failure. It becomes success only if a
                                                // file is present and File.delete returns true.
                                                int res = R.string.delete_failed;
                                                if (backupFile != null && backupFile.delete()) {
                                                    res = R.string.delete_success;
                                                }
                                                ToastUtils.show(SettingActivity.this, res);
                                            }
                                        };
                                        AlertDialogHelper.show(SettingActivity.this, params);
                                        break;
                                }
                            }
                        });
                    }
                    restoreOptionsDialog.show();
                }
            });
        }
        backupDialog.show();
    }

    private void showBrightnessDialog() {
        if (brightnessDialog == null) {
            brightnessDialog = new BrightnessDialog(this);
        }
        brightnessDialog.show();
    }

    private void showClearDataDialog() {
        if (clearDataDialog == null) {
            clearDataDialog = new ClearDataDialog(this);
            clearDataDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // When the dialog closes, the display-only switch shows whether any clear
                    // option is still selected.
                    clearDataExitSwitch.setChecked(ClearDataDialog.hasAnyClearOption());
                }
            });
        }
        clearDataDialog.show();
    }


    private void showFlashWarning() {
        // A single confirm button and no listener, so the dialog only informs the user.
        AlertDialogHelper.CustomAlertDialogParams params = BrowserUtils.createThemedDialog(this);
        params.title = getString(R.string.setting_flash);
        params.message = getString(R.string.setting_flash_warning);
        params.positiveText = getString(R.string.confirm);
        AlertDialogHelper.show(this, params);
    }

    private void showHideToolBarDialog() {
        // A new dialog is built on every click. It is preselected with the stored mode, defaulting
        // to 0, and anchored at the row by showAt.
        ScrollBarModeDialog dialog = new ScrollBarModeDialog(this, hideToolBarLabels, true);
        dialog.setSelected(AppPrefs.getInstance().getInt("prisario_hide_tool_bar_mode", 0));
        dialog.setListener(new ScrollBarModeDialog.OnModeSelectedListener() {
            @Override
            public void onModeSelected(int mode) {
                // The label uses the same modulo as updateSettingsViews, so the row and a later
                // redraw agree. With three labels, a mode of 4 shows label 1.
                hideToolBarModeText.setText(SettingActivity.hideToolBarLabels[mode % SettingActivity.hideToolBarLabels.length]);
                AppPrefs.getInstance().putInt("prisario_hide_tool_bar_mode", mode);
                // RefreshEvent tells subscribers to reread the preference just written.
                EventBus.getDefault().post(new RefreshEvent());
            }
        });
        dialog.showAt(hideToolBarModeLayout);
    }

    private void showScrollBarDialog() {
        ScrollBarModeDialog dialog = new ScrollBarModeDialog(this, scrollBarLabels, true);
        // Same pattern as the tool-bar dialog, but the mode lives in AppPreferences under
        // key_scroll_bar_mode.
        dialog.setSelected(AppPreferences.getInstance().getInt("key_scroll_bar_mode", 0));
        dialog.setListener(new ScrollBarModeDialog.OnModeSelectedListener() {
            @Override
            public void onModeSelected(int mode) {
                scrollBarText.setText(SettingActivity.scrollBarLabels[mode % SettingActivity.scrollBarLabels.length]);
                AppPreferences.getInstance().putInt("key_scroll_bar_mode", mode);
                EventBus.getDefault().post(new RefreshEvent());
            }
        });
        dialog.showAt(scrollBarLayout);
    }

    private void showTextSizeDialog() {
        if (textSizeDialog == null) {
            textSizeDialog = new TextSizeDialog(this);
            textSizeDialog.setListener(new TextSizeDialog.TextSizeListener() {
                @Override
                public void onTextSizeChanged(int size) {
                    // The reported size fills the percent format string, the same format
                    // updateSettingsViews uses for the stored value.
                    textSizeText.setText(String.format(getString(R.string.percent), size));
                    setPreferenceChanged(true);
                }
            });
        }
        textSizeDialog.show();
    }

    private void postResetEvent() {
        MessageEvent event = new MessageEvent();
        // The event carries no payload. Subscribers tell it apart only by its code.
        event.set(null, 103);
        EventBus.getDefault().post(event);
    }

    private void postSecretModeEvent(Bundle bundle) {
        // Nothing is posted for a missing or empty bundle. The bundle's contents are not
        // forwarded, only the event code.
        if (bundle == null || bundle.size() == 0) return;
        MessageEvent event = new MessageEvent();
        event.set(null, 104);
        EventBus.getDefault().post(event);
    }

    private void updateBadgeVisibility(UpdateInfo info) {
        // The badge is shown only while the update info reports an available update.
        updateBadge.setVisibility(info.isAvailable() ? View.VISIBLE : View.GONE);
    }

    private void restoreBackup() {
        // The task, progress and callback each receive the activity as a parameter and check it
        // for null, so each step uses the activity passed in rather than the enclosing instance.
        AsyncTaskBuilder.with(this)
                .task(new AsyncTask<SettingActivity, Void, Integer, Boolean>() {
                    @Override
                    public Boolean doInBackground(SettingActivity settingActivity, AsyncResult<Integer> asyncResult, Void... voids) {
                        // Reads backupFile through the passed activity when the task runs. A null
                        // activity gives false.
                        return settingActivity != null && StorageUtils.restoreFromFile(settingActivity.backupFile, asyncResult);
                    }
                })
                .progress(new ProgressCallback<SettingActivity, Integer>() {
                    @Override
                    public void onProgress(SettingActivity settingActivity, Integer... integers) {
                        // Progress values are only logged. The screen shows nothing until the
                        // result arrives.
                        LogUtils.log("SampleLog", "恢复进度 = " + integers[0]);
                    }
                })
                .callback(new AsyncCallback<SettingActivity, Boolean>() {
                    @Override
                    public void onResult(SettingActivity settingActivity, Boolean result) {
                        // A null activity skips the toast. Otherwise the Boolean result picks the
                        // success or failure message.
                        if (settingActivity == null) return;
                        ToastUtils.show(settingActivity, result ? R.string.restore_success : R.string.restore_failed);
                    }
                })
                .execute();
    }

    private void applyNightMode() {
        boolean isNightMode = ThemeManager.getInstance().isNightMode();
        // Covers each KevinSwitch field, so a new switch must be added here to follow night mode.
        defaultBrowserSwitch.setNight(isNightMode);
        swipeSwitch.setNight(isNightMode);
        weatherSwitch.setNight(isNightMode);
        lockPortraitSwitch.setNight(isNightMode);
        enableWindowSwitch.setNight(isNightMode);
        restoreLastSwitch.setNight(isNightMode);
        deleteApkSwitch.setNight(isNightMode);
        savePasswordSwitch.setNight(isNightMode);
        zoomSwitch.setNight(isNightMode);
        flipTopSwitch.setNight(isNightMode);
        clearDataExitSwitch.setNight(isNightMode);
        englishSwitch.setNight(isNightMode);
        updateRemindSwitch.setNight(isNightMode);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The brightness and text size dialogs are resized only while showing and use the new
        // configuration. The other created dialogs are resized whether showing or not.
        if (brightnessDialog != null && brightnessDialog.isShowing()) {
            brightnessDialog.updateWidth(newConfig);
        }
        if (backupDialog != null) {
            backupDialog.updateWidth();
        }
        if (restoreOptionsDialog != null) {
            restoreOptionsDialog.updateWidth();
        }
        if (clearDataDialog != null) {
            clearDataDialog.updateWidth();
        }
        if (textSizeDialog != null && textSizeDialog.isShowing()) {
            textSizeDialog.updateLayout(newConfig);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing extra gives 0, which scrolls to the top.
        int scrollDistance = intent.getIntExtra("key_scroll_distance", 0);
        scrollView.scrollTo(0, scrollDistance);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The default-browser row is shown only on devices this check accepts. Its switch is
            // checked when the reported default browser package equals this app's package.
            if (BrowserUtils.isVendorRomDevice()) {
                defaultBrowserLayout.setVisibility(View.VISIBLE);
                String newPkg = BrowserUtils.getDefaultBrowserPackage(this);
                defaultBrowserSwitch.setChecked(getPackageName().equals(newPkg));
            } else {
                defaultBrowserLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the scroll offset under the same key onNewIntent reads.
        outState.putInt("key_scroll_distance", scrollView.getScrollY());
        // Kept across the recreation of the language switch, so that finish() still reports it.
        outState.putBoolean("PreferenceChanged", preferenceChanged);
        super.onSaveInstanceState(outState);
    }

    /**
     * Public, and called from initView and after a reset. Each row reads the same store and key
     * its listener writes. Defaults come from DefaultSettings for some keys and from literals for
     * the rest.
     */
    public void updateSettingsViews() {
        textSizeText.setText(String.format(getString(R.string.percent), AppPreferences.getInstance().getInt("prisario_text_size_change", DefaultSettings.getInstance().getConfig().textSize)));
        swipeSwitch.setChecked(AppPreferences.getInstance().getBoolean("prisario_side_slip_back_forward", DefaultSettings.getInstance().getConfig().swipeBackForward));
        weatherSwitch.setChecked(AppPrefs.getInstance().getBoolean("key_show_weather_information", true));
        // Only the value 1 counts as locked, so any other stored value shows the switch off.
        lockPortraitSwitch.setChecked(AppPrefs.getInstance().getInt("screen_orientation_mode", 0) == 1);
        enableWindowSwitch.setChecked(AppPreferences.getInstance().getBoolean("prisario_window_enable", false));
        restoreLastSwitch.setChecked(AppPreferences.getInstance().getBoolean("prisario_restore_trace_web", DefaultSettings.getInstance().getConfig().restoreTrace));
        deleteApkSwitch.setChecked(AppPrefs.getInstance().getBoolean("prisario_auto_delete_apk_after_installed", false));
        savePasswordSwitch.setChecked(AppPreferences.getInstance().getBoolean("prisario_save_password", true));
        zoomSwitch.setChecked(AppPreferences.getInstance().getBoolean("prisario_web_support_zoom", true));
        flipTopSwitch.setChecked(AppPreferences.getInstance().getBoolean("prisario_flip_top_on_off", true));
        updateQuickFlipText();
        // The stored mode is reduced modulo the label count before indexing, as the dialog
        // listener does.
        hideToolBarModeText.setText(SettingActivity.hideToolBarLabels[AppPrefs.getInstance().getInt("prisario_hide_tool_bar_mode", 0) % hideToolBarLabels.length]);
        scrollBarText.setText(SettingActivity.scrollBarLabels[AppPreferences.getInstance().getInt("key_scroll_bar_mode", 0) % scrollBarLabels.length]);
        downloadPathText.setText(BrowserUtils.getDownloadPathDescription(this));
        // This label does not depend on any preference: it is the internal storage label joined by
        // a slash to StorageUtils.DEFAULT_DIR.
        backupRestoreText.setText(getString(R.string.setting_internal_storage) + "/" + StorageUtils.DEFAULT_DIR);
        clearDataExitSwitch.setChecked(ClearDataDialog.hasAnyClearOption());
        englishSwitch.setChecked(AppPrefs.getInstance().getBoolean("key_use_english_language", false));
        updateRemindSwitch.setChecked(UpdateManager.getInstance().isAutoRemindEnabled());
        // Registered again on each call with this activity. Update results arrive in
        // updateBadgeVisibility through the method reference.
        UpdateManager.getInstance().setUpdateListener(this, this::updateBadgeVisibility);
    }

    private void updateQuickFlipText() {
        // Both values fall back to DefaultSettings when their keys are absent, as they are right
        // after a reset.
        boolean enabled = AppPreferences.getInstance().getBoolean(
                "prisario_quick_page_flip_enable",
                DefaultSettings.getInstance().getConfig().quickFlipEnabled);
        int index = AppPreferences.getInstance().getInt(
                "prisario_quick_page_flip_index",
                DefaultSettings.getInstance().getConfig().quickFlipIndex);
        if (enabled) {
            // When enabled, the stored index wraps modulo the label count. With n labels, index n
            // + 1 shows label 1.
            quickPageFlipText.setText(QuickFlipSettingActivity.optionLabels[index % QuickFlipSettingActivity.optionLabels.length]);
        } else {
            // When disabled, the first label is shown whatever index is stored.
            quickPageFlipText.setText(QuickFlipSettingActivity.optionLabels[0]);
        }
    }
}
