/*
 * Lists the bookmarks and folders of the folder whose id is on top of NavStack.folderStack, where
 * -1 means the top level. Over that list it runs three modes: browsing, selecting and inline
 * editing. refresh reloads items from BrowserStore and runs after every change made here: opening
 * or leaving a folder, saving an edit, moving and deleting. Selection keeps its own selected list,
 * matched to rows by id. The bottom bar passes that list to the folder tree for moving, or to a
 * confirm dialog for deleting. The tree and the new-folder form are shown in this fragment's
 * container and call back into moveSelectedTo and refresh.
 */
package bookmark;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.webviewlib.entity.BookmarkItem;

import java.util.ArrayList;
import java.util.List;

import app.browser.base.ThemeBaseFragment;
import app.browser.util.BookmarkUtils;
import common.ToastUtils;
import helper.FragmentUtils;
import image.cache.FaviconLoader;
import navigation.NavStack;
import store.BrowserStore;
import theme.ThemeManager;
import urls.UrlUtils;
import util.DialogBuilder;

import privacy.explorer.fast.safe.browser.R;

/**
 * The bookmark list of the folder on top of NavStack.folderStack: open a folder or a bookmark,
 * select items (long press) to edit, move or delete them, and create folders.
 */
public class BookmarkFragment extends ThemeBaseFragment implements View.OnClickListener, Toolbar.OnMenuItemClickListener {

    /**
     * The folder tree and the new-folder form look this fragment up by this tag to call
     * moveSelectedTo and refresh.
     */
    public static final String TAG = "BookmarkFragment";

    /**
     * Rows of the open folder, replaced on each refresh.
     */
    private final List<BookmarkItem> items = new ArrayList<>();
    /**
     * Items ticked in select mode. Entering and leaving select mode both clear it.
     */
    private final List<BookmarkItem> selected = new ArrayList<>();
    private boolean selectMode;
    /**
     * Not null exactly while the edit panel is open; isEditing reads this.
     */
    private BookmarkItem editingItem;

    private Toolbar toolbar;
    private TextView toolbarTitle;
    private View selectLayout;
    private TextView selectCountText;
    private TextView selectAllText;
    private View bottomBar;
    private View editButton;
    private View moveButton;
    private View deleteButton;
    private View emptyView;
    private View editLayout;
    private EditText editTitle;
    private EditText editUrl;
    private BookmarkAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bookmark;
    }

    @Override
    protected void onViewCreated(View rootView, LayoutInflater inflater, Bundle savedInstanceState) {
        // On recreation the stack is left as it was, so the same folder stays open.
        if (savedInstanceState == null) {
            // A new bookmark screen starts at the root folder.
            NavStack.reset();
        }
        toolbar = rootView.findViewById(R.id.bookmark_toolbar);
        toolbarTitle = rootView.findViewById(R.id.bookmark_toolbar_title);
        toolbar.setNavigationIcon(R.drawable.ic_back_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        toolbar.inflateMenu(R.menu.bookmark_menu);
        toolbar.setOnMenuItemClickListener(this);

        selectLayout = rootView.findViewById(R.id.bookmark_select_layout);
        selectCountText = rootView.findViewById(R.id.bookmark_select_count);
        selectAllText = rootView.findViewById(R.id.bookmark_select_all);
        rootView.findViewById(R.id.bookmark_select_close).setOnClickListener(this);
        selectAllText.setOnClickListener(this);

        bottomBar = rootView.findViewById(R.id.bookmark_bottom_bar);
        editButton = rootView.findViewById(R.id.bookmark_edit);
        moveButton = rootView.findViewById(R.id.bookmark_move);
        deleteButton = rootView.findViewById(R.id.bookmark_delete);
        editButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        editLayout = rootView.findViewById(R.id.bookmark_edit_layout);
        editTitle = rootView.findViewById(R.id.bookmark_edit_title);
        editUrl = rootView.findViewById(R.id.bookmark_edit_url);
        rootView.findViewById(R.id.bookmark_edit_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.bookmark_edit_save).setOnClickListener(this);

        emptyView = rootView.findViewById(R.id.bookmark_empty);
        RecyclerView recyclerView = rootView.findViewById(R.id.bookmark_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        adapter = new BookmarkAdapter();
        recyclerView.setAdapter(adapter);
        refresh();
    }

    /**
     * Reads the current folder again from the store.
     */
    public void refresh() {
        if (adapter == null) {
            return;
        }
        // The top of the stack is the open folder. The value -1 is the top level, which has no
        // store record, so nothing is looked up for it.
        int folderId = NavStack.folderStack.peek();
        BookmarkItem folder = folderId == -1 ? null : BrowserStore.getInstance().getBookmark(folderId);
        if (folderId != -1 && folder == null) {
            // The open folder is gone (deleted or restored over): back to the root.
            NavStack.reset();
            folderId = -1;
        }
        toolbarTitle.setText(folder == null ? getString(R.string.bm_title) : folder.getTitle());
        items.clear();
        items.addAll(BrowserStore.getInstance().getBookmarks(folderId));
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        // An empty folder has nothing to select, so the select menu item is hidden.
        toolbar.getMenu().findItem(R.id.menu_select).setVisible(!items.isEmpty());
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Ignored while already selecting, so a second call cannot reset the selection. first is null
     * when select mode starts from the menu (nothing ticked) and is the pressed row when it starts
     * from a long press.
     */
    public void enterSelectMode(BookmarkItem first) {
        if (selectMode) {
            return;
        }
        selectMode = true;
        selected.clear();
        if (first != null) {
            selected.add(first);
        }
        // The toolbar is hidden but keeps its space while the select bar and the bottom bar show.
        toolbar.setVisibility(View.INVISIBLE);
        selectLayout.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        updateSelection();
    }

    public void exitSelectMode() {
        if (!selectMode) {
            return;
        }
        selectMode = false;
        selected.clear();
        toolbar.setVisibility(View.VISIBLE);
        selectLayout.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        // Rebinds every row so the check boxes disappear.
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets the header and enables buttons from the count: edit needs exactly one item, move and
     * delete need at least one. Example: 2 of 5 selected leaves edit disabled, move and delete
     * enabled, and the label reads select all; 5 of 5 changes the label to deselect all.
     */
    private void updateSelection() {
        int count = selected.size();
        selectCountText.setText(String.format(getString(R.string.selected_items), count));
        selectAllText.setText(count == items.size() ? R.string.deselect_all : R.string.select_all);
        editButton.setEnabled(count == 1);
        ThemeManager.getInstance().applyEnabledStyle(editButton, count == 1);
        moveButton.setEnabled(count > 0);
        ThemeManager.getInstance().applyEnabledStyle(moveButton, count > 0);
        deleteButton.setEnabled(count > 0);
        ThemeManager.getInstance().applyEnabledStyle(deleteButton, count > 0);
        // Rebinds every row so the check states are redrawn.
        adapter.notifyDataSetChanged();
    }

    /**
     * Matches by id rather than by reference, so a different object with the same id counts as
     * selected.
     */
    private boolean isSelected(BookmarkItem item) {
        for (BookmarkItem s : selected) {
            if (s.getId() == item.getId()) {
                return true;
            }
        }
        return false;
    }

    private void toggle(BookmarkItem item) {
        if (isSelected(item)) {
            // Walks backwards so removing one entry does not shift the next one to be checked.
            // Every entry with that id is removed, duplicates included.
            for (int i = selected.size() - 1; i >= 0; i--) {
                if (selected.get(i).getId() == item.getId()) {
                    selected.remove(i);
                }
            }
        } else {
            selected.add(item);
        }
        updateSelection();
    }

    public boolean isEditing() {
        return editingItem != null;
    }

    /**
     * Fills the edit panel from the item; the item itself changes only on save. The URL field is
     * hidden for folders.
     */
    public void startEditing(BookmarkItem item) {
        editingItem = item;
        editTitle.setText(item.getTitle());
        editUrl.setText(item.getUrl());
        editUrl.setVisibility(item.isFolder() ? View.GONE : View.VISIBLE);
        editLayout.setVisibility(View.VISIBLE);
        editTitle.requestFocus();
    }

    public void exitEditing() {
        if (editingItem == null) {
            return;
        }
        editingItem = null;
        // The keyboard is hidden while the title field is still shown, then the panel goes.
        DialogBuilder.hideKeyboard(editTitle, activity);
        editLayout.setVisibility(View.GONE);
    }

    /**
     * A title is required for every item, a URL only for bookmarks. On failure a toast shows and
     * the panel stays open. Example: a bookmark whose URL is "  " fails, because trim leaves "".
     * On success editingItem is changed in place and written through updateBookmark.
     */
    private void saveEditing() {
        String title = editTitle.getText().toString().trim();
        String url = editUrl.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            ToastUtils.show(activity, R.string.title_invalid);
            return;
        }
        if (!editingItem.isFolder() && TextUtils.isEmpty(url)) {
            ToastUtils.show(activity, R.string.address_invalid);
            return;
        }
        editingItem.setTitle(title);
        if (!editingItem.isFolder()) {
            // The URL is normalised by UrlUtils.formatUrl before it is stored.
            editingItem.setUrl(UrlUtils.formatUrl(url, false));
        }
        BrowserStore.getInstance().updateBookmark(editingItem);
        exitEditing();
        refresh();
    }

    /**
     * Opens the parent of the current folder.
     */
    public void navigateBack() {
        // Pops only while more than one id is on the stack, so the bottom entry is never removed.
        // At that level the call just reloads.
        if (NavStack.folderStack.size() > 1) {
            NavStack.folderStack.pop();
        }
        refresh();
    }

    public void openFolder(BookmarkItem folder) {
        // refresh then reads this new top as the open folder.
        NavStack.folderStack.push(folder.getId());
        refresh();
    }

    /**
     * Called by the folder tree: moves the selected items into the folder.
     */
    public void moveSelectedTo(int folderId) {
        // A copy is passed because exitSelectMode clears selected right after this call.
        BrowserStore.getInstance().moveBookmarks(new ArrayList<>(selected), folderId);
        exitSelectMode();
        refresh();
    }

    private void deleteSelected() {
        // The snapshot is taken now because the dialog confirms later. Changes to the selection in
        // between do not change what gets deleted.
        final List<BookmarkItem> toDelete = new ArrayList<>(selected);
        BookmarkUtils.showDeleteConfirm(activity, new BookmarkUtils.OperationCallback() {
            @Override
            public void onDismiss() {
            }

            @Override
            public void onConfirm() {
                BrowserStore.getInstance().deleteBookmarks(toDelete);
                exitSelectMode();
                refresh();
            }

            @Override
            public void onCancel() {
            }
        }, getString(R.string.bm_delete_confirm));
    }

    /**
     * These ids go to the folder tree as exclusions, so a selected folder, and everything under
     * it, cannot be chosen as the target.
     */
    private int[] selectedIds() {
        int[] ids = new int[selected.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = selected.get(i).getId();
        }
        return ids;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bookmark_select_close) {
            exitSelectMode();
        } else if (id == R.id.bookmark_select_all) {
            // Acts as a toggle: if every row is selected it clears the selection, otherwise it
            // selects all rows. Example: 3 of 5 becomes 5 of 5; 5 of 5 becomes 0.
            boolean all = selected.size() == items.size();
            selected.clear();
            if (!all) {
                selected.addAll(items);
            }
            updateSelection();
        } else if (id == R.id.bookmark_edit) {
            if (selected.size() == 1) {
                // The item is read before exitSelectMode, which clears selected.
                BookmarkItem item = selected.get(0);
                exitSelectMode();
                startEditing(item);
            }
        } else if (id == R.id.bookmark_move) {
            if (!selected.isEmpty()) {
                // The tree marks the open folder with its check.
                FragmentUtils.showFragment((FragmentActivity) activity, getId(),
                        BookmarkFolderTreeFragment.newInstance(false, selectedIds(), NavStack.folderStack.peek()),
                        "BookmarkFolderTreeFragment", R.anim.right_in, R.anim.right_out);
            }
        } else if (id == R.id.bookmark_delete) {
            if (!selected.isEmpty()) {
                deleteSelected();
            }
        } else if (id == R.id.bookmark_edit_cancel) {
            exitEditing();
        } else if (id == R.id.bookmark_edit_save) {
            saveEditing();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_new_folder) {
            // The form starts with the open folder as the new folder's parent.
            FragmentUtils.showFragment((FragmentActivity) activity, getId(),
                    BookmarkNewFolderFragment.newInstance(NavStack.folderStack.peek()),
                    "BookmarkNewFolderFragment", R.anim.right_in, R.anim.right_out);
            return true;
        } else if (item.getItemId() == R.id.menu_select) {
            // From the menu, select mode starts with nothing ticked.
            enterSelectMode(null);
            return true;
        }
        return false;
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        if (toolbar != null) {
            ThemeManager.getInstance().applyToolbarTheme(toolbar);
            // The title is a separate view from the toolbar, so it is coloured on its own.
            toolbarTitle.setTextColor(ThemeManager.getInstance().getTextColor());
        }
    }

    private class BookmarkAdapter extends RecyclerView.Adapter<BookmarkHolder> {

        @NonNull
        @Override
        public BookmarkHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bookmark, parent, false);
            ThemeManager.getInstance().applyTheme(view);
            return new BookmarkHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BookmarkHolder holder, int position) {
            BookmarkItem item = items.get(position);
            holder.item = item;
            holder.title.setText(item.getTitle());
            if (item.isFolder()) {
                holder.url.setVisibility(View.GONE);
                holder.icon.setImageResource(R.drawable.ic_bookmark_folder);
            } else {
                holder.url.setVisibility(View.VISIBLE);
                holder.url.setText(item.getUrl());
                // Bookmarks show a favicon in place of the folder icon.
                FaviconLoader.loadBookmarkIcon(holder.icon, item);
            }
            holder.check.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            // Set to false outside select mode, so a recycled holder does not keep an old tick
            // when select mode is entered again.
            holder.check.setChecked(selectMode && isSelected(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private class BookmarkHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final ImageView icon;
        final TextView title;
        final TextView url;
        final AppCompatCheckBox check;
        BookmarkItem item;

        BookmarkHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.bookmark_item_icon);
            title = view.findViewById(R.id.bookmark_item_title);
            url = view.findViewById(R.id.bookmark_item_url);
            check = view.findViewById(R.id.bookmark_item_check);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps are handled in order: select mode toggles the row, an open edit panel ignores
            // the tap, a folder opens, and anything else loads its URL.
            if (selectMode) {
                toggle(item);
            } else if (isEditing()) {
                return;
            } else if (item.isFolder()) {
                openFolder(item);
            } else {
                BookmarkUtils.openUrl(activity, item.getUrl());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false leaves the long press unconsumed while selecting or editing.
            if (selectMode || isEditing()) {
                return false;
            }
            enterSelectMode(item);
            return true;
        }
    }
}
