/*
 * Feeds FCM data messages to the SDK's messaging service and checks what is posted, broadcast and
 * dispatched. Handlers registered for the action types "rec" and "reply" write to the shared CALLS
 * log, and the static helpers and payloads here are reused by the notification tests. A push is
 * shown only once a channel id is stored, data without an alert is ignored, and an alert that
 * cannot be parsed yields an illegal-message broadcast instead of a notification.
 */
package co.ralbevio.mobile.push.sdk.messaging.fcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import app.notification.*;
import app.sdk.support.PreferenceHelper;
import co.ralbevio.mobile.push.sdk.db.*;
import co.ralbevio.mobile.push.sdk.notification.NotifActionReceiver;
import com.google.firebase.messaging.RemoteMessage;

import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FcmMessagingServiceTest {
    /**
     * Written in relaxed JSON with unquoted keys and single quotes: a main "rec" action with url
     * u1, expandable text with a "rec" action A carrying id 1 and a "reply" action B, vibration
     * pattern 1,2, light colour 255 and badge 3.
     */
    public static final String ALERT = "{subject:Sale, message:'Now on', 'notification-action':{type:rec, name:open, url:'u1'},"
            + " expandable:{type:text, value:'Long text', actions:[{type:rec, name:A, id:'1'}, {type:reply, name:B}]},"
            + " vibrate:true, vibratePattern:[1,2], lights:true, lightsPreferences:[255,3,4], badge:3}";
    /**
     * Its attribution and mailing id reach stored events, and its group becomes the notification
     * group.
     */
    public static final String MCE = "{attribution:camp, mailingId:m1, group:g}";
    public static final List<String> CALLS = new ArrayList<>();

    public static class Recorder implements ActionHandler {
        public void init(Context c, JSONObject options) { }
        /**
         * Logs "show" and the subject; returns true because List.add does.
         */
        public boolean handleAction(Context c, NotificationSpec n, Bundle extras) { return CALLS.add("show " + n.getSubject()); }
        public void dispatch(Context c, String type, String name, String attr, String mailingId, Map<String, String> p, boolean fromNotif) {
            // url and id are appended without a space, so the main action logs "u1null" and action
            // A "null1".
            CALLS.add(type + " " + name + " " + attr + " " + mailingId + " " + p.get("url") + p.get("id"));
        }
    }

    /**
     * As a TextInputAction its button gets a remote input, and the reply test shows that no event
     * is stored for it.
     */
    public static class Replier extends Recorder implements TextInputAction, NonTrackingAction {
        public ActionDispatcher getDispatcher() { return null; }
        public void dispatchWithInput(Context c, String input, String type, String name, String attr, String mailingId, Map<String, String> p, boolean fromNotif) {
            CALLS.add("reply " + input + " " + name);
        }
    }

    /** A fresh SDK with a channel id and handlers for the action types "rec" and "reply". */
    public static Application sdkWithChannel() {
        Application app = (Application) StorageReset.fresh();
        // Registered after the reset, so every test sees both handlers.
        ActionHandlers.registerHandler("rec", new Recorder());
        ActionHandlers.registerHandler("reply", new Replier());
        CALLS.clear();
        // A stored channel id is what lets a push be shown; tests remove it to check the opposite.
        PreferenceHelper.putString(app, "channelId", "c1");
        return app;
    }

    /** FCM delivers a push with these data pairs to the SDK's service; returns the posted notifications. */
    public static List<Notification> push(Application app, String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("s@fcm.googleapis.com");
        // Data is read as key, value pairs, so an odd count throws out of bounds.
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        // A newly built and created service takes each push.
        Robolectric.buildService(FcmMessagingService.class).create().get().onMessageReceived(message.build());
        // Returns every notification posted so far in the test, not only those of this push.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** A table's rows, columns joined by spaces. */
    public static String rows(Context context, Uri uri, String... columns) {
        StringBuilder sb = new StringBuilder();
        // try-with-resources closes the cursor; rows are appended with no separator between them.
        try (Cursor c = context.getContentResolver().query(uri, columns, null, null, null)) {
            while (c.moveToNext()) for (int i = 0; i < columns.length; i++) sb.append(i == 0 ? "" : " ").append(c.getString(i));
        }
        return sb.toString();
    }

    public static String events(Context context) {
        // Columns in order: type, name, attributes, attribution, mailing id.
        return rows(context, new Provider.ProviderUris(context).eventsUri(), "type", "name", "attributes", "attribution", "mailingId");
    }

    /** The first posted notification that is not a group summary. */
    public static Notification shown(List<Notification> posted) {
        // get throws if only group summaries were posted.
        return posted.stream().filter(n -> (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0).findFirst().get();
    }

    @Test
    public void anSdkPushPostsTheNotificationOnceTheSdkHasAChannel() {
        Application app = sdkWithChannel();
        PreferenceHelper.putString(app, "channelId", null);
        // Without a channel id nothing is posted and no broadcast goes out.
        assertTrue(push(app, "alert", ALERT, "mce", MCE).isEmpty());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        PreferenceHelper.putString(app, "channelId", "c1");
        List<Notification> posted = push(app, "alert", ALERT, "mce", MCE);
        assertEquals("MESSAGE_RECEIVED", shadowOf(app).getBroadcastIntents().get(0).getStringExtra("FEEDBACK_KEY"));
        // One push logs three handleAction calls.
        assertEquals("[show Sale, show Sale, show Sale]", CALLS.toString());
        // Group "g" makes a summary be posted next to the message.
        assertTrue(posted.size() == 2 && posted.stream().anyMatch(p -> (p.flags & Notification.FLAG_GROUP_SUMMARY) != 0 && "g".equals(p.getGroup())));
        Notification n = shown(posted);
        // Title, text and big text come from subject, message and the expandable value.
        assertEquals("Sale Now on Long text", n.extras.getString(Notification.EXTRA_TITLE) + " " + n.extras.getString(Notification.EXTRA_TEXT)
                + " " + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        // Both expandable actions become buttons, in payload order.
        assertEquals("2 A", n.actions.length + " " + n.actions[0].title);
        assertEquals("mce.input.value", n.actions[1].getRemoteInputs()[0].getResultKey());
        // A tap on the notification body goes to NotifActionReceiver.
        assertEquals(NotifActionReceiver.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertArrayEquals(new long[]{1, 2}, n.vibrate);
        // LED colour comes from the first lights value and the number from the badge.
        assertEquals("255 3 g", n.ledARGB + " " + n.number + " " + n.getGroup());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void dataWithoutAlertIsIgnoredAndAnUnreadableAlertIsReportedAsIllegal() {
        Application app = sdkWithChannel();
        // Data without an alert posts and broadcasts nothing.
        assertTrue(push(app, "k", "v").isEmpty());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        // A truncated alert is posted as nothing.
        assertTrue(push(app, "alert", "{subject:").isEmpty());
        // The illegal-message feedback is the second broadcast sent for the unreadable alert.
        assertEquals("ILLEGAL_MESSAGE_RECEIVED", shadowOf(app).getBroadcastIntents().get(1).getStringExtra("FEEDBACK_KEY"));
    }
}
