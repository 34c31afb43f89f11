/*
 * Robolectric tests of MainActivity's platform channels: the notification method channel, a
 * scanner command channel, a scan event stream and a mute channel. Scan broadcasts become one
 * event per scan while Dart listens. Commands turn into scanner API broadcasts. Tapping a posted
 * push makes the activity send openWebUrl to Dart. The tests drive the activity through
 * DartRecorder and take push() and tapIntent() from AppFirebaseMessageServiceTest.
 */
package com.elviro.flutter_app;

import static com.elviro.flutter_app.AppFirebaseMessageServiceTest.alert;
import static com.elviro.flutter_app.AppFirebaseMessageServiceTest.push;
import static com.elviro.flutter_app.AppFirebaseMessageServiceTest.tapIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SCAN = "com.elviro.flutter_app/zebra_scan";
    private static final String COMMAND = "com.elviro.flutter_app/zebra_command";
    /**
     * Prefix shared by the scanner API's action and extra names, so DW + "ACTION" is the broadcast
     * action filtered for below.
     */
    private static final String DW = "com.symbol.datawedge.api.";

    @Test
    public void launchRegistersTheChannels() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();

        assertTrue(dart.hasMethodHandler("plugin_notification"));
        assertTrue(dart.hasMethodHandler("com.elviro.flutter_app/zebra_command"));
        assertTrue(dart.hasStreamHandler("com.elviro.flutter_app/zebra_scan"));
        assertTrue(dart.hasMethodHandler("flutter_mute"));
    }

    @Test
    public void scanBroadcastGivesOneEventUntilCancelled() {
        DartRecorder d = new DartRecorder();
        // Dart listens before the broadcast is sent; after cancel, the last assertion expects no
        // receiver left for the scan intent.
        d.dart.listen(SCAN, null);
        Intent scan = new Intent("com.elviro.flutter_app.ZEBRA_SCAN")
                .putExtra("com.symbol.datawedge.data_string", "4006381333931")
                .putExtra("com.symbol.datawedge.label_type", "LABEL-TYPE-EAN13");
        RuntimeEnvironment.getApplication().sendBroadcast(scan);
        // Broadcast delivery goes through the main looper, so the looper has to run before the
        // event appears in sent.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, d.sent.size());
        // The event arrives as a map of scanData, labelType and dateTime. dateTime is matched only
        // by its digit pattern because it comes from the clock at delivery.
        assertTrue(d.sent.get(0), d.sent.get(0).matches(SCAN + " event \\{scanData=4006381333931, "
                + "labelType=LABEL-TYPE-EAN13, dateTime=\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d}"));

        d.dart.cancel(SCAN, null);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(scan).isEmpty());
    }

    @Test
    public void zebraCommandsBroadcastToDataWedge() {
        DartRecorder d = new DartRecorder();
        d.call(COMMAND, "sendDataWedgeCommandStringParameter",
                "{\"command\":\"" + DW + "SOFT_SCAN_TRIGGER\",\"parameter\":\"TOGGLE_SCANNING\"}");
        d.call(COMMAND, "createDataWedgeProfile", "HagemeyerProfile");
        // Both commands reply success with a null result.
        assertEquals(List.of("success null", "success null"), d.replies);

        // Only broadcasts with the scanner API action are kept. The toggle sends one, and profile
        // creation sends three in order: create, barcode config, then output config. The indices
        // below rely on that order.
        List<Intent> sent = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ((DW + "ACTION").equals(i.getAction())) sent.add(i);
        }
        assertEquals(4, sent.size());
        assertEquals("TOGGLE_SCANNING", sent.get(0).getStringExtra(DW + "SOFT_SCAN_TRIGGER"));
        assertEquals("HagemeyerProfile", sent.get(1).getStringExtra(DW + "CREATE_PROFILE"));
        Bundle barcode = sent.get(2).getBundleExtra(DW + "SET_CONFIG");
        assertEquals("BARCODE", barcode.getBundle("PLUGIN_CONFIG").getString("PLUGIN_NAME"));
        Bundle output = sent.get(3).getBundleExtra(DW + "SET_CONFIG");
        assertEquals("HagemeyerProfile", output.getString("PROFILE_NAME"));
        // The app list ties the profile to one package, and the intent plugin's action is the same
        // action the scan test broadcasts, so scans under this profile reach the app's receiver.
        assertEquals("com.elviro.hagemeyer", ((Bundle) output.getParcelableArray("APP_LIST")[0]).getString("PACKAGE_NAME"));
        Bundle intentPlugin = output.getBundle("PLUGIN_CONFIG");
        assertEquals("INTENT", intentPlugin.getString("PLUGIN_NAME"));
        assertEquals("com.elviro.flutter_app.ZEBRA_SCAN", intentPlugin.getBundle("PARAM_LIST").getString("intent_action"));
    }

    @Test
    public void unknownZebraCommandAnswersNotImplemented() {
        DartRecorder d = new DartRecorder();
        // A method the command channel does not know gets notImplemented, not an error.
        d.call(COMMAND, "enableScanner", null);
        assertEquals(List.of("notImplemented"), d.replies);
    }

    private static void tap(DartRecorder d, Notification notification) {
        // Pause, newIntent with the notification's tap intent, then resume, as when a tap brings
        // the activity back; the app's reaction shows up in sent.
        d.controller.pause().newIntent(tapIntent(notification)).resume();
    }

    @Test
    public void tappedPushSendsOpenWebUrl() {
        DartRecorder d = new DartRecorder();
        tap(d, push("alert", alert("https://shop.example/sale")));
        tap(d, push("messageId", "m1", "title", "Hi", "body", "Promo",
                "customPayload", "{\"customWebViewUrl\":\"https://shop.example/promo\"}"));
        // A pause and resume with no new intent must not repeat a URL: the expected list still has
        // exactly two entries.
        d.controller.pause().resume();

        // One URL comes from the alert action's value, the other from customWebViewUrl in
        // customPayload; each is sent as a webUrl map.
        assertEquals(List.of("plugin_notification openWebUrl {webUrl=https://shop.example/sale}",
                "plugin_notification openWebUrl {webUrl=https://shop.example/promo}"), d.sent);
    }

    @Test
    public void httpOrBlankUrlSendsNothing() {
        DartRecorder d = new DartRecorder();
        tap(d, push("alert", alert("http://shop.example/sale")));
        tap(d, push("messageId", "m2", "title", "Hi", "body", "Promo", "customPayload", "{\"customWebViewUrl\":\" \"}"));

        assertTrue(d.sent.isEmpty());
    }
}
