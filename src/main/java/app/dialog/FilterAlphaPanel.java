/*
 * Shows a dialog whose seek bar sets the opacity of a filter overlay view and saves the chosen
 * value as the filter alpha preference. The constructor must inflate the content first, then wrap
 * it in the dialog parameters, then build the dialog from them, since each step reads what the
 * previous one set. show() fills in the icon and theme each time it is called, opens the dialog,
 * and only then clears the content margins.
 */
package app.dialog;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.res.ResourcesCompat;

import dialog.AlertDialogHelper;
import app.browser.util.BrowserUtils;
import prefs.AppPreferences;
import theme.ThemeManager;

import privacy.explorer.fast.safe.browser.R;

public class FilterAlphaPanel {
    private final Activity activity;
    private AlertDialogHelper.CustomAlertDialogParams holder;
    private AlertDialogHelper dialog;
    private View view;
    private View filterView;

    public FilterAlphaPanel(Activity activity) {
        this.activity = activity;
        initViews();
        initHolder();
        dialog = new AlertDialogHelper(activity, holder);
    }

    private void initHolder() {
        holder = AlertDialogHelper.CustomAlertDialogParams.create(activity);
        holder.contentView = view;
    }

    private void initViews() {
        this.view = View.inflate(activity, R.layout.dialog_web_view_filter_alpha, null);

        AppCompatSeekBar seekBar = view.findViewById(R.id.seekbar);
        filterView = view.findViewById(R.id.filter_view);
        int alpha = AppPreferences.getInstance().getFilterAlpha();
        seekBar.setProgress(alpha);
        // Progress maps to at most 60% opacity: a saved value of 50 gives 50 × 0.6 / 100 = 0.3.
        filterView.setAlpha(alpha * 0.6f / 100.0f);
        // The listener is attached after setProgress, so loading the saved value does not write it
        // straight back.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                filterView.setAlpha((progress * 0.6f) / 100);
                // Saved on every change, whether the change came from the user or not.
                AppPreferences.getInstance().setFilterAlpha(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }
    /**
     * Zeroes the left, right and bottom margins only when the content view's layout params are
     * LinearLayout ones; any other or absent params are left as they are.
     */
    protected void resetMargins(){
        ViewGroup.LayoutParams layoutParams = holder.contentView.getLayoutParams();
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
            params.leftMargin = 0;
            params.rightMargin = 0;
            params.bottomMargin = 0;
            holder.contentView.setLayoutParams(params);
        }
    }

    public void show() {
        this.holder.icon = ResourcesCompat.getDrawable(this.activity.getResources(), BrowserUtils.getIconResId(), this.activity.getTheme());
        ThemeManager.getInstance().applyTheme(this.holder.contentView);
        this.dialog.show();
        resetMargins();
    }
}
