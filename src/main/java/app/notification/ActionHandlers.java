/*
 * Keeps a static map of handlers; every access is synchronized on the class, and an unknown type
 * gives null.
 */
package app.notification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the action handlers by action type.
 */
public class ActionHandlers {
    private static final Map<String, ActionHandler> handlers = new HashMap<String, ActionHandler>();

    public static synchronized ActionHandler getHandler(String type) {
        return handlers.get(type);
    }

    public static synchronized void registerHandler(String type, ActionHandler handler) {
        // Registering a type again replaces its earlier handler.
        handlers.put(type, handler);
    }

    public static synchronized Collection<ActionHandler> getHandlers() {
        // Returns a copy, so callers can iterate it while other threads register handlers.
        return new ArrayList<ActionHandler>(handlers.values());
    }
}
