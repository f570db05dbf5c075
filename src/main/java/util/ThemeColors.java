package util;

/**
 * State sets for ColorStateList.
 */
public class ThemeColors {

    /** Matches every state. */
    public static final int[] states = new int[]{};

    public static final int[] DISABLED = new int[]{-android.R.attr.state_enabled};
}
