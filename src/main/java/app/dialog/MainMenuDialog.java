/*
 * Builds and immediately shows the browser's main menu. It reads and writes global state held in
 * singletons: theme, browser controller, preferences and screenshot policy. The constructor
 * inflates the content and binds its icons, then styles the window and sizes it for the current
 * orientation. Every tap first dismisses the menu and then runs its action: it opens an activity,
 * flips a toggle and reloads browser settings, or opens a follow-up dialog. The owning activity is
 * expected to forward onConfigurationChanged() so that the menu, and any load-image dialog, are
 * resized on rotation.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import com.android.webviewlib.CustomWebViewClient;
import com.android.webviewlib.entity.DownloadFile;
import com.prisario.browser.activity.App;
import com.prisario.browser.activity.DownloadActivity;
import com.prisario.browser.activity.HistoryActivity;
import com.prisario.browser.activity.MainActivity;
import com.prisario.browser.activity.OfflineWebActivity;
import com.prisario.browser.activity.SecretGuideActivity;
import com.prisario.browser.activity.SettingActivity;
import com.prisario.browser.activity.ThemeActivity;
import com.prisario.browser.view.AppWallCountView;

import java.util.List;

import app.browser.ui.BrowserController;
import app.browser.ui.SecretModeManager;
import app.browser.util.AppPrefs;
import app.browser.util.BookmarkUtils;
import app.browser.util.BrowserUtils;
import app.browser.util.IconUtils;
import app.browser.util.PermissionHelper;
import app.browser.util.ShortcutUtil;

import anim.ThemeTransition;
import theme.ThemeManager;
import common.LogUtils;
import common.ShareUtils;
import common.ToastUtils;
import common.WindowStyler;

import security.ScreenshotPolicy;
import config.DefaultSettings;
import prefs.AppPreferences;
import offline.OfflineManager;
import common.ConfirmDialogs;

import privacy.explorer.fast.safe.browser.R;

/**
 * The main menu, presented as a bottom-anchored dialog (bottom-end in
 * landscape) containing core actions (settings, share, downloads, history,
 * offline page), quick toggles (full screen, night mode, block images,
 * secret mode, exit) and page actions (add to, add to home screen, save
 * offline page). Page actions are disabled while the home page is showing.
 */
public class MainMenuDialog implements View.OnClickListener {

    /**
     * Shown as soon as this object is created. onClick() dismisses it on every tap.
     */
    private final AlertDialog menuDialog;
    private final MainActivity activity;
    /**
     * May be null. Every layout step checks it first.
     */
    private final Window window;
    private View contentView;
    /**
     * The most recent load-image choice dialog. It stays null until that dialog is first opened,
     * and it is not cleared on dismiss.
     */
    private AlertDialog loadImageDialog;
    private AppCompatImageView fullScreenIcon;
    private AppCompatImageView nightIcon;
    private AppCompatImageView noImageIcon;
    private AppCompatImageView secretIcon;
    /**
     * Created on first use and then reused. Its verify listener is replaced each time it is
     * opened.
     */
    private VerifyPasswordDialog secretDialog;
    private AppWallCountView toolCountView;

    /**
     * Creating an instance is enough to display the menu, because builder.show() runs here.
     */
    public MainMenuDialog(MainActivity activityRef) {
        activity = activityRef;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTranslucentNavigationTheme);
        // buildContentView() runs before menuDialog and window are assigned, so nothing it calls
        // may use those fields.
        builder.setView(buildContentView());
        // show() creates the window. It is fetched afterwards so the styling below applies to the
        // live window.
        menuDialog = builder.show();
        window = menuDialog.getWindow();
        if (window != null) {
            window.setDimAmount(0.56f);
            window.setBackgroundDrawableResource(ThemeManager.getInstance().isNightMode()
                ? R.drawable.main_menu_dialog_bg_night
                : R.drawable.main_menu_dialog_bg_day);
            window.setWindowAnimations(R.style.WindowBottomAnimation);
            WindowStyler.setupSystemBars(window);
            WindowStyler.setNavigationBarColor(window, 0x33000000, !ThemeManager.getInstance().isNightMode());
        }
        // Sizing is applied last, after the background and animation are set, and uses the
        // activity's current orientation.
        updateWindowLayout(activity.getResources().getConfiguration());
    }

    @SuppressLint("InflateParams")
    private View buildContentView() {
        // Stored in a field because refreshIcons() re-themes this same view later.
        contentView = activity.getLayoutInflater().inflate(R.layout.dialog_main_menu, null);

        // This must run before refreshIcons(), which reads the icon fields assigned inside
        // bindListeners(). Reversing the order would leave those fields null.
        bindListeners(contentView);
        refreshIcons();
        updateHomeScreenItems(contentView);
        return contentView;
    }

    private void bindListeners(View view) {
        view.findViewById(R.id.settings).setOnClickListener(this);
        view.findViewById(R.id.share).setOnClickListener(this);
        view.findViewById(R.id.download).setOnClickListener(this);
        view.findViewById(R.id.history).setOnClickListener(this);
        view.findViewById(R.id.offline_page).setOnClickListener(this);
        view.findViewById(R.id.add_to).setOnClickListener(this);
        view.findViewById(R.id.save_offline_page).setOnClickListener(this);
        view.findViewById(R.id.add_to_home_screen).setOnClickListener(this);
        view.findViewById(R.id.tools).setOnClickListener(this);

        // The badge field has to be assigned before refreshSnifferCount() uses it on the next
        // line.
        toolCountView = view.findViewById(R.id.tool_sniffer_count);
        refreshSnifferCount();

        fullScreenIcon = view.findViewById(R.id.full_screen_icon);
        view.findViewById(R.id.full_screen).setOnClickListener(this);
        // This selected state is read back by refreshIcons() through setFullScreenState() to
        // choose the icon drawable.
        fullScreenIcon.setSelected(AppPrefs.getInstance().getBoolean("prisario_is_full_sceen", false));

        nightIcon = view.findViewById(R.id.night_icon);
        view.findViewById(R.id.night).setOnClickListener(this);
        nightIcon.setSelected(ThemeManager.getInstance().isNightMode());

        noImageIcon = view.findViewById(R.id.no_image_icon);
        view.findViewById(R.id.no_image).setOnClickListener(this);
        // Images count as blocked whenever the stored mode is not 0. The default comes from the
        // global config.
        noImageIcon.setSelected(AppPreferences.getInstance().getInt("prisario_load_image_mode",
            DefaultSettings.getInstance().getConfig().loadImageMode) != 0);

        secretIcon = view.findViewById(R.id.secret_icon);
        view.findViewById(R.id.secret).setOnClickListener(this);
        secretIcon.setSelected(ScreenshotPolicy.getInstance().isEnabled());

        view.findViewById(R.id.exit).setOnClickListener(this);
        view.findViewById(R.id.theme).setOnClickListener(this);
    }

    /**
     * In landscape the menu is a fixed-size panel at bottom-end, lifted by a vertical margin of
     * 3.5% of the container height: about 38 px on a 1080 px tall screen. In portrait it spans the
     * full width at the bottom with no margin.
     */
    private void updateWindowLayout(Configuration configuration) {
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                lp.gravity = Gravity.BOTTOM | Gravity.END;
                lp.height = activity.getResources().getDimensionPixelOffset(R.dimen.dialog_main_menu_land_height);
                lp.width = activity.getResources().getDimensionPixelOffset(R.dimen.dialog_main_menu_land_width);
                lp.verticalMargin = 0.035f;
            } else {
                lp.gravity = Gravity.BOTTOM;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.verticalMargin = 0f;
            }
            window.setAttributes(lp);
        }
    }

    /**
     * Does nothing until the load-image dialog has been opened at least once.
     */
    private void updateLoadImageLayout(Configuration configuration) {
        if (loadImageDialog != null) {
            applyDialogLayout(loadImageDialog.getWindow(), configuration);
        }
    }

    /**
     * Within this class the badge is set only while the content view is built, so the count is not
     * updated while the menu stays open. It is visible only when a current WebView exists, its
     * client's download list is not empty, and sniffing is enabled. Otherwise it is hidden. For
     * example, three sniffed files show "3".
     */
    private void refreshSnifferCount() {
        boolean shown = false;
        if (BrowserController.getInstance().getCurrentWebView() != null) {
            CustomWebViewClient client = BrowserController.getInstance().getCurrentWebView().getCustomWebViewClient();
            List<DownloadFile> files = client.getDownloadFiles();
            if (files != null && files.size() > 0 && client.isSnifferEnabled()) {
                toolCountView.setVisibility(View.VISIBLE);
                toolCountView.setText(String.valueOf(files.size()));
                shown = true;
            }
        }
        if (!shown) {
            toolCountView.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike updateWindowLayout(), this only sets gravity, width and margin, and leaves height
     * alone. In landscape the dialog is centred at 480 dp wide.
     */
    private void applyDialogLayout(Window targetWindow, Configuration configuration) {
        if (targetWindow != null) {
            WindowManager.LayoutParams lp = targetWindow.getAttributes();
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                lp.width = BrowserUtils.dpToPx(activity, 480f);
                lp.verticalMargin = 0.035f;
            } else {
                lp.gravity = Gravity.BOTTOM;
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.verticalMargin = 0f;
            }
            targetWindow.setAttributes(lp);
        }
    }

    /**
     * Reached only when images are currently loaded. Each option writes a non-zero mode and
     * reloads the browser settings so it takes effect. Cancel leaves the mode at 0.
     */
    @SuppressLint("InflateParams")
    private void showLoadImageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View contentView = activity.getLayoutInflater().inflate(R.layout.load_image_mode_dialog, null);
        ThemeManager.getInstance().applyTheme(contentView);
        builder.setView(contentView);
        // Assigned before the listeners are attached. The listeners read the field when tapped,
        // not when created.
        loadImageDialog = builder.show();

        contentView.findViewById(R.id.always_no_load_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferences.getInstance().putInt("prisario_load_image_mode", 2);
                BrowserController.getInstance().reloadSettings();
                ToastUtils.show(activity, R.string.no_picture_on);
                if (loadImageDialog != null) {
                    loadImageDialog.dismiss();
                }
            }
        });
        contentView.findViewById(R.id.cellular_network_no_load_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferences.getInstance().putInt("prisario_load_image_mode", 1);
                BrowserController.getInstance().reloadSettings();
                ToastUtils.show(activity, R.string.no_picture_on);
                if (loadImageDialog != null) {
                    loadImageDialog.dismiss();
                }
            }
        });
        contentView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadImageDialog != null) {
                    loadImageDialog.dismiss();
                }
            }
        });

        // Styled after show() for the same reason as the menu: before that, there is no live
        // window to style.
        Window dialogWindow = loadImageDialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setDimAmount(0.56f);
            dialogWindow.setBackgroundDrawableResource(ThemeManager.getInstance().isNightMode()
                ? R.drawable.main_menu_dialog_bg_night
                : R.drawable.main_menu_dialog_bg_day);
            dialogWindow.setWindowAnimations(R.style.WindowBottomAnimation);
        }
        updateLoadImageLayout(activity.getResources().getConfiguration());
    }

    /**
     * Enables or disables the "Add to Home Screen" and "Save Offline Page"
     * items based on whether the home page is currently showing.
     */
    private void updateHomeScreenItems(View view) {
        // Checked only when the content is built, so it reflects the page that was showing when
        // the menu opened.
        boolean homeShowing = activity.isHomeShowing();
        View addToHomeScreen = view.findViewById(R.id.add_to_home_screen);
        addToHomeScreen.setEnabled(!homeShowing);
        ThemeManager.getInstance().applyEnabledStyle(addToHomeScreen, !homeShowing);
        View saveOfflinePage = view.findViewById(R.id.save_offline_page);
        saveOfflinePage.setEnabled(!homeShowing);
        ThemeManager.getInstance().applyEnabledStyle(saveOfflinePage, !homeShowing);
    }

    /**
     * Also rebuilds the password dialog when one has been created, so it can follow the new
     * orientation.
     */
    public void onConfigurationChanged(Configuration configuration) {
        updateWindowLayout(configuration);
        updateLoadImageLayout(configuration);
        if (secretDialog != null) {
            secretDialog.refresh();
        }
    }

    /**
     * Re-themes the whole content view and rebuilds each toggle icon as a state drawable from the
     * current icon and text colours. The full-screen icon keeps its current selected state.
     */
    public void refreshIcons() {
        ThemeManager.getInstance().applyTheme(contentView);
        int iconColor = ThemeManager.getInstance().getIconColor();
        int tintColor = ThemeManager.getInstance().getTextColor();
        nightIcon.setImageDrawable(IconUtils.createStateDrawable(activity.getResources(), R.drawable.ic_night_mode_24dp, iconColor, tintColor));
        secretIcon.setImageDrawable(IconUtils.createStateDrawable(activity.getResources(), R.drawable.ic_secret, iconColor, tintColor));
        noImageIcon.setImageDrawable(IconUtils.createStateDrawable(activity.getResources(), R.drawable.ic_no_img_24dp, iconColor, tintColor));
        setFullScreenState(fullScreenIcon.isSelected());
    }

    /**
     * The null check lets this be called safely when the icon field has not been bound.
     */
    public void setFullScreenState(boolean enabled) {
        if (fullScreenIcon != null) {
            fullScreenIcon.setSelected(enabled);
            int iconColor = ThemeManager.getInstance().getIconColor();
            int tintColor = ThemeManager.getInstance().getTextColor();
            // The enabled state uses a separate drawable resource, rather than relying only on the
            // selected state.
            int iconRes = enabled ? R.drawable.ic_full_screen_24dp_enable : R.drawable.ic_full_screen_24dp;
            fullScreenIcon.setImageDrawable(IconUtils.createStateDrawable(activity.getResources(), iconRes, iconColor, tintColor));
        }
    }

    /**
     * Only the icon and UI are updated here. Callers change ScreenshotPolicy first.
     */
    public void setSecretState(boolean enabled) {
        secretIcon.setSelected(enabled);
        BrowserController.getInstance().onSecretModeChanged();
        ToastUtils.show(activity, enabled ? R.string.secret_mode_on : R.string.secret_mode_off);
        activity.updateState(-1);
    }

    @Override
    public void onClick(View v) {
        // The menu closes before any action runs, including toggles and the actions that open a
        // second dialog.
        menuDialog.dismiss();
        int viewId = v.getId();
        if (viewId == R.id.settings) {
            Intent intent = new Intent(activity, SettingActivity.class);
            // 100 is this screen's request code, as passed to startActivityForResult().
            activity.startActivityForResult(intent, 100);
        } else if (viewId == R.id.share) {
            // On the home page there is no page URL, so the app itself is shared. Otherwise the
            // current URL is sent as plain text through a chooser.
            if (activity.isHomeShowing()) {
                ShareUtils.shareApp(activity);
            } else {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.ac_share));
                shareIntent.putExtra(Intent.EXTRA_TEXT, BrowserController.getInstance().getCurrentUrl());
                Intent chooser = Intent.createChooser(shareIntent, activity.getString(R.string.share_web_page));
                activity.startActivity(chooser);
            }
        } else if (viewId == R.id.download) {
            DownloadActivity.start(activity, null);
        } else if (viewId == R.id.history) {
            HistoryActivity.start(activity);
        } else if (viewId == R.id.no_image) {
            // Turning blocking off happens at once: mode 0 is written and settings are reloaded.
            // Turning it on goes through the choice dialog instead.
            boolean blocked = AppPreferences.getInstance().getInt("prisario_load_image_mode",
                DefaultSettings.getInstance().getConfig().loadImageMode) != 0;
            if (!blocked) {
                showLoadImageDialog();
                // Returning here keeps the unblock steps below from running while the choice
                // dialog is open.
                return;
            }
            AppPreferences.getInstance().putInt("prisario_load_image_mode", 0);
            BrowserController.getInstance().reloadSettings();
            ToastUtils.show(activity, R.string.no_picture_off);
        } else if (viewId == R.id.night) {
            // The switching flag is set and the wallpaper hidden before the 2000 ms transition
            // starts. After that, night mode is flipped and the browser settings are reloaded.
            ThemeManager.getInstance().setThemeSwitching(true);
            boolean newNightMode = !ThemeManager.getInstance().isNightMode();
            activity.wallpaperView.setVisibility(View.INVISIBLE);
            ThemeTransition.start(activity, 2000L, newNightMode);
            nightIcon.setSelected(newNightMode);
            ThemeManager.getInstance().setNightMode(newNightMode);
            BrowserController.getInstance().reloadSettings();
            ToastUtils.show(activity, newNightMode ? R.string.night_on : R.string.night_off);
        } else if (viewId == R.id.full_screen) {
            // The new state is the inverse of the icon's selected state. It is saved, then applied
            // to the icon and to the activity layout.
            activity.fullScreen = !fullScreenIcon.isSelected();
            AppPrefs.getInstance().putBoolean("prisario_is_full_sceen", activity.fullScreen);
            setFullScreenState(activity.fullScreen);
            activity.updateFullScreenLayout();
            ToastUtils.show(activity, activity.fullScreen ? R.string.full_screen_on : R.string.full_screen_off);
        } else if (viewId == R.id.secret) {
            // Mode 0 opens the setup guide for a result (request code 102). Mode 1 flips secret
            // mode directly. Mode 2 turns it off directly, but needs the password before turning
            // it on.
            int mode = SecretModeManager.getInstance().getMode();
            if (mode == 0) {
                Intent intent = new Intent(activity, SecretGuideActivity.class);
                activity.startActivityForResult(intent, 102);
            } else if (mode == 1) {
                boolean newSecretState = !ScreenshotPolicy.getInstance().isEnabled();
                ScreenshotPolicy.getInstance().setEnabled(newSecretState);
                setSecretState(newSecretState);
            } else if (mode == 2) {
                if (ScreenshotPolicy.getInstance().isEnabled()) {
                    ScreenshotPolicy.getInstance().setEnabled(false);
                    setSecretState(false);
                } else {
                    if (secretDialog == null) {
                        secretDialog = new VerifyPasswordDialog(activity);
                    }
                    // onCancel() does nothing, so cancelling the password leaves secret mode off
                    // and the icon unchanged.
                    secretDialog.setVerifyListener(new VerifyPasswordDialog.VerifyListener() {
                        @Override
                        public void onVerified() {
                            ScreenshotPolicy.getInstance().setEnabled(true);
                            setSecretState(true);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    secretDialog.show();
                }
            }
        } else if (viewId == R.id.exit) {
            // The three exit steps share one try block, so an exception in one step skips the
            // steps after it and is only logged.
            ConfirmDialogs.showExitDialog(activity, true, new Runnable() {
                @Override
                public void run() {
                    try {
                        BrowserController.getInstance().release();
                        BrowserUtils.exitApp(activity);
                        App.resetAppState();
                    } catch (Exception e) {
                        LogUtils.error(e.getMessage());
                    }
                }
            });
        } else if (viewId == R.id.add_to) {
            BookmarkUtils.showAddToDialog(activity);
        } else if (viewId == R.id.add_to_home_screen) {
            // Checked again at tap time, because the item's enabled state was set only when the
            // menu was built.
            if (activity.isHomeShowing()) {
                ToastUtils.showLong(activity, R.string.add_to_home_screen_faild);
            } else {
                ShortcutUtil.pinShortcut(activity, BrowserController.getInstance().getCurrentWebView());
            }
        } else if (viewId == R.id.offline_page) {
            OfflineWebActivity.start(activity);
        } else if (viewId == R.id.save_offline_page) {
            // The permission is checked first. Without it, the permission is requested with
            // request code 3 and nothing is saved.
            if (PermissionHelper.hasPermission(activity, "")) {
                if (activity.isHomeShowing()) {
                    ToastUtils.show(activity, R.string.save_offline_failed);
                } else {
                    OfflineManager.getInstance().savePage(BrowserController.getInstance().getCurrentWebView());
                }
            } else {
                PermissionHelper.requestPermission(activity, 3);
            }
        } else if (viewId == R.id.tools) {
            // Constructing the ToolsDialog is the whole action here. The new object is not kept.
            new ToolsDialog(activity);
        } else if (viewId == R.id.theme) {
            // ThemeActivity opens only through ConfirmDialogs.runAfterCheck(), which runs the
            // Runnable.
            ConfirmDialogs.runAfterCheck(activity, false, new Runnable() {
                @Override
                public void run() {
                    activity.startActivity(new Intent(activity, ThemeActivity.class));
                }
            });
        }
    }
}
