/*
 * Package-private preference accessors for notification settings, built on the static helpers
 * inherited from PreferenceHelper.
 */
package co.ralbevio.mobile.push.sdk.notification;

import android.content.Context;

import app.sdk.support.PreferenceHelper;
import app.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class NotificationPreferences extends PreferenceHelper {
    static void setGroupByAttribution(Context context, boolean enable) {
        putBoolean(context, "GROUP_BY_ATTRIBUTION", enable);
    }

    static NotificationsUtility.CustomLayoutConfig getCustomLayout(Context context, String type) {

        try {
            // The layout for a type is stored as JSON under "customNotifLayout." plus the type. An
            // absent key returns null, and a JSON parse error also returns null after being
            // logged.
            String str = getString(context, "customNotifLayout." + type, null);
            if (str == null)
                return null;
            JSONObject layoutJson = new JSONObject(str);
            return NotificationsUtility.CustomLayoutConfig.parse(layoutJson);
        } catch (JSONException e) {
            Logger.error("NotificationPreferences", "Failed to re-create custom layout " + type, e);
        }
        return null;
    }

    static String getNotificationChannelId(Context context) {
        return getString(context, "NOTIFICATION_CHANNEL_ID", null);
    }

    static boolean isSdkDefaultNotifEnabled(Context context) {
        // The SDK default notification and notifications in general both count as enabled until
        // false is stored.
        return getBoolean(context, "ENABLE_SDK_DEF_NOTIF", true);
    }

    static boolean isGroupByAttribution(Context context) {
        return getBoolean(context, "GROUP_BY_ATTRIBUTION", false);
    }

    static boolean isNotifEnabled(Context context) {
        return getBoolean(context, "ENABLE_NOTIF", true);
    }
}
