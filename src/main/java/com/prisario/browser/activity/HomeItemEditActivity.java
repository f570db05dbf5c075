/*
 * Shows the saved home page items in a list where the user can reorder them with a drag handle,
 * edit a title and address in a dialog, or delete one after confirming. The list is read from
 * BrowserDatabase on a BackgroundTask and handed to the adapter through TaskScheduler. The
 * reorder, edit and delete paths change the adapter's own list in place and write the change to
 * the database. Each of them also sets RESULT_OK so the caller can tell the items changed.
 * Deleting the last item closes the screen.
 */
package com.prisario.browser.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dialog.AlertDialogHelper;

import app.browser.adapter.HomeAdapter;

import app.browser.util.BrowserUtils;
import app.browser.util.IconUtils;
import app.browser.util.ItemTouchAdapter;
import app.browser.util.ItemTouchCallback;

import browser.database.BrowserDatabase;

import com.prisario.browser.activity.base.WebBaseActivity;

import common.ConfirmDialogs;

import image.cache.FaviconLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.load.engine.GlideException;

import model.HomeItem;

import privacy.explorer.fast.safe.browser.R;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.request.target.Target;

import theme.ThemeManager;

import task.BackgroundTask;
import common.TextUtil;

import util.DialogBuilder;
import util.TaskScheduler;
import common.ToastUtils;
import common.ViewUtil;

public class HomeItemEditActivity extends WebBaseActivity {

    /**
     * Created and attached in initView. Every row's drag handle calls startDrag on it, so it is
     * set before loadHomeItems can fill any rows.
     */
    private ItemTouchHelper itemTouchHelper;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private ItemAdapter adapter;

    /**
     * Hands a list loaded off the background task to the adapter by posting through TaskScheduler.
     * The adapter is checked for null at the moment the post runs, not when it is queued.
     */
    private void updateAdapterItems(List<HomeItem> items) {
        TaskScheduler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) adapter.setItems(items);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_home_item_edit;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ConfirmDialogs.setEnabled(true);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        recyclerView = findViewById(R.id.recycler_view);
        // The list's size does not depend on row content.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new ItemAdapter(getLayoutInflater());
        recyclerView.setAdapter(adapter);
        // Long-press dragging is turned off, so a drag starts only from the handle's touch
        // listener in ItemViewHolder.onTouch.
        ItemTouchCallback callback = new ItemTouchCallback(null, false);
        callback.setLongPressDragEnabled(false);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // Runs last, after the adapter and touch helper exist, so the posted update always finds
        // an adapter to fill.
        loadHomeItems();

    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        ThemeManager.getInstance().applyToolbarTheme(toolbar);
    }

    /**
     * Reads the home pages on a BackgroundTask and passes them to updateAdapterItems. Until that
     * lands, the adapter shows its initial empty list.
     */
    public void loadHomeItems() {
        BackgroundTask.execute(new Runnable() {
            @Override
            public void run() {
                List<HomeItem> items = BrowserDatabase.getInstance().getHomePages();
                updateAdapterItems(items);
            }
        });
    }

    /**
     * Owns the list every row reads from. It starts as an empty ArrayList and is then replaced by
     * the database list in setItems. getItems returns that same list, not a copy, so a delete can
     * remove from it directly.
     */
    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> implements ItemTouchAdapter {

        private final LayoutInflater inflater;
        private List<HomeItem> items;

        ItemAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            items = new ArrayList<>();
        }

        /**
         * Swaps the two entries and renumbers all of them. For example, with A, B, C, moving 0 to
         * 1 gives B, A, C with positions 0, 1, 2. Both indexes must be from 0 to count minus one;
         * otherwise nothing changes, yet true is still returned.
         */
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            if (items != null && fromPosition < getItemCount() && toPosition < getItemCount()) {
                if (fromPosition > -1 && toPosition > -1) {
                    Collections.swap(items, fromPosition, toPosition);
                    notifyItemMoved(fromPosition, toPosition);
                    // Each item's stored position is reset to its index, so the saved order
                    // matches the order on screen.
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).setPosition(i);
                    }
                    // The whole list is written back with its new positions, not just the two
                    // swapped items.
                    BrowserDatabase.getInstance().updateHomePageOrder(items);
                    setResult(RESULT_OK);
                }
            }
            return true;
        }

        public List<HomeItem> getItems() {
            return items;
        }

        @Override
        public void onBindViewHolder(ItemViewHolder itemViewHolder, int position) {
            itemViewHolder.bind(items.get(position));
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.home_item_edit_layout, parent, false);
            ThemeManager.getInstance().applyTheme(view);
            return new ItemViewHolder(view);
        }

        /**
         * Keeps the given list reference and refreshes every row.
         */
        public void setItems(List<HomeItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return items == null ? 0 : items.size();
        }
    }

    /**
     * One row of the list. It listens for touches on the drag handle and clicks on edit and
     * delete. It is also the Glide listener for the row's icon, switching between the loaded image
     * and a letter placeholder.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener, View.OnClickListener,
            RequestListener<Drawable> {

        private final TextView titleSimplify;
        private final TextView title;
        private final TextView description;
        private final ImageView icon;
        /**
         * Set by bind and read by the icon callbacks and click handlers. It changes whenever the
         * row is recycled for another item.
         */
        private HomeItem item;

        @SuppressLint("ClickableViewAccessibility")
        ItemViewHolder(View itemView) {
            super(itemView);
            AppCompatImageView drag = itemView.findViewById(R.id.item_drag);
            icon = itemView.findViewById(R.id.item_icon);
            titleSimplify = itemView.findViewById(R.id.item_title_simplify);
            title = itemView.findViewById(R.id.item_title);
            description = itemView.findViewById(R.id.item_des);
            AppCompatImageView edit = itemView.findViewById(R.id.item_edit);
            AppCompatImageView delete = itemView.findViewById(R.id.item_delete);
            drag.setOnTouchListener(this);
            edit.setOnClickListener(this);
            delete.setOnClickListener(this);
        }

        // Without an icon, show the first letter of the title on a color picked from the title and icon url.
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                    boolean isFirstResource) {
            titleSimplify.setText(item != null && !TextUtils.isEmpty(item.getTitle()) ? item.getTitle().substring(0, 1) : "");
            // With Java string concatenation, a null part counts as the four characters of "null".
            // For example, a title "News" and a 20-character image address give 24; with 10 colors
            // that picks index 24 % 10 = 4.
            int sum = (item.getTitle() + item.getImageUrl()).length();
            int index = sum % HomeAdapter.colors.length;
            icon.setBackgroundColor(HomeAdapter.colors[index]);
            // Returning false tells Glide the failure was not handled here, so its own failure
            // handling on the target still runs.
            return false;
        }

        /**
         * Works out the icon address from the item's image address and page address. It then
         * starts the load with this holder as the listener, so one of the two callbacks settles
         * the placeholder later. Title and address text are set right away.
         */
        public void bind(HomeItem item) {
            this.item = item;
            String iconUrl = FaviconLoader.resolveIconUrl(item.getImageUrl(), this.item.getUrl());
            FaviconLoader.loadIconWithTarget(icon, iconUrl, this);

            title.setText(this.item.getTitle());
            description.setText(this.item.getUrl());
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                       DataSource dataSource, boolean isFirstResource) {
            // Clears the letter and background color a recycled row may still carry from an
            // earlier failed load.
            titleSimplify.setText("");
            icon.setBackgroundColor(Color.TRANSPARENT);
            // False lets Glide put the drawable into the target as usual.
            return false;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.item_edit) {
                // The holder is passed along so the dialog can refresh this row after saving.
                showEditDialog(this, item);
            } else if (id == R.id.item_delete) {
                // The row may be rebound while the dialog is open or the delete runs, so the item
                // shown in the dialog is kept here.
                final HomeItem deleted = item;
                AlertDialogHelper.CustomAlertDialogParams param = BrowserUtils.createThemedDialog(HomeItemEditActivity.this);
                param.title = getString(R.string.delete);
                param.message = String.format(getString(R.string.delete_home_item), deleted.getTitle());
                param.negativeText = getString(R.string.cancel);
                param.positiveText = getString(R.string.confirm);
                param.positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        BackgroundTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                BrowserDatabase.getInstance().deleteHomePage(deleted);
                            }
                        });
                        // The row leaves the adapter's list right away, while the database delete
                        // runs on its own BackgroundTask.
                        adapter.getItems().remove(deleted);
                        adapter.notifyDataSetChanged();
                        setResult(RESULT_OK);
                        // An empty list closes the screen, after the result has been set.
                        if (adapter.getItems().size() == 0) finish();
                    }
                };
                AlertDialogHelper.show(HomeItemEditActivity.this, param);
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A drag starts only while the RecyclerView is neither laying out nor running an item
            // animation. Otherwise false is returned and the touch passes on.
            if (!recyclerView.isComputingLayout()
                    && (recyclerView.getItemAnimator() == null || !recyclerView.getItemAnimator().isRunning())) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Dragging begins on the first finger-down, and the event is consumed.
                    itemTouchHelper.startDrag(this);
                    return true;
                }
            }
            return false;
        }


    }


    /**
     * Prefills a dialog with the item's title and address and checks both on confirm. It then
     * updates the same HomeItem object, saves it, and rebinds the holder's current row.
     */
    @SuppressLint("InflateParams")
    public void showEditDialog(ItemViewHolder holder, HomeItem item) {
        AlertDialogHelper.CustomAlertDialogParams param = BrowserUtils.createThemedDialog(this);
        param.title = getString(R.string.edit);
        param.negativeText = getString(R.string.cancel);
        param.positiveText = getString(R.string.confirm);

        // Inflated with no parent because the dialog supplies its container, hence the
        // InflateParams suppression.
        param.contentView = getLayoutInflater().inflate(R.layout.dialog_update_item_title_url, null);

        AppCompatEditText titleEdit = param.contentView.findViewById(R.id.edit_title);
        AppCompatEditText addressEdit = param.contentView.findViewById(R.id.edit_address);

        ViewUtil.setCursorDrawable(titleEdit, IconUtils.getCursorDrawable(getResources()));
        ViewUtil.setCursorDrawable(addressEdit, IconUtils.getCursorDrawable(getResources()));


        titleEdit.setText(item.getTitle());
        // Puts the cursor at the end of the prefilled title.
        titleEdit.setSelection(item.getTitle().length());
        DialogBuilder.showKeyboard(titleEdit, this);
        addressEdit.setText(item.getUrl());


        // The keyboard is hidden on any dismissal, whether by confirm, cancel or back.
        param.onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DialogBuilder.hideKeyboard(titleEdit, HomeItemEditActivity.this);
            }
        };
        param.positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty title or address shows a toast and returns before dismiss and before
                // anything is saved.
                String title = TextUtil.getText(titleEdit);
                if (TextUtils.isEmpty(title)) {
                    ToastUtils.show(HomeItemEditActivity.this, R.string.title_invalid);
                    return;
                }
                String url = TextUtil.getText(addressEdit);
                if (TextUtils.isEmpty(url)) {
                    ToastUtils.show(HomeItemEditActivity.this, R.string.address_invalid);
                    return;
                }
                dialog.dismiss();

                // The item is the same object held in the adapter's list, so rebinding the row
                // shows the new values.
                item.setTitle(title);
                item.setUrl(url);
                BrowserDatabase.getInstance().updateHomePage(item);
                adapter.notifyItemChanged(holder.getAdapterPosition());
                setResult(RESULT_OK);
            }
        };
        // The theme is applied to the content view before the dialog is shown.
        ThemeManager.getInstance().applyTheme(param.contentView);

        AlertDialogHelper.show(this, param);
    }

}
