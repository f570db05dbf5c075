package com.lb.library;

import android.app.Activity;
import android.content.Context;

/**
 * Android helpers of the maker's library.
 */
public class AndroidUtil {

    /**
     * Ends the app from this screen: finishes the activity and every activity below it in the
     * task (an activity it has just started stays).
     */
    public static void end(Activity activity) {
        if (activity != null) {
            activity.finishAffinity();
        }
    }

    /**
     * Start-up call whose purpose the code does not show; it checks nothing and does nothing.
     */
    public static void a(Context context, int value) {
    }
}
