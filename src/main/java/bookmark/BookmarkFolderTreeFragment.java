/*
 * Shows every bookmark folder as an indented tree and reports the tapped folder to another
 * fragment, found by its tag. refresh walks the store's flat folder list depth first from the root
 * id -1, filling rows and depths as parallel lists that the adapter reads by position. A tap goes
 * through FolderHolder to choose. In move mode choose hands the id to the bookmark list's
 * moveSelectedTo; in pick mode it hands it to the new-folder form's setParent. Either way the tree
 * then hides. The arguments are read in onViewCreated before the first refresh, because exclude
 * and current decide which rows appear and which one is checked.
 */
package bookmark;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.webviewlib.entity.BookmarkItem;

import java.util.ArrayList;
import java.util.List;

import app.browser.base.ThemeBaseFragment;
import common.DensityUtils;
import helper.FragmentUtils;
import store.BrowserStore;
import theme.ThemeManager;

import privacy.explorer.fast.safe.browser.R;

/**
 * Folder chooser shown over the bookmark list. In move mode a tap moves the selected items of the
 * list; in pick mode (opened by the new-folder form) a tap sets the form's parent folder.
 */
public class BookmarkFolderTreeFragment extends ThemeBaseFragment implements View.OnClickListener {

    /**
     * Argument keys that newInstance writes and onViewCreated reads back.
     */
    private static final String KEY_PICK = "pick";
    private static final String KEY_EXCLUDE = "exclude";
    private static final String KEY_CURRENT = "current";

    /**
     * Set when the new-folder form opens the tree. It picks the toolbar title, hides the
     * new-folder button and decides which fragment choose reports to.
     */
    private boolean pick;
    /**
     * Ids of folders left out of the tree. It can become null if the argument is absent, and
     * isExcluded allows for that.
     */
    private int[] exclude = new int[0];
    /**
     * Id of the folder drawn with a check mark. The value -1 stands for the root row.
     */
    private int current = -1;
    private Toolbar toolbar;
    /**
     * rows and depths stay parallel: entry i of depths is the nesting level of entry i of rows,
     * and it is 0 for the root row.
     */
    private final List<BookmarkItem> rows = new ArrayList<>();
    private final List<Integer> depths = new ArrayList<>();
    private FolderAdapter adapter;

    public static BookmarkFolderTreeFragment newInstance(boolean pick, int[] exclude, int current) {
        BookmarkFolderTreeFragment fragment = new BookmarkFolderTreeFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_PICK, pick);
        args.putIntArray(KEY_EXCLUDE, exclude);
        args.putInt(KEY_CURRENT, current);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bookmark_folder_tree;
    }

    @Override
    protected void onViewCreated(View rootView, LayoutInflater inflater, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            pick = args.getBoolean(KEY_PICK);
            exclude = args.getIntArray(KEY_EXCLUDE);
            // A missing current falls back to -1, so the root row is the one checked.
            current = args.getInt(KEY_CURRENT, -1);
        }
        toolbar = rootView.findViewById(R.id.folder_tree_toolbar);
        toolbar.setTitle(pick ? R.string.bm_save_in : R.string.bm_move_to);
        toolbar.setNavigationIcon(R.drawable.ic_back_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        View newFolder = rootView.findViewById(R.id.folder_tree_new_folder);
        // Only move mode offers a new folder. When the form saves, it refreshes this tree by its
        // tag, so the new folder appears here.
        newFolder.setVisibility(pick ? View.GONE : View.VISIBLE);
        newFolder.setOnClickListener(this);
        RecyclerView recyclerView = rootView.findViewById(R.id.folder_tree_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        adapter = new FolderAdapter();
        recyclerView.setAdapter(adapter);
        refresh();
    }

    /**
     * Rebuilds the tree: the root, then every folder under its parent, indented by depth. The
     * items being moved (and what they contain) are left out.
     */
    public void refresh() {
        // Other fragments call this method. Before onViewCreated there is no adapter, so nothing
        // is built.
        if (adapter == null) {
            return;
        }
        rows.clear();
        depths.clear();
        // A root row with id -1 stands for the top level. Choosing it moves the items, or sets the
        // parent, to the top.
        BookmarkItem root = new BookmarkItem();
        root.setId(-1);
        root.setFolder(true);
        root.setTitle(getString(R.string.bm_title));
        rows.add(root);
        depths.add(0);
        // Top-level folders are those whose parent id is -1. They are placed at depth 1, one step
        // under the root row.
        addChildren(BrowserStore.getInstance().getFolders(), -1, 1);
        adapter.notifyDataSetChanged();
    }

    /**
     * Depth first: each call scans the whole folder list for children of parentId and adds each
     * child just before its own children. An excluded folder is skipped before the recursion, so
     * nothing below it is reached. Example: A (parent -1) and B (parent A) with exclude {A} give
     * only the root row. Each call scans every folder again.
     */
    private void addChildren(List<BookmarkItem> folders, int parentId, int depth) {
        for (BookmarkItem folder : folders) {
            if (folder.getParentId() != parentId || isExcluded(folder.getId())) {
                continue;
            }
            rows.add(folder);
            depths.add(depth);
            addChildren(folders, folder.getId(), depth + 1);
        }
    }

    /**
     * Linear scan of exclude, compared by id.
     */
    private boolean isExcluded(int id) {
        if (exclude != null) {
            for (int e : exclude) {
                if (e == id) {
                    return true;
                }
            }
        }
        return false;
    }

    private void choose(BookmarkItem folder) {
        FragmentActivity host = (FragmentActivity) activity;
        if (pick) {
            // Pick mode finds the form by the tag it was shown under. If no such fragment is
            // found, the tap only closes the tree.
            Fragment form = host.getSupportFragmentManager().findFragmentByTag("BookmarkNewFolderFragment");
            if (form instanceof BookmarkNewFolderFragment) {
                ((BookmarkNewFolderFragment) form).setParent(folder.getId());
            }
        } else {
            Fragment list = host.getSupportFragmentManager().findFragmentByTag(BookmarkFragment.TAG);
            if (list instanceof BookmarkFragment) {
                ((BookmarkFragment) list).moveSelectedTo(folder.getId());
            }
        }
        // The tree hides after every choice, including the root row.
        FragmentUtils.hideFragment(host, this, R.anim.right_in, R.anim.right_out);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.folder_tree_new_folder) {
            // The form opens in this fragment's container, with the checked folder preset as its
            // parent.
            FragmentUtils.showFragment((FragmentActivity) activity, getId(),
                    BookmarkNewFolderFragment.newInstance(current),
                    "BookmarkNewFolderFragment", R.anim.right_in, R.anim.right_out);
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        if (toolbar != null) {
            ThemeManager.getInstance().applyToolbarTheme(toolbar);
        }
    }

    private class FolderAdapter extends RecyclerView.Adapter<FolderHolder> {

        @NonNull
        @Override
        public FolderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bookmark_folder, parent, false);
            ThemeManager.getInstance().applyTheme(view);
            return new FolderHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FolderHolder holder, int position) {
            BookmarkItem folder = rows.get(position);
            holder.folder = folder;
            holder.title.setText(folder.getTitle());
            // The start indent grows by 20dp per level from 16dp: root 16dp, depth 1 36dp, depth 3
            // 76dp. Top, end and bottom padding are kept as they were.
            holder.itemView.setPaddingRelative(DensityUtils.dpToPx(activity, 16 + 20 * depths.get(position)),
                    holder.itemView.getPaddingTop(), holder.itemView.getPaddingEnd(), holder.itemView.getPaddingBottom());
            // INVISIBLE keeps the check's space, so titles line up whether or not a row is
            // checked.
            holder.check.setVisibility(folder.getId() == current ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    private class FolderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final ImageView check;
        /**
         * Reset on every bind, so a recycled holder reports the row it currently shows.
         */
        BookmarkItem folder;

        FolderHolder(View view) {
            super(view);
            title = view.findViewById(R.id.folder_item_title);
            check = view.findViewById(R.id.folder_item_check);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            choose(folder);
        }
    }
}
