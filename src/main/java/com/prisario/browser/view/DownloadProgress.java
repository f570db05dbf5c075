/*
 * A square download-status button that draws one of four icons, chosen by an integer state set
 * from outside, centred in the view. Each vector icon is rasterised lazily into a bitmap of the
 * current square size, and onSizeChanged recomputes the icon square, arc square and stroke width.
 * Only in the pause state does a blue progress arc, swept from the setProgress fraction, go over
 * the icon. setState and setProgress both trigger a redraw.
 */
package com.prisario.browser.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import privacy.explorer.fast.safe.browser.R;

@SuppressWarnings("unused")
public class DownloadProgress extends View {
    /**
     * Codes accepted by setState; 0 draws the same start icon as STATE_NEW_START, and any other
     * unlisted value draws nothing.
     */
    private static final int STATE_WAITING = 1;
    private static final int STATE_PAUSE = 2;
    private static final int STATE_NEW_START = 3;
    private static final int STATE_ERROR_START = 4;
    private static final int STATE_FINISH = 5;
    /**
     * Opaque ARGB blue; it is put on the shared paint just before the arc is drawn.
     */
    private final int arcColor = 0xff4a8ff8;
    private final Paint paint;

    /**
     * bounds is the square the icon bitmaps are drawn into; arcBounds is inset by half the stroke
     * width so the stroke stays inside that square.
     */
    private final RectF bounds;
    private final RectF arcBounds;
    private final VectorDrawableCompat pauseIcon;
    private final VectorDrawableCompat waitingIcon;
    private final VectorDrawableCompat startIcon;
    private final VectorDrawableCompat retryIcon;
    private int state = 0;
    /**
     * Side of the largest square that fits the padded content area, in pixels; it stays 0 until
     * the first onSizeChanged.
     */
    private float size;
    /**
     * Fraction of a full circle, drawn as progress * 360 degrees, so 0.25 sweeps a quarter.
     */
    private float progress = 0;
    private Bitmap pauseBitmap;
    private Bitmap waitingBitmap;
    private Bitmap startBitmap;
    private Bitmap retryBitmap;

    public DownloadProgress(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // One paint serves both the bitmaps and the arc; the stroke style and round caps only
        // affect the arc.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        bounds = new RectF();
        arcBounds = new RectF();
        pauseIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_download_pause, context.getTheme());
        waitingIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_download_waiting, context.getTheme());
        startIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_download_start, context.getTheme());
        retryIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_download_retry, context.getTheme());
    }

    private void drawRetry(Canvas canvas) {
        // Each icon is rendered to a bitmap on its first draw and then reused. A recycled bitmap,
        // or one dropped by a size change, is rendered again.
        if (retryBitmap == null || retryBitmap.isRecycled()) {
            retryBitmap = renderDrawable(retryIcon);
        }
        canvas.drawBitmap(retryBitmap, null, bounds, paint);

    }

    private void drawPause(Canvas canvas) {
        if (pauseBitmap == null || pauseBitmap.isRecycled()) {
            pauseBitmap = renderDrawable(pauseIcon);
        }
        canvas.drawBitmap(pauseBitmap, null, bounds, paint);
        paint.setColor(arcColor);
        // 270 degrees is the top of the circle in Android's clockwise-from-three-o'clock angles;
        // progress 0.5 sweeps 180 degrees clockwise, ending at the bottom.
        canvas.drawArc(arcBounds, 270, progress * 360, false, paint);
    }

    private void drawStart(Canvas canvas) {
        if (startBitmap == null || startBitmap.isRecycled()) {
            startBitmap = renderDrawable(startIcon);
        }
        canvas.drawBitmap(startBitmap, null, bounds, paint);
    }

    private Bitmap renderDrawable(VectorDrawableCompat icon) {
        // The bitmap is size by size pixels, truncated to int, so drawing it into bounds needs
        // almost no scaling. Requires a size of at least 1 pixel, since Bitmap.createBitmap
        // rejects zero dimensions.
        Bitmap bitmap = Bitmap.createBitmap((int) size, (int) size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        return bitmap;
    }

    private void drawWaiting(Canvas canvas) {
        if (waitingBitmap == null || waitingBitmap.isRecycled()) {
            waitingBitmap = renderDrawable(waitingIcon);
        }
        canvas.drawBitmap(waitingBitmap, null, bounds, paint);
    }

    public int getState() {
        return state;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // STATE_FINISH and unlisted states leave the view blank.
        switch (state) {
            case STATE_PAUSE:
                drawPause(canvas);
                break;
            case STATE_ERROR_START:
                drawRetry(canvas);
                break;
            case STATE_NEW_START:
            case 0:
                drawStart(canvas);
                break;
            case STATE_WAITING:
                drawWaiting(canvas);
                break;
            case STATE_FINISH:
                break;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float centerX = w / 2.f;
        float centerY = h / 2.f;
        // Uses the smaller padded side; e.g. 120x100 with 10px padding on every side gives
        // min(100, 80) = 80.
        size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        pauseBitmap = waitingBitmap = startBitmap = retryBitmap = null;
        float halfSize = size / 2f;
        // The icon square is centred on the middle of the whole view, not of the padded area.
        bounds.set(centerX - halfSize, centerY - halfSize, centerX + halfSize, centerY + halfSize);
        // The stroke is 3/48 of the side, e.g. 3px for a 48px square, and the radius is 48/2 - 1.5
        // = 22.5, so the arc's outer edge touches the icon square.
        float strokeWidth = 3 * size / 48;
        paint.setStrokeWidth(strokeWidth);
        float radius = size / 2 - strokeWidth / 2;
        arcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    /**
     * Takes a fraction from 0 to 1 for the arc; it only shows in the pause state, but every call
     * still redraws.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * Stores the code unchecked; see the STATE_ constants for the values onDraw handles.
     */
    public void setState(int state) {
        this.state = state;
        invalidate();
    }
}
