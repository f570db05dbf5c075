/*
 * Keeps at most one modal progress dialog in a static field. show first closes whatever dialog it
 * showed before, then builds a new one in code from the Builder's message and key listener and
 * stores it. dismiss can therefore close it from anywhere without a reference to the dialog.
 */
package loading;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import privacy.explorer.fast.safe.browser.R;
import theme.ThemeManager;

/**
 * One modal progress dialog (spinner and message) at a time.
 */
public class ProgressDialogs {

    /**
     * Callers set the public fields after create; a null message leaves the text empty.
     */
    public static class Builder {
        public DialogInterface.OnKeyListener onKeyListener;
        public String message;
        final Activity activity;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public static Builder create(Activity activity) {
            return new Builder(activity);
        }
    }

    private static Dialog current;

    public static void show(Activity activity, Builder builder) {
        // The old dialog is closed before the activity check, so a call with a finishing activity
        // still removes it.
        dismiss();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Dialog dialog = new Dialog(activity, R.style.Theme_Holo_Dialog_NoActionBar);
        // 20 dp converted to pixels, for example 60 px at density 3.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics());
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundResource(ThemeManager.getInstance().getDialogBackground());
        root.addView(new ProgressBar(activity));
        TextView text = new TextView(activity);
        text.setPadding(pad, 0, 0, 0);
        text.setText(builder.message);
        text.setTextColor(ThemeManager.getInstance().getTextColor());
        root.addView(text);
        dialog.setContentView(root);
        // Because the dialog is not cancelable, the back key reaches only onKeyListener; without a
        // listener the dialog stays until dismiss is called.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(builder.onKeyListener);
        current = dialog;
        dialog.show();
    }

    public static void dismiss() {
        Dialog dialog = current;
        // The field is cleared before dismissing, so a dismiss that throws does not leave a stale
        // reference behind.
        current = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ignored) {
                // The window is already gone with its activity.
            }
        }
    }
}
