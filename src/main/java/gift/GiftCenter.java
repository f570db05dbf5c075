package gift;

import android.content.Context;

import com.prisario.appwall.GiftEntity;
import com.prisario.appwall.data.AppWallData;

import appwall.GiftCenterHost;

/**
 * Stand-in for the gift wall manager (the cross-promotion service is not rebuilt): no gifts, count
 * 0, no wall to open, clicks go nowhere.
 */
public class GiftCenter {
    private static final GiftCenter INSTANCE = new GiftCenter();
    private final AppWallData data = new AppWallData();

    public static GiftCenter getInstance() {
        return INSTANCE;
    }

    /**
     * The data never changes, so the observer is never called and none is kept.
     */
    public void registerObserver(GiftCenterHost.GiftDataObserver observer) {
    }

    public void unregisterObserver(GiftCenterHost.GiftDataObserver observer) {
    }

    public void openGiftWall(Context context) {
    }

    public int getGiftCount() {
        return 0;
    }

    public AppWallData getCurrentData() {
        return data;
    }

    public void onGiftClicked(GiftEntity gift) {
    }
}
