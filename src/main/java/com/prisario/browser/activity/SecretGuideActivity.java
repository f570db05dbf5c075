/*
 * Guide shown before secret mode is set up, offering two choices. Choosing no password turns on
 * ScreenshotPolicy, sets SecretModeManager to mode 1, records mode 1 in the result bundle and
 * finishes. Choosing to set a password slides in a PasswordFragment in mode 0. When a MessageEvent
 * with code 200 arrives over EventBus, mode 2 is recorded and the activity finishes. The
 * subscription is made in interceptCreate and removed in onDestroy, and finish packs resultBundle
 * into the result intent.
 */
package com.prisario.browser.activity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.browser.fragment.PasswordFragment;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import event.MessageEvent;

import com.prisario.browser.activity.base.WebBaseActivity;

import common.ConfirmDialogs;

import app.browser.ui.SecretModeManager;

import common.WindowStyler;

import security.ScreenshotPolicy;

import privacy.explorer.fast.safe.browser.R;

import theme.ThemeManager;

public class SecretGuideActivity extends WebBaseActivity implements View.OnClickListener {
  /**
   * This collects the values returned to the caller; only onClick and onEvent fill it.
   */
  private Bundle resultBundle;
  private Toolbar toolbar;
  private boolean secretOn;
  private int secretModeType;

  @Override protected int getLayoutId() {
    return R.layout.activity_secret_guide;
  }

  @Override protected void initView(Bundle savedInstanceState) {
    ConfirmDialogs.setEnabled(true);
    resultBundle = new Bundle();
    toolbar = findViewById(R.id.secret_guide_toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }
    });
    TextView notUsePassword = findViewById(R.id.not_use_password);
    TextView setPassword = findViewById(R.id.set_password);
    notUsePassword.setOnClickListener(this);
    setPassword.setOnClickListener(this);
    // getDrawable may return null, and then the buttons fall back to a plain accent background
    // colour.
    GradientDrawable gradientDrawable =
        (GradientDrawable) ContextCompat.getDrawable(this, R.drawable.bg_round_edge);
    if (gradientDrawable != null) {
      // Mutated so the colour stays off other uses of the drawable; each button gets its own copy.
      gradientDrawable.mutate();
      gradientDrawable.setColor(ThemeManager.getInstance().getAccentColor());
      notUsePassword.setBackgroundDrawable(gradientDrawable);
      setPassword.setBackgroundDrawable(gradientDrawable.getConstantState().newDrawable());
    } else {
      notUsePassword.setBackgroundColor(ThemeManager.getInstance().getAccentColor());
      setPassword.setBackgroundColor(ThemeManager.getInstance().getAccentColor());
    }
  }

  @Override public boolean interceptCreate() {
    // Registering before super keeps the subscription in place for as long as the activity lives;
    // onDestroy unregisters it only if it is still registered.
    EventBus.getDefault().register(this);
    return super.interceptCreate();
  }

  @Override public void applyTheme() {
    super.applyTheme();
    if (statusBarView != null) {
      // The status bar colour depends on night mode and is applied only when a status bar view
      // exists.
      statusBarView.setBackgroundColor(ThemeManager.getInstance().isNightMode() ? -14408409 : -11514032);
    }
    ThemeManager.getInstance().applyToolbarTheme(toolbar);
    // Passing false selects the non-light status bar style whatever the theme.
    WindowStyler.setLightStatusBar(this, false);
  }

  @Override public void finish() {
    // Every finish, including back, returns RESULT_OK. The bundle stays empty unless a choice
    // was made, so the caller has to check for its keys.
    Intent intent = new Intent();
    intent.putExtra("key_secret_mode_setting", resultBundle);
    setResult(RESULT_OK, intent);
    super.finish();
  }

  @Override public void onBackPressed() {
    // While the password fragment is shown, back only slides it out and keeps the guide open.
    PasswordFragment fragment = (PasswordFragment) getSupportFragmentManager().findFragmentByTag("PasswordFragment");
    if (fragment != null) {
      getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.right_in, R.anim.right_out).remove(fragment).commit();
      return;
    }
    super.onBackPressed();
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.not_use_password:
        // Screenshot policy and mode are set before finish, so the result bundle and
        // SecretModeManager agree when the caller reads them.
        ScreenshotPolicy.getInstance().setEnabled(true);
        SecretModeManager.getInstance().setMode(1);
        secretModeType = 1;
        secretOn = true;
        resultBundle.putInt("key_secret_mode_type", 1);
        resultBundle.putBoolean("key_is_secret_on", secretOn);
        finish();
        break;
      case R.id.set_password:
        Fragment passwordFragment = new PasswordFragment();
        Bundle bundle = new Bundle();
        // Password mode 0 is passed to the fragment for this first-time setup.
        bundle.putInt("key_password_mode", 0);
        passwordFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
            .setCustomAnimations(R.anim.right_in, R.anim.right_out)
            .replace(R.id.password_fragment, passwordFragment, "PasswordFragment")
            .commit();
        break;
    }
  }

  @Override protected void onDestroy() {
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }
    super.onDestroy();
  }

  /**
   * Only code 200 is handled; any other code is ignored.
   */
  @Subscribe public void onEvent(MessageEvent event) {
    switch (event.getCode()) {
      case 200:
        secretModeType = 2;
        secretOn = true;
        resultBundle.putInt("key_secret_mode_type", 2);
        resultBundle.putBoolean("key_is_secret_on", secretOn);
        finish();
        break;
    }
  }
}
