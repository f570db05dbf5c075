/*
 * Manages secret mode after it has been set up, with mode 0 meaning off, 1 no password and 2
 * password. The current mode comes from SecretModeManager, and refreshViews maps it to the switch
 * state and to which rows are enabled. Turning the password off needs a VerifyPasswordDialog;
 * turning it on opens a PasswordFragment in mode 0, and changing it opens one in mode 1. Reset
 * asks for confirmation, then clears stored browser and offline data and returns to mode 0.
 * Fragment outcomes arrive as MessageEvents, and every change is recorded in resultBundle, which
 * finish returns to the caller.
 */
package com.prisario.browser.activity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.browser.fragment.PasswordFragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import event.MessageEvent;

import com.android.ijoysoftlib.view.KevinSwitch;
import com.prisario.browser.activity.base.WebBaseActivity;

import common.ConfirmDialogs;

import store.BrowserStore;

import app.dialog.VerifyPasswordDialog;

import app.browser.ui.SecretModeManager;

import common.WindowStyler;

import offline.OfflineManager;

import app.browser.util.BrowserUtils;

import security.ScreenshotPolicy;

import privacy.explorer.fast.safe.browser.R;

import dialog.AlertDialogHelper;

import theme.ThemeManager;

public class SecretSettingActivity extends WebBaseActivity implements View.OnClickListener {
  private Bundle resultBundle;
  private Toolbar toolbar;
  private TextView passwordText;
  private TextView resetText;
  private KevinSwitch passwordSwitch;
  private View passwordLayout, resetLayout;
  /**
   * Created on first use and reused afterwards; it is kept so theme and configuration changes can
   * reach it.
   */
  private VerifyPasswordDialog passwordDialog;
  private boolean secretOn;
  private int secretModeType;

  @Override protected int getLayoutId() {
    return R.layout.activity_secret_setting;
  }

  @Override protected void initView(Bundle savedInstanceState) {
    ConfirmDialogs.setEnabled(true);
    secretModeType = SecretModeManager.getInstance().getMode();
    secretOn = ScreenshotPolicy.getInstance().isEnabled();
    resultBundle = new Bundle();
    toolbar = findViewById(R.id.secret_setting_toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }
    });
    findViewById(R.id.use_password_layout).setOnClickListener(this);
    passwordSwitch = findViewById(R.id.use_password);
    // refreshViews below sets this again from the same mode.
    passwordSwitch.setChecked(secretModeType == 2);
    passwordLayout = findViewById(R.id.change_password);
    passwordLayout.setOnClickListener(this);
    resetLayout = findViewById(R.id.reset_secret_mode);
    resetLayout.setOnClickListener(this);
    passwordText = findViewById(R.id.change_password_text);
    resetText = findViewById(R.id.reset_secret_mode_text);
    // This must run after all the views above are found, because it touches each of them.
    refreshViews();
  }

  @Override public boolean interceptCreate() {
    EventBus.getDefault().register(this);
    return super.interceptCreate();
  }

  @Override public void applyTheme() {
    super.applyTheme();
    ThemeManager.getInstance().applyToolbarTheme(toolbar);
    // Running it again picks up the new theme's text colour, including the half-opacity shade.
    refreshViews();
    if (passwordDialog != null) {
      passwordDialog.applyTheme();
    }
  }

  @Override public void finish() {
    Intent intent = new Intent();
    intent.putExtra("key_secret_mode_setting", resultBundle);
    // The result is always RESULT_OK. Each change overwrites the same bundle keys, so the
    // caller sees only the latest state, or an empty bundle if nothing changed.
    setResult(RESULT_OK, intent);
    super.finish();
  }

  @Override public void onBackPressed() {
    PasswordFragment fragment = (PasswordFragment) getSupportFragmentManager().findFragmentByTag("PasswordFragment");
    if (fragment != null) {
      getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.right_in, R.anim.right_out).remove(fragment).commit();
      // This restores the status bar style that was changed when the fragment opened: dark icons
      // by day and light icons at night.
      WindowStyler.setLightStatusBar(this, !ThemeManager.getInstance().isNightMode());
      ThemeManager.getInstance().applyToolbarTheme(toolbar);
      return;
    }
    super.onBackPressed();
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.use_password_layout:
        // Leaving password mode needs verification first. The listener is replaced on every tap,
        // so the reused dialog always calls this callback.
        if (this.secretModeType == 2) {
          if (passwordDialog == null) {
            passwordDialog = new VerifyPasswordDialog(this);
          }
          passwordDialog.setVerifyListener(new VerifyPasswordDialog.VerifyListener() {
            @Override public void onVerified() {
              secretModeType = 1;
              secretOn = true;
              resultBundle.putInt("key_secret_mode_type", 1);
              resultBundle.putBoolean("key_is_secret_on", secretOn);
              refreshViews();
              // Only the mode is changed here; the screenshot policy is left as it was.
              SecretModeManager.getInstance().setMode(secretModeType);
            }

            // Cancelling changes no state and records nothing in the result.
            @Override public void onCancel() {
            }
          });
          passwordDialog.show();
        } else {
          Fragment passwordFragment = new PasswordFragment();
          Bundle bundle = new Bundle();
          bundle.putInt("key_password_mode", 0);
          passwordFragment.setArguments(bundle);
          getSupportFragmentManager().beginTransaction()
              .setCustomAnimations(R.anim.right_in, R.anim.right_out)
              .replace(R.id.fragment, passwordFragment, "PasswordFragment")
              .commit();
          // The status bar switches to its non-light style while the fragment covers the screen;
          // onBackPressed restores it.
          WindowStyler.setLightStatusBar(this, false);
        }
        break;
      // Disabled views do not fire click listeners, so this row responds only in mode 2.
      case R.id.change_password:
        Fragment fragment = new PasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("key_password_mode", 1);
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
            .setCustomAnimations(R.anim.right_in, R.anim.right_out)
            .replace(R.id.fragment, fragment, "PasswordFragment")
            .commit();
        WindowStyler.setLightStatusBar(this, false);
        break;

      // The row is enabled in modes 1 and 2 only.
      case R.id.reset_secret_mode:
        AlertDialogHelper.CustomAlertDialogParams params = BrowserUtils.createThemedDialog(this);
        params.title = getString(R.string.reset_secret_mode);
        params.message = getString(R.string.reset_secret_mode_describe);
        params.negativeText = getString(R.string.cancel);
        params.positiveText = getString(R.string.confirm);
        params.positiveListener = new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Stored data is cleared before the mode and screenshot policy are reset, and the
            // views are refreshed last.
            BrowserStore.getInstance().clear(true);
            OfflineManager.getInstance().clear(true);
            secretModeType = 0;
            secretOn = false;
            resultBundle.putInt("key_secret_mode_type", secretModeType);
            resultBundle.putBoolean("key_is_secret_on", secretOn);
            SecretModeManager.getInstance().setMode(0);
            ScreenshotPolicy.getInstance().setEnabled(false);
            refreshViews();
          }
        };
        AlertDialogHelper.show(this, params);
        break;
    }
  }

  @Override public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    if (passwordDialog != null) {
      // The reused dialog re-lays itself out after rotation or another configuration change.
      passwordDialog.updateLayout();
    }
  }

  @Override protected void onDestroy() {
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }
    super.onDestroy();
  }

  @Subscribe public void onEvent(MessageEvent event) {
    switch (event.getCode()) {
      // onBackPressed first removes the password fragment and restores the status bar, then mode 2
      // is recorded and shown.
      case 200:
        onBackPressed();
        secretModeType = 2;
        secretOn = true;
        resultBundle.putInt("key_secret_mode_type", 2);
        resultBundle.putBoolean("key_is_secret_on", secretOn);
        refreshViews();
        break;
      // Code 201 only closes the fragment and changes nothing.
      case 201:
        onBackPressed();
        break;
    }
  }

  // Disabled options get their text drawn at half opacity
  private void refreshViews() {
    // Masking with 0x7fffffff clears the top bit of the alpha byte. For example, an opaque
    // 0xFF212121 becomes 0x7F212121, about half opacity. A mode outside 0 to 2 leaves the views as
    // they were.
    switch (secretModeType) {
      case 0:
        passwordSwitch.setChecked(false);
        passwordLayout.setEnabled(false);
        resetLayout.setEnabled(false);
        passwordText.setTextColor(ThemeManager.getInstance().getTextColor() & 0x7fffffff);
        resetText.setTextColor(ThemeManager.getInstance().getTextColor() & 0x7fffffff);
        break;
      case 1:
        passwordSwitch.setChecked(false);
        passwordLayout.setEnabled(false);
        resetLayout.setEnabled(true);
        passwordText.setTextColor(ThemeManager.getInstance().getTextColor() & 0x7fffffff);
        resetText.setTextColor(ThemeManager.getInstance().getTextColor());
        break;
      case 2:
        passwordSwitch.setChecked(true);
        passwordLayout.setEnabled(true);
        resetLayout.setEnabled(true);
        passwordText.setTextColor(ThemeManager.getInstance().getTextColor());
        resetText.setTextColor(ThemeManager.getInstance().getTextColor());
        break;
    }
  }
}
