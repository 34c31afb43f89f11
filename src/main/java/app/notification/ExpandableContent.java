/*
 * Expanded notification content: its type, value, actions, text and image.
 */
package app.notification;

public interface ExpandableContent {
    NotificationType getType();

    String getValue();

    NotificationAction[] getActions();

    String getText();

    String getImage();
}
