/*
 * Holds a NotificationAction's type, name and payload map as given. The map is kept by reference,
 * so later changes to it show in payload reads.
 */
package app.notification;

import java.util.Map;

public class ActionImpl implements NotificationAction {
    private final String type;
    private final String name;
    private final Map<String, String> payload;

    public ActionImpl(String type, String name, Map<String, String> payload) {
        this.type = type;
        this.name = name;
        this.payload = payload;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Iterable<String> getPayloadKeys() {
        // Reads the stored map directly, so a null payload makes both payload methods throw
        // NullPointerException.
        return payload.keySet();
    }

    @Override
    public String getPayloadValue(String key) {
        return payload.get(key);
    }
}
