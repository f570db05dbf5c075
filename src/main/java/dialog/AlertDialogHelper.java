/*
 * Builds the whole dialog view tree in code once, in the constructor, and fills it from the shared
 * params in bindParams each time show() runs. After the window is shown, updateLayout sizes it for
 * the current orientation. Empty title, message or button text hides the matching view. Each
 * button looks up its listener in the params when clicked, so a listener set after construction
 * still applies. The static show() creates and shows a dialog in one call.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import privacy.explorer.fast.safe.browser.R;
import common.DensityUtils;
import theme.ThemeManager;

/**
 * Themed alert dialog built from a CustomAlertDialogParams: icon and title, message, the
 * caller's content view, and up to three buttons (neutral, negative, positive). The content view
 * sits in the dialog's vertical LinearLayout from construction on. A button with a listener
 * calls it (the listener dismisses when it wants); a button without one dismisses the dialog.
 * The params are read again on every show(), so callers may change them between shows.
 */
public class AlertDialogHelper extends Dialog {

    /**
     * Plain holder that the caller fills in. Zero sizes, null typefaces and null button
     * backgrounds leave the TextView defaults. The colours are always applied, so a colour of 0
     * gives transparent text.
     */
    public static class CustomAlertDialogParams {
        public CharSequence title;
        public CharSequence message;
        public String positiveText;
        public String negativeText;
        public String neutralText;
        public DialogInterface.OnClickListener positiveListener;
        public DialogInterface.OnClickListener negativeListener;
        public DialogInterface.OnClickListener neutralListener;
        public View contentView;
        public DialogInterface.OnDismissListener onDismissListener;
        public int titleColor;
        public int messageColor;
        public int positiveTextColor;
        public int negativeTextColor;
        public int neutralTextColor;
        public Drawable background;
        public Drawable positiveBackground;
        public Drawable negativeBackground;
        public Drawable neutralBackground;
        public Drawable icon;
        /** Sizes in px. */
        public float titleSize;
        public float messageSize;
        public Typeface titleTypeface;
        public Typeface messageTypeface;

        /**
         * Params in the current theme's colours, sizes and dialog background.
         */
        public static CustomAlertDialogParams create(Activity activity) {
            // Only colours, sizes and the background are filled; texts, listeners and the content
            // view stay null for the caller to set.
            CustomAlertDialogParams params = new CustomAlertDialogParams();
            ThemeManager theme = ThemeManager.getInstance();
            params.titleColor = theme.getTextColor();
            params.messageColor = theme.getTextColor();
            params.positiveTextColor = theme.getDialogButtonColor();
            params.negativeTextColor = theme.getDialogButtonColor();
            params.neutralTextColor = theme.getDialogButtonColor();
            // Sizes are converted from sp to px here because bindText applies them in px; for
            // example, 18sp at a scaled density of 2 gives 36px.
            params.titleSize = sp(activity, 18);
            params.messageSize = sp(activity, 15);
            params.background = ContextCompat.getDrawable(activity, theme.getDialogBackground());
            return params;
        }
    }

    private final CustomAlertDialogParams params;
    private final LinearLayout root;
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView messageView;
    private final TextView positiveButton;
    private final TextView negativeButton;
    private final TextView neutralButton;

    public AlertDialogHelper(Context context, CustomAlertDialogParams params) {
        super(context, R.style.Theme_Holo_Dialog_NoActionBar);
        this.params = params;
        // This has to run before setContentView at the end of the constructor; dropping the window
        // title leaves the custom title bar as the only one.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 24dp is the side padding shared by the title and message rows and also the top padding
        // of the root.
        int pad = DensityUtils.dpToPx(context, 24);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, pad, 0, DensityUtils.dpToPx(context, 8));

        LinearLayout titleBar = new LinearLayout(context);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setPadding(pad, 0, pad, DensityUtils.dpToPx(context, 16));
        iconView = new ImageView(context);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(DensityUtils.dpToPx(context, 24), DensityUtils.dpToPx(context, 24));
        iconLp.rightMargin = DensityUtils.dpToPx(context, 12);
        titleBar.addView(iconView, iconLp);
        titleView = new TextView(context);
        // Zero width with weight 1 lets the title fill the rest of the row beside the 24dp icon.
        titleBar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        messageView = new TextView(context);
        messageView.setPadding(pad, 0, pad, DensityUtils.dpToPx(context, 16));
        root.addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (params.contentView != null) {
            // A view can have only one parent, so the content view is detached from any earlier
            // parent before it is added here.
            if (params.contentView.getParent() instanceof ViewGroup) {
                ((ViewGroup) params.contentView.getParent()).removeView(params.contentView);
            }
            root.addView(params.contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        LinearLayout buttonBar = new LinearLayout(context);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        buttonBar.setPadding(DensityUtils.dpToPx(context, 8), DensityUtils.dpToPx(context, 8), DensityUtils.dpToPx(context, 8), 0);
        // Order in the bar: neutral at the start, then a zero-width spacer with weight 1 that
        // pushes negative and positive to the end edge.
        neutralButton = addButton(buttonBar, DialogInterface.BUTTON_NEUTRAL);
        View space = new View(context);
        buttonBar.addView(space, new LinearLayout.LayoutParams(0, 1, 1f));
        negativeButton = addButton(buttonBar, DialogInterface.BUTTON_NEGATIVE);
        positiveButton = addButton(buttonBar, DialogInterface.BUTTON_POSITIVE);
        root.addView(buttonBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        // Touching outside cancels the dialog, and cancelling dismisses it, so the dismiss
        // listener runs too.
        setCanceledOnTouchOutside(true);
    }

    /**
     * Creates one styled button and wires its click; which is a DialogInterface button constant,
     * used both to pick the listener and as the value passed to it.
     */
    private TextView addButton(LinearLayout bar, final int which) {
        Context context = bar.getContext();
        TextView button = new TextView(context);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(DensityUtils.dpToPx(context, 64));
        button.setPadding(DensityUtils.dpToPx(context, 12), DensityUtils.dpToPx(context, 10), DensityUtils.dpToPx(context, 12), DensityUtils.dpToPx(context, 10));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any which other than positive or negative selects the neutral listener.
                DialogInterface.OnClickListener listener = which == DialogInterface.BUTTON_POSITIVE ? params.positiveListener
                        : which == DialogInterface.BUTTON_NEGATIVE ? params.negativeListener : params.neutralListener;
                if (listener != null) {
                    listener.onClick(AlertDialogHelper.this, which);
                } else {
                    dismiss();
                }
            }
        });
        bar.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * Shows a dialog for the params; returns it (null when the activity is finishing).
     */
    public static AlertDialogHelper show(Activity activity, CustomAlertDialogParams params) {
        // Returns null without building anything when there is no activity or it is finishing, so
        // callers must handle a null result.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        AlertDialogHelper dialog = new AlertDialogHelper(activity, params);
        dialog.show();
        return dialog;
    }

    @Override
    public void show() {
        // Params are bound before super.show so the window appears with their current values; the
        // width is then set from the current configuration.
        bindParams();
        super.show();
        updateLayout(getContext().getResources().getConfiguration());
    }

    private void bindParams() {
        // The root background is replaced every time, so a null background removes it.
        root.setBackground(params.background);
        iconView.setImageDrawable(params.icon);
        // The icon view hides when no icon is set; the following lines hide the whole title row
        // only when the title is empty as well.
        iconView.setVisibility(params.icon != null ? View.VISIBLE : View.GONE);
        bindText(titleView, params.title, params.titleColor, params.titleSize, params.titleTypeface);
        ((View) titleView.getParent()).setVisibility(TextUtils.isEmpty(params.title) && params.icon == null ? View.GONE : View.VISIBLE);
        bindText(messageView, params.message, params.messageColor, params.messageSize, params.messageTypeface);
        messageView.setVisibility(TextUtils.isEmpty(params.message) ? View.GONE : View.VISIBLE);
        bindButton(positiveButton, params.positiveText, params.positiveTextColor, params.positiveBackground);
        bindButton(negativeButton, params.negativeText, params.negativeTextColor, params.negativeBackground);
        bindButton(neutralButton, params.neutralText, params.neutralTextColor, params.neutralBackground);
        // A null listener leaves any dismiss listener set earlier in place rather than clearing
        // it.
        if (params.onDismissListener != null) {
            setOnDismissListener(params.onDismissListener);
        }
    }

    private static void bindText(TextView view, CharSequence text, int color, float size, Typeface typeface) {
        view.setText(text);
        view.setTextColor(color);
        // A size of 0 or less keeps the TextView's current size; positive sizes are taken as px.
        if (size > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        if (typeface != null) {
            view.setTypeface(typeface);
        }
    }

    private static void bindButton(TextView button, String text, int color, Drawable background) {
        button.setText(text);
        button.setTextColor(color);
        if (background != null) {
            // One drawable may serve several buttons: each gets its own copy of the state.
            Drawable.ConstantState state = background.getConstantState();
            button.setBackground(state != null ? state.newDrawable().mutate() : background);
        }
        // Empty or null text hides the button, which is how fewer than three buttons are shown.
        button.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Width for the orientation: 90% of the screen in portrait, at most 400dp in landscape.
     */
    public void updateLayout(Configuration configuration) {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        Context context = getContext();
        // Example: a 1080px-wide portrait screen gives 972px. A 2400px-wide landscape screen at
        // density 3 gives 90% = 2160px but 400dp = 1200px, so the width is 1200px.
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams lp = window.getAttributes();
        // A null configuration is treated as portrait.
        if (configuration != null && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.width = Math.min(DensityUtils.dpToPx(context, 400), (int) (screenWidth * 0.9f));
        } else {
            lp.width = (int) (screenWidth * 0.9f);
        }
        // The height wraps the content and the dialog is centred; setAttributes is needed for the
        // changed attributes to take effect.
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
    }

    private static float sp(Context context, float sp) {
        // Converts sp to px with the display's scaled density, which follows the user's font size
        // setting.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
}
