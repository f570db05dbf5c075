package giftview;

import android.content.Context;
import android.view.View;

import com.prisario.appwall.GiftEntity;

/**
 * Stand-in for the gift content view (the cross-promotion service is not rebuilt): an empty view.
 */
public class GiftView {
    private final Context context;

    public GiftView(Context context, GiftEntity gift) {
        this.context = context;
    }

    public View createView(boolean landscape) {
        return new View(context);
    }
}
