/*
 * Shows or hides the soft keyboard through Activity.runOnUiThread, which runs the work at once
 * when already on the UI thread and queues it otherwise. Showing makes the field focusable and
 * focused before asking the input method. Hiding falls back to the activity's focused view when no
 * field is given, then drops the field's focus.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Soft keyboard for an input field. Callers may be on any thread (some use a Timer); the work
 * runs on the activity's UI thread.
 */
public class DialogBuilder {

    /**
     * Focuses the field and shows the keyboard for it.
     */
    public static void showKeyboard(final EditText editText, final Activity activity) {
        // Both arguments are required here; hideKeyboard accepts a null field.
        if (editText == null || activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show(editText, activity);
            }
        });
    }

    private static void show(EditText editText, Activity activity) {
        // Both focusable flags are set first because requestFocus does nothing on a view that
        // cannot take focus.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT marks the request as not explicitly made by the user, so the input
            // method may choose not to show.
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(final EditText editText, final Activity activity) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hide(editText, activity);
            }
        });
    }

    private static void hide(EditText editText, Activity activity) {
        // Any view attached to the window supplies the window token that hideSoftInputFromWindow
        // needs. With no field and no focused view, nothing is hidden.
        View view = editText != null ? editText : activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        if (editText != null) {
            editText.clearFocus();
        }
    }
}
