/*
 * Lists the download tasks that DownloadService holds and lets the user pause, resume, retry, open
 * or delete each one. loadTasks copies the service's current tasks into the local list that
 * DownloadAdapter reads. It runs once in initView and again on every DownloadEvent posted on
 * EventBus, which keeps the rows in step with the service. Each row's holder routes its taps to
 * onStateClick, which picks the action from the task status, or to confirmDelete. Opening a
 * finished file also marks it as opened in TaskStore.
 */
package com.prisario.browser.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lzy.okserver.model.ProgressExtra1;
import com.prisario.browser.activity.base.WebBaseActivity;
import com.prisario.browser.view.DownloadProgress;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

import app.browser.util.BrowserUtils;
import common.ToastUtils;
import dialog.AlertDialogHelper;
import download.DownloadTask;
import event.DownloadEvent;
import privacy.explorer.fast.safe.browser.R;
import service.DownloadService;
import store.TaskStore;
import theme.ThemeManager;

/**
 * The download list: each task with its DownloadProgress button (pause, resume, retry), a delete
 * button, and a tap on a finished row opening the file. Refreshed on every DownloadEvent.
 */
public class DownloadActivity extends WebBaseActivity {

    /**
     * Intent extra holding a task's name; initView compares it with DownloadTask.name, not with
     * fileName, to find the row to scroll to.
     */
    public static final String EXTRA_TASK_NAME = "download_task_name";

    /**
     * Snapshot of the service's tasks, rebuilt by loadTasks; the adapter reads only this list, so
     * positions stay fixed between refreshes.
     */
    private final List<DownloadTask> tasks = new ArrayList<>();
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private View emptyView;
    /**
     * Built with the activity, so it already exists when initView attaches it to the recycler
     * view.
     */
    private final DownloadAdapter adapter = new DownloadAdapter();

    /**
     * taskName, when not null, is the task the list scrolls to.
     */
    public static void start(Context context, String taskName) {
        Intent intent = new Intent(context, DownloadActivity.class);
        intent.putExtra(EXTRA_TASK_NAME, taskName);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_download;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ViewGroup container = findViewById(R.id.fragment_container);
        // The list layout is inflated into the container first, because the toolbar, empty view
        // and recycler view found below live inside it.
        getLayoutInflater().inflate(R.layout.layout_download_list, container, true);
        toolbar = findViewById(R.id.download_toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        emptyView = findViewById(R.id.download_empty);
        recyclerView = findViewById(R.id.download_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // Registering before the first loadTasks means no DownloadEvent posted after this point is
        // missed.
        EventBus.getDefault().register(this);
        loadTasks();
        String name = getIntent().getStringExtra(EXTRA_TASK_NAME);
        // The name check sits in the loop condition, so a null extra skips the loop. The first
        // task with a matching name wins, and no match leaves the list at the top.
        for (int i = 0; name != null && i < tasks.size(); i++) {
            if (name.equals(tasks.get(i).name)) {
                recyclerView.scrollToPosition(i);
                break;
            }
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        ThemeManager.getInstance().applyToolbarTheme(toolbar);
        // Rebinding every row makes each holder's bind apply the new theme and swap the day or
        // night icon.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // The isRegistered check lets onDestroy run safely even if initView never reached the
        // register call.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadEvent(DownloadEvent event) {
        // Any download event reloads the whole list rather than one row; the MAIN thread mode
        // keeps the adapter change on the UI thread.
        loadTasks();
    }

    private void loadTasks() {
        // Clear then addAll replaces the snapshot in place. The final field is still the same list
        // the adapter reads, so notifyDataSetChanged covers the change.
        tasks.clear();
        tasks.addAll(DownloadService.getInstance().getTasks());
        adapter.notifyDataSetChanged();
        // The empty view shows only when the service has no tasks at all.
        emptyView.setVisibility(tasks.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The DownloadProgress button: pause a running task, resume a paused one, retry a failed one.
     */
    private void onStateClick(DownloadTask task) {
        // The row tap and the progress button share this method, so tapping anywhere on a running
        // row pauses it. A finished task opens its file instead. STATUS_PAUSE and any status not
        // listed fall to default and resume.
        switch (task.status) {
            case DownloadTask.STATUS_WAITING:
            case DownloadTask.STATUS_LOADING:
                DownloadService.getInstance().pause(task);
                break;
            case DownloadTask.STATUS_ERROR:
                DownloadService.getInstance().retry(task);
                break;
            case DownloadTask.STATUS_FINISH:
                openFile(task);
                break;
            default:
                DownloadService.getInstance().resume(task);
                break;
        }
    }

    private void openFile(DownloadTask task) {
        String mimeType = task.extra instanceof ProgressExtra1 && ((ProgressExtra1) task.extra).mMimeType != null
                ? ((ProgressExtra1) task.extra).mMimeType : "*/*";
        try {
            // Tries the typed intent first and falls back to the intent without a type. If both
            // throw, the user gets a toast and the method returns before the task is marked.
            try {
                startActivity(BrowserUtils.createOpenFileIntentWithType(this, task, mimeType));
            } catch (Exception e) {
                startActivity(BrowserUtils.createOpenFileIntent(this, task));
            }
        } catch (Exception e) {
            ToastUtils.show(this, R.string.open_failed);
            return;
        }
        // A task whose extra is missing or of another type gets a fresh ProgressExtra1 built from
        // its URL, so the opened flag always has somewhere to live.
        if (!(task.extra instanceof ProgressExtra1)) {
            task.extra = new ProgressExtra1(task.url);
        }
        ((ProgressExtra1) task.extra).isOpenedFile = 1;
        // The opened flag is written through TaskStore so it is stored with the task.
        TaskStore.update(task);
    }

    private void confirmDelete(DownloadTask task) {
        AlertDialogHelper.CustomAlertDialogParams params = BrowserUtils.createThemedDialog(this);
        params.title = getString(R.string.delete);
        params.message = getString(R.string.delete_download_tip);
        params.negativeText = getString(R.string.cancel);
        params.positiveText = getString(R.string.confirm);
        // Deletion happens only from the positive button; cancelling just closes the dialog.
        params.positiveListener = (dialog, which) -> {
            dialog.dismiss();
            DownloadService.getInstance().delete(task);
        };
        AlertDialogHelper.show(this, params);
    }

    private String describe(DownloadTask task) {
        String current = Formatter.formatFileSize(this, task.currentSize);
        // An unknown total size (zero or less) shows as "?". For example, a running task shows
        // "1.2 MB / ?" until the size is known.
        String total = task.totalSize > 0 ? Formatter.formatFileSize(this, task.totalSize) : "?";
        switch (task.status) {
            case DownloadTask.STATUS_WAITING:
                return getString(R.string.download_waiting);
            case DownloadTask.STATUS_LOADING:
                return current + " / " + total;
            case DownloadTask.STATUS_PAUSE:
                return getString(R.string.download_paused, current + " / " + total);
            case DownloadTask.STATUS_ERROR:
                return getString(R.string.download_failed);
            case DownloadTask.STATUS_FINISH:
                // A finished row shows the total size and the task's creation time formatted by
                // BrowserUtils, with no progress fraction.
                return Formatter.formatFileSize(this, task.totalSize) + "  " + BrowserUtils.formatDateTime(task.createTime);
            default:
                // A status not listed shows just the total size, or "?" when it is unknown.
                return total;
        }
    }

    /**
     * Holds one row. The click listeners are set once and read the mutable task field, so a
     * recycled holder acts on whichever task bind gave it last.
     */
    private class DownloadHolder extends RecyclerView.ViewHolder {
        final AppCompatImageView iconView;
        final TextView nameView;
        final TextView infoView;
        final DownloadProgress progressView;
        DownloadTask task;

        DownloadHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.download_icon);
            nameView = itemView.findViewById(R.id.download_name);
            infoView = itemView.findViewById(R.id.download_info);
            progressView = itemView.findViewById(R.id.download_progress);
            // The lambdas read the task field when they run, not when they are created, so no
            // re-registration is needed on each bind.
            itemView.setOnClickListener(v -> onStateClick(task));
            progressView.setOnClickListener(v -> onStateClick(task));
            itemView.findViewById(R.id.download_delete).setOnClickListener(v -> confirmDelete(task));
        }

        void bind(DownloadTask task) {
            this.task = task;
            // The theme is applied on every bind, because a recycled row may still carry the
            // colours of an earlier theme.
            ThemeManager.getInstance().applyTheme(itemView);
            boolean night = ThemeManager.getInstance().isNightMode();
            iconView.setImageResource(night ? R.drawable.ic_download_file_night : R.drawable.ic_download_file_day);
            nameView.setText(task.fileName);
            infoView.setText(describe(task));
            // Finished rows hide the progress button; a tap on the row still reaches onStateClick
            // and opens the file.
            progressView.setVisibility(task.status == DownloadTask.STATUS_FINISH ? View.GONE : View.VISIBLE);
            progressView.setState(task.status);
            progressView.setProgress(task.progress);
        }
    }

    private class DownloadAdapter extends RecyclerView.Adapter<DownloadHolder> {

        @NonNull
        @Override
        public DownloadHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new DownloadHolder(getLayoutInflater().inflate(R.layout.item_download, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull DownloadHolder holder, int position) {
            // The position indexes the local snapshot, which matches the item count only because
            // loadTasks notifies right after every change.
            holder.bind(tasks.get(position));
        }

        @Override
        public int getItemCount() {
            return tasks.size();
        }
    }
}
