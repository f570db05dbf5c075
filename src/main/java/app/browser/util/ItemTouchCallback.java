/*
 * Lets an ItemTouchHelper reorder rows by drag while swipe stays off. getMovementFlags chooses
 * drag directions from the layout manager. onMove passes adapter positions to an ItemTouchAdapter,
 * and that result tells the helper whether the move happened.
 */
package app.browser.util;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag-to-reorder callback: up/down in a list, in all four directions in a grid; no swipe. The
 * move goes to the given adapter, or to the RecyclerView's adapter when none is given.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {

    /**
     * May be null; onMove then falls back to the RecyclerView's adapter.
     */
    private final ItemTouchAdapter adapter;
    private boolean longPressDragEnabled;

    public ItemTouchCallback(ItemTouchAdapter adapter, boolean longPressDragEnabled) {
        this.adapter = adapter;
        this.longPressDragEnabled = longPressDragEnabled;
    }

    /**
     * Lets a screen turn long-press drag on or off after the helper is attached, since
     * isLongPressDragEnabled reads this field on each call.
     */
    public void setLongPressDragEnabled(boolean enabled) {
        longPressDragEnabled = enabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            dragFlags |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        }
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        ItemTouchAdapter touchAdapter = adapter;
        if (touchAdapter == null && recyclerView.getAdapter() instanceof ItemTouchAdapter) {
            touchAdapter = (ItemTouchAdapter) recyclerView.getAdapter();
        }
        // Returns false without moving when no ItemTouchAdapter is found, and otherwise whatever
        // onItemMove returns.
        return touchAdapter != null
                && touchAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    /**
     * Empty because the swipe flags are zero and swiping is disabled.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
