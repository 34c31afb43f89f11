package app.notification;

/**
 * Marks an action handler whose actions send no tracking event.
 */
public interface NonTrackingAction {
}
