/*
 * Shows a one-row helper bar above an EditText, with a paste button, cursor-left and cursor-right
 * buttons, and a strip of URL snippet buttons. The constructor builds the content, creates the
 * dialog and sets up its window. show() then places the window by an anchor y, and
 * updatePosition() moves it later. Every button edits the EditText's Editable directly: a
 * selection is replaced, or text goes in at the cursor. The window never takes focus, so the
 * EditText keeps the keyboard while the bar is up.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import theme.ThemeManager;
import common.DensityUtils;

import privacy.explorer.fast.safe.browser.R;

/**
 * Helper panel for an EditText with paste and cursor movement buttons
 * and buttons that insert common URL snippets.
 */
public class EditorHelpPopup implements View.OnClickListener {

    /**
     * Order matters: entries 1 and 2 get wider padding, and the last entry gets no trailing
     * divider.
     */
    private static final String[] URL_SNIPPETS = new String[] {
        "www.", "/", ".", ".com", ".org",
    };

    private EditText editText;
    private Context context;
    private AlertDialog dialog;
    /**
     * The last y passed to show() or updatePosition(). It is the y the bar's bottom edge is placed
     * at.
     */
    private int anchorY;

    /**
     * Returns null when there is no clipboard service, the clip is empty, or its first item has no
     * text. Only item 0 is read.
     */
    private static String readClipboardText(Context context) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager == null) return null;
        ClipData data = manager.getPrimaryClip();
        if (data == null || data.getItemCount() <= 0) return null;
        CharSequence text = data.getItemAt(0).getText();
        return text == null ? null : text.toString();
    }

    public EditorHelpPopup(Context context, EditText editText) {
        this.context = context;
        this.editText = editText;
        // The dialog is built here but not shown. show() must be called to display it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(buildContentView());
        dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setDimAmount(0f);
            window.setWindowAnimations(R.style.WindowBottomAnimation);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            lp.gravity = Gravity.TOP;
            // The window is made non-focusable and non-touch-modal, so the EditText keeps input
            // focus and touches outside the bar reach the window below.
            lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            // A fixed 48 dp height. show() and updatePosition() subtract the same 48 dp so the bar
            // ends at the anchor.
            lp.height = DensityUtils.dpToPx(this.context, 48f);
            window.setAttributes(lp);
        }
    }

    /**
     * Builds the content panel view with paste and cursor controls, and
     * populates the URL snippet buttons.
     */
    @SuppressLint("InflateParams")
    private View buildContentView() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.help_input_window, null);
        ThemeManager.getInstance().applyTheme(contentView);
        contentView.findViewById(R.id.paste).setOnClickListener(this);
        contentView.findViewById(R.id.cursor_to_left).setOnClickListener(this);
        contentView.findViewById(R.id.cursor_to_right).setOnClickListener(this);
        // The snippet strip is filled in code, not in the layout.
        addHelpButtons((LinearLayout) contentView.findViewById(R.id.help_str));
        return contentView;
    }

    /**
     * Creates one tappable button per URL snippet, separated by thin vertical
     * dividers. Tapping a button inserts its text at the current cursor
     * position in the edit text.
     */
    private void addHelpButtons(LinearLayout container) {
        // With five snippets this adds five buttons and four dividers, nine child views in total.
        for (final String snippet : URL_SNIPPETS) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            TextView textView = new TextView(context);
            textView.setBackgroundResource(R.drawable.btn_click_bg_circle_48dp);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection may run backwards, with start after end, so min and max give
                    // the true range. Deleting it first lets the snippet replace the selected
                    // text. For example, a selection from 5 back to 2 deletes characters 2 to 4,
                    // and the insert then goes at 2.
                    if (editText.hasSelection()) {
                        editText.getText().delete(Math.min(editText.getSelectionStart(), editText.getSelectionEnd()),
                                Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
                    }
                    editText.getText().insert(editText.getSelectionStart(), snippet);
                }
            });
            textView.setGravity(Gravity.CENTER);

            // The single-character snippets "/" and "." are matched by string equality and get 18
            // dp side padding so their buttons are not too narrow. All other snippets get 10 dp.
            int padding = snippet.equals(URL_SNIPPETS[1]) || snippet.equals(URL_SNIPPETS[2])
                ? DensityUtils.dpToPx(context, 18f)
                : DensityUtils.dpToPx(context, 10f);
            textView.setPadding(padding, 0, padding, 0);
            textView.setText(snippet);
            textView.setTextColor(ThemeManager.getInstance().getTextColor());
            textView.setTextSize(16f);
            container.addView(textView, params);

            // The check compares by value, so any entry equal to the last snippet would also get
            // no divider.
            if (!snippet.equals(URL_SNIPPETS[URL_SNIPPETS.length - 1])) {
                LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lineParams.width = DensityUtils.dpToPx(context, 1f);
                lineParams.height = DensityUtils.dpToPx(context, 24f);
                lineParams.gravity = Gravity.CENTER_VERTICAL;
                View divider = new View(context);
                divider.setBackgroundColor(ThemeManager.getInstance().getDividerColor());
                container.addView(divider, lineParams);
            }
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        // Calling this while the bar is hidden does nothing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Pins the dialog window 48 dp above the given {@code anchorY},
     * spanning the full width with a fixed 48 dp height.
     */
    public void show(int anchorY) {
        // If the bar is already showing, this does nothing, so an existing bar is not moved. Use
        // updatePosition() for that.
        if (dialog.isShowing()) return;
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // The background is picked on every show(), so a night-mode change made after
            // construction is applied the next time the bar opens.
            window.setBackgroundDrawable(new ColorDrawable(
                ThemeManager.getInstance().isNightMode() ? 0xD9333333 : 0xD9EEEEEE));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.x = 0;
            this.anchorY = anchorY;
            // The window has top gravity, so y is a distance from the top. For example, anchorY
            // 1200 at density 2.0 gives 48 dp = 96 px, so y is 1104 and the bar covers 1104 to
            // 1200.
            lp.y = anchorY - DensityUtils.dpToPx(context, 48f);
            // The same flags as in the constructor are set again on the shown window, together
            // with the full width and position.
            lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.setAttributes(lp);
        }
    }

    public int getAnchorY() {
        return anchorY;
    }

    /**
     * Moves the dialog window so it stays 48 dp above the given {@code anchorY}.
     */
    public void updatePosition(int anchorY) {
        // If the dialog has no window, the call does nothing, and anchorY keeps its previous
        // value.
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.x = 0;
            this.anchorY = anchorY;
            lp.y = anchorY - DensityUtils.dpToPx(context, 48f);
            window.setAttributes(lp);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.paste:
                // The clipboard is read twice, once for this empty check and again for the insert
                // below.
                if (!TextUtils.isEmpty(readClipboardText(context))) {
                    if (editText.hasSelection()) {
                        editText.getText().delete(Math.min(editText.getSelectionStart(), editText.getSelectionEnd()),
                                Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
                    }
                    editText.getText().insert(editText.getSelectionStart(), readClipboardText(context));
                }
                break;
            case R.id.cursor_to_left:
                // Moves one character left from the selection start and collapses any selection.
                // It stays at 0 at the start of the text.
                editText.setSelection(Math.max(0, editText.getSelectionStart() - 1));
                break;
            case R.id.cursor_to_right:
                // Moves one character right from the selection start. It is clamped to the text
                // length, so a cursor at the end of "abc" stays at 3.
                editText.setSelection(Math.min(editText.getText().length(), editText.getSelectionStart() + 1));
                break;
            default:
                break;
        }
    }
}
