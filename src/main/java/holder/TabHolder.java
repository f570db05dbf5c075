package holder;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.webviewlib.CustomWebView;

import callback.ItemListener;
import image.cache.ThumbnailCache;
import theme.ThemeManager;

import privacy.explorer.fast.safe.browser.R;

/**
 * Row (or card) of one open tab: title, cached thumbnail and close button; the current tab is
 * framed in the accent colour. Layouts item_list_tab and item_normal_tab.
 */
public class TabHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public final TextView titleView;
    public final ImageView thumbnailView;
    public final View closeView;
    private final ItemListener listener;

    public TabHolder(View itemView, ItemListener listener) {
        super(itemView);
        this.listener = listener;
        titleView = itemView.findViewById(R.id.tab_title);
        thumbnailView = itemView.findViewById(R.id.tab_thumbnail);
        closeView = itemView.findViewById(R.id.tab_close);
        // Without a listener the owner wires the clicks itself.
        if (listener != null) {
            itemView.setOnClickListener(this);
            closeView.setOnClickListener(this);
        }
    }

    public void bind(CustomWebView tab, boolean isCurrent) {
        ThemeManager.getInstance().applyTheme(itemView);
        String title = tab.getTitle();
        if (tab.isHomePage() || TextUtils.isEmpty(title)) {
            title = tab.isHomePage() || TextUtils.isEmpty(tab.getUrl())
                    ? itemView.getContext().getString(R.string.new_tab) : tab.getUrl();
        }
        titleView.setText(title);
        Bitmap thumbnail = ThumbnailCache.getInstance().getThumbnailFor(tab);
        // No cached thumbnail yet: the card shows its plain background until one is loaded.
        thumbnailView.setImageBitmap(thumbnail);
        itemView.setSelected(isCurrent);
        itemView.setBackgroundColor(isCurrent ? ThemeManager.getInstance().getAccentColor() : Color.TRANSPARENT);
    }

    @Override
    public void onClick(View v) {
        listener.onItemClick(this, v, getAdapterPosition());
    }
}
