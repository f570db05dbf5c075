package recycler;

/**
 * Click callbacks of the tiles held by a {@link BaseViewHolder}. Positions are adapter positions.
 */
public interface ItemClickListener {

    void onItemClick(BaseViewHolder holder, int position);

    boolean onItemLongClick(BaseViewHolder holder, int position);
}
