package app.notification;

/**
 * Expandable content types, named as in the alert JSON.
 */
public enum NotificationType {
    /**
     * The constants are lowercase so that valueOf matches the JSON strings directly.
     */
    text, image, custom
}
