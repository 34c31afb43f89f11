/*
 * Drives the flutter_mute method channel through DartRecorder, whose replies list holds each
 * answer as text such as "success true" or "error CODE details". One test grants notification
 * policy access through Robolectric's NotificationManager shadow. It then checks each call's reply
 * and its effect on the AudioManager and on the activities started. The other test leaves access
 * off and expects setRingerMode to be refused and the ringer mode to stay unchanged.
 */
package app.mute.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import app.mute.errors.NotAllowedError;
import com.elviro.flutter_app.DartRecorder;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlutterMutePluginTest {
    private static final String CHANNEL = "flutter_mute";
    private final Context app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final DartRecorder d = new DartRecorder();

    @Test
    public void ringerModeAndDoNotDisturbAccessThroughTheChannel() {
        // Without this grant, setRingerMode answers NOT ALLOWED, as the second test shows.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);

        d.call(CHANNEL, "isNotificationPolicyAccessGranted", null);
        // Mode 1 is Android's RINGER_MODE_VIBRATE; getRingerMode then answers with 1.
        d.call(CHANNEL, "setRingerMode", Map.of("mode", 1));
        d.call(CHANNEL, "getRingerMode", null);
        d.call(CHANNEL, "openNotificationPolicySettings", null);

        assertEquals(List.of("success true", "success true", "success 1", "success null"), d.replies);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // openNotificationPolicySettings answers null and starts the policy access settings
        // screen, which shows up as the next activity started on the activity's application.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(d.activity.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void setRingerModeIsRefusedWithoutDoNotDisturbAccess() {
        d.call(CHANNEL, "isNotificationPolicyAccessGranted", null);
        d.call(CHANNEL, "setRingerMode", Map.of("mode", 0));

        assertEquals(List.of("success false", "error NOT ALLOWED " + NotAllowedError.INSTANCE.details()), d.replies);
        // The refused mode 0 was never applied, so the ringer mode stays at the normal default.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }
}
