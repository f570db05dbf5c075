/*
 * Holds the views of one row and reports clicks and long clicks, on the row or on its more button,
 * to the ItemListener together with the adapter position; the listener tells the two apart by the
 * view passed. The adapter has to call setSelectMode and setSelectedFiles before bind, because
 * bind reads both to choose between the check box and the more button and to tick the box.
 */
package holder;

import android.app.Activity;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import app.browser.util.BrowserUtils;
import callback.ItemListener;
import common.TextUtil;
import privacy.explorer.fast.safe.browser.R;
import theme.ThemeManager;

/**
 * Row of the offline page list: name (keyword marked), date and size, a "more" button, and a check
 * box in select mode.
 */
public class OfflineFileHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Public so the listener can read which file the clicked row shows.
     */
    public File file;
    public CompoundButton checkBox;

    private final Activity activity;
    private final ItemListener listener;
    private final TextView titleView;
    private final TextView infoView;
    private final View moreView;
    private boolean selectMode;
    private ArrayList<File> selectedFiles;

    public OfflineFileHolder(Activity activity, View itemView, ItemListener listener) {
        super(itemView);
        this.activity = activity;
        this.listener = listener;
        titleView = itemView.findViewById(R.id.offline_title);
        infoView = itemView.findViewById(R.id.offline_info);
        moreView = itemView.findViewById(R.id.item_menu_more);
        checkBox = itemView.findViewById(R.id.offline_check);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        // The row and the more button share this handler, and the view argument tells them apart.
        moreView.setOnClickListener(this);
        ThemeManager.getInstance().applyTheme(itemView);
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public void setSelectedFiles(ArrayList<File> selectedFiles) {
        this.selectedFiles = selectedFiles;
    }

    public void bind(File file, String keyword) {
        this.file = file;
        titleView.setText(TextUtil.highlight(file.getName(), keyword));
        infoView.setText(BrowserUtils.formatDateTime(file.lastModified()) + "  " + Formatter.formatFileSize(activity, file.length()));
        checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        // contains uses File.equals, which compares paths, so a different File object with the
        // same path still ticks the box; a null list leaves it unticked.
        checkBox.setChecked(selectedFiles != null && selectedFiles.contains(file));
        moreView.setVisibility(selectMode ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // During removal animations the position can be RecyclerView.NO_POSITION, and it is
            // passed on unchanged.
            listener.onItemClick(this, v, getAdapterPosition());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Without a listener this returns false, so the long click is not consumed.
        return listener != null && listener.onItemLongClick(this, v, getAdapterPosition());
    }
}
