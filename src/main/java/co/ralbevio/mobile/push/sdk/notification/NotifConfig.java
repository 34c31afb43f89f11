/*
 * Holds the settings of one notification, read through the NotificationSpec getters. Instances are
 * built only inside this package through the package-private constructor, which stores each
 * argument in its field. The getters return the stored references, so the pattern arrays passed in
 * are shared with callers, not copied.
 */
package co.ralbevio.mobile.push.sdk.notification;

import app.notification.AttributionInfo;
import app.notification.ExpandableContent;
import app.notification.NotificationAction;
import app.notification.NotificationSpec;

public class NotifConfig implements NotificationSpec {
    private String type;
    private String payload;
    private NotificationAction action;
    private String subject;
    private String message;
    private String icon;
    /**
     * NotifContent in this package implements ExpandableContent.
     */
    private ExpandableContent expandable;
    private boolean highPriority;
    private boolean sensitive;
    /**
     * AttributionInfo carries the attribution, mailing id and group; NotifTexts in this package
     * implements it.
     */
    private AttributionInfo attribution;
    private boolean soundEnabled;
    /**
     * Null means no sound resource was given, and getSound passes that null through.
     */
    private Integer sound;
    private boolean vibrateEnabled;
    /**
     * Either pattern may be null, and getVibratePattern and getLightsPreferences return it as
     * stored.
     */
    private long[] vibratePattern;
    private boolean lightsEnabled;
    private int[] lightsPattern;
    private int badge;

    /**
     * The parameter order differs from the field order: sensitive comes before highPriority, and
     * the attribution comes last. Swapping the adjacent booleans would compile without any error.
     */
    NotifConfig(String type, String payload, NotificationAction action, String subject, String message, String icon, ExpandableContent expandable, boolean sensitive, boolean highPriority, boolean soundEnabled, Integer sound, boolean vibrateEnabled, long[] vibratePattern, boolean lightsEnabled, int[] lightsPattern, int badge, AttributionInfo attribution) {
        // Plain field assignment with no validation, so null strings, null arrays and any badge
        // value are accepted as given.
        this.type = type;
        this.payload = payload;
        this.action = action;
        this.subject = subject;
        this.message = message;
        this.icon = icon;
        this.expandable = expandable;
        this.sensitive = sensitive;
        this.highPriority = highPriority;
        this.attribution = attribution;
        this.soundEnabled = soundEnabled;
        this.sound = sound;
        this.vibrateEnabled = vibrateEnabled;
        this.vibratePattern = vibratePattern;
        this.lightsEnabled = lightsEnabled;
        this.lightsPattern = lightsPattern;
        this.badge = badge;
    }

    @Override
    public String getMessage() {
        return message;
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
        return badge;
    }

    @Override
    public AttributionInfo getAttribution() {
        return attribution;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Integer getSound() {
        return sound;
    }

    @Override
    public ExpandableContent getExpandable() {
        return expandable;
    }

    @Override
    public boolean isHighPriority() {
        return highPriority;
    }

    @Override
    public int[] getLightsPreferences() {
        // The interface names this getLightsPreferences, but it returns the lightsPattern field.
        return lightsPattern;
    }

    @Override
    public boolean isLightsEnabled() {
        return lightsEnabled;
    }

    @Override
    public boolean isSensitive() {
        return sensitive;
    }

    @Override
    public boolean isVibrateEnabled() {
        return vibrateEnabled;
    }
}
