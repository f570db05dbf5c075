/*
 * Builds a plain-text share intent that holds a store link for this package, wraps it in the
 * system chooser and starts it.
 */
package common;

import android.content.Context;
import android.content.Intent;

import privacy.explorer.fast.safe.browser.R;

/**
 * Shares the app's store link through the system share sheet.
 */
public class ShareUtils {

    public static void shareApp(Context context) {
        String link = "market://details?id=" + context.getPackageName();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_text, link));
        Intent chooser = Intent.createChooser(send, context.getString(R.string.share_app_title));
        // NEW_TASK lets the chooser start from a non-activity context, such as the application
        // context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
