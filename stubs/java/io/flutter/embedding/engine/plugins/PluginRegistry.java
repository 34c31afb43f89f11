// Stand-in for Flutter's io.flutter.embedding.engine.plugins.PluginRegistry: the plugins attached to an engine.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    /** Attaches the plugin to the engine (onAttachedToEngine); a second plugin of the same class is ignored. */
    void add(FlutterPlugin plugin);
}
