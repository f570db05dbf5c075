package common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import dialog.AlertDialogHelper;
import listener.DialogListener;
import matcher.ActivityMatcher;
import privacy.explorer.fast.safe.browser.R;

/**
 * Stand-in for the host dialog/ad SDK: no ads and no host dialogs. Gates run what they guard at
 * once, the start dialog runs what follows it, the exit dialog is a plain themed confirm, and
 * the rate prompt opens the app's store page.
 */
public class ConfirmDialogs {

    private static final ConfirmDialogs INSTANCE = new ConfirmDialogs();

    public static ConfirmDialogs getInstance() {
        return INSTANCE;
    }

    /**
     * The app's listener of host dialogs: the stand-in shows none, so it is not kept.
     */
    public void setListener(DialogListener listener) {
    }

    public static void init(Context context) {
    }

    /**
     * Whether host dialogs may show on the current screen.
     */
    public static void setEnabled(boolean enable) {
    }

    public static void register(Context context, ActivityMatcher matcher, int type) {
    }

    public static void showStartDialog(Activity activity, Runnable next) {
        if (next != null) {
            next.run();
        }
    }

    /**
     * Asks "exit?" and runs onExit on confirm. withAd asked the host for an ad in the dialog;
     * there is none.
     */
    public static void showExitDialog(Activity activity, boolean withAd, final Runnable onExit) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialogHelper.CustomAlertDialogParams params = AlertDialogHelper.CustomAlertDialogParams.create(activity);
        params.message = activity.getString(R.string.exit_app_confirm);
        params.negativeText = activity.getString(R.string.cancel);
        params.positiveText = activity.getString(R.string.exit_app);
        params.positiveListener = (dialog, which) -> {
            dialog.dismiss();
            if (onExit != null) {
                onExit.run();
            }
        };
        AlertDialogHelper.show(activity, params);
    }

    /**
     * Ad gate: runs the action at once.
     */
    public static void runAfterCheck(Activity activity, boolean showAd, Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    /**
     * Interstitial ad: none.
     */
    public static void show(Activity activity) {
    }

    public static void release(boolean all) {
    }

    /**
     * Marks that a password check is on screen (host dialogs stay away meanwhile).
     */
    public static void setVerifyShown(boolean shown) {
    }

    public static void rateApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.show(context, R.string.no_app_store);
        }
    }
}
