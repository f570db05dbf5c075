/*
 * Edits which kinds of private data are cleared on exit, through seven checkboxes that mirror
 * seven boolean preferences. show() loads the stored flags into the boxes before displaying. The
 * setting button dismisses the dialog and writes every box back; cancel dismisses without writing.
 * After either button, loadSettings runs again so the boxes match what is stored.
 * hasAnyClearOption lets other code test the same preferences without a dialog instance.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import app.browser.util.AppPrefs;
import common.DisplayUtils;
import theme.ThemeManager;

import privacy.explorer.fast.safe.browser.R;

public class ClearDataDialog implements View.OnClickListener {

    private Context context;
    private AlertDialog dialog;

    /**
     * Each box maps to exactly one preference key. The key list is repeated in saveSettings,
     * loadSettings and hasAnyClearOption, so a new option needs all three updated.
     */
    private AppCompatCheckBox openTabsBox, browserHistoryBox, searchHistoryBox, cookiesBox, cacheBox, locationBox, downloadsBox;

    public ClearDataDialog(Context context) {
        this.context = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(createView());
        dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.WindowFadeAnimation);
            window.setBackgroundDrawableResource(ThemeManager.getInstance().isNightMode() ? R.drawable.dialog_bg_night : R.drawable.dialog_bg_day);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
        }
    }

    @SuppressLint("InflateParams")
    private View createView() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_clear_private_data_on_exit, null);
        // The theme is applied once at inflation, just as the window background is chosen once in
        // the constructor.
        ThemeManager.getInstance().applyTheme(view);
        openTabsBox = view.findViewById(R.id.open_tabs);
        browserHistoryBox = view.findViewById(R.id.browser_history);
        searchHistoryBox = view.findViewById(R.id.search_history);
        cookiesBox = view.findViewById(R.id.cookies);
        cacheBox = view.findViewById(R.id.cache);
        locationBox= view.findViewById(R.id.location_access);
        downloadsBox = view.findViewById(R.id.downloads);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.setting).setOnClickListener(this);
        return view;
    }

    /**
     * Any of the seven keys counts, open tabs included, since exit clears those too.
     */
    public static boolean hasAnyClearOption() {
        // Every lookup defaults to false, so the result is false while nothing has been stored.
        // The || chain stops at the first true key.
        return AppPrefs.getInstance().getBoolean("clear_open_tabs_on_exit", false)
                || AppPrefs.getInstance().getBoolean("clear_search_history_on_exit", false)
                || AppPrefs.getInstance().getBoolean("clear_user_history_on_exit", false)
                || AppPrefs.getInstance().getBoolean("clear_cookies_on_exit", false)
                || AppPrefs.getInstance().getBoolean("clear_cache_on_exit", false)
                || AppPrefs.getInstance().getBoolean("clear_location_access_on_exit", false)
                || AppPrefs.getInstance().getBoolean("clear_downloads_on_exit", false);
    }

    private void saveSettings() {
        // All seven keys are written on each save, so an unchecked box stores an explicit false
        // rather than leaving an older value in place.
        AppPrefs.getInstance().putBoolean("clear_open_tabs_on_exit", openTabsBox.isChecked());
        AppPrefs.getInstance().putBoolean("clear_user_history_on_exit", browserHistoryBox.isChecked());
        AppPrefs.getInstance().putBoolean("clear_search_history_on_exit", searchHistoryBox.isChecked());
        AppPrefs.getInstance().putBoolean("clear_cookies_on_exit", cookiesBox.isChecked());
        AppPrefs.getInstance().putBoolean("clear_cache_on_exit", cacheBox.isChecked());
        AppPrefs.getInstance().putBoolean("clear_location_access_on_exit", locationBox.isChecked());
        AppPrefs.getInstance().putBoolean("clear_downloads_on_exit", downloadsBox.isChecked());
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void loadSettings() {
        openTabsBox.setChecked(AppPrefs.getInstance().getBoolean("clear_open_tabs_on_exit", false));
        browserHistoryBox.setChecked(AppPrefs.getInstance().getBoolean("clear_user_history_on_exit", false));
        searchHistoryBox.setChecked(AppPrefs.getInstance().getBoolean("clear_search_history_on_exit", false));
        cookiesBox.setChecked(AppPrefs.getInstance().getBoolean("clear_cookies_on_exit", false));
        cacheBox.setChecked(AppPrefs.getInstance().getBoolean("clear_cache_on_exit", false));
        locationBox.setChecked(AppPrefs.getInstance().getBoolean("clear_location_access_on_exit", false));
        downloadsBox.setChecked(AppPrefs.getInstance().getBoolean("clear_downloads_on_exit", false));
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void updateWidth() {
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = DisplayUtils.widthPercent(context, 0.9f);
            window.setAttributes(layoutParams);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        // A null listener is ignored, so this method cannot remove a listener that was set
        // earlier.
        if (null == dialog || null == listener) {
            return;
        }
        dialog.setOnDismissListener(listener);
    }

    public void show() {
        // Skipping when already visible keeps a reload from overwriting ticks the user is still
        // making.
        if (isShowing()) {
            return;
        }
        // Loading before each show discards unsaved ticks left over from an earlier showing.
        loadSettings();
        dialog.show();
        updateWidth();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel: {
                dismiss();
                break;
            }
            case R.id.setting: {
                dismiss();
                saveSettings();
                break;
            }
            default: {
                // Clicks on unknown ids return here and skip the reload below.
                return;
            }
        }
        // After cancel, this reverts the boxes to the stored flags; after save, it reads back the
        // values just written.
        loadSettings();
    }
}
