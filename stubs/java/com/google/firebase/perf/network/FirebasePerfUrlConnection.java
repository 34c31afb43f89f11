// Stand-in for Firebase Performance Monitoring's com.google.firebase.perf.network.FirebasePerfUrlConnection: measures nothing.
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    /** Hands back the connection it is given. */
    public static Object instrument(Object connection) {
        // Returns the same object; the real method wraps it to time the request.
        return connection;
    }
}
