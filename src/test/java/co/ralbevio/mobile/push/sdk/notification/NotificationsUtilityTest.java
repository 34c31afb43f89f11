/*
 * Checks how settings shape what happens to a push. One test toggles the system notification
 * setting and expects an application event only when the state changes while registered; another
 * walks the ENABLE_NOTIF and ENABLE_SDK_DEF_NOTIF flags and the default sound, vibration pattern
 * and grouping; the last shows that an action type with no handler does not keep a push from being
 * shown.
 */
package co.ralbevio.mobile.push.sdk.notification;

import static co.ralbevio.mobile.push.sdk.messaging.fcm.FcmMessagingServiceTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;

import app.mce.*;
import app.sdk.support.PreferenceHelper;
import co.ralbevio.mobile.push.sdk.registration.RegistrationClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsUtilityTest {

    @Test
    public void aChangedSystemSettingSendsTheStateEventOnceWhileRegistered() {
        Application app = sdkWithChannel();
        RegistrationClient.setRegistrationState(app, RegistrationState.REGISTERED);
        ShadowNotificationManager system = shadowOf(app.getSystemService(NotificationManager.class));
        system.setNotificationsEnabled(false);
        // Receiving the push makes the SDK notice the disabled setting and store one
        // uiPushDisabled event.
        push(app, "alert", ALERT, "mce", MCE);
        assertEquals("application uiPushDisabled [] null null", events(app));
        NotificationsUtility.updateNotificationState(app); // unchanged: no event
        system.setNotificationsEnabled(true);
        NotificationsUtility.updateNotificationState(app);
        // rows joins rows with no separator, so two events appear run together.
        assertEquals("application uiPushDisabled [] null nullapplication uiPushEnabled [] null null", events(app));

        RegistrationClient.setRegistrationState(app, RegistrationState.UNREGISTERED);
        system.setNotificationsEnabled(false);
        // While unregistered, the change to disabled stores nothing and the last event is still
        // uiPushEnabled.
        NotificationsUtility.updateNotificationState(app);
        assertTrue(events(app).endsWith("uiPushEnabled [] null null"));
    }

    @Test
    public void theSettingsDecideWhetherAndHowAPushIsShown() {
        Application app = sdkWithChannel();
        PreferenceHelper.putBoolean(app, "ENABLE_NOTIF", false);
        // With ENABLE_NOTIF off, nothing is posted and no broadcast is sent.
        assertTrue(push(app, "alert", ALERT).isEmpty());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        PreferenceHelper.putBoolean(app, "ENABLE_NOTIF", true);
        PreferenceHelper.putBoolean(app, "ENABLE_SDK_DEF_NOTIF", false);
        // With the SDK's default notification off, the message is still reported as received but
        // nothing is posted.
        assertTrue(push(app, "alert", ALERT).isEmpty());
        assertEquals("MESSAGE_RECEIVED", shadowOf(app).getBroadcastIntents().get(0).getStringExtra("FEEDBACK_KEY"));

        PreferenceHelper.putBoolean(app, "ENABLE_SDK_DEF_NOTIF", true);
        PreferenceHelper.putBoolean(app, "SOUND_ENABLED", true);
        PreferenceHelper.putInt(app, "NOTIF_SOUND", 7);
        PreferenceHelper.putString(app, "VIBRATE_PATTERN", "5,6");
        SdkManager.getNotificationManager().getDefaults().setGroupByAttribution(app, true);
        // The alert asks for vibration without a pattern and MCE gives no group, so the stored
        // pattern and the attribution are used.
        Notification n = shown(push(app, "alert", "{subject:S, vibrate:true}", "mce", "{attribution:camp}"));
        // The sound is resource 7 of the app's own package, used because SOUND_ENABLED is on.
        assertEquals("android.resource://com.elviro.hagemeyer/7", n.sound.toString());
        assertArrayEquals(new long[]{5, 6}, n.vibrate);
        assertEquals("camp", n.getGroup());
    }

    @Test
    public void anActionTypeWithoutAHandlerStillShowsThePush() {
        Application app = sdkWithChannel();
        // An alert without a group posts just the message.
        assertEquals(1, push(app, "alert", "{subject:A, 'notification-action':{type:none}}").size());
        // push returns every notification so far, so 2 means the second push added one.
        assertEquals(2, push(app, "alert", "{subject:B, expandable:{type:text, value:v, actions:[{type:none, name:N}]}}").size());
    }
}
