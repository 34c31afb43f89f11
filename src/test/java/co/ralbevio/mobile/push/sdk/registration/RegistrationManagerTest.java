/*
 * Covers registration against the local Jobs.Server: the first start through
 * MceApplication.initSdk and the registration job, a later start with a new app key, the result
 * rules of register and the timezone update. Answers are queued on the server before each call,
 * and requests are checked through server.next or counted through server.requests. queued and
 * broadcast read the registrations table and the broadcast feedback keys, and PhoneHomeManagerTest
 * uses them too.
 */
package co.ralbevio.mobile.push.sdk.registration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.Settings;

import app.events.EventsJob;
import app.mce.*;
import app.messaging2.MessagingPreferences;
import app.session.SessionIdProvider;
import co.ralbevio.mobile.push.sdk.job.Jobs;

import java.util.Collections;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationManagerTest {
    @Rule
    public final Jobs.Server server = new Jobs.Server();
    private Application c;

    @Before
    public void setUp() {
        c = (Application) Jobs.fresh();
    }

    /**
     * Points the SDK at the local server and selects FCM as the messaging service.
     */
    private static SdkConfiguration config(String appKey) {
        SdkConfiguration config = new SdkConfiguration(appKey, "sender1");
        config.setBaseUrl("http://localhost");
        config.setMessagingService(SdkConfiguration.MessagingService.fcm);
        return config;
    }

    static boolean broadcast(Application c, String feedback) {
        // True if any broadcast sent so far carries the feedback key.
        return shadowOf(c).getBroadcastIntents().stream().map((Intent i) -> i.getStringExtra("FEEDBACK_KEY")).anyMatch(feedback::equals);
    }

    static String queued(Application c) {
        // The whole registrations table dumped as text, for contains checks on the queued types.
        return DatabaseUtils.dumpCursorToString(c.getContentResolver().query(Uri.parse("content://com.elviro.hagemeyer.MCE_PROVIDER/registrations"), null, null, null, null));
    }

    @Test
    public void firstStartRegistersThroughTheQueueAndStartsTheBackgroundJobs() throws Exception {
        // This id is sent as installId.
        Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        MceApplication.initSdk(c, config("key1"), null);
        // initSdk works on the SDK executor, so the registration job is pending only after
        // draining it.
        Jobs.drainSdkExecutor();
        server.answers.addAll(Collections.nCopies(2, "200 {\"userId\":\"u1\",\"channelId\":\"c1\"}")); // and the phone home
        Jobs.run(c, Jobs.pending(c, RegistrationJob.class));

        String post = server.next();
        // A POST to the path with key1 whose body holds the install id and the SDK version as a
        // string attribute.
        assertTrue(post, post.startsWith("POST /3.0/registration/gcm/key1 ") && post.contains("\"installId\":\"dev1\"")
                && post.contains("{\"type\":\"string\",\"key\":\"sdkVersion\",\"value\":\"3.8.1\"}"));
        assertEquals(RegistrationState.REGISTERED, RegistrationPreferences.getSdkState(c));
        assertEquals("c1/u1", RegistrationClient.getChannelId(c) + "/" + RegistrationPreferences.getUserId(c));
        assertTrue(broadcast(c, "SDK_REGISTERED"));
        assertEquals("GET /3.0/apps/key1/users/u1/channels/c1/admin ", server.next());
        assertNotNull(Jobs.pending(c, EventsJob.class));
        assertNotNull(Jobs.pending(c, SessionIdProvider.class));
        // The delivery-channel registration is queued, while no row names an SDK registration.
        assertTrue(queued(c).contains("\"DELIVERY_CHANNEL_REGISTRATION\"") && !queued(c).contains("SDK_REGISTRATION"));
    }

    @Test
    public void laterStartWithANewAppKeyPutsTheUpdateUnderTheOldKey() throws Exception {
        // The existing install is registered under key1.
        Jobs.registered(c);
        MessagingPreferences.setDeliveryChannelEnabled(c, true);
        MessagingPreferences.setRegistrationId(c, "tok");
        // Starting with key2 moves the state to UPDATING and keeps key1 as the old key.
        SdkManager.getRegistrationHandler().start(c, config("key2"));
        Jobs.drainSdkExecutor();
        assertEquals(RegistrationState.UPDATING, RegistrationPreferences.getSdkState(c));

        // Answered with 204 and an empty body.
        server.answers.add("204");
        Jobs.run(c, Jobs.pending(c, RegistrationJob.class));
        String put = server.next();
        // The PUT goes to the old key's path, and its body carries the new key and the stored
        // token.
        assertTrue(put, put.startsWith("PUT /3.0/registration/gcm/key1 ") && put.contains("\"appKey\":\"key2\"") && put.contains("\"registrationId\":\"tok\""));
        assertEquals(RegistrationState.REGISTERED, RegistrationPreferences.getSdkState(c));
        // The old key is cleared once the update succeeds.
        assertNull(RegistrationClient.getOldAppKey(c));
        assertTrue(broadcast(c, "SDK_REGISTRATION_CHANGED"));
    }

    @Test
    public void registerNeedsAChannelIdInTheAnswerAndGivesUpOnAnInvalidAppKey() throws Exception {
        RegistrationClient.setRegistrationState(c, RegistrationState.UNREGISTERED);
        RegistrationPreferences.setAppKey(c, "key1");
        // The answer lacks a channel id, so this register call fails.
        server.answers.add("200 {\"userId\":\"u1\"}");
        // The body has spaces before its colon, so the server sends it as the body.
        server.answers.add("400 Invalid Application Key: key1");
        assertFalse(RegistrationManager.register(c).isSuccess());
        // An invalid app key is reported as success, so the call is not retried, and the state
        // stays UNREGISTERED.
        assertTrue(RegistrationManager.register(c).isSuccess());
        assertEquals(RegistrationState.UNREGISTERED, RegistrationPreferences.getSdkState(c));
        RegistrationClient.setRegistrationState(c, RegistrationState.REGISTERED);
        // Once registered, register succeeds without a request.
        assertTrue(RegistrationManager.register(c).isSuccess());
        // Only the two unregistered calls reached the server.
        assertEquals(2, server.requests.size());
    }

    @Test
    public void aTimezoneChangeIsSentAgainAfterAFailedPut() throws Exception {
        Jobs.registered(c);
        // No answer is queued, so the server replies 500.
        assertFalse(RegistrationManager.updateTimezone(c).isSuccess()); // answered 500
        server.answers.add("202");
        assertTrue(RegistrationManager.updateTimezone(c).isSuccess());
        assertTrue(RegistrationManager.updateTimezone(c).isSuccess()); // unchanged: nothing sent
        // The failed PUT and the accepted one.
        assertEquals(2, server.requests.size());
    }
}
