/*
 * Collects a numeric password on NumLockPanel in one of two modes read from the fragment
 * arguments. Setting needs the same entry twice. Changing first checks the entry against the
 * password stored in AppPrefs, then runs the same two-entry step. The password field holds the
 * first entry, and whether it is empty decides which step comes next. On a confirmed match,
 * checkPassword stores the password, enables ScreenshotPolicy, sets SecretModeManager to mode 2
 * and posts a MessageEvent whose code depends on the mode.
 */
package app.browser.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.prisario.browser.view.NumLockPanel;

import app.browser.base.ThemeBaseFragment;
import org.greenrobot.eventbus.EventBus;
import event.MessageEvent;
import security.ScreenshotPolicy;
import theme.ThemeManager;
import app.browser.ui.SecretModeManager;
import app.browser.util.AppPrefs;

import privacy.explorer.fast.safe.browser.R;

/**
 * 密码页面
 */
public class PasswordFragment extends ThemeBaseFragment {

    /**
     * 设置密码
     */
    private static final int PASSWORD_SET = 0;
    /**
     * 修改密码
     */
    private static final int PASSWORD_CHANGE = 1;
    /**
     * 密码模式
     */
    private int passwordMode = PASSWORD_SET;
    /**
     * 旧密码是否已验证通过
     */
    private boolean oldPasswordVerified = false;
    /**
     * 要验证的密码
     */
    private String password;
    private Toolbar toolbar;
    private NumLockPanel numLockPanel;
    private TextView toolbarTitle;
    private View contentView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_password;
    }

    @Override
    protected void onViewCreated(View rootView, LayoutInflater inflater, Bundle savedInstanceState) {
        this.contentView = rootView;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing arguments or a missing key leave the mode at setting.
            passwordMode = bundle.getInt("key_password_mode", PASSWORD_SET);
        }
        toolbar = rootView.findViewById(R.id.password_toolbar);
        toolbarTitle = rootView.findViewById(R.id.password_toolbar_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
        numLockPanel = rootView.findViewById(R.id.num_lock_panel);
        numLockPanel.setOnCancelListener(new NumLockPanel.CancelListener() {
            @Override
            public void onCancel() {
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
        numLockPanel.setInputListener(new NumLockPanel.InputListener() {
            @Override
            public void onInputFinished(String password) {
                // Receives the full entry; the mode and verification state decide whether it
                // checks the old password or feeds the set-and-confirm step.
                switch (passwordMode) {
                    case PASSWORD_SET:
                        checkPassword(password);
                        break;
                    case PASSWORD_CHANGE:
                        if (!oldPasswordVerified) {
                            // The entry is compared with the stored password. On success the panel
                            // is cleared for a new entry; on failure the dots shake and the flag
                            // stays false, so the next entry is checked again.
                            if (password.equals(AppPrefs.getInstance().getString("prisario_secret_mode_password", null))) {
                                oldPasswordVerified = true;
                                numLockPanel.setHintText(R.string.please_enter_password);
                                numLockPanel.resetInput();
                            } else {
                                oldPasswordVerified = false;
                                numLockPanel.setHintText(R.string.password_error);
                                numLockPanel.shakeDots();
                            }
                        } else {
                            checkPassword(password);
                        }
                        break;
                }
            }

            // Runs when typing starts and only updates the hint: it asks for confirmation once a
            // first entry is held, and asks for verification in change mode until the old password
            // has passed.
            @Override
            public void onFirstInput() {
                switch (passwordMode) {
                    case PASSWORD_SET:
                        //second input
                        if (!TextUtils.isEmpty(password)) {
                            numLockPanel.setHintText(R.string.please_confirm_password);
                        }
                        break;
                    case PASSWORD_CHANGE:
                        if (!oldPasswordVerified) {
                            numLockPanel.setHintText(R.string.verify_password);
                        } else if (!TextUtils.isEmpty(password)) {
                            numLockPanel.setHintText(R.string.please_confirm_password);
                        }
                        break;
                }
            }
        });
        switch (passwordMode) {
            case PASSWORD_SET:
                toolbarTitle.setText(R.string.set_password);
                numLockPanel.setHintText(R.string.please_enter_password);
                break;
            case PASSWORD_CHANGE:
                toolbarTitle.setText(R.string.change_password);
                numLockPanel.setHintText(R.string.verify_password);
                break;
        }
    }

    /**
     * An empty password means this is the first entry: it is kept and the panel is cleared for
     * confirmation. A matching second entry commits. A mismatch shakes the dots but keeps the
     * first entry, so only the confirmation is retried. Example: 1234 then 1243 shows a mismatch,
     * and 1234 next succeeds.
     */
    private void checkPassword(String inputPassword) {
        if (TextUtils.isEmpty(password)) {
            password = inputPassword;
            numLockPanel.setHintText(R.string.please_confirm_password);
            numLockPanel.resetInput();
        } else if (password.equals(inputPassword)) {
            ScreenshotPolicy.getInstance().setEnabled(true);
            SecretModeManager.getInstance().setMode(2);
            AppPrefs.getInstance().putString("prisario_secret_mode_password", password);
            // 通知密码设置或修改完成
            MessageEvent event = new MessageEvent();
            // Code 200 is posted after setting and 201 after changing, so the receiver can tell
            // which flow finished.
            event.set(null, passwordMode == PASSWORD_SET ? 200 : 201);
            EventBus.getDefault().post(event);
        } else {
            numLockPanel.setHintText(R.string.password_mismatch);
            numLockPanel.shakeDots();
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        ThemeManager.getInstance().applyToolbarTheme(toolbar, ThemeManager.getInstance().getPrimaryColor());
        toolbarTitle.setTextColor(ThemeManager.getInstance().getPrimaryColor());
        // The background colour depends only on whether night mode is on.
        contentView.setBackgroundColor(ThemeManager.getInstance().isNightMode() ? 0xFF242527 : 0xFF504F50);
    }

}
