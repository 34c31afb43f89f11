/*
 * Each getter takes a Context so that the value can depend on the application.
 */
package app.notification;

import android.content.Context;

/**
 * The notification defaults.
 */
public interface NotificationConfig {
    /**
     * Flags and sound are boxed Integers, unlike the int icons, so they may be null.
     */
    Integer getFlags(Context context);

    int getIcon(Context context);

    int getLargeIcon(Context context);

    Integer getSound(Context context);

    boolean isSoundEnabled(Context context);

    boolean isVibrateEnabled(Context context);

    boolean isLightsEnabled(Context context);

    long[] getVibratePattern(Context context);

    int[] getLightsPattern(Context context);

    void setGroupByAttribution(Context context, boolean enable);
}
