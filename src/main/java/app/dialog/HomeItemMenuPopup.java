package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import theme.ThemeManager;

import privacy.explorer.fast.safe.browser.R;

/**
 * Popup menu for a home item with up to eight text entries, shown as a
 * floating PopupWindow at a caller-supplied position. The entry labels are
 * supplied at construction time.
 */
public class HomeItemMenuPopup implements View.OnClickListener {

    /** Notified when a menu item is selected. */
    public interface ItemSelectListener {
        void onItemSelected(int index);
    }

    /** Notified when the popup is dismissed, by selection or otherwise. */
    public interface DismissListener {
        void onDismiss();
    }

    /**
     * String resource ids. Only the first eight are shown, since there are eight item views.
     */
    private final int[] labels;
    /**
     * Filled only when a show method builds the content. Entries are null before that and replaced
     * on each show.
     */
    public final TextView[] items;
    private final PopupWindow popup;
    private final Context context;
    private ItemSelectListener itemListener;
    private DismissListener dismissListener;

    public HomeItemMenuPopup(Context context, int[] labels) {
        this(context, labels, false);
    }

    public HomeItemMenuPopup(Context context, int[] labels, boolean compactStyle) {
        this.context = context;
        this.labels = labels;
        // Eight slots, matching text_0 through text_7 in the layout.
        items = new TextView[8];
        popup = new PopupWindow(context);
        // Focusable with outside touch, so a tap outside or back closes the popup.
        popup.setFocusable(true);
        int backgroundResId;
        if (compactStyle) {
            backgroundResId = ThemeManager.getInstance().isNightMode()
                ? R.drawable.popup_window_bg_2_night
                : R.drawable.popup_window_bg_2_day;
        } else {
            // The night or day background is chosen once here. A theme change after construction
            // is not picked up.
            backgroundResId = ThemeManager.getInstance().isNightMode()
                ? R.drawable.popup_window_bg_night
                : R.drawable.popup_window_bg_day;
        }
        popup.setBackgroundDrawable(ContextCompat.getDrawable(context, backgroundResId));
        popup.setOutsideTouchable(true);
        // Runs on every dismissal, including the one in onClick(), which comes after
        // onItemSelected().
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setAnimationStyle(R.style.WindowFadeAnimation);
    }

    /**
     * Inflates the menu layout, binds click handling to each label view, and
     * sets both visibility and text so only the supplied labels are shown.
     */
    @SuppressLint("InflateParams")
    private View buildContentView() {
        // A fresh view is inflated on every show, so earlier item views are dropped.
        View contentView = LayoutInflater.from(context).inflate(R.layout.home_item_menu_window, null);

        TextView text0 = contentView.findViewById(R.id.text_0);
        text0.setOnClickListener(this);
        items[0] = text0;
        TextView text1 = contentView.findViewById(R.id.text_1);
        text1.setOnClickListener(this);
        items[1] = text1;
        TextView text2 = contentView.findViewById(R.id.text_2);
        text2.setOnClickListener(this);
        items[2] = text2;
        TextView text3 = contentView.findViewById(R.id.text_3);
        text3.setOnClickListener(this);
        items[3] = text3;
        TextView text4 = contentView.findViewById(R.id.text_4);
        text4.setOnClickListener(this);
        items[4] = text4;
        TextView text5 = contentView.findViewById(R.id.text_5);
        text5.setOnClickListener(this);
        items[5] = text5;
        TextView text6 = contentView.findViewById(R.id.text_6);
        text6.setOnClickListener(this);
        items[6] = text6;
        TextView text7 = contentView.findViewById(R.id.text_7);
        text7.setOnClickListener(this);
        items[7] = text7;

        for (int i = 0; i < items.length; i++) {
            TextView itemView = items[i];
            // Slots beyond the supplied labels are hidden. Fewer than eight labels leaves the
            // remaining slots GONE.
            if (i < labels.length) {
                itemView.setVisibility(View.VISIBLE);
                itemView.setText(labels[i]);
            } else {
                itemView.setVisibility(View.GONE);
            }
        }
        // Theme is applied after texts and visibility are set.
        ThemeManager.getInstance().applyTheme(contentView);
        return contentView;
    }

    /**
     * Returns the top-start gravity used by {@link #showAtOffset}.
     */
    public int getGravity() {
        return Gravity.TOP | Gravity.START;
    }

    public void setOnDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    public void setItemListener(ItemSelectListener listener) {
        itemListener = listener;
    }

    /**
     * Builds the content view and shows the popup at the given absolute screen
     * coordinates, using the given gravity for its anchor alignment.
     */
    public void showAt(View anchor, int gravity, int x, int y) {
        View contentView = buildContentView();
        popup.setContentView(contentView);
        popup.showAtLocation(anchor, gravity, x, y);
    }

    /**
     * Builds the content view and shows the popup at the given offset,
     * using this menu's own gravity anchor.
     */
    public void showAtOffset(View anchor, int[] offset) {
        View contentView = buildContentView();
        popup.setContentView(contentView);
        // offset must hold at least two values: x, then y.
        popup.showAtLocation(anchor, getGravity(), offset[0], offset[1]);
    }

    @Override
    public void onClick(View v) {
        // With no item listener, taps do nothing and the popup stays open.
        if (itemListener != null) {
            int index = -1;
            int viewId = v.getId();
            if (viewId == R.id.text_0) {
                index = 0;
            } else if (viewId == R.id.text_1) {
                index = 1;
            } else if (viewId == R.id.text_2) {
                index = 2;
            } else if (viewId == R.id.text_3) {
                index = 3;
            } else if (viewId == R.id.text_4) {
                index = 4;
            } else if (viewId == R.id.text_5) {
                index = 5;
            } else if (viewId == R.id.text_6) {
                index = 6;
            } else if (viewId == R.id.text_7) {
                index = 7;
            }
            // An unknown view id gives no callback but still closes the popup.
            if (index != -1) {
                itemListener.onItemSelected(index);
            }
            popup.dismiss();
        }
    }
}
