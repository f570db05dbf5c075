package app.browser.util;

/**
 * Adapter side of {@link ItemTouchCallback}: moves a row while it is dragged.
 */
public interface ItemTouchAdapter {

    /**
     * Moves the row at {@code fromPosition} to {@code toPosition} (adapter positions).
     */
    boolean onItemMove(int fromPosition, int toPosition);
}
