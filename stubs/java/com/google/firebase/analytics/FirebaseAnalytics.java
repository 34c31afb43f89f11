// Stand-in for Firebase Analytics' com.google.firebase.analytics.FirebaseAnalytics: logs events and keeps the last ones.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static final int KEPT_EVENTS = 50;
    private static FirebaseAnalytics instance;

    private final LinkedList<Event> events = new LinkedList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Logs the event; a name that is not 1-40 letters, digits or underscores, starting with a letter, is dropped. */
    public void logEvent(String name, Bundle params) {
        // Unlike Firebase, names with reserved prefixes such as firebase_ pass this check.
        if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_]{0,39}")) {
            Log.e(TAG, "Invalid event name, event dropped: " + name);
            return;
        }
        Log.i(TAG, "Logging event: name=" + name + ", params=" + params);
        synchronized (events) {
            events.add(new Event(name, params));
            if (events.size() > KEPT_EVENTS) {
                events.removeFirst();
            }
        }
    }

    /** The last logged events, oldest first. */
    public List<Event> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }
}
