/*
 * Builds a two-item popup shown below an anchor and sends both item clicks to one listener, which
 * gets the menu and the clicked view and must tell the items apart itself, for example by id or
 * tag. With no listener set, a click only closes the popup.
 */
package popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import app.browser.util.BrowserUtils;
import theme.ThemeManager;

import privacy.explorer.fast.safe.browser.R;

/**
 * "Paste" / "Paste and go" popup under the address input. The "Paste and go" item carries the tag
 * "PasteAndGo".
 */
public class PasteMenu implements View.OnClickListener {

    public interface OnItemClickListener {
        void onItemClick(PasteMenu menu, View view);
    }

    private final PopupWindow popup;
    private OnItemClickListener listener;

    @SuppressLint("InflateParams")
    public PasteMenu(Activity activity) {
        View contentView = LayoutInflater.from(activity).inflate(R.layout.popup_paste_menu, null);
        contentView.findViewById(R.id.paste_menu_paste).setOnClickListener(this);
        contentView.findViewById(R.id.paste_menu_paste_go).setOnClickListener(this);
        ThemeManager.getInstance().applyTheme(contentView);
        // The last argument makes the popup non-focusable, so the anchored input keeps keyboard
        // focus while it is open; a touch outside closes it because a background drawable is set.
        popup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setBackgroundDrawable(ContextCompat.getDrawable(activity, BrowserUtils.getPopupWindowBackground()));
        popup.setOutsideTouchable(true);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        popup.showAsDropDown(anchor);
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        popup.dismiss();
    }

    @Override
    public void onClick(View v) {
        // The listener decides when to close: after a click the popup stays open unless the
        // listener calls dismiss.
        if (listener != null) {
            listener.onItemClick(this, v);
        } else {
            dismiss();
        }
    }
}
