package util;

/**
 * State sets for ColorStateList.
 */
public class StateSets {

    public static final int[] DISABLED = new int[]{-android.R.attr.state_enabled};
}
