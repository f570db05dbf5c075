/*
 * Shows a text-size picker dialog whose slider sets a percentage from 50 upward in steps of 5,
 * with a live sample text and percent label, and stores the value in AppPreferences under
 * "prisario_text_size_change" when Save is pressed. The constructor reads the stored size,
 * inflates the content and configures the AlertDialogHelper parameters, in that order. show()
 * restyles the views for day or night mode, adds a title once the content has a LinearLayout
 * parent, displays the dialog and then sizes its window. The slider position and stored percentage
 * convert through size = progress * 5 + 50.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import dialog.AlertDialogHelper;
import dialog.AlertDialogHelper.CustomAlertDialogParams;
import common.DensityUtils;
import config.DefaultSettings;
import prefs.AppPreferences;
import theme.ThemeManager;

import privacy.explorer.fast.safe.browser.R;

public class TextSizeDialog {
    /**
     * Last saved size as a percentage, read from AppPreferences with the default config's textSize
     * as fallback; it is updated only by the Save handler or by restoreState().
     */
    private int savedSize;
    private Activity activity;
    private TextView titleView;
    /**
     * Slider position matching savedSize, computed as (savedSize - 50) / 5, so 100 gives 10 and 50
     * gives 0; integer division drops any remainder, so 103 also gives 10.
     */
    private int sizeStep;
    private TextView percentText;
    private TextView previewText;
    private AppCompatSeekBar seekBar;
    private CustomAlertDialogParams dialogBuilder;
    private AlertDialogHelper dialog;
    private ScrollView scrollView;
    private View contentView;
    private TextSizeListener listener;

    public TextSizeDialog(Activity activity) {
        this.activity = activity;
        this.savedSize = AppPreferences.getInstance().getInt("prisario_text_size_change", 
            DefaultSettings.getInstance().getConfig().textSize);
        this.sizeStep = (this.savedSize - 50) / 5;
        // initViews() must run before setupDialog(), because setupDialog() hands contentView to
        // the builder, and the builder must exist before AlertDialogHelper is constructed from it.
        initViews();
        setupDialog();
        this.dialog = new AlertDialogHelper(activity, this.dialogBuilder);
    }

    private void setupDialog() {
        this.dialogBuilder = CustomAlertDialogParams.create(this.activity);
        this.dialogBuilder.contentView = this.contentView;
        this.dialogBuilder.negativeText = this.activity.getString(R.string.cancel);
        this.dialogBuilder.positiveText = this.activity.getString(R.string.save);
        this.dialogBuilder.titleColor = ThemeManager.getInstance().getAccentColor();
        this.dialogBuilder.positiveTextColor = this.dialogBuilder.negativeTextColor = this.dialogBuilder.titleColor;
        this.dialogBuilder.positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Reverses the step mapping, so a progress of 14 saves 120; sizeStep is recomputed
                // so a later show() starts the slider at the saved position.
                savedSize = (seekBar.getProgress() * 5) + 50;
                sizeStep = (savedSize - 50) / 5;
                if (listener != null) {
                    // The listener receives the new size before it is written to preferences, so
                    // it must not rely on reading the stored value.
                    listener.onTextSizeChanged(savedSize);
                }
                AppPreferences.getInstance().putInt("prisario_text_size_change", savedSize);
                dialogInterface.dismiss();
            }
        };
    }

    private void initViews() {
        this.contentView = this.activity.getLayoutInflater().inflate(R.layout.slide_style_text_size_dialog, null);
        this.previewText = this.contentView.findViewById(R.id.tv_content);
        this.percentText = this.contentView.findViewById(R.id.tv_percent);
        this.seekBar = this.contentView.findViewById(R.id.seekbar);
        this.scrollView = this.contentView.findViewById(R.id.ll_TV);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress to a sample size in sp, where 10 gives 17 and 20 gives 24. Integer
                // division truncates toward zero, so 0 gives -70 / 10 = -7, which yields 10, and 3
                // gives -49 / 10 = -4, which yields 13.
                previewText.setTextSize((progress - 10) * 7 / 10 + 17);
                // The label shows the percentage the slider would save, computed with the same
                // progress * 5 + 50 rule as the Save handler.
                percentText.setText(String.format(activity.getString(R.string.percent), (seekBar.getProgress() * 5) + 50));
            }
        });
    }

    /**
     * Builds a single-line title above the custom view, at index 0 of its parent. The size is in
     * pixels, matching builder.messageSize.
     */
    private void addTitleView(Context context, AlertDialogHelper.CustomAlertDialogParams builder, LinearLayout linearLayout) {
        this.titleView = new TextView(context);
        this.titleView.setTextColor(builder.messageColor);
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, builder.messageSize);
        this.titleView.setText(builder.message);
        if (builder.messageTypeface != null) {
            this.titleView.setTypeface(builder.messageTypeface);
        }
        this.titleView.setSingleLine();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = 0;
        layoutParams.rightMargin = DensityUtils.dpToPx(context, 24.0f);
        layoutParams.leftMargin = DensityUtils.dpToPx(context, 24.0f);
        layoutParams.bottomMargin = DensityUtils.dpToPx(context, 20.0f);
        linearLayout.addView(this.titleView, 0, layoutParams);
    }

    public boolean isShowing() {
        return this.dialog.isShowing();
    }

    /**
     * Reads the dialog's window, so it has an effect only after the dialog has a window; show()
     * calls it after dialog.show() for that reason. The sample area is 90dp tall in landscape and
     * 160dp otherwise.
     */
    public void updateLayout(Configuration configuration) {
        Window window = this.dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Landscape gets a 480dp width. In portrait the current width is left as it is.
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                attributes.width = DensityUtils.dpToPx(this.activity, 480.0f);
            }
            window.setAttributes(attributes);
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.scrollView.getLayoutParams();
        layoutParams.height = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? DensityUtils.dpToPx(this.activity, 90.0f) : DensityUtils.dpToPx(this.activity, 160.0f);
        this.scrollView.setLayoutParams(layoutParams);
    }

    /**
     * Re-reads the stored size and resets every view to it, which discards any slider movement
     * that was never saved.
     */
    public void restoreState() {
        this.savedSize = AppPreferences.getInstance().getInt("prisario_text_size_change", 
            DefaultSettings.getInstance().getConfig().textSize);
        this.sizeStep = (this.savedSize - 50) / 5;
        this.previewText.setTextSize((this.sizeStep - 10) * 7 / 10 + 17);
        this.percentText.setText(String.format(this.activity.getString(R.string.percent), this.savedSize));
        // setProgress fires onProgressChanged only when the position actually changes, and in that
        // case the listener rewrites both text views from the progress value.
        this.seekBar.setProgress(this.sizeStep);
    }

    public void setListener(TextSizeListener textSizeListener) {
        this.listener = textSizeListener;
    }

    public void show() {
        // The sample area's background follows the current night-mode flag each time the dialog is
        // shown, not only on the first show.
        if (ThemeManager.getInstance().isNightMode()) {
            this.scrollView.setBackgroundResource(R.drawable.text_size_dialog_content_night_bg);
        } else {
            this.scrollView.setBackgroundResource(R.drawable.text_size_dialog_content_day_bg);
        }
        this.previewText.setTextSize((this.sizeStep - 10) * 7 / 10 + 17);
        this.percentText.setText(String.format(this.activity.getString(R.string.percent), this.savedSize));
        if (ThemeManager.getInstance().isNightMode()) {
            this.seekBar.setProgressDrawable(this.activity.getResources().getDrawable(R.drawable.brightness_dialog_progress_night_drawable));
            this.seekBar.setThumb(this.activity.getResources().getDrawable(R.drawable.brightness_dialog_thumb_night_drawable));
            // The background is assigned to the builder after AlertDialogHelper was constructed,
            // so it takes effect only if the helper reads the builder again when it shows.
            this.dialogBuilder.background = this.activity.getResources().getDrawable(R.drawable.dialog_bg_night);
        } else {
            this.seekBar.setProgressDrawable(this.activity.getResources().getDrawable(R.drawable.brightness_dialog_progress_day_drawable_default));
            this.seekBar.setThumb(this.activity.getResources().getDrawable(R.drawable.brightness_dialog_thumb_day_drawable_default));
            this.dialogBuilder.background = this.activity.getResources().getDrawable(R.drawable.dialog_bg_day);
        }
        this.seekBar.setProgress(this.sizeStep);
        this.dialogBuilder.messageColor = ThemeManager.getInstance().getTextColor();
        // The title is added only when the content view already has a parent. If it has none,
        // titleView stays null and the next show() tries again; after the title exists, later
        // shows only recolor it.
        LinearLayout linearLayout = (LinearLayout) this.dialogBuilder.contentView.getParent();
        if (linearLayout != null) {
            if (this.titleView == null) {
                this.dialogBuilder.message = this.activity.getString(R.string.setting_text_size);
                addTitleView(this.activity, this.dialogBuilder, linearLayout);
            } else {
                this.titleView.setTextColor(this.dialogBuilder.messageColor);
            }
        }
        // Theming runs before dialog.show() and the window layout runs after it, so the window
        // attributes are applied once the window is showing.
        ThemeManager.getInstance().applyTheme(this.dialogBuilder.contentView);
        this.dialog.show();
        updateLayout(this.activity.getResources().getConfiguration());
    }

    public interface TextSizeListener {
        void onTextSizeChanged(int newSize);
    }
}
