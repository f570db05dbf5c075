/*
 * Lets the user pick a screen brightness for the activity or follow the system setting, previewing
 * each change live and rolling it back unless the user saves. The follow-system preference is read
 * at construction, then the views and the AlertDialogHelper params are built. show() syncs the
 * seekbar and checkbox with the stored and system values and registers two settings observers. The
 * checkbox and seekbar listeners share the followSystem flag and push every change to
 * BrightnessUtils immediately. Save persists the value and the flag; the dismiss listener restores
 * the stored brightness when save was not pressed and unregisters the observers.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSeekBar;

import dialog.AlertDialogHelper;
import app.browser.util.AppPrefs;
import app.browser.util.BrightnessUtils;
import app.browser.util.BrowserUtils;
import app.browser.util.IconUtils;
import common.DisplayUtils;
import common.LogUtils;
import theme.ThemeManager;

import privacy.explorer.fast.safe.browser.R;

public class BrightnessDialog {
    private Activity activity;
    private View contentView;
    private AppCompatCheckBox followSystemBox;
    /**
     * Holds the content view, button texts, colors, listeners and background passed to
     * AlertDialogHelper. show() edits its background and title fields before each display.
     */
    private AlertDialogHelper.CustomAlertDialogParams dialogBuilder;
    private AlertDialogHelper dialog;
    /**
     * Working copy of the follow-system choice. It is written to preferences only on save, and
     * restoreBrightness reloads it from preferences.
     */
    private boolean followSystem;
    private AppCompatSeekBar brightnessSeekBar;
    private ImageView leftIcon, rightIcon;
    private TextView titleView;
    /**
     * Set by the save button, then read and reset by the dismiss listener. This lets the listener
     * tell a save apart from a cancel or any other close.
     */
    private boolean confirmed = false;

    public BrightnessDialog(Activity activity) {
        this.activity = activity;
        this.followSystem = AppPrefs.getInstance().getBoolean("prisario_brightness_is_follow_system", true);
        // The views must exist before initDialog runs, because the params capture contentView and
        // the save listener reads the seekbar.
        initViews();
        initDialog();
        dialog = new AlertDialogHelper(this.activity, dialogBuilder);
    }

    private void initDialog() {
        dialogBuilder = AlertDialogHelper.CustomAlertDialogParams.create(activity);
        dialogBuilder.contentView = contentView;

        dialogBuilder.negativeText = activity.getString(R.string.cancel);
        dialogBuilder.positiveText = activity.getString(R.string.save);
        dialogBuilder.positiveTextColor = ThemeManager.getInstance().getAccentColor();
        dialogBuilder.negativeTextColor = dialogBuilder.positiveTextColor;

        dialogBuilder.positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmed = true;
                // When following the system, -1 is passed instead of the slider value. The slider
                // value is still stored, so it becomes the default the next time following is
                // turned off.
                BrightnessUtils.setBrightness(activity, followSystem ? -1 : brightnessSeekBar.getProgress());
                AppPrefs.getInstance().putInt("prisario_brightness", brightnessSeekBar.getProgress());
                AppPrefs.getInstance().putBoolean("prisario_brightness_is_follow_system", followSystem);
                // Dismissing here fires the dismiss listener, which sees confirmed as true and
                // keeps the brightness just saved.
                dialog.dismiss();
            }
        };
        dialogBuilder.negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        dialogBuilder.onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any close without save undoes the live preview by reapplying the stored setting.
                if (!confirmed) {
                    restoreBrightness();
                }
                // Reset so the next showing starts unconfirmed.
                confirmed = false;
                // These calls pair with the registrations in show(), so no observer outlives a
                // show and dismiss cycle.
                activity.getContentResolver().unregisterContentObserver(brightnessObserver);
                activity.getContentResolver().unregisterContentObserver(modeObserver);
            }
        };
    }

    @SuppressLint("InflateParams")
    private void initViews() {
        contentView = activity.getLayoutInflater().inflate(R.layout.dialog_brightness, null);
        leftIcon = contentView.findViewById(R.id.brightness_indicator_left);
        rightIcon = contentView.findViewById(R.id.brightness_indicator_right);

        brightnessSeekBar = contentView.findViewById(R.id.seekbar);
        followSystemBox = contentView.findViewById(com.google.android.material.R.id.checkbox);
        followSystemBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box applies -1 and moves the slider to the current system
                // brightness. Unchecking applies the stored custom brightness, which defaults to
                // the system value when none is stored, and moves the slider there.
                followSystem = isChecked;
                int sysBrightness = BrightnessUtils.getBrightness(activity);
                int brightness = AppPrefs.getInstance().getInt("prisario_brightness", sysBrightness);
                BrightnessUtils.setBrightness(activity, isChecked ? -1 : brightness);
                // setProgress fires onProgressChanged, which applies brightness again using the
                // followSystem value set above.
                brightnessSeekBar.setProgress(isChecked ? sysBrightness : brightness);
                // The seekbar's selected state mirrors whether the system brightness is being
                // followed.
                brightnessSeekBar.setSelected(isChecked);
            }
        });

        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // followSystem is false here once the user has started dragging or unchecked the
                // box. setChecked(false) only calls the checkbox listener when the box was still
                // checked.
                if (!followSystem) {
                    followSystemBox.setChecked(false);
                }
                // Every progress change is applied at once as a live preview, whether it comes
                // from the user, from show(), from the checkbox listener or from the brightness
                // observer.
                BrightnessUtils.setBrightness(activity, followSystem ? -1 : progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the slider leaves follow-system mode before any value has changed.
                followSystem = false;
                seekBar.setSelected(false);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Inserts a single-line title as the first child of the layout that holds the content view. It
     * uses the params' color, pixel size, text and optional typeface, with 24dp side margins and a
     * 20dp bottom margin.
     */
    private void addTitleView(Context context, AlertDialogHelper.CustomAlertDialogParams dialogBuilder, LinearLayout root) {
        titleView = new TextView(context);
        titleView.setTextColor(dialogBuilder.titleColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogBuilder.titleSize);
        titleView.setText(dialogBuilder.title);
        if (dialogBuilder.titleTypeface != null) {
            titleView.setTypeface(dialogBuilder.titleTypeface);
        }
        titleView.setSingleLine();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 0;
        params.leftMargin = params.rightMargin = BrowserUtils.dpToPx(context, 24.0F);
        params.bottomMargin = BrowserUtils.dpToPx(context, 20.0F);
        root.addView(titleView, 0, params);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Landscape gets a fixed 360dp width; any other orientation uses
     * DisplayUtils.widthPercent(activity, 0.9f).
     */
    public void updateWidth(Configuration configuration) {
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? BrowserUtils.dpToPx(activity, 360.0F) : DisplayUtils.widthPercent(activity, 0.9f);
            window.setAttributes(layoutParams);
        }
    }

    /**
     * Reapplies the saved state: -1 when following the system, otherwise the stored brightness,
     * with the current system brightness as fallback. It also overwrites followSystem with the
     * saved flag, which discards unsaved changes.
     */
    public void restoreBrightness() {
        followSystem = AppPrefs.getInstance().getBoolean("prisario_brightness_is_follow_system", true);
        int brightness = followSystem ? -1 : AppPrefs.getInstance().getInt("prisario_brightness", BrightnessUtils.getBrightness(activity));
        BrightnessUtils.setBrightness(activity, brightness);
    }

    @SuppressLint("RestrictedApi")
    public void show() {
        // Registered on every show and removed in the dismiss listener. notifyForDescendants is
        // true, so changes to sub-URIs also arrive.
        activity.getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), true, brightnessObserver);
        activity.getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), true, modeObserver);
        // The icons and dialog background follow the theme at the moment of showing, so a theme
        // switch between showings is picked up here.
        if (ThemeManager.getInstance().isNightMode()) {
            leftIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.brightness_dialog_indicator_left_night));
            rightIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.brightness_dialog_indicator_right_night));
            dialogBuilder.background = activity.getResources().getDrawable(R.drawable.dialog_bg_night);
        } else {
            leftIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.brightness_dialog_indicator_left_day));
            rightIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.brightness_dialog_indicator_right_day));
            dialogBuilder.background = activity.getResources().getDrawable(R.drawable.dialog_bg_day);
        }

        // The checked state maps to the first color from IconUtils.getTintColors(). The empty
        // state set, which matches every other state, maps to the next color.
        followSystemBox.setSupportButtonTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                IconUtils.getTintColors()));
        int sysBrightness = BrightnessUtils.getBrightness(activity);
        // setProgress and setChecked here can fire the listeners, which apply brightness using
        // followSystem as loaded. The checkbox listener runs only if the box actually changes
        // state.
        brightnessSeekBar.setProgress(followSystem ? sysBrightness : AppPrefs.getInstance().getInt("prisario_brightness", sysBrightness));
        brightnessSeekBar.setSelected(followSystem);
        followSystemBox.setChecked(followSystem);
        // The content view has a parent only once AlertDialogHelper has placed it in a layout, so
        // the title is added only when a parent exists. It is created once and only recolored on
        // later showings.
        LinearLayout parentLayout = (LinearLayout) dialogBuilder.contentView.getParent();
        dialogBuilder.titleColor = ThemeManager.getInstance().getTextColor();
        if (parentLayout != null) {
            if (titleView == null) {
                dialogBuilder.title = activity.getString(R.string.setting_brightness);
                addTitleView(activity, dialogBuilder, parentLayout);
            } else {
                titleView.setTextColor(dialogBuilder.titleColor);
            }
        }
        // The theme is reapplied on every show so that views built earlier match the current
        // theme.
        ThemeManager.getInstance().applyTheme(dialogBuilder.contentView);
        dialog.show();
        // Width is set after show so it applies to the displayed window in the current
        // orientation.
        updateWidth(activity.getResources().getConfiguration());
    }

    /**
     * Field initializers run before the constructor body, so both observers exist before show()
     * can register them. new Handler() delivers their callbacks on the Looper of the thread that
     * builds the dialog.
     */
    private ContentObserver brightnessObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The slider tracks system brightness changes only in follow-system mode; setProgress
            // then reapplies -1 through onProgressChanged.
            if (followSystem) {
                brightnessSeekBar.setProgress(BrightnessUtils.getBrightness(activity));
            }
        }
    };

    private ContentObserver modeObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Settings.System.getInt throws SettingNotFoundException when the setting is absent,
            // hence the catch. This observer only logs the mode.
            try {
                LogUtils.log("AlexLog", "mode = " + Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
