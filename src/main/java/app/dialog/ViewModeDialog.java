/*
 * Shows a dialog for choosing how tabs are displayed, as a list, a stack or a grid, and saves the
 * choice in AppPrefs under "key_tab_view_as" only when Done is pressed. Taps on a row or on its
 * checkbox change a pending viewMode field, and updateViewState() redraws every checkbox and icon
 * from it. Done writes the pending mode, dismisses the dialog and then notifies the listener. Any
 * dismissal reloads viewMode from AppPrefs, so an unsaved pick is dropped. The window is styled
 * once in the constructor and repositioned for the current orientation on each show().
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;

import app.browser.util.AppPrefs;
import app.browser.base.BrowserPage;
import theme.ThemeManager;

import privacy.explorer.fast.safe.browser.R;

public class ViewModeDialog implements View.OnClickListener, DialogInterface.OnDismissListener, CompoundButton.OnCheckedChangeListener {
    private final Window window;
    private final AlertDialog dialog;
    private final Context context;
    private final ViewModeListener listener;
    private View contentView;
    /**
     * Pending selection shown in the dialog; it is written to AppPrefs only by the Done button.
     */
    private int viewMode;
    private AppCompatCheckBox listCheck, gridCheck, stackCheck;
    private AppCompatImageView listIcon, gridIcon, stackIcon;

    public ViewModeDialog(Context context, ViewModeListener listener) {
        this.context = context;
        this.listener = listener;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(createView());
        // create() builds the dialog without displaying it, so nothing appears until show() is
        // called.
        dialog = builder.create();
        // The dismiss callback drops an unsaved pick, so closing the dialog any other way never
        // persists the choice and the next show starts from the stored mode.
        dialog.setOnDismissListener(this);
        window = dialog.getWindow();
        if (window != null) {
            window.setDimAmount(.56f);
            window.setBackgroundDrawableResource(ThemeManager.getInstance().isNightMode() ? 
                    R.drawable.main_menu_dialog_bg_night : R.drawable.main_menu_dialog_bg_day);
            window.setWindowAnimations(R.style.WindowBottomAnimation);
        }
    }

    @SuppressLint("InflateParams")
    private View createView() {
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_tab_view_as, null);
        bindViews(contentView);
        applyTheme();
        return contentView;
    }

    private void bindViews(View container) {
        container.findViewById(R.id.cancel).setOnClickListener(this);
        container.findViewById(R.id.done).setOnClickListener(this);
        container.findViewById(R.id.list_layout).setOnClickListener(this);
        container.findViewById(R.id.stack_layout).setOnClickListener(this);
        container.findViewById(R.id.gird_layout).setOnClickListener(this);
        listCheck = container.findViewById(R.id.view_as_check_list);
        listCheck.setOnCheckedChangeListener(this);
        stackCheck = container.findViewById(R.id.view_as_check_stack);
        stackCheck.setOnCheckedChangeListener(this);
        gridCheck = container.findViewById(R.id.view_as_check_gird);
        gridCheck.setOnCheckedChangeListener(this);
        listIcon = container.findViewById(R.id.view_as_image_list);
        stackIcon = container.findViewById(R.id.view_as_image_stack);
        gridIcon = container.findViewById(R.id.view_as_image_gird);
        // The stored mode is read at construction so the first show reflects the saved choice; a
        // stored value other than 0, 1 or 2 leaves every box unchecked.
        viewMode = AppPrefs.getInstance().getInt("key_tab_view_as", BrowserPage.DEFAULT_VIEW_MODE);
        updateViewState();
    }

    // 0 = list, 1 = stack, 2 = grid
    private void updateViewState() {
        // Each box is set with setChecked, which fires onCheckedChanged; that handler ignores
        // these calls because the box is not pressed.
        listCheck.setChecked(viewMode == 0);
        listIcon.setImageResource(viewMode == 0 ? 
                R.drawable.list_selected : R.drawable.list_unselected);
        
        stackCheck.setChecked(viewMode == 1);
        stackIcon.setImageResource(viewMode == 1 ? 
                R.drawable.stack_selected : R.drawable.stack_unselected);
        
        gridCheck.setChecked(viewMode == 2);
        gridIcon.setImageResource(viewMode == 2 ? 
                R.drawable.gird_selected : R.drawable.gird_unselected);
    }

    public void applyTheme() {
        ThemeManager.getInstance().applyTheme(contentView);
    }

    /**
     * Landscape places the dialog at bottom-end with a fixed width from dimens and a 0.035
     * fraction-of-height margin; portrait spans the full width at the bottom with no margin.
     */
    public void updateWindowLayout(Configuration newConfig) {
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            float marginPercent = 0f;
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.gravity = Gravity.BOTTOM | Gravity.END;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.width = context.getResources().getDimensionPixelOffset(R.dimen.dialog_main_menu_land_width);
                marginPercent = 0.035f;
            } else {
                params.gravity = Gravity.BOTTOM;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
            }
            params.verticalMargin = marginPercent;
            window.setAttributes(params);
        }
    }

    public void show() {
        // Layout is refreshed before each display so an orientation change since the last show is
        // respected; a call while already showing does nothing.
        if (dialog != null && !dialog.isShowing()) {
            updateWindowLayout(context.getResources().getConfiguration());
            dialog.show();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Because Done writes to AppPrefs before dismissing, this reload reads the newly saved
        // mode; after Cancel it restores the previous one.
        viewMode = AppPrefs.getInstance().getInt("key_tab_view_as", BrowserPage.DEFAULT_VIEW_MODE);
        updateViewState();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only changes made by the user's own press are handled, which keeps the setChecked calls
        // inside updateViewState() from re-entering this handler.
        if (!compoundButton.isPressed()) {
            return;
        }
        int newMode = -1;
        int id = compoundButton.getId();
        if (id == R.id.view_as_check_list) {
            newMode = 0;
        } else if (id == R.id.view_as_check_stack) {
            newMode = 1;
        } else if (id == R.id.view_as_check_gird) {
            newMode = 2;
        }
        if (newMode == -1) {
            return;
        }
        // The checked state is ignored, so pressing an already checked box still selects its mode
        // and updateViewState() checks it again; a box cannot be left unchecked by tapping it.
        viewMode = newMode;
        updateViewState();
    }

    @Override
    public void onClick(View view) {
        int newMode = -1;
        int id = view.getId();
        if (id == R.id.list_layout) {
            newMode = 0;
        } else if (id == R.id.stack_layout) {
            newMode = 1;
        } else if (id == R.id.gird_layout) {
            newMode = 2;
        } else if (id == R.id.cancel) {
            dialog.dismiss();
            return;
        } else if (id == R.id.done) {
            // The mode is saved before dismiss() so that onDismiss reloads the new value, and the
            // listener runs last, after the dialog has closed.
            AppPrefs.getInstance().putInt("key_tab_view_as", viewMode);
            dialog.dismiss();
            listener.onConfirm();
            return;
        } else {
            return;
        }
        viewMode = newMode;
        updateViewState();
    }

    public interface ViewModeListener {
        void onConfirm();
    }
}
