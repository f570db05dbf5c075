package callback;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row callbacks of a list: click, long click and touch of a view inside the row.
 */
public interface ItemListener {

    void onItemClick(RecyclerView.ViewHolder holder, View view, int position);

    boolean onItemLongClick(RecyclerView.ViewHolder holder, View view, int position);

    boolean onItemTouch(RecyclerView.ViewHolder holder, View view, int position, MotionEvent event);
}
