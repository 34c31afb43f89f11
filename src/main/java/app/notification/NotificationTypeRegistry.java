/*
 * Keeps a static map of builders, with every access synchronized on the class; getBuilder returns
 * null for an unregistered type.
 */
package app.notification;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the custom notification builders by notification type.
 */
public class NotificationTypeRegistry {
    private static final Map<String, CustomNotificationBuilder> builders = new HashMap<String, CustomNotificationBuilder>();

    public static synchronized CustomNotificationBuilder getBuilder(String type) {
        return builders.get(type);
    }

    public static synchronized void registerBuilder(String name, CustomNotificationBuilder builder) {
        // A second registration under the same name replaces the first builder.
        builders.put(name, builder);
    }
}
