package util;

/**
 * State sets for ColorStateList.
 */
public class ThemeColors {

    public static final int[] DISABLED = new int[]{-android.R.attr.state_enabled};
}
