/*
 * Shows a bottom-anchored tools menu offering translate, save as PDF, screenshot, text size, find
 * on page, resource sniffer and a user-agent toggle for the current browser tab. The constructor
 * inflates and binds the menu, shows it at once and styles its window. Each item click first
 * dismisses the menu, then acts through the BrowserController singleton, the activity or
 * AppPreferences. The text-size item opens a second dialog that previews zoom live while dragging
 * and, through a confirmed flag shared by its buttons and its dismiss listener, either stores and
 * reloads or restores the original zoom. Several items are disabled while the controller reports a
 * restricted state.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.android.webviewlib.CustomWebViewClient;
import com.android.webviewlib.entity.DownloadFile;
import com.prisario.browser.activity.MainActivity;
import com.prisario.browser.view.AppWallCountView;

import java.util.List;
import java.util.Locale;

import app.browser.ui.BrowserController;
import app.browser.util.BrowserUtils;
import app.browser.util.BookmarkUtils;
import app.browser.util.PermissionHelper;
import common.ToastUtils;
import common.WindowStyler;
import config.DefaultSettings;
import prefs.AppPreferences;
import security.ScreenshotPolicy;
import theme.ThemeManager;

import privacy.explorer.fast.safe.browser.R;

public class ToolsDialog implements View.OnClickListener {
    private final Window window;
    private final AlertDialog menuDialog;
    private final MainActivity activity;
    private AlertDialog textSizeDialog;
    private View contentView;
    /**
     * Read by the text-size dialog's dismiss listener and reset to true after every dismiss, so a
     * dismissal by back press or an outside touch is treated like Confirm; only the Cancel button
     * sets it to false.
     */
    private boolean confirmed = true;
    private AppWallCountView snifferCount;
    private AppCompatImageView agentIcon;
    private TextView agentText;

    public ToolsDialog(MainActivity activity) {
        this.activity = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTranslucentNavigationTheme);
        builder.setView(createView());
        // builder.show() both creates and displays the dialog, so the window exists for styling
        // immediately afterwards.
        menuDialog = builder.show();
        window = menuDialog.getWindow();
        if (window != null) {
            window.setDimAmount(.56f);
            window.setBackgroundDrawableResource(ThemeManager.getInstance().isNightMode() ?
                    R.drawable.main_menu_dialog_bg_night : R.drawable.main_menu_dialog_bg_day);
            window.setWindowAnimations(R.style.WindowBottomAnimation);
            WindowStyler.setupSystemBars(window);
            // The status bar gets a dark translucent tint, and the boolean passed alongside it is
            // true only in day mode.
            WindowStyler.setStatusBarColor(window, 0x33000000, !ThemeManager.getInstance().isNightMode());
        }
        updateWindowLayout(activity.getResources().getConfiguration());
    }

    @SuppressLint("InflateParams")
    private View createView() {
        contentView = activity.getLayoutInflater().inflate(R.layout.dialog_tools, null);
        bindViews(contentView);
        // The theme is applied before updateItemStates(), so the enabled and disabled styling that
        // method sets afterwards is not replaced by the general theme.
        applyTheme();
        updateItemStates(contentView);
        return contentView;
    }

    private void bindViews(View view) {
        view.findViewById(R.id.translate).setOnClickListener(this);
        view.findViewById(R.id.save_as_pdf).setOnClickListener(this);
        view.findViewById(R.id.screenshot).setOnClickListener(this);
        view.findViewById(R.id.text_size).setOnClickListener(this);
        view.findViewById(R.id.find_on_page).setOnClickListener(this);
        view.findViewById(R.id.resource_sniffer).setOnClickListener(this);
        snifferCount = view.findViewById(R.id.tool_sniffer_count);

        // The sniffer badge appears only when the current web view exists, its client reports at
        // least one download file and sniffing is enabled; the badge text is the file count.
        if (BrowserController.getInstance().getCurrentWebView() != null) {
            CustomWebViewClient client = BrowserController.getInstance().getCurrentWebView().getCustomWebViewClient();
            List<DownloadFile> files = client.getDownloadFiles();
            if (files != null && files.size() > 0 && client.isSnifferEnabled()) {
                snifferCount.setVisibility(View.VISIBLE);
                snifferCount.setText(String.valueOf(files.size()));
            } else {
                snifferCount.setVisibility(View.GONE);
            }
        } else {
            snifferCount.setVisibility(View.GONE);
        }

        view.findViewById(R.id.agent).setOnClickListener(this);
        agentIcon = view.findViewById(R.id.agent_icon);
        agentText = view.findViewById(R.id.agent_text);
        // A stored agent value of 0 shows the desktop icon and label, and any other value shows
        // the mobile ones.
        int agentPref = AppPreferences.getInstance().getInt("prisario_web_view_agent", 0);
        if (agentPref == 0) {
            agentIcon.setImageResource(R.drawable.ic_agent_windows);
            agentText.setText(R.string.desktop_version);
        } else {
            agentIcon.setImageResource(R.drawable.ic_agent_mobile);
            agentText.setText(R.string.mobile_version);
        }
    }

    /**
     * In landscape the menu sits at bottom-end with a fixed width from dimens and a vertical
     * margin of 0.035, a fraction of the screen height. In portrait it spans the full width at the
     * bottom with no margin.
     */
    private void updateWindowLayout(Configuration config) {
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            float marginVertical = 0;
            boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (isLandscape) {
                params.gravity = Gravity.BOTTOM | Gravity.END;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.width = activity.getResources().getDimensionPixelOffset(R.dimen.dialog_main_menu_land_width);
                marginVertical = 0.035f;
            } else {
                params.gravity = Gravity.BOTTOM;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
            }
            params.verticalMargin = marginVertical;
            window.setAttributes(params);
        }
    }

    private void updateTextSizeLayout(Configuration config) {
        // Does nothing when the text-size dialog has never been opened.
        if (textSizeDialog != null) {
            updateDialogWindow(textSizeDialog.getWindow(), config);
        }
    }

    private void updateDialogWindow(Window win, Configuration config) {
        if (win != null) {
            boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
            WindowManager.LayoutParams params = win.getAttributes();
            if (isLandscape) {
                // In landscape the text-size dialog is centered at the bottom at 480dp wide with
                // the same 0.035 margin as the menu; in portrait it is full width with no margin.
                params.gravity = Gravity.BOTTOM | Gravity.CENTER;
                params.width = BrowserUtils.dpToPx(activity, 480.0f);
            } else {
                params.gravity = Gravity.BOTTOM;
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
            }
            params.verticalMargin = isLandscape ? 0.035f : 0;
            win.setAttributes(params);
        }
    }

    @SuppressLint("InflateParams")
    private void showTextSizeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dailog_text_size, null);
        TextView percentText = view.findViewById(R.id.percent);
        AppCompatSeekBar seekBar = view.findViewById(R.id.seek_bar);
        // The size stored at open time is captured once, and Cancel restores exactly this value
        // however far the slider was dragged.
        int currentSize = AppPreferences.getInstance().getInt("prisario_text_size_change", 
                DefaultSettings.getInstance().getConfig().textSize);
        // The slider position is (size - 50) / 5, so a stored 120 gives 14, and moving back to 14
        // yields 120 again.
        int step = (currentSize - 50) / 5;
        
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each move applies the zoom live: the text zoom gets the percentage and the zoom
                // controller gets it as a scale, so 120 becomes 1.2.
                int newSize = progress * 5 + 50;
                percentText.setText(String.format(activity.getString(R.string.percent), newSize));
                BrowserController.getInstance().setTextZoom(newSize);
                activity.getTabManager().getZoomController().setZoomScale(newSize / 100.0f);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        
        percentText.setText(String.format(activity.getString(R.string.percent), currentSize));
        // The listener is attached before setProgress, so if the position changes here the live
        // zoom is applied once on opening.
        seekBar.setProgress(step);
        ThemeManager.getInstance().applyTheme(view);
        builder.setView(view);
        textSizeDialog = builder.show();
        
        textSizeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // On confirm the size is persisted and the page reloaded; on cancel only the text
                // zoom is put back to the opening value. In both cases the zoom controller
                // reapplies its zoom, and the flag is reset to true for the next dismiss.
                if (confirmed) {
                    int newSize = seekBar.getProgress() * 5 + 50;
                    AppPreferences.getInstance().putInt("prisario_text_size_change", newSize);
                    BrowserController.getInstance().reload();
                } else {
                    BrowserController.getInstance().setTextZoom(currentSize);
                }
                activity.getTabManager().getZoomController().applyZoom();
                confirmed = true;
            }
        });
        
        view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = true;
                if (textSizeDialog != null) {
                    textSizeDialog.dismiss();
                }
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = false;
                if (textSizeDialog != null) {
                    textSizeDialog.dismiss();
                }
            }
        });
        
        // Window styling and layout are applied after builder.show() because the window is only
        // available once the dialog exists.
        Window textSizeDialogWindow = textSizeDialog.getWindow();
        if (textSizeDialogWindow != null) {
            textSizeDialogWindow.setDimAmount(.56f);
            textSizeDialogWindow.setBackgroundDrawableResource(ThemeManager.getInstance().isNightMode() ?
                    R.drawable.main_menu_dialog_bg_night : R.drawable.main_menu_dialog_bg_day);
            textSizeDialogWindow.setWindowAnimations(R.style.WindowBottomAnimation);
        }
        updateTextSizeLayout(activity.getResources().getConfiguration());
    }

    private void updateItemStates(View view) {
        // Translate, save as PDF, find on page and the sniffer are disabled while restricted.
        // Screenshot is also disabled whenever ScreenshotPolicy reports enabled. Text size and
        // agent are never disabled here.
        boolean restricted = BrowserController.getInstance().isRestricted();
        
        View translateItem = view.findViewById(R.id.translate);
        translateItem.setEnabled(!restricted);
        ThemeManager.getInstance().applyEnabledStyle(translateItem, !restricted);

        View pdfItem = view.findViewById(R.id.save_as_pdf);
        pdfItem.setEnabled(!restricted);
        ThemeManager.getInstance().applyEnabledStyle(pdfItem, !restricted);

        View screenshotItem = view.findViewById(R.id.screenshot);
        screenshotItem.setEnabled(!ScreenshotPolicy.getInstance().isEnabled() && !restricted);
        ThemeManager.getInstance().applyEnabledStyle(screenshotItem, !ScreenshotPolicy.getInstance().isEnabled() && !restricted);

        View findPageItem = view.findViewById(R.id.find_on_page);
        findPageItem.setEnabled(!restricted);
        ThemeManager.getInstance().applyEnabledStyle(findPageItem, !restricted);

        View snifferItem = view.findViewById(R.id.resource_sniffer);
        snifferItem.setEnabled(!restricted);
        ThemeManager.getInstance().applyEnabledStyle(snifferItem, !restricted);
    }

    public void applyTheme() {
        ThemeManager.getInstance().applyTheme(contentView);
    }

    @Override
    public void onClick(View view) {
        // The menu closes before any action, so even when an action returns early the menu is
        // already gone.
        menuDialog.dismiss();
        int id = view.getId();
        if (id == R.id.translate) {
            if (BrowserController.getInstance().isRestricted()) {
                return;
            }
            // The translation target is the device's default language and the source is
            // auto-detected; the current URL is encoded so its own query characters stay inside
            // the u parameter.
            String lang = Locale.getDefault().getLanguage();
            String url = "https://translate.google.com/translate?u="
                    + Uri.encode(BrowserController.getInstance().getCurrentUrl())
                    + "&langpair=auto|" + lang
                    + "&complete=1&hl=auto&newwindow=1&ie=UTF-8&oe=UTF-8&prev=/language_tools";
            BrowserController.getInstance().loadUrl(url, false);
        } else if (id == R.id.save_as_pdf) {
            // Without the permission a request is made with code 3 and nothing is saved; with it,
            // a restricted state or any exception from saving shows the same failure toast.
            if (PermissionHelper.hasPermission(activity, "")) {
                try {
                    if (BrowserController.getInstance().isRestricted()) {
                        ToastUtils.show(activity, R.string.save_offline_failed);
                        return;
                    }
                    BookmarkUtils.savePage(activity, BrowserController.getInstance().getCurrentWebView());
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(activity, R.string.save_offline_failed);
                }
            } else {
                PermissionHelper.requestPermission(activity, 3);
            }
        } else if (id == R.id.screenshot) {
            // The permission check comes before the restricted check, so a missing permission
            // triggers a request even in a restricted state; a restricted state then returns with
            // no toast.
            if (!PermissionHelper.hasPermission(activity, "image")) {
                PermissionHelper.requestPermission(activity, 3);
                return;
            }
            if (BrowserController.getInstance().isRestricted()) {
                return;
            }
            activity.screenshotLayout.setVisibility(View.VISIBLE);
            // The captured bitmap is stored on the activity, and its screenshot layout is made
            // visible to display it.
            activity.screenshotBitmap = BrowserController.getInstance().captureScreenshot();
            activity.screenshotImage.setImageBitmap(activity.screenshotBitmap);
        } else if (id == R.id.text_size) {
            showTextSizeDialog();
        }
        if (id == R.id.find_on_page) {
            if (BrowserController.getInstance().isRestricted()) {
                ToastUtils.show(activity, R.string.find_on_page_failed);
                return;
            }
            // Find on page is refused with a toast either when restricted or when the current web
            // view reports find as disabled; a null web view still reaches showFindBar().
            if (BrowserController.getInstance().getCurrentWebView() != null && BrowserController.getInstance().getCurrentWebView().isFindDisabled()) {
                ToastUtils.show(activity, R.string.find_on_page_failed);
                return;
            }
            activity.showFindBar();
        }
        if (id == R.id.resource_sniffer) {
            activity.showResourceSniffer();
        }
        if (id == R.id.agent) {
            // Flips the stored agent value, so 0 becomes 1 and any non-zero value becomes 0, and
            // updates the label to the new state before reloading and updating the user agent.
            int agentPref = AppPreferences.getInstance().getInt("prisario_web_view_agent", 0);
            if (agentPref == 0) {
                agentIcon.setImageResource(R.drawable.ic_agent_mobile);
                agentText.setText(R.string.mobile_version);
                AppPreferences.getInstance().putInt("prisario_web_view_agent", 1);
            } else {
                agentIcon.setImageResource(R.drawable.ic_agent_windows);
                agentText.setText(R.string.desktop_version);
                AppPreferences.getInstance().putInt("prisario_web_view_agent", 0);
            }
            BrowserController.getInstance().reload();
            BrowserController.getInstance().updateUserAgent();
        }
    }
}
