package app.notification;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Builds the notification of one notification type: registered in NotificationTypeRegistry.
 */
public interface CustomNotificationBuilder {
    void init(Context context, JSONObject initOptions);

    /**
     * smallIcon and flags come from the caller. notifId identifies this notification.
     */
    Notification createNotification(Context context, Bundle extras, NotificationSpec notification, int smallIcon, int flags, UUID notifId);
}
