/*
 * Shows a centered, themed dialog for backing up data, and shows the name of an existing backup
 * when one is found. show() starts a background lookup of the backup file and then displays the
 * dialog. The lookup's callback stores the file in backupFile and shows or hides the backup-info
 * row. The backup button runs the backup off the UI thread and reports the result with a toast.
 * The more button hands whatever backupFile holds to the registered BackupCallback, and every
 * button dismisses the dialog.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import async.AsyncCallback;
import async.AsyncResult;
import async.AsyncTask;
import async.AsyncTaskBuilder;
import backup.StorageUtils;
import common.DisplayUtils;
import common.ToastUtils;
import theme.ThemeManager;

import privacy.explorer.fast.safe.browser.R;

public class BackupRestoreDialog implements View.OnClickListener {

    private Context context;

    private View backupDataLayout;
    private TextView fileNameText;
    /**
     * Built once in the constructor and reused for each show and dismiss cycle, so the inflated
     * views and their click listeners persist between showings.
     */
    private AlertDialog dialog;

    /**
     * Stays null until a background lookup completes and is never cleared afterwards, so it keeps
     * the last lookup's result across showings.
     */
    private File backupFile;
    private BackupCallback callback;

    public BackupRestoreDialog(Context context) {
        this.context = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(createView());
        dialog = builder.create();
        // getWindow can return null, so the animation, background and centering are applied only
        // when a window exists. The background is chosen from the night-mode state at construction
        // time and is not refreshed on later showings.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.WindowFadeAnimation);
            window.setBackgroundDrawableResource(ThemeManager.getInstance().isNightMode() ? R.drawable.dialog_bg_night : R.drawable.dialog_bg_day);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
        }
    }

    @SuppressLint("InflateParams")
    private View createView() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_backup_restore, null);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.backup).setOnClickListener(this);
        view.findViewById(R.id.more).setOnClickListener(this);
        // These two views are kept because updateFileName rewrites them each time a lookup
        // finishes.
        backupDataLayout = view.findViewById(R.id.backup_data_layout);
        fileNameText = view.findViewById(R.id.file_name);
        ThemeManager.getInstance().applyTheme(view);
        return view;
    }

    private void loadBackupFile() {
        // The lookup runs in the background and show() displays the dialog straight away. Until
        // onResult arrives, the info row still reflects the previous showing.
        AsyncTaskBuilder.with(this).task(new AsyncTask<BackupRestoreDialog, Void, Integer, File>() {
                    @Override
                    public File doInBackground(BackupRestoreDialog backupRestoreDialog, AsyncResult<Integer> asyncResult, Void... voids) {
                        return StorageUtils.getBackupFile();
                    }
                })
                .callback(new AsyncCallback<BackupRestoreDialog, File>() {
                    @Override
                    public void onResult(BackupRestoreDialog backupRestoreDialog, File file) {
                        // The dialog arrives as a callback argument rather than through the outer
                        // instance. A null argument drops the result without touching any view.
                        if (null != backupRestoreDialog) {
                            backupRestoreDialog.backupFile = file;
                            backupRestoreDialog.updateFileName();
                        }
                    }
                }).execute();
    }

    private void updateFileName() {
        // With no backup file, the whole info row is hidden instead of showing an empty name.
        if (null == backupFile) {
            backupDataLayout.setVisibility(View.GONE);
        } else {
            backupDataLayout.setVisibility(View.VISIBLE);
            // The label is a fixed prefix followed by the file's last-modified time, formatted as
            // a four-digit year, two-digit month and two-digit day in the default locale.
            // File.lastModified returns 0 for a missing file, which yields the epoch's date.
            String fileName = "Bookmarks&History_" + (new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(backupFile.lastModified()));
            fileNameText.setText(fileName);
        }
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * show() calls this after dialog.show() so the width lands on the window that is actually
     * displayed.
     */
    public void updateWidth() {
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = DisplayUtils.widthPercent(context, 0.9f);
            window.setAttributes(layoutParams);
        }
    }

    public void setCallback(BackupCallback callback) {
        this.callback = callback;
    }

    public void show() {
        // Returning early while visible keeps a second call from starting another lookup.
        if (isShowing()) {
            return;
        }
        loadBackupFile();
        dialog.show();
        updateWidth();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
            // Cancel and backup share this branch, but only backup starts the background task.
            // Both dismiss at once without waiting for the task, so the toast appears after the
            // dialog has closed.
            case R.id.backup: {
                if (v.getId() == R.id.backup) {
                    AsyncTaskBuilder.with(this).task(new AsyncTask<BackupRestoreDialog, Void, Integer, Boolean>() {
                                @Override
                                public Boolean doInBackground(BackupRestoreDialog backupRestoreDialog, AsyncResult<Integer> asyncResult, Void... voids) {
                                    return StorageUtils.backup();
                                }
                            }).callback(new AsyncCallback<BackupRestoreDialog, Boolean>() {
                                @Override
                                public void onResult(BackupRestoreDialog backupRestoreDialog, Boolean result) {
                                    if (null != backupRestoreDialog) {
                                        // Picks the success or failure message from the Boolean
                                        // that StorageUtils.backup() returned in the background.
                                        ToastUtils.show(backupRestoreDialog.context, result ? R.string.backup_success : R.string.backup_failed);
                                    }
                                }
                            }).execute();
                }
                dismiss();
                break;
            }
            case R.id.more: {
                if (null != callback) {
                    // backupFile can still be null here if the lookup has not returned yet or
                    // found nothing, and the callback receives it as it is.
                    callback.onMore(backupFile);
                }
                dismiss();
                break;
            }
            default:
                break;
        }

    }

    /**
     * Receives the backup file when the more button is pressed; the argument may be null.
     */
    public interface BackupCallback {
        void onMore(File file);
    }
}
