package helper;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import bookmark.BookmarkFragment;

/**
 * Hands activity results of the bookmark screen on to its fragments.
 */
public class ActivityResultHandler {

    /**
     * Gives a result started through the activity to every fragment on it. Results of requests a
     * fragment started itself (upper bits set) are delivered by FragmentActivity already.
     */
    public static void onResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (!(activity instanceof FragmentActivity) || (requestCode >> 16) != 0) {
            return;
        }
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment.isAdded()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * An accepted result may have changed the stored bookmarks: the list is read again.
     */
    public static void onResultExtra(Activity activity, int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || !(activity instanceof FragmentActivity)) {
            return;
        }
        Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(BookmarkFragment.TAG);
        if (fragment instanceof BookmarkFragment) {
            ((BookmarkFragment) fragment).refresh();
        }
    }
}
