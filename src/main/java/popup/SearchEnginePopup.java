/*
 * Lets the user pick a search engine from a fixed list and stores the chosen list index as an int
 * preference; two parallel arrays map that index to a label and an icon. The constructor reads the
 * stored index once to place the check mark, so an open popup does not follow later changes. A row
 * click writes its index, refreshes the anchor's icon through applyIconTheme and closes the popup.
 */
package popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import prefs.AppPreferences;
import theme.ThemeManager;

import privacy.explorer.fast.safe.browser.R;

/**
 * Drop-down list of the search engines. The choice is stored under prisario_search_engine, with the
 * same index order as SearchEngineActivity, and the anchor's engine icon is updated.
 */
public class SearchEnginePopup implements View.OnClickListener {

    /**
     * Array position is the stored preference value, so reordering or inserting entries changes
     * which engine an existing saved index selects; ENGINE_ICONS must keep the same length and
     * order.
     */
    private static final int[] ENGINE_NAMES = new int[] {
        R.string.search_engine_google, R.string.search_engine_bing, R.string.search_engine_yahoo,
        R.string.search_engine_startpage, R.string.search_engine_duck, R.string.search_engine_baidu,
        R.string.search_engine_yandex, R.string.search_engine_duck_lite
    };

    /**
     * Parallel to ENGINE_NAMES; the last entry reuses the same icon as entry 4.
     */
    private static final int[] ENGINE_ICONS = new int[] {
        R.drawable.ic_search_engine_google, R.drawable.ic_search_engine_bing,
        R.drawable.ic_search_engine_yahoo, R.drawable.ic_search_engine_startpage,
        R.drawable.ic_search_engine_duck, R.drawable.ic_search_engine_baidu,
        R.drawable.ic_search_engine_yandex, R.drawable.ic_search_engine_duck
    };

    private final PopupWindow popup;
    private View anchorView;

    private static int getCurrentIndex() {
        int index = AppPreferences.getInstance().getInt("prisario_search_engine", 0);
        // A stored value outside the table, for example 9 or -1, falls back to 0, the first
        // engine, so both array lookups stay in range.
        return index < 0 || index >= ENGINE_NAMES.length ? 0 : index;
    }

    /**
     * Shows the icon of the current engine.
     */
    public static void applyIconTheme(ImageView imageView) {
        imageView.setImageResource(ENGINE_ICONS[getCurrentIndex()]);
    }

    @SuppressLint("InflateParams")
    public SearchEnginePopup(Activity activity) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View contentView = inflater.inflate(R.layout.popup_search_engine, null);
        LinearLayout list = contentView.findViewById(R.id.search_engine_list);
        int current = getCurrentIndex();
        for (int i = 0; i < ENGINE_NAMES.length; i++) {
            // Inflated with the list as parent but not attached, so the row gets its layout params
            // from the item layout; addView attaches it below.
            View row = inflater.inflate(R.layout.item_search_engine, list, false);
            ((ImageView) row.findViewById(R.id.search_engine_icon)).setImageResource(ENGINE_ICONS[i]);
            ((TextView) row.findViewById(R.id.search_engine_name)).setText(ENGINE_NAMES[i]);
            row.findViewById(R.id.search_engine_check)
                .setVisibility(i == current ? View.VISIBLE : View.INVISIBLE);
            // The tag holds the engine index as a boxed Integer, which onClick unboxes and stores.
            row.setTag(i);
            row.setOnClickListener(this);
            list.addView(row);
        }
        ThemeManager.getInstance().applyTheme(contentView);

        // The last argument makes this popup focusable, so it takes touches and the back press
        // itself; the background is picked for night or day mode once, here.
        popup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(ContextCompat.getDrawable(activity,
            ThemeManager.getInstance().isNightMode()
                ? R.drawable.popup_window_bg_night
                : R.drawable.popup_window_bg_day));
        popup.setOutsideTouchable(true);
    }

    /**
     * The view whose engine icon follows the choice.
     */
    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    public void show(View view) {
        popup.showAsDropDown(view);
    }

    @Override
    public void onClick(View v) {
        int index = (int) v.getTag();
        AppPreferences.getInstance().putInt("prisario_search_engine", index);
        // Only an ImageView anchor is refreshed; a null or other anchor skips the icon update.
        if (anchorView instanceof ImageView) {
            applyIconTheme((ImageView) anchorView);
        }
        popup.dismiss();
    }
}
