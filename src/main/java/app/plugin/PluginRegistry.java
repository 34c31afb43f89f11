/*
 * Keeps a static, class-synchronized map of SdkPlugin by name; a repeated name replaces the
 * earlier plugin, and an unknown name gives null.
 */
package app.plugin;

import java.util.HashMap;
import java.util.Map;

public class PluginRegistry {
    private static final Map<String, SdkPlugin> plugins = new HashMap<String, SdkPlugin>();

    public static synchronized void registerPlugin(String name, SdkPlugin plugin) {
        plugins.put(name, plugin);
    }

    public static synchronized SdkPlugin getPlugin(String name) {
        return plugins.get(name);
    }
}
