/*
 * Exposes the notification switches stored by NotificationPreferences and one shared NotifDefaults
 * instance.
 */
package co.ralbevio.mobile.push.sdk.notification;

import android.content.Context;

import app.notification.NotificationConfig;
import app.notification.NotificationSettings;

public class NotifSettings implements NotificationSettings {
    /**
     * Created once and returned by every getDefaults call. It keeps no state of its own and reads
     * preferences on each call.
     */
    private static final NotificationConfig defaults = new NotifDefaults();

    @Override
    public boolean isSdkDefaultNotifEnabled(Context context) {
        return NotificationPreferences.isSdkDefaultNotifEnabled(context);
    }

    @Override
    public NotificationConfig getDefaults() {
        return defaults;
    }

    @Override
    public boolean isNotifEnabled(Context context) {
        return NotificationPreferences.isNotifEnabled(context);
    }
}
