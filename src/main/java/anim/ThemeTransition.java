/*
 * Covers a theme change with an overlay added to the activity's decor view, which fades to
 * transparent over durationMs and then removes itself. The overlay is a bitmap copy of the screen,
 * or a plain colour view when the decor has no size yet. The snapshot is drawn synchronously
 * inside start, so it shows the screen as it was at that call.
 */
package anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Day/night switch: a snapshot of the screen before the switch lies over it and fades out, so the
 * new theme shows through.
 */
public class ThemeTransition {

    public static void start(Activity activity, long durationMs, boolean toNight) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        final View overlay;
        // Bitmap.createBitmap throws on a zero width or height, so the screen is snapshotted only
        // once the decor has been laid out.
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            Bitmap snapshot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(snapshot));
            ImageView image = new ImageView(activity);
            image.setImageBitmap(snapshot);
            overlay = image;
        } else {
            // Nothing drawn yet: fade from the colour of the theme being left.
            overlay = new View(activity);
            overlay.setBackgroundColor(toNight ? 0xFFFFFFFF : 0xFF1B1C1E);
        }
        // Being clickable, the overlay takes the touches made during the fade instead of the views
        // under it.
        overlay.setClickable(true);
        decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Removing the overlay on cancel as well as on end keeps a cancelled fade from leaving it
        // stuck over the screen.
        overlay.animate().alpha(0f).setDuration(durationMs).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                decor.removeView(overlay);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                decor.removeView(overlay);
            }
        }).start();
    }
}
