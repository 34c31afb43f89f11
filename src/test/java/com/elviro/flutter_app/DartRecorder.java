/*
 * Acts as the Dart side of a fully set-up MainActivity in tests. It registers itself with the
 * engine's DartExecutor, so replies to calls made with call() come back through the
 * MethodChannel.Result methods into replies, while messages the app sends to Dart arrive through
 * received() into sent. Both lists keep arrival order, and tests compare them whole.
 */
package com.elviro.flutter_app;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays the Dart side of a started MainActivity: calls its channels, records replies and what the app sends. */
public class DartRecorder implements DartExecutor.DartSide, MethodChannel.Result {
    /**
     * setup() runs create, start and resume, so channel handlers registered during those steps
     * exist before the constructor hooks in.
     */
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    public final DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
    /** "channel method arguments" of each message the app sent to Dart. */
    public final List<String> sent = new ArrayList<>();
    /**
     * One entry per reply, such as "success null", "error <code> <details>" (the message is left
     * out) or "notImplemented".
     */
    public final List<String> replies = new ArrayList<>();

    public DartRecorder() {
        dart.setDartSide(this);
    }

    public void call(String channel, String method, Object arguments) {
        dart.callMethod(channel, method, arguments, this);
    }

    @Override public void received(String channel, String method, Object arguments) {
        sent.add(channel + " " + method + " " + arguments);
    }

    @Override public void success(Object result) {
        replies.add("success " + result);
    }

    @Override public void error(String code, String message, Object details) {
        replies.add("error " + code + " " + details);
    }

    @Override public void notImplemented() {
        replies.add("notImplemented");
    }
}
