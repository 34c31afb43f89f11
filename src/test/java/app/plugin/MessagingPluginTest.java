/*
 * Drives the plugin_notification method channel through DartRecorder and checks three things:
 * replies in its replies list, messages pushed back to Dart in its sent list, and the side effects
 * each method leaves. The tests cover SDK startup and its stored SdkConfiguration, personalizing
 * and depersonalizing through the messaging library's shared preferences, and queueing user
 * attributes into the content provider. They also cover the saveFile document picker round trip
 * and the Firebase Analytics cart and checkout events with their parameters. The saveFile helper
 * starts the picker and returns the pending request, so each picker test can answer it with its
 * own result.
 */
package app.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import app.log.Logger;
import app.mce.MceApplication;
import app.mce.SdkConfiguration;
import app.sdk.support.PreferenceHelper;
import app.sdk.support.SdkPreferences;
import com.elviro.flutter_app.DartRecorder;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MessagingPluginTest {
    private static final String CHANNEL = "plugin_notification";
    private final DartRecorder d = new DartRecorder();

    @Test
    public void initializeAcousticStartsTheSdkWithItsConfiguration() {
        d.call(CHANNEL, "initializeAcoustic", Map.of("acoustic_key", "appKey-7"));
        MceApplication.resetInitialized();

        // Reads back what initializeAcoustic persisted: the given key plus fixed values for base
        // URL, FCM, verbose logging and invalidating an existing user.
        SdkConfiguration config = SdkPreferences.getSdkConfiguration(d.activity);
        assertEquals("appKey-7", config.getAppKey());
        assertEquals("https://mobile-sdk-lib-eu-1.brilliantcollector.com", config.getBaseUrl());
        assertEquals(SdkConfiguration.MessagingService.fcm, config.getMessagingService());
        assertEquals(Logger.LogLevel.verbose, config.getLogLevel());
        assertTrue(config.isInvalidateExistingUser());
    }

    @Test
    public void infobipStartsThenPersonalizesAndDepersonalizes() {
        d.call(CHANNEL, "initializeInfobip", null);
        // Startup is reported to Dart as an initializeComplete message on the same channel.
        assertEquals(List.of("plugin_notification initializeComplete {data=data}"), d.sent);

        // The messaging library keeps the external user id in this shared preferences file, so
        // personalization is checked there.
        SharedPreferences infobip = d.activity.getApplication().getSharedPreferences("infobip_mobile_messaging", 0);
        d.call(CHANNEL, "sendUserDetailInfobip", Map.of("user_id", "C-42"));
        assertEquals("C-42", infobip.getString("external_user_id", null));
        d.call(CHANNEL, "depersonalize", null);
        // depersonalize removes the stored id; it does not just blank it.
        assertNull(infobip.getString("external_user_id", null));
        d.call(CHANNEL, "setBadge", null);
        // The first three calls, initializeInfobip included, answer success with null; setBadge
        // has no handler and answers notImplemented.
        assertEquals(List.of("success null", "success null", "success null", "notImplemented"), d.replies);
    }

    @Test
    public void sendUserDetailAcousticQueuesTheAttributes() throws Exception {
        // Stores the default database implementation class name and the user and channel ids
        // before the call that queues attributes.
        SdkPreferences.setDatabaseImpl(d.activity, new SdkConfiguration.DatabaseConfiguration().getDatabaseImplClassName());
        PreferenceHelper.putString(d.activity, "userId", "user-1");
        PreferenceHelper.putString(d.activity, "channelId", "channel-1");

        d.call(CHANNEL, "sendUserDetailAcoustic", Map.of("user_id", "C-42", "first_name", "Ana", "email", "ana@example.com"));

        Uri queue = Uri.parse("content://com.elviro.hagemeyer.MCE_PROVIDER/attributes");
        String extra = null;
        // The row may appear after the call returns, so this polls up to 100 times at 50 ms, about
        // 5 seconds, until an extra value is read.
        for (int i = 0; i < 100 && extra == null; i++) {
            Thread.sleep(50);
            try (Cursor c = d.activity.getContentResolver().query(queue, new String[]{"extra"}, null, null, null)) {
                extra = c.moveToFirst() ? c.getString(0) : null;
            }
        }
        // The queued extra must carry the CTC_USERNAME name along with the given id and email; on
        // failure the extra text itself is the assertion message.
        assertTrue(extra, extra.contains("CTC_USERNAME") && extra.contains("C-42") && extra.contains("ana@example.com"));
    }

    /**
     * Asks the plugin to save the bytes as order.pdf and returns the activity-for-result it
     * started, leaving the caller to decide how the picker answers. The success and failure
     * messages come back in the fileSaved or fileNotSaved message.
     */
    private ShadowActivity.IntentForResult saveFile(byte[] bytes) {
        d.call(CHANNEL, "saveFile", Map.of("file_data", bytes, "file_name", "order.pdf", "file_type", "application/pdf",
                "success_message", "Saved", "failure_message", "Not saved"));
        return shadowOf(d.activity).getNextStartedActivityForResult();
    }

    @Test
    public void saveFileWritesThePickedDocument() throws Exception {
        // Four arbitrary bytes; the test checks only that they reach the picked file unchanged.
        byte[] pdf = {37, 80, 68, 70};
        ShadowActivity.IntentForResult picker = saveFile(pdf);
        assertEquals(101, picker.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("order.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));

        File picked = new File(d.activity.getFilesDir(), "order.pdf");
        // Answers the picker with RESULT_OK and a file URI in the app's files directory, so the
        // written bytes can be read back from disk.
        shadowOf(d.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        assertArrayEquals(pdf, Files.readAllBytes(picked.toPath()));
        // A successful write sends success_message to Dart under fileSaved.
        assertEquals(List.of("plugin_notification fileSaved {message=Saved}"), d.sent);
    }

    @Test
    public void cancelledPickerSendsFileNotSaved() {
        ShadowActivity.IntentForResult picker = saveFile(new byte[]{1});
        // A cancelled result with no data intent sends fileNotSaved carrying failure_message.
        shadowOf(d.activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);

        assertEquals(List.of("plugin_notification fileNotSaved {message=Not saved}"), d.sent);
    }

    @Test
    public void analyticsMethodsLogTheirEvents() {
        Map<String, Object> item = Map.of("item_name", "Drill", "item_id", "D1", "item_category", "Tools",
                "item_variant", "18V", "item_brand", "Bosch", "quantity", 2);
        // One mutable map serves all five calls; each method takes the keys it needs, and only
        // event_type is changed before the update call.
        Map<String, Object> args = new HashMap<>(Map.of("currency", "EUR", "value", 99.5, "branch_id", "B7",
                "shipping_instructions", "Gate 2", "add_method", "scan", "checkout_method", "express",
                "event_type", "add_to_cart", "items", new ArrayList<>(List.of(item))));
        d.call(CHANNEL, "firebase_analytics_add_cart", args);
        d.call(CHANNEL, "firebase_analytics_start_checkout", args);
        d.call(CHANNEL, "firebase_analytics_purchase", args);
        d.call(CHANNEL, "firebase_analytics_remove_cart", args);
        args.put("event_type", "update_cart");
        d.call(CHANNEL, "firebase_analytics_update_cart", args);

        // Reads the events logged so far; the last five are the ones from these calls, in call
        // order.
        List<FirebaseAnalytics.Event> all = FirebaseAnalytics.getInstance(d.activity).getLoggedEvents();
        List<FirebaseAnalytics.Event> events = all.subList(all.size() - 5, all.size());
        List<String> names = new ArrayList<>();
        for (FirebaseAnalytics.Event e : events) names.add(e.name);
        assertEquals(List.of("add_to_cart", "begin_checkout", "purchase", "remove_from_cart", "update_cart"), names);
        assertEquals("scan", events.get(0).params.getString("add_method"));
        assertEquals("Gate 2", events.get(1).params.getString("shipping_instructions"));
        assertEquals(99.5, events.get(2).params.getDouble("value"), 0);
        // The checkout_method argument is expected under the check_method parameter name.
        assertEquals("express", events.get(3).params.getString("check_method"));
        // Each item map is logged as a Bundle in the items parcelable list, and types are kept, so
        // quantity 2 reads back as an int.
        Bundle logged = events.get(4).params.<Bundle>getParcelableArrayList("items").get(0);
        assertEquals("Bosch", logged.getString("item_brand"));
        assertEquals(2, logged.getInt("quantity"));
    }
}
