/*
 * Tests starting the SDK through MceApplication: initSdk, the deferred start from manifest
 * metadata, the stored configuration with its later start from an incoming FCM message,
 * parseConfig's rules, and plugins loaded from assets. A recording callback collects every
 * configuration or metadata bundle passed to it. Helpers drain SdkManager's executor and read the
 * registrations table through the content provider so that background results can be checked.
 * reset() clears the start flag and the queued registrations before each test.
 */
package app.mce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import app.json.ConfigSerializer;
import app.log.Logger;
import app.messaging2.MessagingManager;
import app.notification.ActionHandler;
import app.notification.ActionHandlers;
import app.notification.CustomNotificationBuilder;
import app.notification.NotificationSpec;
import app.notification.NotificationTypeRegistry;
import app.plugin.PluginRegistry;
import app.sdk.support.SdkPreferences;
import co.ralbevio.mobile.push.sdk.messaging.fcm.FcmMessagingService;
import co.ralbevio.mobile.push.sdk.registration.RegistrationClient;
import com.google.firebase.messaging.RemoteMessage;
import scanner.BeaconScanSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MceApplicationTest {
    /**
     * Content URI of the SDK provider's registrations table, where queued registration tasks are
     * stored.
     */
    static final Uri REGISTRATIONS = Uri.parse("content://com.elviro.hagemeyer.MCE_PROVIDER/registrations");
    private final Application app = RuntimeEnvironment.getApplication();
    final List<Object> configured = new ArrayList<>();
    /**
     * Each onConfigure or handleMetadata call adds its argument to configured, so its size counts
     * the callbacks that ran.
     */
    final SdkCallback callback = new MceApplication() {
        @Override
        public void onConfigure(SdkConfiguration config) {
            configured.add(config);
        }

        @Override
        public void handleMetadata(Bundle metaData) {
            configured.add(metaData);
        }
    };

    @Before
    public void reset() {
        // Clears the static start guard so that each test can start the SDK again.
        MceApplication.resetInitialized();
        Logger.setLevel(Logger.LogLevel.verbose);
        // Deleting every queued registration keeps an earlier test's task from satisfying this
        // test's checks.
        app.getContentResolver().delete(REGISTRATIONS, null, null);
    }

    /** As MessagingPlugin.initializeAcoustic builds it. */
    static SdkConfiguration pluginConfig() {
        SdkConfiguration c = new SdkConfiguration("appKey1", "");
        c.setInvalidateExistingUser(true);
        c.setBaseUrl("https://mobile-sdk-lib-eu-1.brilliantcollector.com");
        c.setMessagingService(SdkConfiguration.MessagingService.fcm);
        c.setLogLevel(Logger.LogLevel.verbose);
        return c;
    }

    /** Waits for the work queued on SdkManager's single-thread executor. */
    static void drainSdkExecutor() throws Exception {
        // An empty task waited on with get() finishes only after the tasks queued before it, since
        // the executor runs on a single thread.
        Field f = SdkManager.class.getDeclaredField("executor");
        f.setAccessible(true);
        ((ExecutorService) f.get(null)).submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    /**
     * Joins the "extra" column of every queued registration row, so a check for a task type can
     * simply look for its text.
     */
    static String registrationTasks(Context context) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = context.getContentResolver().query(REGISTRATIONS, new String[]{"extra"}, null, null, null)) {
            while (c.moveToNext()) sb.append(c.getString(0));
        }
        return sb.toString();
    }

    static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void initSdkStartsTheSdkAndQueuesTheRegistration() throws Exception {
        // Starts the SDK fully: the configuration is stored, onConfigure runs once, the endpoint
        // takes the configured base URL, and a registration task is queued.
        MceApplication.initSdk(app, pluginConfig(), callback);
        drainSdkExecutor();

        assertEquals("appKey1", SdkPreferences.getSdkConfiguration(app).getAppKey());
        assertEquals(1, configured.size());
        assertEquals("https://mobile-sdk-lib-eu-1.brilliantcollector.com", Endpoint.getInstance().getBaseUrl());
        assertTrue(registrationTasks(app).contains("\"SDK_REGISTRATION\""));
        // Setting up an activity goes through the SDK's lifecycle tracking, which records the
        // class as the current activity.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(Activity.class, MceApplication.getCurrentActivityClass());
        // the initialize guard: a second start is ignored
        MceApplication.initSdk(app, pluginConfig(), callback);
        drainSdkExecutor();
        assertEquals(1, configured.size());
    }

    @Test
    public void tentativeInitOnlyStoresTheConfigurationUnlessStopped() throws Exception {
        // Writes straight into the package's metadata bundle, which the SDK reads when no
        // configuration is passed in.
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("mceAppKey", "metaKey");
        meta.putString("mceSenderId", "");
        // With autoInitialize false, the first call below only stores the configuration and never
        // starts registration.
        meta.putBoolean("autoInitialize", false);

        MceApplication.initSdkWithCallback(app, callback);
        assertEquals("metaKey", SdkPreferences.getSdkConfiguration(app).getAppKey());
        // A null state means registration was never started.
        assertNull(SdkManager.getRegistrationHandler().getRegistrationState(app));
        assertEquals(1, configured.size());

        // A STOPPED state makes the next call start the SDK despite autoInitialize false:
        // onConfigure runs and the state moves to UNREGISTERED.
        RegistrationClient.setRegistrationState(app, RegistrationState.STOPPED);
        MceApplication.initSdkWithCallback(app, callback);
        drainSdkExecutor();
        assertTrue(configured.get(configured.size() - 1) instanceof SdkConfiguration);
        assertEquals(RegistrationState.UNREGISTERED, SdkManager.getRegistrationHandler().getRegistrationState(app));
    }

    @Test
    public void storedConfigurationRoundTripsAndFcmMessageRunsTheDeferredInit() throws Exception {
        SdkConfiguration config = pluginConfig();
        // Nested values and a non-default messaging service are set so that the round trip below
        // covers more than the top-level fields.
        config.setBaseUrl("https://stored.example.com:8443/x");
        config.getLocationConfiguration().getIBeaconConfiguration().setUuid("beacon-uuid");
        config.getLocationConfiguration().getSyncConfiguration().setLocationSearchRadius(777);
        config.getDatabaseConfiguration().setKeyRotationIntervalInDays(9);
        config.setMessagingService(SdkConfiguration.MessagingService.gcm);
        SdkPreferences.setSdkConfiguration(app, config);
        ConfigSerializer serializer = new ConfigSerializer();
        // Comparing serialized JSON checks that every field survives storage, not only the few set
        // above.
        assertEquals(serializer.toJson(config).toString(), serializer.toJson(SdkPreferences.getSdkConfiguration(app)).toString());

        // The service is built without any start having run, so an incoming message is the first
        // thing that starts the SDK from the stored configuration.
        FcmMessagingService service = Robolectric.buildService(FcmMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("k", "v").build());
        drainSdkExecutor();
        // The endpoint keeps only the scheme and host of the stored URL: the port and path are
        // dropped.
        assertEquals("https://stored.example.com", Endpoint.getInstance().getBaseUrl());
        assertEquals("beacon-uuid", BeaconScanSettings.getUuid(app));
    }

    @Test
    public void parseConfigRequiresAppKeyAndSenderIdAndAKnownService() throws Exception {
        // The text is relaxed JSON with unquoted keys and values, which org.json accepts.
        SdkConfiguration c = MceApplication.parseConfig("{appKey:{prod:k}, senderId:s, autoInitialize:false, location:{request:{interval:0}}}");
        assertEquals("k", c.getAppKey());
        // A base URL left out of the text comes back as an empty string, not null.
        assertEquals("", c.getBaseUrl());
        assertEquals(false, c.isAutoInitialize());
        // An interval of 0 comes back as 1000.
        assertEquals(1000L, c.getLocationConfiguration().getRequestConfiguration().getInterval());
        // Leaving out either appKey or senderId throws JSONException.
        for (String json : new String[]{"{senderId:s}", "{appKey:{prod:k}}"}) {
            try {
                MceApplication.parseConfig(json);
                fail(json);
            } catch (JSONException expected) {
            }
        }
        try {
            // A messagingService name with no match throws IllegalArgumentException, not
            // JSONException.
            MceApplication.parseConfig("{appKey:{prod:k}, senderId:s, messagingService:apns}");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /** Loaded by name from the asset mce/plugins/test-plugin.json. */
    public static class TestPlugin implements ActionHandler, CustomNotificationBuilder, SdkModule {
        /**
         * Set only by init(); it stays null for an instance the SDK builds without calling init.
         */
        JSONObject options;

        public void init(Context context, JSONObject initOptions) { options = initOptions; }
        /**
         * The remaining methods are empty and only satisfy the interfaces; this class counts as a
         * plugin through the instances the SDK registers.
         */
        public boolean handleAction(Context context, NotificationSpec n, Bundle extras) { return true; }
        public void dispatch(Context c, String type, String name, String attribution, String mailingId, Map<String, String> payload, boolean fromNotification) { }
        public Notification createNotification(Context c, Bundle extras, NotificationSpec n, int icon, int flags, UUID id) { return null; }
        public boolean isAvailable(Context context) { return true; }
        public void configure(Context context, SdkConfiguration configuration) { }
        public String getName() { return "test"; }
    }

    @Test
    public void pluginAssetsRegisterHandlersBuildersAndProviderWithoutInApp() throws Exception {
        SdkConfiguration config = pluginConfig();
        config.setMessagingService(SdkConfiguration.MessagingService.custom);
        // The custom messaging service makes the SDK take its messaging provider from the plugin
        // assets.
        MceApplication.initSdk(app, config, callback);
        drainSdkExecutor();

        // The action handler instance was given init options holding a = 1.
        assertEquals(1, ((TestPlugin) ActionHandlers.getHandler("testAction")).options.getInt("a"));
        // The notification builder is a TestPlugin whose options stayed null, so init was not
        // called on that instance with options.
        assertNull(((TestPlugin) NotificationTypeRegistry.getBuilder("testType")).options);
        assertTrue(MessagingManager.getProvider(app) instanceof TestPlugin);
        // No "inApp" plugin is registered, and the SDK logs that it found none.
        assertNull(PluginRegistry.getPlugin("inApp"));
        assertTrue(logged("No inApp plugin found"));
    }
}
