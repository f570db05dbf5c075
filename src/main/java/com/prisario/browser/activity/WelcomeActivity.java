/*
 * Runs the launch screen. Unless the app is already started and this activity is not the task
 * root, it shows the root view and registers the confirm-dialog helper. The helper's matcher
 * accepts only a MainActivity that can show dialogs. The screen then marks the app as started and
 * schedules navigation. After a delay a start dialog appears, and its Runnable opens MainActivity
 * with the launching intent's action, data and extras, then ends this screen. Permission and
 * activity results either restart the welcome flow or end the activity.
 */
package com.prisario.browser.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.prisario.browser.activity.base.WebBaseActivity;
import com.lb.library.AndroidUtil;

import common.ConfirmDialogs;

import dialog.AlertDialogHelper;

import app.browser.util.PermissionHelper;
import app.browser.util.ShortcutUtil;
import app.browser.util.ThemeType;

import matcher.ActivityMatcher;


import privacy.explorer.fast.safe.browser.R;

import common.AppHolder;
import common.DisplayUtils;
import util.TaskScheduler;
import common.WindowStyler;

public class WelcomeActivity extends WebBaseActivity {
    private View rootView;
    private View bottomSpace;

    private final String[] permissions =
            {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION};

    //初始化和延迟页面跳转
    private void initAndDelayNavigation() {
        ShortcutUtil.createShortcuts(getApplicationContext());
        ConfirmDialogs.init(getApplicationContext());
        setupInsets(rootView, false);

        //延时启动MainActivity
        TaskScheduler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                ConfirmDialogs.showStartDialog(WelcomeActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        openMainActivity();
                    }
                });
            }
        }, 1500L);
    }

    //开始主界面
    private void openMainActivity() {
        // Action, data, type and extras are copied so a link, view intent or page shortcut reaching
        // this screen still reaches MainActivity.
        Intent openIntent = new Intent(this, MainActivity.class);
        Intent intent = getIntent();
        if (intent != null) {
            if (!TextUtils.isEmpty(intent.getAction())) {
                openIntent.setAction(intent.getAction());
            }
            if (intent.getData() != null) {
                openIntent.setDataAndType(intent.getData(), intent.getType());
            }
            // putExtras copies every extra of the launching intent, not only known keys.
            openIntent.putExtras(intent);
        }
        startActivity(openIntent);
        AndroidUtil.end(this);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_welcome;
    }

    @Override
    protected void initView(Bundle bundle) {
        WindowStyler.setTranslucent(this, true, 0);
        WindowStyler.setStatusBarColor(this, 0, true);//设置窗口样式
        // These flags let the layout extend under the system bars, which is why bottomSpace is
        // shown only when a navigation bar exists.
        this.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);//设置全屏
        rootView = findViewById(R.id.root);
        bottomSpace = findViewById(R.id.bottom_space);
        bottomSpace.setVisibility(DisplayUtils.hasNavigationBar(this) ? View.VISIBLE : View.GONE);
        startWelcomeFlow();
    }

    @Override
    protected boolean isFullScreenLayout() {
        return true;
    }

    @Override
    protected boolean skipWelcome() {
        return true;
    }

    @Override
    protected boolean skipThemeApply() {
        return true;
    }

    @Override
    public boolean interceptCreate() {
        // A later launch, while the app is already started and this activity is not the task root,
        // skips the splash. It goes straight to MainActivity with no transition animation and
        // returns true instead of deferring to the base class.
        if (!isTaskRoot() && AppHolder.getInstance().isStarted()) { //非任务根时直接打开MainActivity
            overridePendingTransition(0, 0);
            openMainActivity();
            return true;
        }
        return super.interceptCreate();
    }

    /**
     * Welcome 流
     */
    public void startWelcomeFlow() {
        rootView.setVisibility(View.VISIBLE);
        ActivityMatcher activityMatcher = new ActivityMatcher() {
            @Override
            public boolean matches(Activity activity) {
                if (activity instanceof MainActivity) {
                    // Dialogs registered through ConfirmDialogs are accepted only over a
                    // MainActivity whose canShowDialog returns true. Every other activity is
                    // rejected.
                    return ((MainActivity) activity).canShowDialog();
                }
                return false;
            }
        };
        ConfirmDialogs.register(getApplicationContext(), activityMatcher, ThemeType.getCurrent());
        // interceptCreate checks this flag on later launches.
        AppHolder.getInstance().setStarted(true);
        initAndDelayNavigation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3001) {
            boolean success = PermissionHelper.hasPermission(this, "");
            if (success) {
                startWelcomeFlow();
            } else {
                AndroidUtil.end(this);
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The navigation bar check is repeated on each configuration change, so the spacer follows
        // the current state.
        bottomSpace.setVisibility(DisplayUtils.hasNavigationBar(this) ? View.VISIBLE : View.GONE);
    }

    //处理请求权限结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // Finds the storage permission's position in the result arrays. For example,
                // permissions [storage, coarse location] with results [granted, denied] give index
                // 0, which is granted, so the flow starts despite the location denial.
                int index = -1;
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        index = i;
                    }
                }
                // An empty result array does nothing. A refused storage permission never starts
                // the flow, and the settings dialog appears only for an explicit denial.
                if (grantResults.length > 0) {
                    if (index != -1 && grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                            AlertDialogHelper.show(this,
                                    PermissionHelper.createStorageSettingParams(this, 0));
                        }
                        return;
                    }
                    startWelcomeFlow();
                }
                break;
            case 3000:
                AndroidUtil.end(this);
                break;
        }
    }
}
