/*
 * Shows a message bar at the bottom of the window. The constructor builds the bar in code, adds it
 * to the window's decor view and schedules dismiss after DURATION on a main-looper handler; show
 * is the only way callers create one. dismiss cancels that timer and detaches the view. Tapping
 * the action also calls dismiss, so dismiss can run more than once; a later call finds no parent
 * and does nothing.
 */
package notice;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import theme.ThemeManager;

/**
 * A bar at the bottom of the activity with a message and one action; it hides itself after a
 * few seconds or when the action is tapped.
 */
public class NoticeBar {

    public interface ActionListener {
        void onClick(View view);
    }

    /**
     * In milliseconds, that is four seconds.
     */
    private static final long DURATION = 4000L;

    private final LinearLayout barView;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private NoticeBar(Activity activity, String title, String action, final ActionListener listener) {
        int pad = dp(activity, 16);
        barView = new LinearLayout(activity);
        barView.setOrientation(LinearLayout.HORIZONTAL);
        barView.setGravity(Gravity.CENTER_VERTICAL);
        barView.setPadding(pad, dp(activity, 12), pad, dp(activity, 12));
        // The background colour follows night mode, while the title text stays white in both
        // modes.
        barView.setBackgroundColor(ThemeManager.getInstance().isNightMode() ? 0xFF3A3B3E : 0xFF323232);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(0xFFFFFFFF);
        // Width 0 with weight 1 gives the title only the space the action leaves over, so a long
        // title wraps instead of pushing the action out.
        barView.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView actionView = new TextView(activity);
        actionView.setText(action);
        actionView.setTextColor(ThemeManager.getInstance().getAccentColor());
        actionView.setPadding(pad, 0, 0, 0);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first cancels the pending auto-hide before the listener runs, so the
                // timer cannot fire afterwards.
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        barView.addView(actionView);
        // The decor view is a FrameLayout, so Gravity.BOTTOM in these params pins the bar to the
        // bottom edge across the full width.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(barView, lp);
        handler.postDelayed(this::dismiss, DURATION);
    }

    /**
     * Shows the bar over the activity; returns null when there is no activity.
     */
    public static NoticeBar show(Activity activity, String title, String action, ActionListener listener) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        return new NoticeBar(activity, title, action, listener);
    }

    /**
     * The constructor already attached the bar with FrameLayout params, which are margin params,
     * so the check passes; the value lifts the bar, for example above a bottom tool bar.
     */
    public void setMarginBottom(int px) {
        ViewGroup.LayoutParams lp = barView.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).bottomMargin = px;
            barView.setLayoutParams(lp);
        }
    }

    public void dismiss() {
        // A null token removes every pending post on this handler, including the scheduled
        // auto-hide.
        handler.removeCallbacksAndMessages(null);
        if (barView.getParent() instanceof ViewGroup) {
            ((ViewGroup) barView.getParent()).removeView(barView);
        }
    }

    /**
     * The result is truncated toward zero; for example, 12 dp at density 2.75 is 33 px.
     */
    private static int dp(Activity activity, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
    }
}
