package giftview;

import android.content.Context;

import com.prisario.appwall.GiftEntity;

/**
 * Stand-in for the gift view factory (the cross-promotion service is not rebuilt).
 */
public class GiftFactory {

    public static GiftView create(Context context, GiftEntity gift) {
        return new GiftView(context, gift);
    }
}
