/*
 * Singleton that posts two kinds of notifications through NotificationManagerCompat, using the
 * application context from AppHolder. show rebuilds the single ongoing bar notification from
 * stored preferences and the ActionCallback's PendingIntents. setActionCallback must therefore be
 * called first, or show only cancels the notification. notifyDownloadFinished posts one
 * auto-cancelling notification per task, keyed by the hash of the task name, and records the id so
 * clearDownloadNotifications can cancel them all. Each channel is created on first use on API 26
 * and up.
 */
package download;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.prisario.browser.activity.DownloadActivity;

import java.util.HashSet;
import java.util.Set;

import app.browser.util.AppPrefs;
import common.AppHolder;
import privacy.explorer.fast.safe.browser.R;

/**
 * The persistent notification (shown while AppPrefs "prisario_notification_on_off" is on; type
 * "prisario_notification_type" 0 weather, 1 search) and the "download finished" notifications.
 */
public class NotificationHelper {

    /**
     * Supplies the PendingIntents of the persistent notification.
     */
    public interface ActionCallback {
        /**
         * Each getter receives the matching ACTION_ constant and returns the PendingIntent to
         * attach.
         */
        PendingIntent getSearchIntent(String action);

        PendingIntent getSettingsIntent(String action);

        PendingIntent getWeatherIntent(String action);
    }

    /**
     * Action strings handed to the callback so it can tell the three targets apart.
     */
    public static final String ACTION_SEARCH = "com.prisario.browser.notification.SEARCH";
    public static final String ACTION_WEATHER = "com.prisario.browser.notification.WEATHER";
    public static final String ACTION_SETTINGS = "com.prisario.browser.notification.SETTINGS";

    private static final String CHANNEL_BAR = "notification_bar";
    private static final String CHANNEL_DOWNLOAD = "download";
    private static final String TAG_DOWNLOAD = "download";
    /**
     * A fixed id, so each show replaces the bar notification instead of adding another.
     */
    private static final int ID_BAR = 1001;
    private static final NotificationHelper INSTANCE = new NotificationHelper();

    private int smallIcon = R.drawable.ic_notification;
    private ActionCallback actionCallback;
    /**
     * Ids of the posted download notifications; both methods that touch the set synchronize on the
     * set itself.
     */
    private final Set<Integer> downloadIds = new HashSet<>();

    private NotificationHelper() {
    }

    public static NotificationHelper getInstance() {
        return INSTANCE;
    }

    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setActionCallback(ActionCallback actionCallback) {
        this.actionCallback = actionCallback;
    }

    /**
     * Shows the persistent notification of the chosen type, or removes it when switched off.
     */
    public void show() {
        Context context = AppHolder.getInstance().getContext();
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // A missing callback cancels the notification just as the switched-off preference does,
        // since it can't be built without its intents.
        if (!AppPrefs.getInstance().getBoolean("prisario_notification_on_off", false) || actionCallback == null) {
            manager.cancel(ID_BAR);
            return;
        }
        createChannel(manager, CHANNEL_BAR, R.string.notification_bar);
        // Ongoing, low priority and no timestamp keep it as a quiet, fixed entry.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_BAR)
                .setSmallIcon(smallIcon)
                .setOngoing(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        // Any stored type other than 0 shows the search variant.
        if (AppPrefs.getInstance().getInt("prisario_notification_type", 0) == 0) {
            builder.setContentTitle(context.getString(R.string.weather))
                    .setContentText(context.getString(R.string.notification_weather_text))
                    .setContentIntent(actionCallback.getWeatherIntent(ACTION_WEATHER));
        } else {
            builder.setContentTitle(context.getString(R.string.search))
                    .setContentText(context.getString(R.string.notification_search_text))
                    .setContentIntent(actionCallback.getSearchIntent(ACTION_SEARCH));
        }
        // The settings action is added in both variants, with icon 0.
        builder.addAction(0, context.getString(R.string.setting), actionCallback.getSettingsIntent(ACTION_SETTINGS));
        manager.notify(ID_BAR, builder.build());
    }

    /**
     * Tells that a download finished; tapping opens the download list at that task.
     */
    public void notifyDownloadFinished(DownloadTask task) {
        Context context = AppHolder.getInstance().getContext();
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        createChannel(manager, CHANNEL_DOWNLOAD, R.string.download);
        Intent intent = new Intent(context, DownloadActivity.class)
                .putExtra(DownloadActivity.EXTRA_TASK_NAME, task.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The hash of the name serves as both the PendingIntent request code and the notification
        // id. A second finish of the same task therefore replaces its notification and updates its
        // intent rather than adding another.
        int id = task.name.hashCode();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23, and newer platforms require either it or
            // FLAG_MUTABLE on PendingIntents.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_DOWNLOAD)
                .setSmallIcon(smallIcon)
                .setContentTitle(task.fileName)
                .setContentText(context.getString(R.string.download_finished))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, flags));
        synchronized (downloadIds) {
            // The id is kept so that clearDownloadNotifications can cancel it later by tag and id.
            downloadIds.add(id);
        }
        manager.notify(TAG_DOWNLOAD, id, builder.build());
    }

    public void clearDownloadNotifications() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(AppHolder.getInstance().getContext());
        synchronized (downloadIds) {
            for (int id : downloadIds) {
                // Notifications that the user already tapped were auto-cancelled; cancelling them
                // again has no effect.
                manager.cancel(TAG_DOWNLOAD, id);
            }
            downloadIds.clear();
        }
    }

    private static void createChannel(NotificationManagerCompat manager, String id, int nameRes) {
        // Channels exist from API 26. An existing channel is left as it is, so its name and
        // importance stay as they were when it was first created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(id) == null) {
            String name = AppHolder.getInstance().getContext().getString(nameRes);
            manager.createNotificationChannel(new NotificationChannelCompat.Builder(id,
                    NotificationManagerCompat.IMPORTANCE_LOW).setName(name).build());
        }
    }
}
