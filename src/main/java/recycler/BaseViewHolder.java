/*
 * Wires the item view's click and long click to the holder and forwards them with the holder's
 * current adapter position. Events that arrive while the position is NO_POSITION, for example
 * during a removal animation, are dropped; a dropped long click returns false, so the view treats
 * it as unhandled.
 */
package recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * ViewHolder that forwards clicks and long clicks of its item view to an {@link ItemClickListener}.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    private final ItemClickListener listener;

    public BaseViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        this.listener = listener;
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        if (listener != null && position != RecyclerView.NO_POSITION) {
            listener.onItemClick(this, position);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int position = getAdapterPosition();
        return listener != null && position != RecyclerView.NO_POSITION
                && listener.onItemLongClick(this, position);
    }
}
