package matcher;

import android.app.Activity;

/**
 * Stand-in part of the host dialog SDK: tells whether a host dialog may show over an activity.
 */
public abstract class ActivityMatcher {

    public abstract boolean matches(Activity activity);
}
