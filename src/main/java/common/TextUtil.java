package common;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import java.util.Locale;

import theme.ThemeManager;

/**
 * Text of input fields, and search words marked in found text.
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

    /**
     * Marks every occurrence of the query (any case) in the accent colour.
     */
    public static CharSequence highlight(String text, String query) {
        if (TextUtils.isEmpty(query) || TextUtils.isEmpty(text)) {
            return text;
        }
        SpannableString span = new SpannableString(text);
        String lower = text.toLowerCase(Locale.getDefault());
        String key = query.toLowerCase(Locale.getDefault());
        int color = ThemeManager.getInstance().getAccentColor();
        for (int start = lower.indexOf(key); start >= 0; start = lower.indexOf(key, start + key.length())) {
            span.setSpan(new ForegroundColorSpan(color), start, start + key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }
}
