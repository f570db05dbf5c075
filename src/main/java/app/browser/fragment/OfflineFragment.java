/*
 * Shows the offline files from OfflineManager in a RecyclerView, ordered by a sort key stored in
 * AppPrefs, and lets the user open, share, copy, rename or delete them. This can be done one file
 * at a time through a per-row popup, or in bulk through a select mode. selectedFiles is the single
 * selection list shared with OfflineAdapter. enterSelectMode and exitSelectMode switch the
 * toolbar, bottom bar and adapter together, and updateSelectionCount and updateSelectAllState must
 * follow any change to the selection to keep the count, buttons and select-all toggle in step.
 * Opening a file leaves the screen by posting an EventBus event, and every list reload also
 * refreshes OfflineSearchController.
 */
package app.browser.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.browser.adapter.OfflineAdapter;
import dialog.AlertDialogHelper;
import app.browser.base.ThemeBaseFragment;
import org.greenrobot.eventbus.EventBus;
import event.MessageEvent;
import app.browser.event.OpenIncognitoTabEvent;
import app.browser.event.OpenNewTabEvent;
import app.browser.helper.CacheStore;
import common.ClipboardHelper;
import holder.OfflineFileHolder;
import callback.ItemListener;
import offline.OfflineManager;
import app.dialog.ScrollBarModeDialog;
import theme.ThemeManager;
import app.browser.ui.OfflineSearchController;
import app.browser.util.AppPrefs;
import app.browser.util.BookmarkUtils;
import app.browser.util.BrowserUtils;
import common.DensityUtils;
import common.ToastUtils;
import app.dialog.HomeItemMenuPopup;

import privacy.explorer.fast.safe.browser.R;

/**
 * 离线页面
 */
public class OfflineFragment extends ThemeBaseFragment implements View.OnClickListener, Toolbar.OnMenuItemClickListener, ItemListener {

    private AppCompatImageView selectAllIcon;
    private TextView selectAllText;
    private TextView selectCountText;
    private Toolbar toolbar;
    /**
     * Key under which the selected files are kept in CacheStore across a state save, because the
     * File list itself is not written into the Bundle.
     */
    private final String selectFileKey = "KEY_SELECT_FILE"; //选择离线文件标记
    /**
     * Bundle key for the boolean select-mode flag, read back in onViewCreated.
     */
    private final String checkModuleKey = "KEY_CHECK_MODULE"; //选择模式
    /**
     * Selection list handed to the adapter through setSelectedFiles; being final, it is only
     * cleared and refilled, so the adapter and this fragment keep working on the same list.
     */
    private final ArrayList<File> selectedFiles = new ArrayList<>();

    private LinearLayout selectLayout;
    private ImageView selectCloseButton;

    /**
     * True between enterSelectMode and exitSelectMode; both methods check it, so calling either
     * one twice in a row changes nothing the second time.
     */
    private boolean selectMode;
    /**
     * Result of updateSelectAllState: true when the selection size equals the adapter item count,
     * which decides whether the select-all button clears or fills the selection.
     */
    private boolean checkAll;
    private View emptyView;
    private View bottomBar;
    private OfflineAdapter adapter;
    private View moreButton;
    private OfflineSearchController searchController;
    private View renameButton;
    private View deleteButton;
    private TextView toolbarTitle;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_offline_style_a;
    }

    @Override
    protected void onViewCreated(View rootView, LayoutInflater inflater, Bundle savedInstanceState) {
        // The views do not exist yet, so the restored mode is only remembered here and applied
        // after the list has been loaded.
        boolean restoreSelectMode = false;
        if (savedInstanceState != null) {
            // The selection comes back from CacheStore rather than from savedInstanceState; a null
            // result leaves the selection empty.
            List<?> list = (List<?>) CacheStore.get(selectFileKey, true);
            if (list != null) {
                selectedFiles.addAll((List<File>) list);
            }
            restoreSelectMode = savedInstanceState.getBoolean(checkModuleKey, false);
        }
        selectLayout = rootView.findViewById(R.id.select_layout);
        selectCloseButton = rootView.findViewById(R.id.select_close);
        selectCloseButton.setOnClickListener(this);

        selectCountText = rootView.findViewById(R.id.select_count);
        rootView.findViewById(R.id.select_all).setOnClickListener(this);
        selectAllIcon = rootView.findViewById(R.id.select_all_icon);
        selectAllText = rootView.findViewById(R.id.select_all_text);

        toolbar = rootView.findViewById(R.id.bm_offline_toolbar);
        toolbarTitle = rootView.findViewById(R.id.tool_bar_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed(); // 点击返回时，应该从父activity返回
            }
        });
        toolbar.inflateMenu(R.menu.offline_web_style_a_menu);
        toolbar.setOnMenuItemClickListener(this);

        RecyclerView recyclerView = rootView.findViewById(R.id.offline_recycler);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new OfflineAdapter(activity);
        // selectMode is still false at this point, even on a restore, so the adapter starts
        // unselectable until enterSelectMode below switches it.
        adapter.setSelectable(selectMode);
        adapter.setSelectedFiles(selectedFiles);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        bottomBar = rootView.findViewById(R.id.bottom_bar_layout);
        renameButton = rootView.findViewById(R.id.rename);
        renameButton.setOnClickListener(this);
        rootView.findViewById(R.id.share).setOnClickListener(this);
        deleteButton = rootView.findViewById(R.id.delete);
        deleteButton.setOnClickListener(this);
        moreButton = rootView.findViewById(R.id.more);
        moreButton.setOnClickListener(this);

        emptyView = rootView.findViewById(R.id.offline_empty);
        // The search controller has to exist before applySort, which calls refreshFromHost on it.
        searchController = new OfflineSearchController(this, rootView);
        searchController.clearSearchInput();

        // The sorted files are loaded first, so the select-all comparison and the empty-view test
        // below see the real item count.
        applySort();
        if (restoreSelectMode) {
            // Passing false keeps rename and delete visible; updateSelectionCount then enables
            // them according to the restored selection.
            enterSelectMode(false);
            updateSelectionCount();
        }
        // Runs last because it calls exitSelectMode when there are no files, which also drops any
        // restored selection.
        updateEmptyView();
    }

    public void closeActivity() {
        activity.finish();
    }

    /**
     * Reloads the whole list from OfflineManager in the order named by the stored key, or "date"
     * when none is stored, then redraws it and lets the search controller re-filter. Rename,
     * single delete and sort changes all come back through here.
     */
    private void applySort() {
        String sortName = AppPrefs.getInstance().getString("prisario_offline_web_sort_by", "date");
        adapter.setFiles(OfflineManager.getInstance().getSortedFiles(sortName));
        refreshAdapter();
        searchController.refreshFromHost();
    }

    public OfflineAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, View v, int p) {
        // Only file rows react; taps on any other holder type are ignored.
        if (holder instanceof OfflineFileHolder) {
            OfflineFileHolder fileHolder = (OfflineFileHolder) holder;
            // The row overflow button opens its popup in either mode and returns before the select
            // or open handling below.
            if (v.getId() == R.id.item_menu_more) {
                HomeItemMenuPopup menuPopup = new HomeItemMenuPopup(activity, new int[]{
                        R.string.open_in_new_tab,
                        R.string.open_in_incognito_tab,
                        R.string.copy_link,
                        R.string.rename,
                        R.string.ac_share,
                        R.string.delete}, true);
                menuPopup.setOnDismissListener(new HomeItemMenuPopup.DismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });
                menuPopup.setItemListener(new HomeItemMenuPopup.ItemSelectListener() {
                    @Override
                    public void onItemSelected(int position) {
                        // Positions follow the string array above: 0 new tab, 1 incognito tab, 2
                        // copy link, 3 rename, 4 share, 5 delete.
                        switch (position) {
                            case 0: { // 新标签页打开
                                EventBus.getDefault().post(new OpenNewTabEvent(Uri.fromFile(fileHolder.file).toString()));
                                // Opening in a tab from the row popup finishes the hosting
                                // activity instead of going back.
                                closeActivity();
                            }
                            break;
                            case 1: { // 无痕模式打开
                                EventBus.getDefault().post(new OpenIncognitoTabEvent(Uri.fromFile(fileHolder.file).toString()));
                                closeActivity();
                            }
                            break;
                            case 2: {
                                ClipboardHelper.copyToClipboard(activity, Uri.fromFile(fileHolder.file).toString());
                                ToastUtils.show(activity, R.string.menu_copy_succeed);
                                // exitSelectMode does nothing here when the popup was opened
                                // outside select mode.
                                exitSelectMode();
                                break;
                            }
                            case 3: { // 重命名
                                BookmarkUtils.showRenameDialog(activity, fileHolder.file, new BookmarkUtils.OperationCallback() {
                                    @Override
                                    public void onDismiss() {

                                    }

                                    @Override
                                    public void onConfirm() {
                                        // A rename changes the file name and possibly its sort
                                        // position, so the list is re-read and re-sorted rather
                                        // than patched.
                                        applySort();
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                                break;
                            }
                            case 4: { // 分享
                                shareFile(fileHolder.file);
                                break;
                            }
                            case 5: {
                                BookmarkUtils.showDeleteConfirm(activity, new BookmarkUtils.OperationCallback() {
                                    @Override
                                    public void onDismiss() {

                                    }

                                    @Override
                                    public void onConfirm() {
                                        // The list is reloaded only when File.delete reports
                                        // success; a failed delete leaves the screen as it was,
                                        // with no message.
                                        if (fileHolder.file.delete()) {
                                            applySort();
                                        }
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                }, getString(R.string.confirm_file_delete));
                                break;
                            }
                        }
                    }
                });
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                // The popup is anchored at the row's on-screen y position, so it appears beside
                // the tapped item.
                menuPopup.showAt(v, Gravity.TOP | Gravity.END, 0, location[1]);
                return;
            }
            if (selectMode) {
                // In select mode a tap toggles the row instead of opening the file.
                toggleItemSelection(fileHolder);
            } else {
                try {
                    // 通知打开该离线文件
                    MessageEvent event = new MessageEvent();
                    // The file URI is posted with event code 105, and the screen is then left with
                    // a back press.
                    event.set(Uri.fromFile(fileHolder.file).toString(), 105);
                    EventBus.getDefault().post(event);
                    activity.onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while posting shows a failure toast and keeps the screen open.
                    ToastUtils.show(activity, R.string.open_failed);
                }
            }
        }
    }

    /**
     * A long press outside select mode adds the row to the selection before entering select mode,
     * so refreshAdapter inside enterSelectMode already draws it as checked. In select mode it just
     * toggles the row. The method always returns true, which consumes the gesture.
     */
    @Override
    public boolean onItemLongClick(RecyclerView.ViewHolder holder, View v, int p) {
        if (holder instanceof OfflineFileHolder) {
            OfflineFileHolder fileHolder = (OfflineFileHolder) holder;
            if (selectMode) {
                toggleItemSelection(fileHolder);
            } else {
                selectedFiles.add(fileHolder.file);
                enterSelectMode(false);
                updateSelectionCount();
            }
        }
        return true;
    }

    @Override
    public boolean onItemTouch(RecyclerView.ViewHolder holder, View v, int p, MotionEvent event) {
        return false;
    }

    /**
     * Pushes the current mode and selection into the adapter and redraws every row; the null check
     * covers calls made before onViewCreated has built the adapter.
     */
    private void refreshAdapter() {
        if (adapter != null) {
            adapter.setSelectable(selectMode);
            adapter.setSelectedFiles(selectedFiles);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only the mode flag goes into the Bundle; the selection list is put in CacheStore under
     * selectFileKey, and onViewCreated reads it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        CacheStore.put(selectFileKey, selectedFiles);
        outState.putBoolean(checkModuleKey, selectMode);
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        ThemeManager.getInstance().applyToolbarTheme(toolbar);
        toolbarTitle.setTextColor(ThemeManager.getInstance().getTextColor());
        MenuItem menuItem = toolbar.getMenu().findItem(R.id.menu_search);
        // The search icon is rebuilt from its vector resource on every theme change and tinted
        // with the theme icon colour; if the drawable cannot be created, the previous icon stays.
        VectorDrawableCompat drawable = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_search_24dp, activity.getTheme());
        if (drawable != null) {
            drawable.setColorFilter(new LightingColorFilter(ThemeManager.getInstance().getIconColor(), 1));
            menuItem.setIcon(drawable);
        }
        searchController.updateBackground();
    }

    /**
     * Does nothing unless select mode is on. It restores the back icon, title and toolbar theme,
     * hides the selection and bottom bars, empties the selection and redraws, and if a search is
     * open, asks the controller to show its empty state again.
     */
    public void exitSelectMode() {
        if (selectMode) {
            selectMode = false;
            selectLayout.setVisibility(View.GONE);
            toolbar.setNavigationIcon(R.drawable.ic_back_24dp);
            toolbarTitle.setText(R.string.offline_page);
            ThemeManager.getInstance().applyToolbarTheme(toolbar);
            updateMenuVisibility();
            bottomBar.setVisibility(View.GONE);
            // The selection is cleared before updateSelectAllState, so the select-all toggle is
            // recomputed for an empty selection.
            selectedFiles.clear();
            updateSelectAllState();
            refreshAdapter();
            if (isSearchOpen()) {
                showSearchEmptyView();
            }
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.select_close) {
            exitSelectMode();
        } else if (id == R.id.select_all) {
            // Select-all toggles. When checkAll is false, the selection is refilled with every
            // adapter file; when it is true, the selection stays empty. Example: with 3 files and
            // 1 selected, checkAll is false, so all 3 become selected and checkAll turns true; a
            // second tap clears them.
            selectedFiles.clear();
            if (!checkAll) {
                selectedFiles.addAll(adapter.getFiles());
            }
            updateSelectionCount();
            updateSelectAllState();
            refreshAdapter();
            updateMenuVisibility();
        } else if (id == R.id.rename) {
            // Rename acts only on exactly one selected file; updateSelectionCount also disables
            // the button in every other case.
            if (selectedFiles.size() == 1) {
                BookmarkUtils.showRenameDialog(activity, selectedFiles.get(0), new BookmarkUtils.OperationCallback() {
                    @Override
                    public void onDismiss() {
                    }

                    @Override
                    public void onConfirm() {
                        // Select mode is left before the reload, so the refreshed list is drawn
                        // without checkboxes.
                        exitSelectMode();
                        applySort();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        } else if (id == R.id.share) {
            // An empty selection shows a toast instead of launching the share chooser.
            if (selectedFiles.size() == 0) {
                ToastUtils.show(activity, R.string.select_empty);
            } else {
                shareFiles(selectedFiles);
            }

        } else if (id == R.id.delete) {
            if (selectedFiles.isEmpty()) {
                ToastUtils.show(activity, R.string.select_empty);
                return;
            }
            AlertDialogHelper.CustomAlertDialogParams dialogParams = BrowserUtils.createThemedDialog(activity);
            dialogParams.title = activity.getString(R.string.delete);
            dialogParams.message = activity.getString(R.string.delete_download_tip);
            dialogParams.negativeText = activity.getString(R.string.cancel);
            dialogParams.positiveText = activity.getString(R.string.confirm);
            dialogParams.positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // selectedFiles feeds both the delete and the list removal before
                    // exitSelectMode clears it; calling exitSelectMode earlier would leave nothing
                    // to delete.
                    OfflineManager.getInstance().deleteFiles(selectedFiles);
                    // The files are removed from the list returned by adapter.getFiles() instead
                    // of reloading through applySort.
                    adapter.getFiles().removeAll(selectedFiles);
                    exitSelectMode();
                    // Called after the removal, so the empty view appears when the last file has
                    // been deleted.
                    updateEmptyView();
                    dialog.dismiss();
                }
            };
            AlertDialogHelper.show(activity, dialogParams);
        } else if (id == R.id.more) {
            // The bottom-bar overflow offers only the two open actions and copy, and only when
            // exactly one file is selected.
            if (selectedFiles.size() == 1) {
                HomeItemMenuPopup menuPopup = new HomeItemMenuPopup(activity, new int[]{
                        R.string.open_in_new_tab,
                        R.string.open_in_incognito_tab,
                        R.string.copy_link}, true);
                menuPopup.setOnDismissListener(new HomeItemMenuPopup.DismissListener() {
                    @Override
                    public void onDismiss() {

                    }
                });
                menuPopup.setItemListener(new HomeItemMenuPopup.ItemSelectListener() {
                    @Override
                    public void onItemSelected(int position) {
                        switch (position) {
                            case 0: { // 新标签页打开
                                // From this popup the open actions post their event without
                                // closing the activity or leaving select mode.
                                EventBus.getDefault().post(new OpenNewTabEvent(Uri.fromFile(selectedFiles.get(0)).toString()));
                                break;
                            }
                            case 1: {
                                EventBus.getDefault().post(new OpenIncognitoTabEvent(Uri.fromFile(selectedFiles.get(0)).toString()));
                                break;
                            }
                            case 2: {
                                ClipboardHelper.copyToClipboard(activity, Uri.fromFile(selectedFiles.get(0)).toString());
                                ToastUtils.show(activity, R.string.menu_copy_succeed);
                                exitSelectMode();
                                break;
                            }
                        }
                    }
                });
                int[] location = new int[2];
                bottomBar.getLocationOnScreen(location);
                // The y offset is the bottom bar's top minus three menu item heights, one per
                // entry, and a further 19 pixels.
                menuPopup.showAt(v, Gravity.TOP | Gravity.END, 0, location[1] - getResources().getDimensionPixelSize(R.dimen.main_menu_item_height) * 3 - 19);

            }
        }
    }

    public void hideSearchInput() {
        if (searchController != null) {
            searchController.hideSearchInput();
        }
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The item count is read once here; both edit and sort depend on it.
        int size = adapter.getItemCount();
        int id = item.getItemId();
        if (id == R.id.menu_search) {
            startSearch();
        } else if (id == R.id.menu_edit) { // 编辑
            // Edit does nothing on an empty list. With exactly one file, that file is preselected
            // so rename and delete work at once; with more files, select mode starts with nothing
            // selected.
            if (size == 0) {
                return false;
            }
            if (size == 1) {
                selectedFiles.addAll(adapter.getFiles());
            }
            enterSelectMode(false);
            updateSelectionCount();
        } else if (id == R.id.menu_sort_by) { // 排序
            // Sorting an empty list is skipped, but the click is still reported as handled.
            if (size <= 0) {
                return true;
            }

            // The stored key is turned into a dialog index so the current order shows as selected.
            int sortType = sortTypeFromPref("prisario_offline_web_sort_by");
            int[] sortNames = {R.string.name, R.string.size, R.string.download_sort_most_recent};
            ScrollBarModeDialog dialog = new ScrollBarModeDialog(activity, sortNames, true);
            dialog.setSelected(sortType);
            dialog.setListener(new ScrollBarModeDialog.OnModeSelectedListener() {
                @Override
                public void onModeSelected(int type) {
                    // Maps the dialog index to a stored key: 0 "fileName", 1 "totalSize", 2
                    // "date". Any other index keeps the stored key but still reloads the list.
                    if (type == 0) {
                        AppPrefs.getInstance().putString("prisario_offline_web_sort_by", "fileName");
                    } else if (type == 1) {
                        AppPrefs.getInstance().putString("prisario_offline_web_sort_by", "totalSize");
                    } else if (type == 2) {
                        AppPrefs.getInstance().putString("prisario_offline_web_sort_by", "date");
                    }
                    applySort();
                }
            });
            dialog.showAt(toolbar);
        }

        // Search, edit and a non-empty sort all end here and return false.
        return false;
    }

    /**
     * Reverse of the dialog mapping: "fileName" gives 0, "totalSize" 1, "date" 2 and "type" 3; a
     * missing or unknown value falls back to 2, the date entry.
     */
    private int sortTypeFromPref(String prefKey) {
        String sortType = AppPrefs.getInstance().getString(prefKey, "date");
        if ("date".equals(sortType)) {
            return 2;
        } else if ("fileName".equals(sortType)) {
            return 0;
        } else if ("totalSize".equals(sortType)) {
            return 1;
        } else if ("type".equals(sortType)) {
            return 3;
        }
        return 2;
    }

    public boolean isSearchOpen() {
        return searchController != null && searchController.isSearchOpen();
    }

    public void showSearchEmptyView() {
        if (searchController != null) {
            searchController.showEmptyView();
        }
    }

    /**
     * Closes any search first, so the empty view reflects the whole list and is shown only when
     * the adapter has zero items.
     */
    public void refreshEmptyState() {
        if (searchController != null) {
            searchController.closeSearch();
        }
        updateMenuVisibility();
        emptyView.setVisibility(adapter != null && adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    public void closeSearch() {
        if (searchController != null) {
            searchController.closeSearch();
        }
    }

    public void startSearch() {
        // Select mode is left before the search opens, so the two never run together.
        if (selectMode) {
            exitSelectMode();
        }
        if (searchController != null) {
            searchController.openSearch();
        }
    }

    /**
     * Does nothing when select mode is already on. When the parameter is true, both rename and
     * delete are hidden; every call in this class passes false.
     */
    private void enterSelectMode(boolean blockRename) {
        if (!selectMode) {
            selectMode = true;
            selectLayout.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            // The navigation icon and title are cleared while selecting; exitSelectMode restores
            // them.
            toolbar.setNavigationIcon(null);
            toolbarTitle.setText(null);
            updateMenuVisibility();
            renameButton.setVisibility(blockRename ? View.GONE : View.VISIBLE);
            deleteButton.setVisibility(blockRename ? View.GONE : View.VISIBLE);
            updateSelectAllState();
            refreshAdapter();
            // An open search keeps its state, but its input is hidden while selecting.
            if (isSearchOpen()) {
                hideSearchInput();
            }
        }
    }

    /**
     * Sets the count text and enables rename only for exactly one file, and share and delete for
     * one or more. Example: with 2 files selected, rename is disabled while share and delete are
     * enabled.
     */
    private void updateSelectionCount() {
        int count = selectedFiles.size();
        selectCountText.setText(count != 0 ? String.format(getString(R.string.selected_items), count) : String.format(getString(R.string.selected_items), 0));
        renameButton.setEnabled(count == 1);
        ThemeManager.getInstance().applyEnabledStyle(renameButton, count == 1);
        rootView.findViewById(R.id.share).setEnabled(count > 0);
        ThemeManager.getInstance().applyEnabledStyle(rootView.findViewById(R.id.share), count > 0);
        deleteButton.setEnabled(count > 0);
        ThemeManager.getInstance().applyEnabledStyle(deleteButton, count > 0);
    }

    /**
     * Only sizes are compared, so an empty list with nothing selected also counts as all selected
     * and shows the deselect-all state.
     */
    private void updateSelectAllState() {
        checkAll = selectedFiles.size() == adapter.getItemCount();
        selectAllIcon.setImageResource(checkAll ? R.drawable.ic_deselect_all : R.drawable.ic_select_all);
        selectAllText.setText(checkAll ? R.string.deselect_all : R.string.select_all);
    }

    /**
     * Search, edit and sort are hidden in select mode; outside it they are shown only when there
     * are items. The appwall_space view is hidden only when the list has items and select mode is
     * off.
     */
    private void updateMenuVisibility() {
        if (isSelectMode()) {
            toolbar.getMenu().findItem(R.id.menu_search).setVisible(false);
            toolbar.getMenu().findItem(R.id.menu_edit).setVisible(false);
            toolbar.getMenu().findItem(R.id.menu_sort_by).setVisible(false);
        } else {
            toolbar.getMenu().findItem(R.id.menu_search).setVisible(adapter.getItemCount() != 0);
            toolbar.getMenu().findItem(R.id.menu_edit).setVisible(adapter.getItemCount() != 0);
            toolbar.getMenu().findItem(R.id.menu_sort_by).setVisible(adapter.getItemCount() != 0);
        }
        rootView.findViewById(R.id.appwall_space).setVisibility(adapter.getItemCount() != 0 && !isSelectMode() ? View.GONE : View.VISIBLE);
    }

    private void shareFiles(List<File> files) {
        try {
            ArrayList<Uri> uris = new ArrayList<>(files.size());
            for (File file : files) {
                Uri data;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    data = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authorities), file);
                } else {
                    data = Uri.fromFile(file);
                }
                uris.add(data);
            }
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("*/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivityForResult(intent, 1000);
        } catch (Exception ignored) {
        }
    }

    /**
     * Wraps a single file in a list, so the row popup shares through the same path as bulk
     * sharing.
     */
    private void shareFile(File file) {
        List<File> files = new ArrayList<>();
        files.add(file);
        shareFiles(files);
        files.clear();
    }

    private void toggleItemSelection(OfflineFileHolder holder) {
        boolean isChecked = !holder.checkBox.isChecked();
        holder.checkBox.setChecked(isChecked);
        if (isChecked) {
            selectedFiles.add(holder.file);
        } else {
            selectedFiles.remove(holder.file);
        }
        updateSelectionCount();
        updateSelectAllState();
    }

    /**
     * Only the share request code ends select mode; the result code is not checked, so a cancelled
     * share also ends it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            exitSelectMode();
        }
    }

    /**
     * The empty view stays hidden while a search is open, because the search controller shows its
     * own empty state. Having no items also forces select mode off.
     */
    private void updateEmptyView() {
        updateMenuVisibility();
        emptyView.setVisibility(isSearchOpen() || adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        if (adapter.getItemCount() <= 0) {
            exitSelectMode();
        }
    }
}
