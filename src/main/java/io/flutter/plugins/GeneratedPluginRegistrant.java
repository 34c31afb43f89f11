/*
 * Adds the mute plugin to the engine's plugin registry. Any exception during registration is
 * logged and swallowed, so the engine carries on without that plugin.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Generated file. Registers the app's Flutter plugins with the engine.
 */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new app.mute.plugin.FlutterMutePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin flutter_mute, app.mute.plugin.FlutterMutePlugin", e);
    }
  }
}
