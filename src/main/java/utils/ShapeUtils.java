package utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Rounded rectangle drawables.
 */
public class ShapeUtils {

    /**
     * A rounded rectangle in color, with pressedColor over it while pressed; radius in px.
     */
    public static Drawable createRoundSelector(int color, int pressedColor, int radius) {
        StateListDrawable selector = new StateListDrawable();
        // The pressed colour lies over the normal one (it is usually a translucent white).
        selector.addState(new int[]{android.R.attr.state_pressed},
                new LayerDrawable(new Drawable[]{round(color, radius), round(pressedColor, radius)}));
        selector.addState(new int[]{}, round(color, radius));
        return selector;
    }

    private static GradientDrawable round(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }
}
