/*
 * Reports whether notifications and the SDK default notifications are on, and gives the defaults.
 */
package app.notification;

import android.content.Context;

/**
 * Notification settings of the SDK.
 */
public interface NotificationSettings {
    boolean isNotifEnabled(Context context);

    boolean isSdkDefaultNotifEnabled(Context context);

    NotificationConfig getDefaults();
}
