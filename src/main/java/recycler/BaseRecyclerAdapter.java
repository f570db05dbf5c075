package recycler;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of items with an optional header row before them and an optional
 * footer row after them. Positions handed to subclasses are adapter positions, header included.
 */
public abstract class BaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    protected Context context;
    private final List<T> items = new ArrayList<>();
    private int headerState;
    private int footerState;

    public BaseRecyclerAdapter(Context context) {
        this.context = context;
    }

    public abstract VH onCreateItemHolder(ViewGroup parent, int viewType);

    public abstract void onBindItemHolder(VH holder, int position);

    public abstract int getItemType(int position);

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindItemHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        return getItemType(position);
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + items.size() + getFooterCount();
    }

    /**
     * Shows (1) or hides (0) the header row and the footer row.
     */
    public void setTypeState(int headerState, int footerState) {
        this.headerState = headerState;
        this.footerState = footerState;
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row currently of the given view type.
     */
    public void refreshType(int viewType) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemViewType(i) == viewType) {
                notifyItemChanged(i);
            }
        }
    }

    public int getHeaderState() {
        return headerState;
    }

    public int getFooterState() {
        return footerState;
    }

    public int getHeaderCount() {
        return headerState == 1 ? 1 : 0;
    }

    public int getFooterCount() {
        return footerState == 1 ? 1 : 0;
    }

    /**
     * Returns the item at the given adapter position, or null for the header, the footer or a
     * position out of range.
     */
    public T getItem(int position) {
        int index = position - getHeaderCount();
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return items.get(index);
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> data) {
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * Rebinds the row holding this item (matched by equals).
     */
    public void updateItem(T item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            notifyItemChanged(index + getHeaderCount());
        }
    }

    public void remove(T item) {
        items.remove(item);
    }
}
