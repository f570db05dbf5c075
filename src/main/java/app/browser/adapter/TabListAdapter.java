/*
 * Shows the browser's open tabs, one TabHolder each, over a list that the caller owns and the
 * adapter holds by reference. Each tab is bound with a flag that is true only when it is the very
 * object the tab manager reports as its current web view. layoutMode is read only when a holder is
 * created, so changing it affects only holders created afterwards.
 */
package app.browser.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.webviewlib.CustomWebView;
import com.android.webviewlib.TabManager;

import java.util.ArrayList;

import holder.TabHolder;
import callback.ItemListener;
import collection.CollectionUtil;
import privacy.explorer.fast.safe.browser.R;

public class TabListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final TabManager tabManager;
    private final ArrayList<CustomWebView> tabs;
    private final Activity activity;
    private ItemListener listener;
    private int layoutMode = 0;

    public TabListAdapter(ArrayList<CustomWebView> tabList, Activity activity, TabManager tabManager) {
        super();
        this.tabs = tabList;
        this.activity = activity;
        this.tabManager = tabManager;
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }


    @Override
    public int getItemCount() {
        return CollectionUtil.size(tabs);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Out-of-range positions and holders of another class are skipped rather than bound.
        if (position >= 0 && position < getItemCount()) {
            if (holder instanceof TabHolder) {
                ((TabHolder) holder).bind(this.tabs.get(position), this.tabs.get(position) == this.tabManager.getCurrentWebView());
            }

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Mode 0 inflates the list-row layout; any other value inflates the normal tab layout.
        View iview = LayoutInflater.from(activity).inflate(layoutMode == 0 ? R.layout.item_list_tab : R.layout.item_normal_tab, parent, false);
        return new TabHolder(iview, listener);
    }
}
