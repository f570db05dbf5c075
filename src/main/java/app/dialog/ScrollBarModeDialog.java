/*
 * Shows radio buttons in a PopupWindow placed over an anchor view, with the button at the current
 * selection checked. The popup and its background are built once in the constructor, using the day
 * or night drawable current then. The button list is rebuilt on every showAt, so it reflects the
 * selection at that moment. A tap stores the button's index as the new selection, closes the popup
 * and passes the index to the listener.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;

import app.browser.util.BrowserUtils;
import theme.ThemeManager;

import privacy.explorer.fast.safe.browser.R;

/**
 * Popup over a row listing the labels with the current choice marked; a tap closes it and
 * reports the chosen index.
 */
public class ScrollBarModeDialog implements View.OnClickListener {

    public interface OnModeSelectedListener {
        void onModeSelected(int mode);
    }

    private final Activity activity;
    private final int[] labels;
    private final PopupWindow popup;
    /**
     * Index into labels; it starts at 0, so the first label is checked until setSelected or a tap
     * changes it.
     */
    private int selected;
    private OnModeSelectedListener listener;

    /**
     * compactStyle picks the second popup background, as HomeItemMenuPopup does.
     */
    public ScrollBarModeDialog(Activity activity, int[] labels, boolean compactStyle) {
        this.activity = activity;
        this.labels = labels;
        popup = new PopupWindow(activity);
        // Focusable plus outside-touchable lets a touch outside the popup or the back key close
        // it.
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        boolean night = ThemeManager.getInstance().isNightMode();
        int background = compactStyle
                ? (night ? R.drawable.popup_window_bg_2_night : R.drawable.popup_window_bg_2_day)
                : (night ? R.drawable.popup_window_bg_night : R.drawable.popup_window_bg_day);
        popup.setBackgroundDrawable(ContextCompat.getDrawable(activity, background));
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setAnimationStyle(R.style.WindowFadeAnimation);
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public void setListener(OnModeSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the popup over the end of the anchor row.
     */
    public void showAt(View anchor) {
        // A fresh content view per show, so the checked button matches selected even after a tap
        // changed it.
        popup.setContentView(buildContentView());
        // The y offset of -anchor.getHeight() lifts the drop-down by the anchor's own height, e.g.
        // 48px for a 48px row, so its top lines up with the row's top instead of its bottom.
        popup.showAsDropDown(anchor, 0, -anchor.getHeight(), Gravity.END);
    }

    public void dismiss() {
        popup.dismiss();
    }

    @SuppressLint("InflateParams")
    private View buildContentView() {
        View contentView = LayoutInflater.from(activity).inflate(R.layout.popup_scroll_bar_mode, null);
        LinearLayout modeList = contentView.findViewById(R.id.mode_list);
        int padding = BrowserUtils.dpToPx(activity, 16);
        for (int i = 0; i < labels.length; i++) {
            AppCompatRadioButton item = new AppCompatRadioButton(activity);
            item.setText(labels[i]);
            item.setTag(i);
            item.setChecked(i == selected);
            item.setMinWidth(BrowserUtils.dpToPx(activity, 160));
            item.setPadding(padding, padding / 2, padding, padding / 2);
            item.setOnClickListener(this);
            // The buttons sit in a plain LinearLayout, not a RadioGroup, so only the setChecked
            // above decides which one is marked.
            modeList.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ThemeManager.getInstance().applyTheme(contentView);
        return contentView;
    }

    @Override
    public void onClick(View v) {
        selected = (Integer) v.getTag();
        popup.dismiss();
        if (listener != null) {
            listener.onModeSelected(selected);
        }
    }
}
