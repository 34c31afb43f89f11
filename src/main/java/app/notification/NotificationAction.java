/*
 * One action: its type, its name, and a string payload read key by key.
 */
package app.notification;

public interface NotificationAction {
    String getType();

    String getName();

    Iterable<String> getPayloadKeys();

    String getPayloadValue(String key);
}
