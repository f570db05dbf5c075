/*
 * View setters that accept null; setCursorDrawable uses the public cursor API from API 29 on and
 * otherwise writes the drawable into the TextView's internal editor by reflection.
 */
package common;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.EditText;

import java.lang.reflect.Field;

/**
 * View setters that differ between API levels.
 */
public class ViewUtil {

    public static void setBackground(View view, Drawable drawable) {
        if (view != null) {
            view.setBackground(drawable);
        }
    }

    public static void setCursorDrawable(EditText editText, Drawable drawable) {
        if (editText == null || drawable == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            editText.setTextCursorDrawable(drawable);
            return;
        }
        try {
            // Below API 29 the cursor drawable is reached through the hidden mEditor object of
            // TextView; any failure lands in the catch below.
            Field editorField = android.widget.TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            Object editor = editorField.get(editText);
            Field drawableField = editor.getClass().getDeclaredField("mCursorDrawable");
            drawableField.setAccessible(true);
            // The same drawable fills both slots of the two-element array written into the field.
            drawableField.set(editor, new Drawable[]{drawable, drawable});
        } catch (Exception e) {
            // Older platform without these fields: keep the default cursor.
        }
    }
}
