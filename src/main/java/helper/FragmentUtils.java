package helper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Shows and closes the fragments layered over the bookmark list.
 */
public class FragmentUtils {

    /**
     * Adds the fragment on top of the container under the given tag.
     */
    public static void showFragment(FragmentActivity activity, int containerId, Fragment fragment, String tag, int enterAnim, int exitAnim) {
        activity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(enterAnim, exitAnim)
                .add(containerId, fragment, tag)
                .commitNowAllowingStateLoss();
    }

    /**
     * Removes the fragment at once, so a search by its tag no longer finds it.
     */
    public static void hideFragment(FragmentActivity activity, Fragment fragment, int enterAnim, int exitAnim) {
        activity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(enterAnim, exitAnim)
                .remove(fragment)
                .commitNowAllowingStateLoss();
    }
}
