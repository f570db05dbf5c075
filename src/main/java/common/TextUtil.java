package common;

import android.widget.EditText;

/**
 * Text of input fields.
 */
public class TextUtil {

    /**
     * The trimmed text of the field ("" when empty).
     */
    public static String getText(EditText editText) {
        if (editText == null || editText.getText() == null) {
            return "";
        }
        return editText.getText().toString().trim();
    }
}
