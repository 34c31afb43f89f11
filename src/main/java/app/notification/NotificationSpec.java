package app.notification;

/**
 * A parsed notification alert.
 */
public interface NotificationSpec {
    String getType();

    NotificationAction getAction();

    ExpandableContent getExpandable();

    String getSubject();

    String getMessage();

    String getIcon();

    AttributionInfo getAttribution();

    /**
     * Raw resource id of the sound, or null for the default sound.
     */
    Integer getSound();

    boolean isVibrateEnabled();

    /**
     * Vibration timings are given as long[] and lights as int[], matching NotificationConfig's
     * patterns.
     */
    long[] getVibratePattern();

    boolean isLightsEnabled();

    int[] getLightsPreferences();

    boolean isSensitive();

    boolean isHighPriority();

    int getBadge();
}
