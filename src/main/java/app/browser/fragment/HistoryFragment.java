/*
 * Lists the stored history in a RecyclerView under a toolbar with search and clear actions.
 * onViewCreated wires the toolbar, the list and a HistorySearchController, then calls loadHistory.
 * loadHistory is the one refresh path: each delete, clear or search close reads BrowserStore
 * again, rebuilds the adapter's list through AdUtils.buildList and asks the search controller to
 * refresh. The adapter holds the current items and the query used for highlighting. Holders keep
 * their bound item, so a tap either deletes that item or opens its URL through BookmarkUtils.
 */
package app.browser.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.webviewlib.entity.UserHistoryItem;

import java.util.ArrayList;
import java.util.List;

import app.browser.base.ThemeBaseFragment;
import app.browser.ui.HistorySearchController;
import app.browser.util.AdUtils;
import app.browser.util.BookmarkUtils;
import app.browser.util.BrowserUtils;
import common.TextUtil;
import dialog.AlertDialogHelper;
import image.cache.FaviconLoader;
import store.BrowserStore;
import theme.ThemeManager;

import privacy.explorer.fast.safe.browser.R;

/**
 * The browsing history, newest first: tap opens the page, the row's cross deletes it, the menu
 * searches (HistorySearchController) or clears everything.
 */
public class HistoryFragment extends ThemeBaseFragment implements Toolbar.OnMenuItemClickListener {

    public HistoryAdapter adapter;
    private HistorySearchController searchController;
    private Toolbar toolbar;
    private View emptyView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_history;
    }

    @Override
    protected void onViewCreated(View rootView, LayoutInflater inflater, Bundle savedInstanceState) {
        toolbar = rootView.findViewById(R.id.bookmark_history_toolbar);
        toolbar.setTitle(R.string.history_title);
        toolbar.setNavigationIcon(R.drawable.ic_back_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        toolbar.inflateMenu(R.menu.history_menu);
        toolbar.setOnMenuItemClickListener(this);

        emptyView = rootView.findViewById(R.id.history_empty);
        RecyclerView recyclerView = rootView.findViewById(R.id.history_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        adapter = new HistoryAdapter();
        recyclerView.setAdapter(adapter);

        searchController = new HistorySearchController(this, rootView, rootView);
        // The input is cleared before the first loadHistory, so that load's refreshFromHost starts
        // from an empty search.
        searchController.clearSearchInput();
        loadHistory();
    }

    /**
     * Reads the history again; an open search is applied to the new list.
     */
    public void loadHistory() {
        // The empty check below uses this raw store list, not the list built for the adapter, so
        // it ignores anything buildList adds.
        List<UserHistoryItem> list = BrowserStore.getInstance().getHistories();
        adapter.setItems(AdUtils.buildList(activity, list));
        adapter.notifyDataSetChanged();
        searchController.refreshFromHost();
        boolean empty = list.isEmpty();
        // The empty view shows only when the store holds no history and no search is open. The
        // search and clear items hide whenever the store is empty, so after a clear both
        // disappear.
        emptyView.setVisibility(empty && !searchController.isSearchOpen() ? View.VISIBLE : View.GONE);
        toolbar.getMenu().findItem(R.id.menu_search).setVisible(!empty);
        toolbar.getMenu().findItem(R.id.menu_clear).setVisible(!empty);
    }

    /**
     * Search is closed first, so the reload's refreshFromHost and empty-view check both see it
     * closed.
     */
    public void closeSearch() {
        searchController.closeSearch();
        loadHistory();
    }

    public boolean isSearchOpen() {
        return searchController != null && searchController.isSearchOpen();
    }

    /**
     * The whole list is reloaded from the store instead of removing the single row.
     */
    private void deleteItem(UserHistoryItem item) {
        BrowserStore.getInstance().deleteHistory(item);
        loadHistory();
    }

    private void confirmClear() {
        AlertDialogHelper.CustomAlertDialogParams params = BrowserUtils.createThemedDialog(activity);
        params.title = getString(R.string.history_clear);
        params.message = getString(R.string.history_clear_confirm);
        params.negativeText = getString(R.string.cancel);
        params.positiveText = getString(R.string.confirm);
        // Only the positive button clears history; cancel just closes the dialog.
        params.positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The store is wiped first, then closeSearch closes any search and reloads. The
                // result is an empty list with the empty view showing.
                BrowserStore.getInstance().clearHistory();
                closeSearch();
            }
        };
        AlertDialogHelper.show(activity, params);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true only for the two handled items; any other id returns false.
        if (item.getItemId() == R.id.menu_search) {
            searchController.openSearch();
            return true;
        } else if (item.getItemId() == R.id.menu_clear) {
            confirmClear();
            return true;
        }
        return false;
    }

    /**
     * The base onCreateView calls this after onViewCreated, so the toolbar and controller are set
     * by then. The null check covers calls made before the view exists.
     */
    @Override
    public void applyTheme() {
        super.applyTheme();
        if (toolbar != null && searchController != null) {
            ThemeManager.getInstance().applyToolbarTheme(toolbar);
            searchController.updateBackground();
        }
    }

    public class HistoryAdapter extends RecyclerView.Adapter<HistoryHolder> {

        private List<UserHistoryItem> items = new ArrayList<>();
        private String query = "";

        public void setQuery(String query) {
            // A null query becomes "", so highlight always receives a string.
            this.query = query == null ? "" : query;
        }

        public void setItems(List<UserHistoryItem> items) {
            // The given list is kept as the adapter's own list; null becomes a new empty list.
            this.items = items == null ? new ArrayList<UserHistoryItem>() : items;
        }

        public List<UserHistoryItem> getItems() {
            return items;
        }

        @NonNull
        @Override
        public HistoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
            ThemeManager.getInstance().applyTheme(view);
            return new HistoryHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryHolder holder, int position) {
            // position indexes the list from the last setItems, which stays valid because every
            // setItems in loadHistory is followed by notifyDataSetChanged.
            UserHistoryItem item = items.get(position);
            holder.item = item;
            holder.title.setText(TextUtil.highlight(item.getTitle(), query));
            holder.url.setText(TextUtil.highlight(item.getUrl(), query));
            holder.time.setText(BrowserUtils.formatDateTime(item.getTime()));
            FaviconLoader.loadHistoryIcon(holder.icon, item);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    public class HistoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView icon;
        final TextView title;
        final TextView url;
        final TextView time;
        UserHistoryItem item;

        HistoryHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.history_item_icon);
            title = view.findViewById(R.id.history_item_title);
            url = view.findViewById(R.id.history_item_url);
            time = view.findViewById(R.id.history_item_time);
            // The row and its delete button share one listener, which tells them apart by view id.
            view.setOnClickListener(this);
            view.findViewById(R.id.history_item_delete).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // item is the one set by the last onBindViewHolder for this holder.
            if (v.getId() == R.id.history_item_delete) {
                deleteItem(item);
            } else {
                BookmarkUtils.openUrl(activity, item.getUrl());
            }
        }
    }
}
