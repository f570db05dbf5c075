package app.browser.util;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.prisario.browser.activity.MainActivity;

import dialog.AlertDialogHelper;
import permission.PermissionManager;
import permission.PermissionResult;
import privacy.explorer.fast.safe.browser.R;

/**
 * Asks the user to allow the launcher shortcut permission: "go to settings" opens the app's system
 * settings and stops asking (pref "preference_shortcut_permission"), so the next add goes ahead.
 */
public class ShortcutPermissionDialog {

    public static void show(final MainActivity activity, PermissionManager manager, PermissionResult result) {
        AlertDialogHelper.CustomAlertDialogParams params = BrowserUtils.createThemedDialog(activity);
        params.title = activity.getString(R.string.add_to_home_screen);
        params.message = activity.getString(R.string.shortcut_permission_message);
        params.negativeText = activity.getString(R.string.cancel);
        params.positiveText = activity.getString(R.string.shortcut_permission_settings);
        params.positiveListener = (dialog, which) -> {
            dialog.dismiss();
            AppPrefs.getInstance().putBoolean("preference_shortcut_permission", false);
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
        };
        AlertDialogHelper.show(activity, params);
    }
}
