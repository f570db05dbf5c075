/*
 * Watches touches at the root: each ACTION_DOWN is checked against the on-screen rectangle of the
 * target given to setTouchListener, and the listener is called when the touch falls outside it.
 * Nothing is reported until both target and listener are set, and the event is dispatched to the
 * children either way.
 */
package com.prisario.browser.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Root layout that reports each touch going down outside a target view. The touch itself is still
 * dispatched to the children as usual.
 */
public class TouchView extends FrameLayout {

    public interface TouchListener {
        void onTouchOutside(View target, MotionEvent event);
    }

    /**
     * Reused on every down event, so dispatch allocates nothing.
     */
    private final Rect rect = new Rect();
    private View target;
    private TouchListener listener;

    public TouchView(Context context) {
        super(context);
    }

    public TouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTouchListener(View target, TouchListener listener) {
        this.target = target;
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && target != null && listener != null) {
            target.getGlobalVisibleRect(rect);
            // Only the down action is tested, so a drag that starts inside the target and then
            // leaves it is never reported.
            if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                listener.onTouchOutside(target, ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
