/*
 * Displays a small panel near the bottom of the current activity when a download finishes, with
 * the file name and buttons to open the file or close the panel. create() removes any panel still
 * on screen, builds a new one and tracks it through a static weak reference. showWindow() adds the
 * view through WindowManager and schedules message 0, which removes the panel after the set
 * duration. Opening first tries an intent with the task's stored MIME type, falls back to a plain
 * open intent, then marks the task as opened and saves it through TaskStore.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.lzy.okserver.model.ProgressExtra1;

import java.lang.ref.WeakReference;

import app.browser.util.BrowserUtils;
import common.AppHolder;
import common.DensityUtils;
import common.DisplayUtils;
import common.LogUtils;
import common.ToastUtils;
import download.DownloadTask;
import store.TaskStore;
import theme.ThemeManager;

import privacy.explorer.fast.safe.browser.R;

public class DownloadFinishWindow implements View.OnClickListener {
    private boolean nightMode;
    private TextView openView;
    private TextView nameView;
    private AppCompatImageView iconView;

    private Context context;
    private View rootView, titleBackground;
    private boolean showing = false;
    private final WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Only the latest window is tracked, and only weakly, so dismissCurrent can reach it without
     * keeping an otherwise unreferenced window alive.
     */
    private static WeakReference<DownloadFinishWindow> instance;
    private DismissHandler handler;
    private long displayDuration;
    private DownloadTask downloadTask = null;
    private String fileNameOverride = null;

    private DownloadFinishWindow(Context context) {
        // The current activity is preferred so the view is added through that activity's window
        // manager. The passed context is used only when no activity is current.
        this.context = AppHolder.getInstance().getCurrentActivity();
        if (null == this.context) {
            this.context = context;
        }
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        handler = new DismissHandler();
        initLayoutParams();
        initViews();
    }

    private void removeView() {
        if (null != windowManager && null != rootView) {
            // showing is cleared before removal, and a removal that throws, for example when the
            // view is not attached, is swallowed.
            showing = false;
            try {
                windowManager.removeViewImmediate(rootView);
                LogUtils.log("AlexLog", "DownloadFinishWindow Remove");
            } catch (Exception ignore) {
            }
        }
    }

    private static void dismissCurrent() {
        if (null != instance) {
            DownloadFinishWindow window = instance.get();
            if (null != window) {
                if (window.isShowing()) {
                    window.removeView();
                }
                // The pending auto-dismiss is cancelled and the handler dropped, so the window's
                // timer cannot fire after it has been removed.
                if (null != window.handler) {
                    window.handler.removeMessages(0);
                    window.handler = null;
                }
            }
        }
    }

    private void initLayoutParams() {
        // Width is 320dp capped at screenWidth minus 20dp. For example, with dpToPx at a scale of
        // 2 and a screenWidth of 600, min(640, 600 - 40) gives 560.
        int width = Math.min(DensityUtils.dpToPx(context, 320.0F), DisplayUtils.screenWidth(context) - DensityUtils.dpToPx(context, 20.0F));
        int height = DensityUtils.dpToPx(context, 120.0F);
        layoutParams = new WindowManager.LayoutParams(width, height, 0, 0, PixelFormat.TRANSPARENT);
        // The panel neither takes focus nor blocks touches outside its bounds, so the content
        // underneath keeps receiving input.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        layoutParams.type = WindowManager.LayoutParams.LAST_SUB_WINDOW;
        // With bottom gravity, y is measured up from the bottom edge, so the panel sits 56dp above
        // it.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutParams.x = 0;
        layoutParams.y = DensityUtils.dpToPx(context, 56.0F);
    }

    @SuppressLint("InflateParams")
    private void initViews() {
        rootView = LayoutInflater.from(context).inflate(R.layout.window_download_finish, null);
        titleBackground = rootView.findViewById(R.id.title_bg);
        iconView = rootView.findViewById(com.google.android.material.R.id.icon);
        nameView = rootView.findViewById(R.id.name);
        openView = rootView.findViewById(R.id.open);
        openView.setOnClickListener(this);
        rootView.findViewById(R.id.cancel).setOnClickListener(this);
        ThemeManager.getInstance().applyTheme(rootView);
    }

    private boolean isShowing() {
        return showing;
    }

    public static DownloadFinishWindow show(Context context, DownloadTask task, boolean nightMode) {
        // This only creates the window with an 8000 ms timeout; showWindow() still has to be
        // called to display it.
        return create(context, task, nightMode, 8000L);
    }

    public static DownloadFinishWindow create(Context context, DownloadTask task, boolean nightMode, long duration) {
        // The previous panel is removed and its timer cancelled before the new window replaces the
        // static reference.
        dismissCurrent();
        DownloadFinishWindow window = new DownloadFinishWindow(context);
        instance = new WeakReference<>(window);
        window.downloadTask = task;
        window.nightMode = nightMode;
        window.setDuration(duration);
        return window;
    }

    private static class DismissHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 is the only message sent. It removes whatever window the static reference
            // holds when it is handled.
            if (msg.what == 0) {
                dismissCurrent();
            }
        }
    }

    private void openFile(DownloadTask task) {
        try {
            String mimeType = "*/*";
            if (task.extra instanceof ProgressExtra1) {
                mimeType = ((ProgressExtra1) task.extra).mMimeType;
            }
            Intent intent = BrowserUtils.createOpenFileIntentWithType(context, task, mimeType);
            context.startActivity(intent);
            // A task without a ProgressExtra1 gets one built from its url, so the opened flag has
            // somewhere to be stored.
            if (!(task.extra instanceof ProgressExtra1)) {
                task.extra = new ProgressExtra1(task.url);
            }
            ((ProgressExtra1) task.extra).isOpenedFile = 1;
            TaskStore.update(task);
        } catch (Exception e) {
            // Any failure in the first attempt, including an ActivityNotFoundException from
            // startActivity, falls back to the intent from createOpenFileIntent. If that also
            // fails, a toast reports it.
            try {
                Intent intent = BrowserUtils.createOpenFileIntent(context, task);
                context.startActivity(intent);
                if (!(task.extra instanceof ProgressExtra1)) {
                    task.extra = new ProgressExtra1(task.url);
                }
                ((ProgressExtra1) task.extra).isOpenedFile = 1;
                TaskStore.update(task);
            } catch (Exception ignore) {
                ToastUtils.show(context, R.string.open_failed);
            }
        }
    }

    private void setDuration(long duration) {
        this.displayDuration = duration;
    }

    public void showWindow() {
        if (null == windowManager || null == rootView) {
            return;
        }
        // showing is set before addView. The name comes from the task, and a non-empty
        // fileNameOverride replaces it.
        showing = true;
        rootView.setBackgroundResource(nightMode ? R.drawable.window_download_finish_bg_night : R.drawable.window_download_finish_bg_day);
        titleBackground.setBackgroundResource(nightMode ? R.drawable.window_download_finish_title_bg_night : R.drawable.window_download_finish_title_bg_day);
        iconView.setImageResource(nightMode ? R.drawable.ic_download_file_night : R.drawable.ic_download_file_day);
        openView.setTextColor(nightMode ? 0xFF23487E : 0xFF4690FD);

        if (null != downloadTask) {
            nameView.setText(downloadTask.fileName);
        }
        if (!TextUtils.isEmpty(fileNameOverride)) {
            nameView.setText(fileNameOverride);
        }
        windowManager.addView(rootView, layoutParams);
        // Message 0 removes the panel after displayDuration milliseconds unless a button cancels
        // it first.
        handler.sendEmptyMessageDelayed(0, displayDuration);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.open) {
            // The panel is removed before the file is opened; the timer is then cancelled and the
            // handler dropped, as for cancel.
            removeView();
            if (null != downloadTask) {
                openFile(downloadTask);
            }
            if (null != handler) {
                handler.removeMessages(0);
                handler = null;
            }
        } else if (id == R.id.cancel) {
            removeView();
            if (null != handler) {
                handler.removeMessages(0);
                handler = null;
            }
        }
    }
}
