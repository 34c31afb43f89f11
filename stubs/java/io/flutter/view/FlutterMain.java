// Stand-in for Flutter's deprecated io.flutter.view.FlutterMain (v1 embedding loader entry).
package io.flutter.view;

import android.content.Context;

public final class FlutterMain {
    private FlutterMain() {
    }

    /**
     * Does nothing here; Flutter's loader starts loading its native library and assets.
     */
    public static void startInitialization(Context applicationContext) {
        // FlutterActivity has already started the engine; this v1 entry point has nothing left to do.
    }
}
