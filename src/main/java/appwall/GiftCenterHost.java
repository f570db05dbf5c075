package appwall;

/**
 * Stand-in for the gift wall host (the cross-promotion service is not rebuilt): holds only the
 * observer type.
 */
public class GiftCenterHost {

    public interface GiftDataObserver {
        void onDataChanged();
    }
}
