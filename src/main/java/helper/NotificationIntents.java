package helper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.prisario.browser.activity.NotificationActivity;
import com.prisario.browser.activity.SearchActivity;
import com.prisario.browser.activity.WeatherActivity;

/**
 * PendingIntents of the persistent notification: the search screen, the weather screen, and the
 * notification settings where it is turned off. The string is the action put on the started intent.
 */
public class NotificationIntents {

    public static PendingIntent getSearchIntent(Context context, String action) {
        return activityIntent(context, 1, new Intent(context, SearchActivity.class).setAction(action));
    }

    public static PendingIntent getSettingsIntent(Context context, String action) {
        return activityIntent(context, 2, new Intent(context, NotificationActivity.class).setAction(action));
    }

    public static PendingIntent getWeatherIntent(Context context, String action) {
        return activityIntent(context, 3, new Intent(context, WeatherActivity.class).setAction(action));
    }

    private static PendingIntent activityIntent(Context context, int requestCode, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }
}
