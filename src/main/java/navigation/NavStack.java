package navigation;

import java.util.Stack;

/**
 * The path of open bookmark folders; the bottom entry -1 is the root folder.
 */
public class NavStack {

    public static final Stack<Integer> folderStack = new Stack<>();

    static {
        reset();
    }

    /**
     * Back to the root folder only.
     */
    public static void reset() {
        folderStack.clear();
        folderStack.push(-1);
    }
}
