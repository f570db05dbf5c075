/*
 * Filters the offline files list by case-insensitive substring match on file names as the user
 * types in a find bar, and pushes the result into the host fragment's adapter. allFiles is the
 * full list read from the adapter by refreshFromHost; filteredFiles is recopied from it on each
 * text change and then pruned, so shorter queries bring files back. openSearch and closeSearch
 * swap the toolbar for the find bar, with keyboard requests delayed on one-shot Timer threads, and
 * emptyShown keeps the empty view toggled only on a real change.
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

import app.browser.fragment.OfflineFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import theme.ThemeManager;
import util.DialogBuilder;

import privacy.explorer.fast.safe.browser.R;

public class OfflineSearchController implements View.OnClickListener, TextView.OnEditorActionListener {

    private OfflineFragment host;
    private View rootView;
    private View anchorView;
    private View emptyView;
    private FrameLayout searchLayout;
    private AppCompatEditText searchInput;
    private AppCompatImageView clearButton;
    private boolean searchOpen = false;
    private boolean emptyShown = false;
    private List<File> allFiles;
    private List<File> filteredFiles;

    public OfflineSearchController(OfflineFragment host, View view) {
        this.host = host;
        this.rootView = view;
        // One view serves as both root and anchor, so the find bar and the empty view are looked
        // up in the same tree.
        this.anchorView = view;
        bindViews();
    }

    private void bindViews() {
        // With no view, every view field stays null; the other methods assume binding succeeded.
        if (rootView == null || anchorView == null) {
            return;
        }
        searchLayout = rootView.findViewById(R.id.find_on_page_input_layout);
        rootView.findViewById(R.id.find_on_page_close).setOnClickListener(this);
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
        // Nothing is filtered until refreshFromHost has supplied a non-empty file list.
        if (allFiles == null || allFiles.size() == 0 || host == null) {
            return;
        }
        snapshotFiles();
        if (!TextUtils.isEmpty(str)) {
            filterFiles(str);
            clearButton.setVisibility(View.VISIBLE);
        } else {
            resetList();
            clearButton.setVisibility(View.GONE);
            if (emptyShown) {
                emptyView.setVisibility(View.GONE);
                emptyShown = false;
            }
        }
    }

    private void resetList() {
        host.getAdapter().setKeyword("");
        host.getAdapter().setFiles(allFiles);
        host.getAdapter().notifyDataSetChanged();
    }

    private void filterFiles(String str) {
        String query = str.toLowerCase();
        // Each file whose lowercased name lacks the query is removed from the copy by object
        // equality. For the query "PDF", "Report.pdf" stays and "notes.txt" is removed; only the
        // name is matched, not the folder path.
        for (int i = 0; i < allFiles.size(); i++) {
            if (!allFiles.get(i).getName().toLowerCase().contains(query)) {
                filteredFiles.remove(allFiles.get(i));
            }
        }
        if (filteredFiles.size() == 0) {
            showEmptyView();
        } else {
            if (emptyShown) {
                emptyView.setVisibility(View.GONE);
                emptyShown = false;
            }
        }
        // The keyword passed on is the raw query, not its lowercased form.
        host.getAdapter().setKeyword(str);
        host.getAdapter().setFiles(filteredFiles);
        host.getAdapter().notifyDataSetChanged();
    }

    public void showEmptyView() {
        if (!emptyShown) {
            emptyView.setVisibility(View.VISIBLE);
            emptyShown = true;
        }
    }

    public void snapshotFiles() {
        // A null list leaves filteredFiles as it was; otherwise it becomes a new list, so
        // filtering never removes from allFiles.
        if (allFiles == null) {
            return;
        }
        filteredFiles = new ArrayList<>();
        filteredFiles.addAll(allFiles);
    }

    public void openSearch() {
        // Repeat calls while open do nothing, so only one delayed keyboard request is queued.
        if (searchOpen) {
            return;
        }
        searchOpen = true;
        rootView.findViewById(R.id.bm_offline_toolbar).setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);
        searchInput.setHint(R.string.search);
        searchInput.requestFocus();

        // The keyboard request runs 200 ms after focus is requested, on a Timer thread rather than
        // the UI thread. Each call makes a Timer, whose thread ends after its one task.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                DialogBuilder.showKeyboard(searchInput, host.activity);
                timer.cancel();
            }
        }, 200);
    }

    public void closeSearch() {
        if (!searchOpen) {
            return;
        }
        searchOpen = false;
        // The keyboard is hidden 200 ms later on a Timer thread, while the input is cleared, the
        // list restored and the empty view hidden right away.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                DialogBuilder.hideKeyboard(searchInput, host.activity);
                timer.cancel();
            }
        }, 200);
        // Clearing the text fires the text watcher, which restores the list when files exist;
        // resetList then runs again and also covers the case where the watcher returned early.
        clearSearchInput();
        resetList();
        if (emptyShown) {
            emptyView.setVisibility(View.GONE);
            emptyShown = false;
        }
    }

    /**
     * Leaves searchOpen and the typed query as they are; only the bar, toolbar and keyboard
     * change.
     */
    public void hideSearchInput() {
        DialogBuilder.hideKeyboard(searchInput, host.activity);
        rootView.findViewById(R.id.bm_offline_toolbar).setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    public void refreshFromHost() {
        if (host == null || host.getAdapter() == null) {
            return;
        }
        allFiles = host.getAdapter().getFiles();

        // An open search reapplies the current query to the refreshed list; otherwise
        // filteredFiles is just recopied for the next keystroke.
        if (searchOpen && searchInput != null) {
            String query = searchInput.getText().toString();
            onSearchTextChanged(query);
        } else {
            snapshotFiles();
        }

        // Shows the empty view when an open search has no files left after the refresh.
        if (searchOpen && filteredFiles.size() == 0) {
            showEmptyView();
        }
    }

    public void updateBackground() {
        searchLayout.setBackgroundResource(ThemeManager.getInstance().isNightMode() ? R.drawable.find_input_bg_night : R.drawable.find_input_bg_day);
    }

    public void clearSearchInput() {
        rootView.findViewById(R.id.bm_offline_toolbar).setVisibility(View.VISIBLE);
        searchInput.setText("");
        searchLayout.setVisibility(View.GONE);
    }

    public void showSearchInput() {
        rootView.findViewById(R.id.bm_offline_toolbar).setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);
        searchInput.requestFocus();
        DialogBuilder.showKeyboard(searchInput, host.activity);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.find_on_page_close) {
            host.closeSearch();
        } else if (id == R.id.find_on_page_input_clear) {
            // Goes through the text watcher, which restores the full list and hides this button.
            searchInput.setText("");
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // These IME actions and Enter only hide the keyboard and consume the event; filtering
        // already ran on each text change.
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
