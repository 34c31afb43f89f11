/*
 * Exercises NotifActionReceiver on notifications posted through FcmMessagingServiceTest's helpers.
 * A tap is sent through its PendingIntent or its saved intent is handed straight to onReceive, and
 * then the CALLS log, the events table and the count of posted notifications show what was
 * dispatched, recorded and dismissed. A text-input reply stores no event, and a type with no
 * handler still stores its event.
 */
package co.ralbevio.mobile.push.sdk.notification;

import static co.ralbevio.mobile.push.sdk.messaging.fcm.FcmMessagingServiceTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotifActionReceiverTest {

    static int shownCount(Application app) {
        // Counts notifications the shadow manager still holds, group summary included.
        return shadowOf(app.getSystemService(NotificationManager.class)).size();
    }

    @Test
    public void anActionTapDispatchesToItsHandlerAndSendsTheEvent() throws Exception {
        Application app = sdkWithChannel();
        // Sends action A's broadcast; idling the main looper delivers it before the checks.
        shown(push(app, "alert", ALERT, "mce", MCE)).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Action A has no url but id 1, so the log ends "null1".
        assertEquals("rec A camp m1 null1", CALLS.get(CALLS.size() - 1));
        String event = events(app);
        // The row holds type simpleNotification, name rec, attributes as a JSON list with the
        // action's name and id, then attribution camp and mailing id m1.
        assertTrue(event, event.startsWith("simpleNotification rec [") && event.endsWith("] camp m1")
                && event.contains("{\"type\":\"string\",\"key\":\"name\",\"value\":\"A\"}") && event.contains("\"key\":\"id\",\"value\":\"1\""));
        // Action A leaves both the message and its summary showing.
        assertEquals(2, shownCount(app));
    }

    @Test
    public void inlineReplyReachesTheTextInputHandlerWithoutEventAndDismissIsHonoured() throws Exception {
        Application app = sdkWithChannel();
        Notification n = shown(push(app, "alert", ALERT, "mce", MCE));
        Intent reply = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        Bundle input = new Bundle();
        input.putCharSequence("mce.input.value", "hi");
        // Puts the typed text in the intent as the RemoteInput result under the button's key.
        RemoteInput.addResultsToIntent(n.actions[1].getRemoteInputs(), reply, input);
        new NotifActionReceiver().onReceive(app, reply);
        assertEquals("reply hi B", CALLS.get(CALLS.size() - 1));
        assertEquals("", events(app));
        assertEquals(1, shownCount(app)); // the text-input path cancels the notification

        n = shown(push(app, "alert", ALERT, "mce", MCE));
        int before = shownCount(app);
        // The saved content intent carries the main action "open" with url u1; the cancel extra
        // asks for dismissal.
        new NotifActionReceiver().onReceive(app, shadowOf(n.contentIntent).getSavedIntent().putExtra("mce.notif.cancel", true));
        assertEquals("rec open camp m1 u1null", CALLS.get(CALLS.size() - 1));
        assertEquals(before - 1, shownCount(app));
    }

    @Test
    public void aTapOnAnActionTypeWithoutHandlerStillSendsItsEventAndDismisses() throws Exception {
        Application app = sdkWithChannel();
        Notification n = shown(push(app, "alert", ALERT, "mce", MCE));
        int before = shownCount(app);
        // Overriding the type extra with one that has no registered handler.
        new NotifActionReceiver().onReceive(app, shadowOf(n.contentIntent).getSavedIntent()
                .putExtra("MCE.notif.type", "nohandler").putExtra("mce.notif.cancel", true));
        assertTrue(events(app), events(app).startsWith("simpleNotification nohandler ["));
        assertEquals(before - 1, shownCount(app));
    }
}
