/*
 * Describes the expandable part of a notification as a type and a value, together with its
 * actions. setContent stores an optional text and image. resolveType then derives the type and
 * value from them: text wins, then image, and with neither the type is text with an empty value.
 * Until resolveType runs, getType and getValue return what the constructor was given.
 */
package co.ralbevio.mobile.push.sdk.notification;

import app.notification.ExpandableContent;
import app.notification.NotificationAction;
import app.notification.NotificationType;

public class NotifContent implements ExpandableContent {
    private NotificationType type;
    private String value;
    private NotificationAction[] actions;
    private String text = null;
    private String image = null;

    NotifContent(NotificationType type, String value, NotificationAction[] actions) {
        this.type = type;
        this.value = value;
        this.actions = actions;
    }

    @Override
    public String getImage() {
        return image;
    }

    @Override
    public NotificationAction[] getActions() {
        return actions;
    }

    @Override
    public String getText() {
        return text;
    }

    void resolveType() {
        if (text != null) {
            type = NotificationType.text;
            value = text;
        } else {
            if (image != null) {
                type = NotificationType.image;
                value = image;
            } else {
                type = NotificationType.text;
                value = "";
            }
        }
    }

    /**
     * Nothing visible through getType or getValue changes until resolveType is called again.
     */
    public void setContent(String text, String image) {
        this.text = text;
        this.image = image;
    }

    @Override
    public NotificationType getType() {
        return type;
    }

    @Override
    public String getValue() {
        return value;
    }
}
