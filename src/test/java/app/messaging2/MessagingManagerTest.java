/*
 * Tests how MessagingManager picks a provider and handles tokens, starting each instance from
 * StorageReset.fresh. The first test starts the SDK with FCM and waits on SdkManager's executor.
 * It then feeds a token through FcmMessagingService and checks the stored id, the delivery-channel
 * flag, the feedback broadcast and the queued registration row. The second test calls
 * MessagingManager.reportToken directly under different registration states, then switches the
 * provider between gcm and null. Both tests read queued registration tasks through the content
 * provider at REGISTRATIONS, using the rows helper.
 */
package app.messaging2;

import static co.ralbevio.mobile.push.sdk.messaging.fcm.FcmMessagingServiceTest.rows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import app.fcm.FcmProvider;
import app.gcm.GcmProvider;
import app.mce.*;
import app.sdk.support.PreferenceHelper;
import co.ralbevio.mobile.push.sdk.db.StorageReset;
import co.ralbevio.mobile.push.sdk.messaging.fcm.FcmMessagingService;
import co.ralbevio.mobile.push.sdk.registration.RegistrationClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MessagingManagerTest {
    /**
     * Content URI of the queued registration tasks; its extra column shows whether an
     * SDK_REGISTRATION_UPDATE was queued.
     */
    private static final Uri REGISTRATIONS = Uri.parse("content://com.elviro.hagemeyer.MCE_PROVIDER/registrations");
    private final Application app = (Application) StorageReset.fresh();

    @Test
    public void sdkStartSelectsFcmAndANewTokenQueuesTheRegistrationUpdate() throws Exception {
        MceApplication.resetInitialized();
        SdkConfiguration config = new SdkConfiguration("appKey1", "");
        config.setMessagingService(SdkConfiguration.MessagingService.fcm);
        MceApplication.initSdk(app, config, null);
        ((ExecutorService) ReflectionHelpers.getStaticField(SdkManager.class, "executor")).submit(() -> { }).get(20, TimeUnit.SECONDS);
        assertTrue(MessagingManager.getProvider(app) instanceof FcmProvider);
        assertFalse(MessagingManager.isEnabled(app)); // no Firebase options here: no token

        // The state is REGISTERED and a channelId exists before the token arrives; the second test
        // shows that a token reported while UNREGISTERED is dropped.
        RegistrationClient.setRegistrationState(app, RegistrationState.REGISTERED);
        PreferenceHelper.putString(app, "channelId", "c1");
        // Empties the registration queue and the recorded broadcasts, so the checks below see only
        // what onNewToken produced and get(0) is its first broadcast.
        app.getContentResolver().delete(REGISTRATIONS, null, null);
        shadowOf(app).clearBroadcastIntents();
        // Drives the real service callback rather than MessagingManager.reportToken, so the path a
        // new FCM token takes is covered.
        Robolectric.buildService(FcmMessagingService.class).create().get().onNewToken("tok1");
        assertEquals("tok1", MessagingPreferences.getRegistrationId(app));
        assertTrue(MessagingPreferences.isDeliveryChannelEnabled(app));
        assertEquals("DELIVERY_CHANNEL_REGISTERED", shadowOf(app).getBroadcastIntents().get(0).getStringExtra("FEEDBACK_KEY"));
        assertTrue(rows(app, REGISTRATIONS, "extra").contains("\"SDK_REGISTRATION_UPDATE\""));
    }

    @Test
    public void tokensAreDroppedWhileUnregisteredAndQueueNothingWhileAppKeysSwitchAndGcmHasNoToken() {
        PreferenceHelper.putString(app, "channelId", "c1");
        RegistrationClient.setRegistrationState(app, RegistrationState.UNREGISTERED);
        MessagingManager.reportToken(app, "tok1");
        // While UNREGISTERED the token is not stored, so the registration id reads back empty.
        assertEquals("", MessagingPreferences.getRegistrationId(app));

        // With UPDATING and an oldAppKey present, the token is stored but no registration row is
        // queued, as the empty extra column confirms.
        RegistrationClient.setRegistrationState(app, RegistrationState.UPDATING);
        PreferenceHelper.putString(app, "oldAppKey", "k0");
        MessagingManager.reportToken(app, "tok1");
        assertEquals("tok1", MessagingPreferences.getRegistrationId(app));
        assertEquals("", rows(app, REGISTRATIONS, "extra"));

        SdkConfiguration config = new SdkConfiguration("k", "");
        // gcm selects GcmProvider, which has no token here, so isEnabled is false while
        // hasMessagingService is true. With a null selection hasMessagingService turns false.
        MessagingManager.selectProvider(app, SdkConfiguration.MessagingService.gcm);
        assertTrue(MessagingManager.getProvider(app) instanceof GcmProvider);
        assertFalse(MessagingManager.isEnabled(app));
        assertTrue(MessagingManager.hasMessagingService(app, config));
        MessagingManager.selectProvider(app, null);
        assertFalse(MessagingManager.hasMessagingService(app, config));
    }
}
