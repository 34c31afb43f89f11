// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor: the engine's messenger, with a host API to play Dart.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    /** Receives everything the app sends to Dart. */
    public interface DartSide {
        void received(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final Map<String, EventChannel.EventSink> activeSinks = new HashMap<>();
    private volatile DartSide dartSide;

    public void setDartSide(DartSide side) {
        this.dartSide = side;
    }

    @Override
    public synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    @Override
    public synchronized void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
            activeSinks.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, String method, Object arguments) {
        DartSide side = dartSide;
        if (side == null) {
            Log.w(TAG, "No Dart side: dropped " + method + " on " + channel);
            return;
        }
        side.received(channel, method, arguments);
    }

    public synchronized boolean hasMethodHandler(String channel) {
        return methodHandlers.containsKey(channel);
    }

    public synchronized boolean hasStreamHandler(String channel) {
        return streamHandlers.containsKey(channel);
    }

    /** The Dart side calls a method; a handler's RuntimeException is answered as an error, as Flutter does. */
    public void callMethod(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = methodHandlers.get(channel);
        }
        // A channel without a handler throws here; Flutter instead sends Dart an empty reply,
        // which surfaces there as MissingPluginException.
        if (handler == null) {
            throw new IllegalStateException("No method handler on channel " + channel);
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to handle method call " + method + " on " + channel, e);
            reply.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
    }

    /** The Dart side listens to an event channel; a stream already open is cancelled first. */
    public void listen(String channel, Object arguments) {
        EventChannel.StreamHandler handler;
        EventChannel.EventSink previous;
        EventChannel.EventSink sink = new Sink(channel);
        synchronized (this) {
            handler = streamHandlers.get(channel);
            if (handler == null) {
                throw new IllegalStateException("No stream handler on channel " + channel);
            }
            previous = activeSinks.put(channel, sink);
        }
        // Exceptions from onCancel or onListen propagate here and leave the new sink registered;
        // Flutter catches them, clears the sink and replies with an error.
        if (previous != null) {
            handler.onCancel(null);
        }
        handler.onListen(arguments, sink);
    }

    /** The Dart side cancels its stream; events sent afterwards are dropped. */
    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler;
        synchronized (this) {
            handler = streamHandlers.get(channel);
            if (handler == null) {
                throw new IllegalStateException("No stream handler on channel " + channel);
            }
            // With no open stream this only logs, unlike Flutter's EventChannel, which answers
            // Dart with an error.
            if (activeSinks.remove(channel) == null) {
                Log.w(TAG, "No active stream to cancel on " + channel);
                return;
            }
        }
        handler.onCancel(arguments);
    }

    private final class Sink implements EventChannel.EventSink {
        private final String channel;
        private volatile boolean ended;

        Sink(String channel) {
            this.channel = channel;
        }

        private boolean active() {
            synchronized (DartExecutor.this) {
                return !ended && activeSinks.get(channel) == this;
            }
        }

        @Override
        public void success(Object event) {
            if (active()) {
                send(channel, "event", event);
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (active()) {
                // The error code is dropped, and only the details (or the message when they are
                // null) reach Dart; Flutter sends all three.
                send(channel, "error", errorDetails != null ? errorDetails : errorMessage);
            }
        }

        @Override
        public void endOfStream() {
            if (active()) {
                ended = true;
                send(channel, "endOfStream", null);
            }
        }
    }
}
