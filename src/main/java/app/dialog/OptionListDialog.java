/*
 * Builds one tappable text row per string resource id in the constructor and wraps the rows in a
 * centred AlertDialog. Each row carries its position as its view tag, and this object is the
 * single click listener for every row. onClick reads the tag, closes the dialog and passes the
 * index on. Window background, theme and text colours are reapplied on each show rather than at
 * construction.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.browser.util.BrowserUtils;
import common.DisplayUtils;
import theme.ThemeManager;

import privacy.explorer.fast.safe.browser.R;

/**
 * Centred dialog listing one text row per label; a tap closes it and reports the row's index.
 */
public class OptionListDialog implements View.OnClickListener {

    public interface OnOptionSelectListener {
        void onOptionSelected(int index);
    }

    private final Activity activity;
    private final AlertDialog dialog;
    private final View contentView;
    private final LinearLayout optionList;
    /**
     * Optional; when null, a tap still closes the dialog but reports nothing.
     */
    private OnOptionSelectListener listener;

    @SuppressLint("InflateParams")
    public OptionListDialog(Activity activity, int[] labels) {
        this.activity = activity;
        contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_option_list, null);
        optionList = contentView.findViewById(R.id.option_list);
        int paddingH = BrowserUtils.dpToPx(activity, 24);
        int paddingV = BrowserUtils.dpToPx(activity, 14);
        // Row i gets tag i, so with labels {a, b, c} a tap on b reports 1; the order of the labels
        // array is the order of the indices.
        for (int i = 0; i < labels.length; i++) {
            TextView item = new TextView(activity);
            item.setText(labels[i]);
            item.setTag(i);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            item.setPadding(paddingH, paddingV, paddingH, paddingV);
            item.setOnClickListener(this);
            optionList.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Only the animation and centred gravity are fixed here; background and width are set in
        // show, since they depend on the theme and screen at that moment.
        dialog = new AlertDialog.Builder(activity).setView(contentView).create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.WindowFadeAnimation);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
        }
    }

    public void setListener(OnOptionSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Colours are taken on each show, so a day/night change since the last one is picked up.
     */
    public void show() {
        // A second show while visible is ignored, so the theme is not reapplied to a dialog
        // already on screen.
        if (dialog.isShowing()) {
            return;
        }
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(ThemeManager.getInstance().isNightMode() ? R.drawable.dialog_bg_night : R.drawable.dialog_bg_day);
        }
        ThemeManager.getInstance().applyTheme(contentView);
        int textColor = ThemeManager.getInstance().getTextColor();
        for (int i = 0; i < optionList.getChildCount(); i++) {
            ((TextView) optionList.getChildAt(i)).setTextColor(textColor);
        }
        dialog.show();
        // The width is set only after dialog.show(), on the window as shown.
        updateWidth();
    }

    public void dismiss() {
        // Guarded so a call from onClick or a caller does nothing when the dialog is already
        // closed.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void updateWidth() {
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = DisplayUtils.widthPercent(activity, 0.9f);
            window.setAttributes(layoutParams);
        }
    }

    @Override
    public void onClick(View v) {
        // Closes first, then reports; every row got an Integer tag in the constructor, so the cast
        // holds.
        dismiss();
        if (listener != null) {
            listener.onOptionSelected((Integer) v.getTag());
        }
    }
}
