/*
 * Wraps a 24-hour TimePicker in a centred AlertDialog with cancel and confirm buttons; only
 * confirm reports a value, and cancel just closes. Callers set the starting time with setTime, and
 * the confirm handler turns the picker's hour and minute back into one minute count. Theme and
 * background are reapplied on each show. The width follows orientation, both on show and whenever
 * onConfigurationChanged is called.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import app.browser.util.BrowserUtils;
import common.DisplayUtils;
import theme.ThemeManager;

import privacy.explorer.fast.safe.browser.R;

/**
 * Dialog to pick a time of day (24 h); the time goes in and out as minutes after midnight.
 */
public class TimePickerPanel {

    public interface OnTimeSetListener {
        void onTimeSet(long time);
    }

    private final Activity activity;
    private final AlertDialog dialog;
    private final View contentView;
    private final TimePicker timePicker;
    private OnTimeSetListener listener;

    @SuppressLint("InflateParams")
    public TimePickerPanel(Activity activity) {
        this.activity = activity;
        contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_time_picker, null);
        timePicker = contentView.findViewById(R.id.time_picker);
        timePicker.setIs24HourView(true);
        dialog = new AlertDialog.Builder(activity)
                .setView(contentView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (listener != null) {
                            // Hour and minute become one count, e.g. 19:05 gives 19 * 60 + 5 =
                            // 1145; the 60L makes the sum a long.
                            listener.onTimeSet(timePicker.getCurrentHour() * 60L + timePicker.getCurrentMinute());
                        }
                    }
                })
                .create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.WindowFadeAnimation);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
        }
    }

    /**
     * @param minutes minutes after midnight, e.g. 1140 is 19:00
     */
    public void setTime(long minutes) {
        // The hour wraps at 24, so a value of a day or more still lands on a valid hour: 1500
        // gives 1500 / 60 = 25, then 25 % 24 = 1, and 1500 % 60 = 0, which shows 01:00.
        timePicker.setCurrentHour((int) (minutes / 60 % 24));
        timePicker.setCurrentMinute((int) (minutes % 60));
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        this.listener = listener;
    }

    public void show() {
        // Already showing: return without touching the theme or width.
        if (dialog.isShowing()) {
            return;
        }
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(ThemeManager.getInstance().isNightMode() ? R.drawable.dialog_bg_night : R.drawable.dialog_bg_day);
        }
        ThemeManager.getInstance().applyTheme(contentView);
        dialog.show();
        // Sized only after dialog.show(), with the orientation taken from the activity's current
        // configuration.
        updateWidth(activity.getResources().getConfiguration());
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Called with a new configuration, e.g. after a rotation while the dialog is open, this
        // switches between the landscape and portrait widths.
        updateWidth(newConfig);
    }

    /**
     * Landscape uses a fixed 360dp width; portrait uses 90% of the screen width.
     */
    private void updateWidth(Configuration configuration) {
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? BrowserUtils.dpToPx(activity, 360) : DisplayUtils.widthPercent(activity, 0.9f);
            window.setAttributes(layoutParams);
        }
    }
}
