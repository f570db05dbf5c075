/*
 * Collects a folder name and a parent folder id, then adds the folder to BrowserStore under that
 * parent. parentId comes from saved state or the arguments. The folder tree can replace it through
 * setParent, and updateParent checks it against the store, falling back to the top level (-1) when
 * the folder is gone. After saving, the bookmark list and folder tree found by tag are refreshed
 * so the new folder shows, and the form hides itself.
 */
package bookmark;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.webviewlib.entity.BookmarkItem;

import app.browser.base.ThemeBaseFragment;
import common.TextUtil;
import common.ToastUtils;
import helper.FragmentUtils;
import store.BrowserStore;
import theme.ThemeManager;
import util.DialogBuilder;

import privacy.explorer.fast.safe.browser.R;

/**
 * Form for a new bookmark folder: a name and the folder it goes in (chosen in a folder tree
 * opened over this form).
 */
public class BookmarkNewFolderFragment extends ThemeBaseFragment implements View.OnClickListener {

    /**
     * Used for both the arguments and the saved state.
     */
    private static final String KEY_PARENT = "parent";

    /**
     * The value -1 means the new folder goes at the top level.
     */
    private int parentId = -1;
    private Toolbar toolbar;
    private EditText nameInput;
    private TextView parentText;

    public static BookmarkNewFolderFragment newInstance(int parentId) {
        BookmarkNewFolderFragment fragment = new BookmarkNewFolderFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_PARENT, parentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bookmark_new_folder;
    }

    @Override
    protected void onViewCreated(View rootView, LayoutInflater inflater, Bundle savedInstanceState) {
        // Saved state wins over the arguments, so a parent picked in the tree survives recreation.
        // The arguments only hold the starting parent.
        if (savedInstanceState != null) {
            parentId = savedInstanceState.getInt(KEY_PARENT, -1);
        } else if (getArguments() != null) {
            parentId = getArguments().getInt(KEY_PARENT, -1);
        }
        toolbar = rootView.findViewById(R.id.new_folder_toolbar);
        toolbar.setTitle(R.string.bm_new_folder);
        toolbar.setNavigationIcon(R.drawable.ic_back_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        nameInput = rootView.findViewById(R.id.new_folder_name);
        parentText = rootView.findViewById(R.id.new_folder_parent);
        rootView.findViewById(R.id.new_folder_location).setOnClickListener(this);
        rootView.findViewById(R.id.new_folder_save).setOnClickListener(this);
        updateParent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written here so onViewCreated can read it back after recreation.
        outState.putInt(KEY_PARENT, parentId);
    }

    /**
     * Called by the folder tree with the chosen folder.
     */
    public void setParent(int folderId) {
        parentId = folderId;
        updateParent();
    }

    /**
     * Turns the id into a label. The value -1, or an id with no store record, shows the root
     * title, and an unknown id is reset to -1 so the id save uses matches the label shown.
     */
    private void updateParent() {
        BookmarkItem folder = parentId == -1 ? null : BrowserStore.getInstance().getBookmark(parentId);
        if (folder == null) {
            parentId = -1;
        }
        parentText.setText(folder == null ? getString(R.string.bm_title) : folder.getTitle());
    }

    private void save() {
        // An empty name shows a toast and adds nothing, and the form stays open.
        String name = TextUtil.getText(nameInput);
        if (TextUtils.isEmpty(name)) {
            ToastUtils.show(activity, R.string.bm_folder_name_invalid);
            return;
        }
        BookmarkItem folder = new BookmarkItem();
        folder.setTitle(name);
        folder.setFolder(true);
        folder.setParentId(parentId);
        BrowserStore.getInstance().addBookmark(folder);
        // The keyboard is hidden before the form goes away.
        DialogBuilder.hideKeyboard(nameInput, activity);

        FragmentActivity host = (FragmentActivity) activity;
        // Both lookups are by tag. A fragment that is not found is skipped.
        Fragment list = host.getSupportFragmentManager().findFragmentByTag(BookmarkFragment.TAG);
        if (list instanceof BookmarkFragment) {
            ((BookmarkFragment) list).refresh();
        }
        Fragment tree = host.getSupportFragmentManager().findFragmentByTag("BookmarkFolderTreeFragment");
        if (tree instanceof BookmarkFolderTreeFragment) {
            ((BookmarkFolderTreeFragment) tree).refresh();
        }
        FragmentUtils.hideFragment(host, this, R.anim.right_in, R.anim.right_out);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.new_folder_location) {
            // Opens the tree in pick mode with nothing excluded and the current parent checked.
            FragmentUtils.showFragment((FragmentActivity) activity, getId(),
                    BookmarkFolderTreeFragment.newInstance(true, new int[0], parentId),
                    "BookmarkFolderTreeFragmentBookmarkNewFolderFragment", R.anim.right_in, R.anim.right_out);
        } else if (id == R.id.new_folder_save) {
            save();
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        if (toolbar != null) {
            ThemeManager.getInstance().applyToolbarTheme(toolbar);
        }
    }
}
