package app.notification;

import android.content.Context;

/**
 * Notification settings of the SDK.
 */
public interface NotificationManager2 {
    boolean isNotifEnabled(Context context);

    boolean isSdkDefaultNotifEnabled(Context context);

    NotificationConfig getDefaults();
}
