package update;

import android.app.Activity;

import app.browser.util.AppPrefs;
import common.ToastUtils;

import privacy.explorer.fast.safe.browser.R;

/**
 * Stand-in for the update check: no update server, so a check always finds the app up to date.
 * Only the "remind me" switch is kept (AppPrefs key_update_auto_remind).
 */
public class UpdateManager {

    public interface UpdateListener {
        void onUpdateInfo(UpdateInfo info);
    }

    private static final UpdateManager INSTANCE = new UpdateManager();

    public static UpdateManager getInstance() {
        return INSTANCE;
    }

    private UpdateManager() {
    }

    public void setAutoRemind(boolean enabled) {
        AppPrefs.getInstance().putBoolean("key_update_auto_remind", enabled);
    }

    public boolean isAutoRemindEnabled() {
        return AppPrefs.getInstance().getBoolean("key_update_auto_remind", true);
    }

    public void checkForUpdate(Activity activity) {
        ToastUtils.show(activity, R.string.update_latest_version);
    }

    /**
     * Reports the (empty) result at once.
     */
    public void setUpdateListener(Activity activity, UpdateListener listener) {
        if (listener != null) {
            listener.onUpdateInfo(new UpdateInfo());
        }
    }
}
