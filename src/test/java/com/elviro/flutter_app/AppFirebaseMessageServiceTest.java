/*
 * Robolectric tests of the app's Firebase messaging service. push() turns key/value pairs into a
 * data-only RemoteMessage, runs it through a freshly created service and returns what landed in
 * the NotificationManager. tapIntent() reads back the Intent inside a notification's content
 * PendingIntent. The tests check two kinds of push that post notifications with different channel
 * ids and a notification_type extra, pushes that post nothing, and that a new FCM token ends up as
 * the SDK's registration id. MainActivityTest reuses all three static helpers, so its taps go
 * through notifications this service really posted.
 */
package com.elviro.flutter_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.messaging2.MessagingPreferences;
import app.plugin.NotificationAction;
import app.sdk.support.PreferenceHelper;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AppFirebaseMessageServiceTest {

    /**
     * Builds the JSON for the "alert" data key: a subject, a message and a notification-action
     * whose value is the given url. The url is pasted in without escaping, so it must not contain
     * quotes or backslashes.
     */
    static String alert(String url) {
        return "{\"subject\":\"Sale\",\"message\":\"Now on\",\"notification-action\":{\"name\":\"open\",\"type\":\"url\",\"value\":\"" + url + "\"}}";
    }

    /** FCM delivers a push with these data pairs; returns the notification it posted, or null. */
    static Notification push(String... data) {
        Bundle bundle = new Bundle();
        // Arguments are read as key, value, key, value; an odd count makes data[i + 1] throw
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        // Each push happens a second later on the Robolectric clock than the one before it in the
        // same test.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        AppFirebaseMessageService service = Robolectric.buildService(AppFirebaseMessageService.class).create().get();
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without this, notifications from an earlier push in the same test would still be listed,
        // and get(0) could return one of those.
        nm.cancelAll();
        // onMessageReceived is called directly on the test thread, so whatever it posts before
        // returning is visible on the next line.
        service.onMessageReceived(new RemoteMessage(bundle));
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0);
    }

    static Intent tapIntent(Notification notification) {
        // getSavedIntent gives the Intent the PendingIntent was built from, which is what a tap
        // would deliver.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void infobipAndSdkPushesPostNotificationsThatOpenMainActivity() {
        // A push carrying messageId, title, body and customPayload posts on a channel whose id is
        // a fixed prefix joined to a package name with no separator, and its tap intent is tagged
        // "infobip".
        Notification infobip = push("messageId", "m1", "title", "Hello", "body", "World", "customPayload", "{}");
        assertEquals("infobip_channel_idcom.example.app", infobip.getChannelId());
        assertEquals("Hello", infobip.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = tapIntent(infobip);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("infobip", tap.getStringExtra("notification_type"));

        // A push with only an "alert" key takes the other path. Its text comes from the alert's
        // message, and its action is parsed into a NotificationAction that the assertion compares
        // by equals.
        Notification sdk = push("alert", alert("https://shop.example/sale"));
        assertEquals("acoustic_channel_idcom.elviro.hagemeyer", sdk.getChannelId());
        assertEquals("Now on", sdk.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("acoustic", tapIntent(sdk).getStringExtra("notification_type"));
        assertEquals(new NotificationAction("open", "url", "https://shop.example/sale"),
                tapIntent(sdk).getParcelableExtra("notification_action"));
    }

    @Test
    public void otherPushesPostNothing() {
        // An empty messageId does not qualify a push for the first path, and a push with neither
        // key is ignored; both leave nothing posted.
        assertNull(push("messageId", "", "title", "Hello"));
        assertNull(push("promo", "spring"));
    }

    @Test
    public void newTokenIsHandedToTheSdk() {
        AppFirebaseMessageService service = Robolectric.buildService(AppFirebaseMessageService.class).create().get();
        // The SDK state is set to REGISTERED before the token arrives. The assertion then expects
        // onNewToken to have stored the token as the registration id by the time it returns.
        PreferenceHelper.putString(service, "sdkState", "REGISTERED");

        service.onNewToken("fcm-token-2");

        assertEquals("fcm-token-2", MessagingPreferences.getRegistrationId(service));
    }
}
