/*
 * Runs the phone-home check against the local Jobs.Server for a registered install with app key
 * key1, user u1 and channel c1. The periodic test starts the phone-home job, runs it, checks that
 * each field of the answer is stored and that the job is scheduled again. The second calls
 * PhoneHomeManager.phoneHome directly to show that a new device token queues a delivery-channel
 * update and that a deleted user stops the SDK.
 */
package co.ralbevio.mobile.push.sdk.registration;

import static co.ralbevio.mobile.push.sdk.registration.RegistrationManagerTest.queued;
import static org.junit.Assert.*;

import android.app.Application;
import android.app.job.JobInfo;

import app.mce.RegistrationState;
import app.messaging2.MessagingPreferences;
import app.sdk.support.SdkPreferences;
import app.session.SessionService;
import co.ralbevio.mobile.push.sdk.job.Jobs;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneHomeManagerTest {
    /**
     * Opens port 80 before each test and closes it afterwards.
     */
    @Rule
    public final Jobs.Server server = new Jobs.Server();
    private Application c;

    @Before
    public void setUp() {
        c = (Application) Jobs.fresh();
        Jobs.registered(c);
    }

    @Test
    public void periodicJobAppliesTheAnswer() throws Exception {
        // Stored as 1 so the answer's 12 is seen to replace it.
        SdkPreferences.setPhoneHomeInterval(c, 1);
        SessionService.start(c, PhoneHomeReceiver.create(), null, false);
        server.answers.add("200 {\"phoneHomeFrequencyHours\":12,\"deviceToken\":\"srvTok\","
                + "\"registrationState\":\"registered\",\"userState\":\"active\",\"channelState\":\"active\",\"userId\":\"u2\",\"channelId\":\"c2\"}");
        JobInfo first = Jobs.pending(c, PhoneHomeReceiver.class);
        Jobs.run(c, first);

        // A GET with no body, its path built from app key, user and channel.
        assertEquals("GET /3.0/apps/key1/users/u1/channels/c1/admin ", server.next());
        assertEquals(12, SdkPreferences.getPhoneHomeInterval(c));
        assertEquals("srvTok", MessagingPreferences.getRegistrationId(c));
        assertEquals("c2/u2", RegistrationClient.getChannelId(c) + "/" + RegistrationPreferences.getUserId(c));
        // Changing user and channel is reported as a registration change.
        assertTrue(RegistrationManagerTest.broadcast(c, "SDK_REGISTRATION_CHANGED"));
        // A new job id shows the job was cancelled and scheduled again.
        assertNotEquals(first.getId(), Jobs.pending(c, PhoneHomeReceiver.class).getId()); // restarted
    }

    @Test
    public void answersUpdateTheTokenOrStopTheSdk() throws Exception {
        MessagingPreferences.setServerDeliveryChannelRegistered(c, true);
        MessagingPreferences.setRegistrationId(c, "tokA");
        server.answers.add("200 {\"deviceToken\":\"tokB\",\"userId\":\"u1\",\"channelId\":\"c1\"}");
        assertTrue(PhoneHomeManager.phoneHome(c));
        // The token differs from the stored tokA while the delivery channel is registered, so an
        // update row is queued.
        assertTrue(queued(c).contains("\"DELIVERY_CHANNEL_REGISTRATION_UPDATE\""));

        // With auto reinitialize off, a deleted user stops the SDK instead of queuing a new
        // registration.
        RegistrationClient.setAutoReinitialize(c, false);
        server.answers.add("200 {\"userState\":\"deleted\"}");
        assertTrue(PhoneHomeManager.phoneHome(c));
        assertEquals(RegistrationState.STOPPED, RegistrationPreferences.getSdkState(c));
        assertTrue(RegistrationClient.isSdkStopped(c) && !queued(c).contains("REGISTRATION_TYPE"));
        // One request per phoneHome call.
        assertEquals(2, server.requests.size());
    }
}
