/*
 * Supplies the default notification settings, each read from the SDK preferences through
 * PreferenceHelper with a fallback when its key is unset.
 */
package co.ralbevio.mobile.push.sdk.notification;

import android.content.Context;
import android.content.Intent;

import app.sdk.support.PreferenceHelper;
import app.notification.NotificationConfig;

public class NotifDefaults implements NotificationConfig {
    @Override
    public Integer getFlags(Context context) {
        // The default flags start the target activity in a new task and clear any activities above
        // it.
        return PreferenceHelper.getInt(context, "NOTIF_FLAGS", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override
    public int getIcon(Context context) {
        return PreferenceHelper.getInt(context, "NOTIF_ICON", android.R.drawable.sym_def_app_icon);
    }

    @Override
    public Integer getSound(Context context) {
        // -1 marks an unset sound and maps to null, so a stored -1 also gives null.
        int resId = PreferenceHelper.getInt(context, "NOTIF_SOUND", -1);
        if (resId != -1) {
            return resId;
        }
        return null;
    }

    @Override
    public boolean isVibrateEnabled(Context context) {
        return PreferenceHelper.getBoolean(context, "VIBRATE_ENABLED", false);
    }

    @Override
    public boolean isLightsEnabled(Context context) {
        return PreferenceHelper.getBoolean(context, "LIGHTS_ENABLED", false);
    }

    @Override
    public boolean isSoundEnabled(Context context) {
        return PreferenceHelper.getBoolean(context, "SOUND_ENABLED", false);
    }

    @Override
    public int getLargeIcon(Context context) {
        // -1 is returned when no large icon is set, and callers must check for it.
        return PreferenceHelper.getInt(context, "NOTIF_LARGE_ICON", -1);
    }

    // Comma-separated integers, or null when not set
    @Override
    public int[] getLightsPattern(Context context) {
        String pattern = PreferenceHelper.getString(context, "LIGHTS_PREF", "");
        if (pattern.equals("")) {
            return null;
        }
        // Example: "500,200,500" gives {500, 200, 500}. A piece that is not an integer, including
        // spaces around a number, makes parseInt throw NumberFormatException.
        String[] arr = pattern.split(",");
        int[] ret = new int[arr.length];
        for (int i = 0; i < arr.length; i++) {
            ret[i] = Integer.parseInt(arr[i]);
        }
        return ret;
    }

    @Override
    public void setGroupByAttribution(Context context, boolean enable) {
        // Writes through NotificationPreferences, whose isGroupByAttribution reads the same key.
        NotificationPreferences.setGroupByAttribution(context, enable);
    }

    // Comma-separated integers, or null when not set
    @Override
    public long[] getVibratePattern(Context context) {
        String pattern = PreferenceHelper.getString(context, "VIBRATE_PATTERN", "");
        if (pattern.equals("")) {
            return null;
        }
        String[] arr = pattern.split(",");
        long[] ret = new long[arr.length];
        for (int i = 0; i < arr.length; i++) {
            // Each piece is parsed as an int and then widened to long, so each value must fit the
            // int range.
            ret[i] = Integer.parseInt(arr[i]);
        }
        return ret;
    }
}
