package com.elviro.flutter_app;

import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.dart.DartExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchRegistersTheChannels() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();

        assertTrue(dart.hasMethodHandler("plugin_notification"));
        assertTrue(dart.hasMethodHandler("com.elviro.flutter_app/zebra_command"));
        assertTrue(dart.hasStreamHandler("com.elviro.flutter_app/zebra_scan"));
        assertTrue(dart.hasMethodHandler("flutter_mute"));
    }
}
