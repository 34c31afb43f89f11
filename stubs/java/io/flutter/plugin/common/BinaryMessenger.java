// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger: the link between the app's channels and the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets (or with null removes) the handler of the method calls the Dart side makes on a channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sets (or with null removes) the handler of the Dart side's listen/cancel on an event channel. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** Sends a message from the app to the Dart side on a channel. */
    void send(String channel, String method, Object arguments);
}
