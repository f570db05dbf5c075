/*
 * Shows a list of files, one OfflineFileHolder per file, with an optional search keyword and a
 * selection mode. The file list, keyword, selection flag and selected-file list are set from
 * outside and held by reference. None of the setters notifies the adapter, so callers must refresh
 * it for a change to show. Each bind pushes the current selection state to the holder before it
 * binds the file.
 */
package app.browser.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import holder.OfflineFileHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import callback.ItemListener;
import privacy.explorer.fast.safe.browser.R;

public class OfflineAdapter extends RecyclerView.Adapter<OfflineFileHolder> {
    private final Activity activity;
    private final LayoutInflater inflater;
    private List<File> files;
    /**
     * Given to holders when they are created, so it must be set before the list first lays out.
     */
    private ItemListener listener;
    private String keyword;
    private boolean selectable = false;
    /**
     * Passed as is to every holder at bind time.
     */
    private ArrayList<File> selectedFiles = null;

    public OfflineAdapter(Activity activity) {
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
    }

    public List<File> getFiles() {
        return files;
    }

    @Override
    public void onBindViewHolder(@NonNull OfflineFileHolder holder, int position) {
        holder.setSelectMode(selectable);
        holder.setSelectedFiles(selectedFiles);
        holder.bind(files.get(position), keyword);
    }

    @NonNull
    @Override
    public OfflineFileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View iview = inflater.inflate(R.layout.item_offline, parent, false);
        return new OfflineFileHolder(activity, iview, listener);
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be shown before setFiles.
        return files == null ? 0 : files.size();
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setSelectedFiles(ArrayList<File> selectedFiles) {
        this.selectedFiles = selectedFiles;
    }
}
