/*
 * Filters the history list as the user types in a find bar, by case-insensitive substring match on
 * each entry's title or URL, and pushes the result into the host fragment's adapter. historyItems
 * holds the full list taken from the adapter by refreshFromHost, and filteredItems is a fresh copy
 * of it made on each text change and then pruned, so deleting characters brings entries back.
 * openSearch and closeSearch swap the toolbar for the find bar, and emptyShown tracks the empty
 * view so it is toggled only on a real change.
 */
package app.browser.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;

import com.android.webviewlib.entity.UserHistoryItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.browser.fragment.HistoryFragment;

import app.browser.util.AdUtils;
import common.TextUtil;
import theme.ThemeManager;
import collection.CollectionUtil;
import util.DialogBuilder;

import privacy.explorer.fast.safe.browser.R;

public class HistorySearchController implements View.OnClickListener, TextView.OnEditorActionListener {

    private final HistoryFragment host;
    private final View rootView;
    private final View anchorView;
    private View emptyView;
    private FrameLayout findInputLayout;
    private AppCompatEditText searchInput;
    private AppCompatImageView clearButton;
    private boolean searchOpen = false;
    private boolean emptyShown = false;
    /**
     * Full list read from the host adapter in refreshFromHost; until it is set and non-empty,
     * typing does not filter.
     */
    public List<UserHistoryItem> historyItems;
    public List<UserHistoryItem> filteredItems;

    public HistorySearchController(HistoryFragment host, View rootView, View anchorView) {
        this.host = host;
        this.rootView = rootView;
        this.anchorView = anchorView;
        bindViews();
    }

    private void bindViews() {
        // With either view missing, every view field stays null; the other methods assume binding
        // succeeded.
        if (rootView == null || anchorView == null) {
            return;
        }
        findInputLayout = rootView.findViewById(R.id.find_on_page_input_layout);
        rootView.findViewById(R.id.find_on_page_close).setOnClickListener(this);
        // The empty view comes from the anchor view, while the find bar's views come from the root
        // view.
        emptyView = anchorView.findViewById(R.id.find_empty_view);
        searchInput = rootView.findViewById(R.id.find_on_page_input);
        searchInput.setOnEditorActionListener(this);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onSearchTextChanged(s.toString());
            }
        });
        clearButton = rootView.findViewById(R.id.find_on_page_input_clear);
        clearButton.setOnClickListener(this);
    }

    private void onSearchTextChanged(String str) {
        if (CollectionUtil.size(historyItems) == 0 || host == null) {
            return;
        }
        snapshotItems();
        if (TextUtils.isEmpty(str)) {
            resetList();
            clearButton.setVisibility(View.GONE);
            if (emptyShown) {
                emptyView.setVisibility(View.GONE);
                emptyShown = false;
            }
        } else {
            filterItems(str);
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    private void resetList() {
        host.adapter.setQuery("");
        host.adapter.setItems(AdUtils.buildList(host.activity, historyItems));
        host.adapter.notifyDataSetChanged();
    }

    private void filterItems(String str) {
        // Matching is a lowercase substring test on title or URL: for the query "News", an entry
        // titled "Daily News" stays, while one titled "Mail" whose URL lacks "news" is removed
        // from filteredItems.
        String query = str.toLowerCase();
        for (Iterator<UserHistoryItem> iterator = filteredItems.iterator(); iterator.hasNext(); ) {
            UserHistoryItem userHistoryItem = iterator.next();
            String title = userHistoryItem.getTitle().toLowerCase();
            String url = userHistoryItem.getUrl().toLowerCase();
            if (!title.contains(query) && !url.contains(query)) {
                iterator.remove();
            }
        }
        if (filteredItems.size() == 0) {
            showEmptyView();
        } else {
            if (emptyShown) {
                emptyView.setVisibility(View.GONE);
                emptyShown = false;
            }
        }
        // The raw query, not its lowercased form, goes to the adapter along with the remaining
        // entries.
        host.adapter.setQuery(str);
        host.adapter.setItems(AdUtils.buildList(host.activity, filteredItems));
        host.adapter.notifyDataSetChanged();
    }

    private void showEmptyView() {
        if (!emptyShown) {
            emptyView.setVisibility(View.VISIBLE);
            emptyShown = true;
        }
    }

    /**
     * With no history entries, filteredItems keeps whatever it held before; otherwise it becomes a
     * new list, so removals never touch historyItems.
     */
    public void snapshotItems() {
        if (CollectionUtil.size(historyItems) == 0) {
            return;
        }
        filteredItems = new ArrayList<>();
        filteredItems.addAll(historyItems);
    }

    public void openSearch() {
        // A second call while open does nothing, so focus and the keyboard are requested only
        // once.
        if (searchOpen) {
            return;
        }
        searchOpen = true;
        rootView.findViewById(R.id.bookmark_history_toolbar).setVisibility(View.GONE);
        findInputLayout.setVisibility(View.VISIBLE);
        searchInput.setHint(R.string.search_history_data);
        searchInput.requestFocus();
        DialogBuilder.showKeyboard(searchInput, host.activity);
    }

    public void closeSearch() {
        if (searchOpen) {
            searchOpen = false;
            DialogBuilder.hideKeyboard(this.searchInput, host.activity);
            // Setting the text to empty fires the text watcher, which already restores the list
            // when history is present; resetList then runs again and also covers an empty history,
            // where the watcher returns early.
            clearSearchInput();
            resetList();
            if (emptyShown) {
                emptyView.setVisibility(View.GONE);
                emptyShown = false;
            }
        }
    }

    /**
     * Only the views and keyboard change here; searchOpen and the typed text stay, so the query is
     * still there when showSearchInput brings the bar back.
     */
    public void hideSearchInput() {
        DialogBuilder.hideKeyboard(searchInput, host.activity);
        rootView.findViewById(R.id.bookmark_history_toolbar).setVisibility(View.VISIBLE);
        findInputLayout.setVisibility(View.GONE);
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    public void refreshFromHost() {
        if (host != null && host.adapter != null) {
            historyItems = host.adapter.getItems();
            // While searching, the current query is reapplied to the new list; otherwise
            // filteredItems is just recopied, ready for the next keystroke.
            if (searchOpen && searchInput != null) {
                onSearchTextChanged(TextUtil.getText(searchInput));
            } else {
                snapshotItems();
            }
            // Shows the empty view whenever an open search has no entries left after the refresh.
            if (searchOpen && CollectionUtil.size(filteredItems) == 0) {
                showEmptyView();
            }

        }
    }

    public void updateBackground() {
        findInputLayout.setBackgroundResource(ThemeManager.getInstance().isNightMode() ? R.drawable.find_input_bg_night : R.drawable.find_input_bg_day);
    }

    public void clearSearchInput() {
        rootView.findViewById(R.id.bookmark_history_toolbar).setVisibility(View.VISIBLE);
        searchInput.setText("");
        findInputLayout.setVisibility(View.GONE);
    }

    public void showSearchInput() {
        rootView.findViewById(R.id.bookmark_history_toolbar).setVisibility(View.GONE);
        findInputLayout.setVisibility(View.VISIBLE);
        searchInput.requestFocus();
        DialogBuilder.showKeyboard(searchInput, host.activity);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.find_on_page_close) {
            host.closeSearch();
        } else if (id == R.id.find_on_page_input_clear) {
            // Clearing the text goes through the text watcher, which restores the full list and
            // hides this button.
            searchInput.setText("");
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any of these IME actions or an Enter key only hides the keyboard and consumes the event,
        // since filtering already happens on each text change.
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_SEND ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            DialogBuilder.hideKeyboard(searchInput, host.activity);
            return true;
        }

        return false;
    }
}
