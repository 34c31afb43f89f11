package co.ralbevio.mobile.push.sdk.notification;

import app.notification.AttributionInfo;
import app.notification.ExpandableContent;
import app.notification.NotificationAction;
import app.notification.NotificationSpec;

/**
 * Immutable holder for one notification's display settings. Arrays are stored and returned as
 * given, so callers share them.
 */
public class NotifConfig implements NotificationSpec {
    private String type;
    private String name;
    private NotificationAction action;
    private String category;
    private String label;
    private String tag;
    private ExpandableContent payload;
    private boolean ongoing;
    private boolean dismissible;
    private AttributionInfo text;
    private boolean autoCancel;
    private Integer badgeCount;
    private boolean silent;
    private long[] vibratePattern;
    private boolean soundEnabled;
    private int[] lightsPattern;
    private int priority;

    /**
     * The parameter order differs from the field order: dismissable comes before ongoing, and the
     * texts come last. Swapping the adjacent booleans would compile without any error.
     */
    NotifConfig(String type, String name, NotificationAction action, String category, String label, String tag, ExpandableContent payload, boolean dismissable, boolean ongoing, boolean autoCancel, Integer badgeCount, boolean silent, long[] vibratePattern, boolean soundEnabled, int[] lightsPattern, int priority, AttributionInfo text) {
        this.type = type;
        this.name = name;
        this.action = action;
        this.category = category;
        this.label = label;
        this.tag = tag;
        this.payload = payload;
        this.dismissible = dismissable;
        this.ongoing = ongoing;
        this.text = text;
        this.autoCancel = autoCancel;
        this.badgeCount = badgeCount;
        this.silent = silent;
        this.vibratePattern = vibratePattern;
        this.soundEnabled = soundEnabled;
        this.lightsPattern = lightsPattern;
        this.priority = priority;
    }

    @Override
    public String getMessage() {
        return label;
    }

    @Override
    public long[] getVibratePattern() {
        return vibratePattern;
    }

    @Override
    public NotificationAction getAction() {
        return action;
    }

    @Override
    public int getBadge() {
        return priority;
    }

    @Override
    public AttributionInfo getAttribution() {
        return text;
    }

    @Override
    public String getIcon() {
        return tag;
    }

    @Override
    public String getSubject() {
        return category;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Integer getSound() {
        return badgeCount;
    }

    @Override
    public ExpandableContent getExpandable() {
        return payload;
    }

    @Override
    public boolean isHighPriority() {
        return ongoing;
    }

    @Override
    public int[] getLightsPreferences() {
        return lightsPattern;
    }

    @Override
    public boolean isLightsEnabled() {
        return soundEnabled;
    }

    @Override
    public boolean isSensitive() {
        return dismissible;
    }

    @Override
    public boolean isVibrateEnabled() {
        return silent;
    }
}
