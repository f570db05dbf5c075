/*
 * Immutable holder for one permission state; callers compare getState against the three constants,
 * which are the values this class names.
 */
package permission;

/**
 * Result of PermissionManager.checkPermission: state 0 granted, 1 denied, 2 unknown.
 */
public class PermissionResult {

    public static final int GRANTED = 0;
    public static final int DENIED = 1;
    public static final int UNKNOWN = 2;

    private final int state;

    public PermissionResult(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
