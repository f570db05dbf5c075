package app.browser.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import dialog.AlertDialogHelper;
import pub.devrel.easypermissions.EasyPermissions;

import privacy.explorer.fast.safe.browser.R;

/**
 * Storage/media and location permission checks and requests (EasyPermissions), and the dialogs
 * that send the user to the app's system settings after a denial.
 */
public class PermissionHelper {

    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Storage permissions. From Android 10 the app saves and reads its own files through
     * MediaStore and its own folders, which need none.
     */
    private static String[] storagePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[0];
        }
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /**
     * The kind tag ("" storage, "image", "video") names what the caller saves or reads; all of
     * them stand on the same storage permissions.
     */
    public static boolean hasPermission(Context context, String kind) {
        return EasyPermissions.hasPermissions(context, storagePermissions());
    }

    /**
     * Type 2 (backup) answers under request code 3004; other types use their own number as code.
     */
    public static void requestPermission(Activity activity, int type) {
        EasyPermissions.requestPermissions(activity, activity.getString(R.string.permission_storage_tip),
                type == 2 ? 3004 : type, storagePermissions());
    }

    public static boolean hasLocationPermission(Activity activity) {
        return EasyPermissions.hasPermissions(activity, LOCATION);
    }

    public static void requestLocationPermission(Activity activity) {
        EasyPermissions.requestPermissions(activity, activity.getString(R.string.permission_location_tip), 3050, LOCATION);
    }

    /**
     * After a storage denial in settings screens; back from the system settings comes as 3005 for
     * type 2 and 3001 otherwise.
     */
    public static AlertDialogHelper.CustomAlertDialogParams createPermissionDialog(Activity activity, int type) {
        return createSettingParams(activity, R.string.permission_storage_tip, type == 2 ? 3005 : 3001, null);
    }

    /**
     * After a storage denial at start: settings come back as 3001, cancel ends the screen.
     */
    public static AlertDialogHelper.CustomAlertDialogParams createStorageSettingParams(final Activity activity, int type) {
        return createSettingParams(activity, R.string.permission_storage_tip, 3001, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
            }
        });
    }

    /**
     * After a location denial: settings come back as 3051.
     */
    public static AlertDialogHelper.CustomAlertDialogParams createLocationSettingParams(Activity activity) {
        return createSettingParams(activity, R.string.permission_location_tip, 3051, null);
    }

    private static AlertDialogHelper.CustomAlertDialogParams createSettingParams(final Activity activity, int messageRes,
                                                                               final int requestCode, DialogInterface.OnClickListener cancelListener) {
        AlertDialogHelper.CustomAlertDialogParams params = BrowserUtils.createThemedDialog(activity);
        params.title = activity.getString(R.string.permission_title);
        params.message = activity.getString(messageRes);
        params.negativeText = activity.getString(R.string.cancel);
        params.positiveText = activity.getString(R.string.permission_go_settings);
        params.negativeListener = cancelListener;
        params.positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                try {
                    activity.startActivityForResult(intent, requestCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        return params;
    }
}
