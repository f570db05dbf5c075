package counter;

import android.content.Context;

/**
 * Stand-in for the gift display counter (the cross-promotion service is not rebuilt): counts
 * nothing.
 */
public class GiftCounter {

    public static void update(Context context, int type, int count) {
    }
}
